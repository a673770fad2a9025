/*
 * Lists notice-board entries and opens one when it is tapped. onCreate starts NoticListTask, which
 * shows a progress dialog while it fetches the list in the background. updateNoticList copies the
 * result into Content and sets a fresh myConfigAdapter over it. The click listener reads the same
 * Content list to send the tapped row's fields to BbsListView, so both rely on Content matching
 * the rows on screen.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class BbsList extends AppCompatActivity {

	private Context cx;
	private ListView listV;
	/**
	 * Cleared and refilled in place, never replaced, so the adapter and the click listener always
	 * look at the same object.
	 */
	private ArrayList<SyncData> Content = new ArrayList<SyncData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.notice);

		cx = this;

		listV = (ListView) findViewById(android.R.id.list);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id){

           	 	Intent intent = new Intent(BbsList.this, BbsListView.class);
            	intent.setAction("MY_ORDER");
            	// getItemId returns the position, so id can index Content directly; for example,
            	// the third row has id 2 and reads Content.get(2).
            	intent.putExtra("data", Content.get((int)id).getBiz_group_id());
            	intent.putExtra("part", Content.get((int)id).getBg_color());
            	startActivity(intent);
            	
            }         
        });	
		
		NoticListTask listTask = new NoticListTask();
		listTask.setContext(cx);
		// Passes fifteen strings, the URL with its query already attached followed by fourteen
		// nulls, because doInBackground reads indexes 0 to 14 and fewer arguments would throw
		// ArrayIndexOutOfBoundsException.
		listTask.execute(Intro.msHttp + "board.example/shoping/mobile_bbs_list.php?boardIndex=1",null,null,null,null,null,null,null,null,null,null,null, null, null, null);
		
	}
	
	/**
	 * A null list only shows a toast and leaves the old rows on screen. An empty list also clears
	 * the rows, and a non-empty list replaces them.
	 */
	private void updateNoticList(ArrayList<SyncData> Cont,String mFs) {
		if (Cont == null) {
			Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT)
					.show();
		} else if (Cont.isEmpty()) {
			Toast.makeText(getBaseContext(), "검색된 공지가 없습니다.", Toast.LENGTH_SHORT)
					.show();
			Content.clear();
			// Setting an adapter over the emptied list removes any rows left from an earlier load.
			myConfigAdapter adapter = new myConfigAdapter(BbsList.this, R.layout.notice_item, Content);
            listV.requestFocus();
            listV.setAdapter(adapter);
		} else {
			Content.clear();
			Content.addAll(Cont);

			myConfigAdapter adapter = new myConfigAdapter(BbsList.this, R.layout.notice_item, Content);
            listV.requestFocus();
            listV.setAdapter(adapter);
		}

	}

	/**
	 * Renders each SyncData as a row with the noticeDate and noticeTitle views, filled from
	 * getBiz_sync_id and getSync_flag.
	 */
	class myConfigAdapter extends BaseAdapter {
	    LayoutInflater Inflater;
	    ArrayList<SyncData> arSrc = null;
	    int layout;
	    Context maincon;
	 
	    public myConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc)
	    {
	        maincon = context;
	        Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	    }
	 
	    public int getCount() {
	        return arSrc.size();
	    }
	 
	    public String getItem(int position) {
	        return arSrc.get(position).getText();
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }

	    public boolean setViewValue(View arg0, Cursor arg1, int arg2) {
	    	
	      return false;
	    } 
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Inflates only when the ListView has no recycled row to reuse; attachToRoot is false
	        // because the ListView adds the row itself.
	        if (convertView == null) {
	            convertView = Inflater.inflate(layout, parent, false);
	        }
	 
	        TextView nDate = (TextView) convertView.findViewById(R.id.noticeDate);
	        TextView nTitle = (TextView) convertView.findViewById(R.id.noticeTitle);
	      	nDate.setText(arSrc.get(position).getBiz_sync_id());
	        nTitle.setText(arSrc.get(position).getSync_flag());
	        
	        return convertView;
	    }    
	}

	class NoticListTask extends AsyncTask<String, Void, ArrayList<SyncData>> {

		private Context ctx;

		ArrayList<SyncData> Contents = null;
		/**
		 * mFs is copied from params[2], which is null for the call made in onCreate.
		 */
		private String Error = null, mFs = "";
		private ProgressDialog Dialog;

		public void setContext(Context context) {
			ctx = context;
		}

		@Override
		protected void onPreExecute() {
			// Builds the dialog from ctx, so setContext must be called before execute.
			Dialog = new ProgressDialog(ctx);
			Dialog.setMessage("내용을 불러오고 있습니다");
			Dialog.show();
		}

		@Override
		protected ArrayList<SyncData> doInBackground(String... params) {
			try {
				Contents = NetworkUtilities.goUrlReturnArrayList(params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],params[9],params[10],params[11],params[12],params[13],params[14]);
				// Reached only when the request does not throw, so a failed request leaves mFs as
				// the empty string.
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
		protected void onPostExecute(ArrayList<SyncData> content) {

			// A list that arrives after the screen has gone is dropped with its dialog's window.
			if (isDestroyed()) return;
			// Dismissed before branching, so the dialog closes on both the error path and the list
			// path.
			Dialog.dismiss();
			
			if (Error != null) {
				Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
			} else {
				updateNoticList(content,mFs);
			}
		}

	}
}
