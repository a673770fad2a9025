/*
 * Shows the body of one notice. onCreate reads the "data" and "part" extras sent by BbsList and
 * passes them to GetNetworkTask for the view URL. The result goes to updateViewGoUrl, which puts
 * the first element's text into noticeContent.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class BbsListView extends AppCompatActivity {

	private Context cx;
	private TextView mTxtContent;
	/**
	 * Holds the last successful result; only its first element is ever displayed.
	 */
	private ArrayList<SyncData> Content = new ArrayList<SyncData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.notice_view);
		cx = this;
		
		mTxtContent = (TextView)findViewById(R.id.noticeContent);
	
		Intent intent = this.getIntent();
		// The launching intent must carry an action; BbsList sets "MY_ORDER", and any other action
		// leaves the screen empty with no request made.
		if(intent.getAction().equals("MY_ORDER")) {
			String mData = intent.getStringExtra("data");
			String mPart = intent.getStringExtra("part");
			Log.i("NoticeView", mData);
			GetNetworkTask networkTask = new GetNetworkTask();
			networkTask.setContext(cx);
			// The labels "data" and "part" each sit right before their values, and nulls fill the
			// rest of the fifteen slots that doInBackground reads.
			networkTask.execute(Intro.msHttp + "board.example/shoping/mobile_bbs_view.php", "data",mData,"part",mPart, null, null, null,null, null, null, null, null, null, null);
		}
	}

	class GetNetworkTask extends AsyncTask<String, Void, ArrayList<SyncData>> {

		private Context ctx;


		ArrayList<SyncData> Contents = null;
		private String Error = null;

		public void setContext(Context context) {
			ctx = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<SyncData> doInBackground(String... params) {
			try {
				// Any exception is printed and leaves Contents null, which updateViewGoUrl reports
				// with the connection toast.
				Contents = NetworkUtilities.goUrlReturnArrayList(params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],params[9],params[10],params[11],params[12],params[13],params[14]);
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
			if (Error != null) {
				Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
			} else {
				updateViewGoUrl(content);
			}
		}

	}
	
	private void updateViewGoUrl(ArrayList<SyncData> Cont) {
		// On null, and on an empty list, the text view keeps whatever it showed before; only a
		// non-empty list changes it.
		if (Cont == null) {
			Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT)
					.show();
		} else if (Cont.isEmpty()) {
			Toast.makeText(getBaseContext(), "검색된 상품이 없습니다.", Toast.LENGTH_SHORT)
					.show();
			Content.clear();
			
		} else {
			Content.clear();
			Content.addAll(Cont);
			// Only the first element is used, even if the response holds several.
			mTxtContent.setText(Content.get(0).getBiz_sync_id());
		}
		
	}
}
