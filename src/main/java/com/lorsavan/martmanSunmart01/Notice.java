/*
 * Shows a list of notices fetched from a URL passed in the launching intent. onCreate loads the
 * header image, sets up item clicks, and starts NoticListTask. The task shows a progress dialog,
 * fetches rows on a background thread through NetworkUtilities, and hands them to updateNoticList
 * on the UI thread. updateNoticList refills the shared Content list and sets a new myConfigAdapter
 * over it. Tapping a row opens NoticeView with fields taken from that row.
 */
package com.lorsavan.martmanSunmart01;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class Notice extends AppCompatActivity {
    /**
     * Backing list shared by the adapter and the click listener. It is cleared and refilled in
     * place, so both see the same rows.
     */
    private ArrayList<SyncData> Content = new ArrayList<SyncData>();
    private ListView listV;
    private Context cx;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.notice);

        cx = this;

        ImageView topTitleBar = (ImageView) findViewById(R.id.topTitleBar1);
        Glide.with(cx).load(Intro.msHttpLow + "shop.example/shoping/upload/design/" + MainActivity.msImgTopBar).into(topTitleBar);

        Intent intent = getIntent();
        String action = intent.getAction();
        String location="";
        // Only the BBS action supplies a URL; any other action leaves location empty.
        if (action.equals("BBS")) {
            location = intent.getStringExtra("url");
        }


        listV = (ListView) findViewById(android.R.id.list);
        // Indexes Content by id, which equals the position because myConfigAdapter.getItemId
        // returns the position. The row's biz-group id and background-color fields become the data
        // and part extras, which NoticeView sends along with the URL.
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                Intent intent = new Intent(Notice.this, NoticeView.class);
                // NoticeView starts its fetch only for the MY_ORDER action.
                intent.setAction("MY_ORDER");
                intent.putExtra("data", Content.get((int)id).getBiz_group_id());
                intent.putExtra("part", Content.get((int)id).getBg_color());
                intent.putExtra("url", Intro.msHttp + "shop.example/shoping/mobile_notice_edit.php");
                startActivity(intent);

            }
        });

        // setContext must run before execute, because onPreExecute builds the progress dialog from
        // ctx.
        NoticListTask listTask = new NoticListTask();
        listTask.setContext(cx);
        // doInBackground reads params[0] to params[14], so exactly 15 values are needed.
        // Fewer would throw ArrayIndexOutOfBoundsException.
        listTask.execute(location, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * A null list means the fetch failed, so a connection toast is shown and the list is left as
     * it was. An empty list shows a no-notices toast and clears the view. Otherwise the new rows
     * replace the old ones.
     */
    private void updateNoticList(ArrayList<SyncData> list, String fs){
        if( list == null)
            Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.",
                    Toast.LENGTH_SHORT).show();
        else if(list.isEmpty()){
            Toast.makeText(getBaseContext(), "검색된 공지가 없습니다.",
                    Toast.LENGTH_SHORT).show();
            // clear old list items

            Content.clear();
            // A new adapter is set over the now-empty Content so the stale rows disappear.
            myConfigAdapter adapter = new myConfigAdapter(Notice.this, R.layout.notice_item, Content);
            listV.requestFocus();
            listV.setAdapter(adapter);
        }
        else{
            // clear old list items

            Content.clear();


            Content.addAll(list);
            myConfigAdapter adapter = new myConfigAdapter(Notice.this, R.layout.notice_item, Content);
            listV.requestFocus();
            listV.setAdapter(adapter);
        }

    }

    /**
     * One fetch per instance; AsyncTask allows execute only once, so onCreate creates a new task
     * each time.
     */
    class NoticListTask extends AsyncTask<String, Void, ArrayList<SyncData>>{
        private ProgressDialog Dialog;
        private Context ctx;
        /**
         * Stays null when a caught exception stops the fetch, and updateNoticList reports that as
         * a connection problem.
         */
        ArrayList<SyncData> Contents = null;
        private String Error = null;
        /**
         * Takes params[2], which onCreate passes as null.
         */
        private String mFs="";

        public void setContext(Context ctx){
            this.ctx = ctx;
        }



        @Override
        protected void onPreExecute(){
            Dialog = new ProgressDialog(ctx);
            Dialog.setMessage("내용을 불러오고 있습니다");
            Dialog.show();
        }

        @Override
        protected ArrayList<SyncData> doInBackground(String... params){

            try {
                Contents = NetworkUtilities.goUrlReturnArrayList(params[0], params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],params[9],params[10],params[11],params[12],params[13],params[14]);

                    mFs = params[2];
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return Contents;
        }

        @Override
        protected void onPostExecute(ArrayList<SyncData> arrayList){
            // The dialog is dismissed before any result is shown, whether or not the fetch
            // succeeded.
            Dialog.dismiss();
            if(Error != null){
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            }else{
                updateNoticList(arrayList, mFs); // update view
            }

        }


    }



    /**
     * Holds the caller's list itself rather than a copy, so getCount and getView follow later
     * changes to Content.
     */
    class myConfigAdapter extends BaseAdapter {
        int layout;
        Context maincon;
        LayoutInflater Inflater;
        ArrayList<SyncData> arSrc = null;

        public myConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            arSrc = aarSrc;
            layout = alayout;
        }

        @Override
        public int getCount() {
            return arSrc.size();
        }

        @Override
        public String getItem(int position) {

            // Returns the row's text field, not the SyncData object.
            return arSrc.get(position).getText();
        }

        // fill the date and title text views for each notice item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView when the list recycles a row and inflates a new one only when
            // none is given.
            View v = convertView;
            if (v == null) {
                v = Inflater.inflate(layout, parent, false);
            }

            final TextView date = (TextView) v.findViewById(R.id.noticeDate);
            final TextView title = (TextView) v.findViewById(R.id.noticeTitle);

            // The date view shows the row's biz_sync_id field and the title view its sync_flag
            // field.
            date.setText(arSrc.get(position).getBiz_sync_id());

            title.setText(arSrc.get(position).getSync_flag());

            // return the view
            return v;
        }

        /**
         * Returning the position is what lets the click listener use id as an index into Content.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean setViewValue(View v, Cursor c, int index) {
            return false;
        }

    }

}
