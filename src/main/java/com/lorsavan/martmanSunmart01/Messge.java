/*
 * Lists stored messages whose end period has not yet passed, newest first, and opens a tapped one
 * in PopUpActivity while marking it read. populateMessageList builds today's date as a yy-MM-dd
 * string and queries table_Msg through MainActivity.mMartDatabaseHelper for rows with msg_period2
 * at or after it. It binds that cursor to the ListView through TrackListAdapter, which fills each
 * row's date, period, shortened text and new-item icon. The click listener moves the shared
 * messageCursor to the tapped position to get the row's _id, then hands it to the static openPop.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Messge extends AppCompatActivity {

		private Context activity;
		/**
		 * Shared by the adapter and the click listener; the listener depends on list positions
		 * matching positions in this cursor.
		 */
		private Cursor messageCursor = null;		
		private ListView messageList;//   message list ListView
		
		private void populateMessageList(Context con) {
			// Get all the messages from the database. 
			Calendar ca = new GregorianCalendar();
			int nowYear =ca.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1.
			int nowMonth =ca.get(Calendar.MONTH)+1;
			int nowDate =ca.get(Calendar.DATE);
			
			// Subtracting 2000 gives a two-digit year, with month and day zero-padded. The filter
			// below compares text, so it only orders correctly if msg_period2 is stored in this
			// same form.
			String selectStr = String.format("%d-%02d-%02d",(nowYear-2000),nowMonth,nowDate); 
				
			// The >= runs as a text comparison. A row left at the msg_period2 default of '' sorts
			// below any date string and is therefore never listed.
			messageCursor = MainActivity.mMartDatabaseHelper.query("table_Msg",new String[] {"_id","r_datetime","msg_title","msg_msg","msg_read","msg_image","msg_image_s","msg_saleid","msg_type","msg_period1","msg_period2"},"msg_period2>=?",new String[] {selectStr},null,null, "r_datetime DESC");			
			messageCursor.moveToFirst();

			// Hands the cursor's lifecycle to the activity, which closes it when the activity is
			// destroyed.
			startManagingCursor(messageCursor);			

			// Set up data binding
			String[] from = new String[] { "msg_title" };
			// Only the title is bound automatically; bindView fills the other views by hand.
			int[] to = new int[] { R.id.Txt_memberName };
			// Instantiate an adapter to bind the data
			TrackListAdapter adapter = new TrackListAdapter(getApplication(),
					R.layout.msg_item, messageCursor, from, to);
			
			// Set the adapter for the ListView
			messageList.setAdapter(adapter);
		}
		
		// This class fills in the message list with data.
		@SuppressWarnings("deprecation")
		private class TrackListAdapter extends SimpleCursorAdapter implements
				SectionIndexer {
			private AlphabetIndexer mIndexer;

			TrackListAdapter(Context context, int layout, Cursor c, String[] from,
					int[] to) {
				super(context, layout, c, from, to);
			}

			@Override
			public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
				return super.runQueryOnBackgroundThread(constraint);
			}

			/**
			 * Returns null while mIndexer has not been set.
			 */
			public Object[] getSections() {
				return mIndexer == null ? null : mIndexer.getSections();
			}

			public int getPositionForSection(int sec) {
				return mIndexer.getPositionForSection(sec);
			}

			public int getSectionForPosition(int pos) {
				// Every position reports section 0.
				return 0;
			}

			public void bindView(View v, Context context, Cursor c) {
				// The superclass first writes msg_title into Txt_memberName through the from/to
				// mapping.
				super.bindView(v, context, c);
						
				// The column indexes come from messageCursor while the values come from c; these
				// are the cursor the adapter was built on, so the indexes match.
				String msgMsgTxt = c.getString(messageCursor.getColumnIndex("msg_msg")); 
				// r_datetime is read as epoch milliseconds, so the column default '0' would show
				// the epoch day in the device time zone.
				Long msgMsgDate = c.getLong(messageCursor.getColumnIndex("r_datetime")); 
				String msgMsgPrd1 = c.getString(messageCursor.getColumnIndex("msg_period1")); 
				String msgMsgPrd2 = c.getString(messageCursor.getColumnIndex("msg_period2")); 
				int msgMsgRead = c.getInt(messageCursor.getColumnIndex("msg_read")); 
				
				TextView msgItemDate = (TextView) v.findViewById(R.id.msgDate);
				TextView msgItemProd = (TextView) v.findViewById(R.id.msgProd);
				TextView msgItemCont = (TextView) v.findViewById(R.id.msgCont);
				TextView msgItemTitl = (TextView) v.findViewById(R.id.Txt_memberName);
				ImageView ivPushNew = (ImageView) v.findViewById(R.id.ivPushNew);
				ImageView ivPicA = (ImageView) v.findViewById(R.id.MemberProfImage);
				  
				Calendar ca = new GregorianCalendar();
				ca.setTimeInMillis(msgMsgDate);
				int nRYear =ca.get(Calendar.YEAR);
				int nRMonth =ca.get(Calendar.MONTH)+1;
				int nRDate =ca.get(Calendar.DATE);
				
				String mDateStr =  String.format("%d년 %02d월 %02d일",nRYear,nRMonth,nRDate);
				// Built in the same yy-MM-dd form as the period strings. A message whose start and
				// end both equal its registration day therefore hides the period line.
				String msRegDate =  String.format("%d-%02d-%02d",(nRYear-2000),nRMonth,nRDate);
				
				if (msRegDate.equals(msgMsgPrd1) && msRegDate.equals(msgMsgPrd2)) {
					msgItemProd.setVisibility(View.GONE); // 같으면 기간 감춤					
				} else {
					msgItemProd.setVisibility(View.VISIBLE); //다르면 기간 표시								   
				}				
				msgItemDate.setText(mDateStr);  // 등록일 표시
				// Text longer than 31 characters is cut to its first 30 plus " ...". For example,
				// a 40-character message shows 30 characters, while one of exactly 31 characters
				// is shown whole.
				if (msgMsgTxt.length() > 31) {
					msgItemCont.setText(msgMsgTxt.substring(0,30) + " ...");
				} else {
					msgItemCont.setText(msgMsgTxt);
				}				
				msgItemProd.setText("기간:"+msgMsgPrd1+" ~ "+msgMsgPrd2);  // 기간 표시
				
				// openPop sets msg_read to 1 through msgUpdate; any other value, including the
				// column default 0, counts as unread.
				if (msgMsgRead == 1 )  { // 안읽은 메시지에 대한 '새'소식 빨간색 아이콘 표시 
					ivPushNew.setVisibility(View.INVISIBLE);
				}
				else {
					ivPushNew.setVisibility(View.VISIBLE);
				}
			}
		}
		
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);   
         // Must come before setContentView.
         this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
         setContentView(R.layout.notice);
                 		          
         activity = this;
         
       //상단이미지 변경..        
         ImageView topTitleBar = (ImageView) findViewById(R.id.topTitleBar1);        
         // The top bar image name comes from MainActivity and is joined to a server design path.
         Glide.with(activity).load(Intro.msLocSvr+"/shoping/upload/design/"+MainActivity.msImgTopBar).into(topTitleBar);
              
     	// Fill in the list view
		messageList = (ListView) findViewById(android.R.id.list);
     	// Populate the message list with all the messages.
		populateMessageList(activity);
     	// Set the OnClickListener for the list item    
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     		public void onItemClick(AdapterView<?> av, View v, int position,
     				long id) {
				ImageView ivPushNew = (ImageView) v.findViewById(R.id.ivPushNew);
				// Hides the icon on the tapped row at once, since the list's cursor is not queried
				// again after openPop marks the row read.
				ivPushNew.setVisibility(View.INVISIBLE);

				// The adapter maps rows to cursor positions one to one, so this selects the tapped
				// message.
				messageCursor.moveToPosition(position);
				openPop(Messge.this, messageCursor.getLong(messageCursor.getColumnIndex("_id")));
				
     		}
     	});		       
     }

     /** Opens a stored message's pop-up and marks it read: a tap on its row, and MainActivity for a tapped push notification. */
     static void openPop(Context con, long id) {
		// The getString indexes below follow this projection's order, so the two must change
		// together.
		Cursor c = MainActivity.mMartDatabaseHelper.query("table_Msg", new String[] {"msg_title","msg_msg","msg_saleid","msg_image","msg_image_s","msg_type"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
		if (c.moveToFirst()) {
			// The row is marked read only when it exists, and before the pop-up starts.
			MainActivity.mMartDatabaseHelper.msgUpdate(id, 1);
			Intent intent = new Intent(con, PopUpActivity.class);
			intent.setAction("POP");
			intent.putExtra("sale_title", c.getString(0));
			intent.putExtra("sale_sub_title", c.getString(1));
			intent.putExtra("sale_id", c.getString(2));
			intent.putExtra("img_big", c.getString(3));
			intent.putExtra("img_small", c.getString(4));
			intent.putExtra("pop_type", c.getString(5));
			// Required when con is not an Activity, such as a service or application context,
			// since startActivity from those needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}
		// The cursor is closed whether or not a row matched.
		c.close();
     }
     @Override
     protected void onDestroy() {
           super.onDestroy(); // Always call the superclass
     }	  

} // Messge class
