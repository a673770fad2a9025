/*
 * Shows one notice's text and image. For the MY_ORDER action, onCreate loads the header image and
 * starts GetNetworkTask with the URL and the data and part extras from the launching intent. The
 * task fetches rows through NetworkUtilities on a background thread and passes them to
 * updateViewGoUrl. That method fills the text from the first row and loads with Glide the image
 * named by that row's title field. Other actions leave the screen with only its header.
 */
package com.lorsavan.martmanSunmart01;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class NoticeView extends AppCompatActivity {

    private TextView mTxtContent;
    private ImageView mImg;
    private Context cx;
    private ArrayList<SyncData> Content = new ArrayList<SyncData>();
    private AccountManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.notice_view);
        am = AccountManager.get(this);

        cx = this;

        ImageView topTitleBar = (ImageView) findViewById(R.id.topTitleBar1);
        Glide.with(cx).load(Intro.msHttpLow + "shop.example/shoping/upload/design/" + MainActivity.msImgTopBar).into(topTitleBar);

        mTxtContent = (TextView)findViewById(R.id.noticeContent);
        mImg = (ImageView)findViewById(R.id.noticeImg);

        Intent intent = getIntent();

        String action = intent.getAction();

        // Any action other than MY_ORDER skips the fetch, leaving the content views empty.
        if (action.equals("MY_ORDER")) {

            String data = intent.getStringExtra("data");

            String part = intent.getStringExtra("part");
            String url = intent.getStringExtra("url");

            Log.i("NoticeView",data);



            GetNetworkTask getnetwork = new GetNetworkTask();
            getnetwork.setContext(cx);
            // After the URL, the arguments go as name/value pairs: "data" then its value, "part"
            // then its value. The ten trailing nulls fill out the fifteen slots that
            // doInBackground reads.
            getnetwork.execute(url, "data", data, "part", part, null, null, null, null, null, null, null, null, null, null);
        }




    }

    /**
     * A null list means the fetch failed and only shows a connection toast. An empty list shows a
     * not-found toast and clears Content without touching the views. Otherwise only the first row
     * is displayed: its biz_sync_id as the text and its title as the file name appended to the
     * notice upload folder URL.
     */
    private void updateViewGoUrl(ArrayList<SyncData> list){
        if( list == null)
            Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.",
                    Toast.LENGTH_SHORT).show();
        else if(list.isEmpty()){
            Toast.makeText(getBaseContext(), "검색된 상품이 없습니다.",
                    Toast.LENGTH_SHORT).show();
            // clear old list items

            Content.clear();


        }
        else{
            // clear old list items

            Content.clear();


            Content.addAll(list);

            mTxtContent.setText(Content.get(0).getBiz_sync_id());
            Glide.with(cx).load(Intro.msHttpLow + "shop.example/shoping/upload/notice/" + Content.get(0).getTitle()).into(mImg);

        }
    }

    /**
     * Follows the same fetch pattern as Notice's list task, but the empty onPreExecute means no
     * progress dialog is shown while loading.
     */
    class GetNetworkTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private Context ctx;
        /**
         * Stays null when a caught exception stops the fetch, and updateViewGoUrl treats that as a
         * failure.
         */
        ArrayList<SyncData> Contents = null;
        private String Error = null;


        public void setContext(Context ctx){
            this.ctx = ctx;
        }





        @Override
        protected void onPreExecute()
        {

        }



        @Override
        protected ArrayList<SyncData> doInBackground(String... p){

            try {
                Contents = NetworkUtilities.goUrlReturnArrayList(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14]);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return Contents;
        }

        /**
         * Runs on the UI thread, which is why it can update the views through updateViewGoUrl.
         */
        @Override
        protected void onPostExecute(ArrayList<SyncData> arrayList){


            if(Error != null){
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            }else{
                updateViewGoUrl(arrayList); // update view
            }

        }


    }

}
