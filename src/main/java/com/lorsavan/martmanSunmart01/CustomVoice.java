/*
 * Shows the member's messages of one type to the mart and sends new ones, with every server call
 * made through VoiceTask. onCreate reads the type, wires the list and the send button, then loads
 * the list. VoiceTask decides from its URL whether the answer is a list, which updateVoiceList
 * shows, or a send result, which updateVoiceSent handles. A successful send clears the box and
 * reloads the list. The Content list is shared by the adapter and the tap handler, so a tapped
 * position always matches a shown row.
 */
package com.lorsavan.martmanSunmart01;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

/**
 * Customer voice, opened from MyInfo (action BBS, extra type "CVoice"): the member's messages to
 * the mart listed like the board (date, text) with the mart's reply on a tap, and a box that sends
 * a new one.
 */
public class CustomVoice extends AppCompatActivity {

	private Context cx;
	private ListView listV;
	private EditText mEdtVoice;
	/**
	 * Stays "" unless the intent's action is BBS; it is sent as the "type" parameter of both the
	 * list and the write request.
	 */
	private String mType = "";
	/**
	 * Refilled in place rather than replaced, so the tap handler's Content.get(position) reads the
	 * rows the adapter shows.
	 */
	private ArrayList<SyncData> Content = new ArrayList<SyncData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_voice);
		cx = this;

		ImageView topTitleBar = (ImageView) findViewById(R.id.topTitleBar1);
		Glide.with(cx).load(Intro.msLocSvr + "/shoping/upload/design/" + MainActivity.msImgTopBar).into(topTitleBar);

		Intent intent = getIntent();
		if ("BBS".equals(intent.getAction())) mType = intent.getStringExtra("type");

		mEdtVoice = (EditText) findViewById(R.id.edtVoice);
		listV = (ListView) findViewById(android.R.id.list);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SyncData row = Content.get(position);
				// Row fields are reused: Biz_sync_id holds the date (also the title here),
				// Sync_flag the message and Text the reply; a null or empty reply shows a
				// placeholder line instead.
				String reply = row.getText() == null || row.getText().equals("") ? "답변을 준비하고 있습니다." : row.getText();
				new AlertDialog.Builder(cx).setTitle(row.getBiz_sync_id()).setMessage(row.getSync_flag() + "\n\n[답변] " + reply).setPositiveButton("확인", null).show();
			}
		});

		findViewById(R.id.btnVoiceSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cont = mEdtVoice.getText().toString().trim();
				// Input is trimmed, so a message of only spaces toasts and sends nothing.
				if (cont.equals("")) {
					Toast.makeText(cx, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				VoiceTask task = new VoiceTask();
				task.setContext(cx);
				// The URL is followed by name/value pairs padded with nulls to 15 strings, because
				// doInBackground reads params[0] through params[14]: URL, three pairs, then eight
				// nulls.
				task.execute(Intro.msHttp + "board.example/shoping/mobile_cvoice_write.php", "mIdx", String.valueOf(MainActivity.msMemberIdx), "type", mType, "cont", cont, null, null, null, null, null, null, null, null);
			}
		});

		loadList();
	}

	private void loadList() {
		VoiceTask task = new VoiceTask();
		task.setContext(cx);
		// URL, two pairs and ten nulls, which again makes the 15 strings VoiceTask reads.
		task.execute(Intro.msHttp + "board.example/shoping/mobile_cvoice_list.php", "mIdx", String.valueOf(MainActivity.msMemberIdx), "type", mType, null, null, null, null, null, null, null, null, null, null);
	}

	private void updateVoiceList(ArrayList<SyncData> Cont) {
		// Null means the request threw, since doInBackground returns null on an exception; the old
		// rows stay on screen.
		if (Cont == null) {
			Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty answer still clears the list after the toast, so no rows are shown.
		if (Cont.isEmpty()) Toast.makeText(getBaseContext(), "남기신 글이 없습니다.", Toast.LENGTH_SHORT).show();
		Content.clear();
		Content.addAll(Cont);
		// A new adapter is made on every refresh, over the same Content list.
		listV.setAdapter(new myConfigAdapter(cx, R.layout.notice_item, Content));
	}

	private void updateVoiceSent(ArrayList<SyncData> Cont) {
		if (Cont == null || Cont.isEmpty()) {
			Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
		} else if (!"ok".equals(Cont.get(0).getSync_okid())) {
			Toast.makeText(getBaseContext(), Cont.get(0).getText(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getBaseContext(), "소중한 의견 감사합니다.", Toast.LENGTH_SHORT).show();
			mEdtVoice.setText("");
			// Reloads the list so the new message appears.
			loadList();
		}
	}

	class myConfigAdapter extends BaseAdapter {
		LayoutInflater Inflater;
		ArrayList<SyncData> arSrc;
		int layout;

		public myConfigAdapter(Context context, int alayout, ArrayList<SyncData> aarSrc) {
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getItem(int position) {
			return arSrc.get(position).getSync_flag();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view has both texts set again, so no old row's date or message is left on
			// it.
			if (convertView == null) convertView = Inflater.inflate(layout, parent, false);
			((TextView) convertView.findViewById(R.id.noticeDate)).setText(arSrc.get(position).getBiz_sync_id());
			((TextView) convertView.findViewById(R.id.noticeTitle)).setText(arSrc.get(position).getSync_flag());
			return convertView;
		}
	}

	/** Lists (mobile_cvoice_list.php) or sends (mobile_cvoice_write.php) by the URL in params[0]. */
	class VoiceTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
		private Context ctx;
		private ProgressDialog Dialog;
		/**
		 * True for a send and false for a list; it is set in doInBackground, which AsyncTask
		 * always finishes before onPostExecute reads it.
		 */
		private boolean mWrite;

		public void setContext(Context context) {
			ctx = context;
		}

		@Override
		protected void onPreExecute() {
			Dialog = new ProgressDialog(ctx);
			Dialog.setMessage("내용을 불러오고 있습니다");
			Dialog.show();
		}

		@Override
		protected ArrayList<SyncData> doInBackground(String... params) {
			// The answer's kind is chosen by the URL's ending alone.
			mWrite = params[0].endsWith("mobile_cvoice_write.php");
			try {
				return NetworkUtilities.goUrlReturnArrayList(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10], params[11], params[12], params[13], params[14]);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Reached only after an IOException or URISyntaxException.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<SyncData> content) {
			// The progress dialog is closed before either handler runs, on success and on failure.
			Dialog.dismiss();
			if (mWrite) updateVoiceSent(content);
			else updateVoiceList(content);
		}
	}
}
