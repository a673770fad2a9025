/*
 * Startup screen that shows two intro images from the mart server and then either sends a user
 * with no stored id to the agreement screen or runs a background login. The login task reads the
 * id and password from preferences, logs in, and fetches coupons, sale lists and category lists.
 * Its results return on the UI thread through onPostExecute into updateView. updateView copies the
 * returned rows into MainActivity's static fields, groups the categories, and then opens
 * MainActivity, an update dialog or a service notice. The static URL fields and msPopId are read
 * by other screens.
 */
package com.lorsavan.martmanSunmart01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class Intro extends Activity {
    private Context cx;
	private String TAG = "INTRO";
	/**
	 * When false, both onCreate and the login task overwrite the stored id and password with a
	 * fixed account before logging in. As set here (true), the account saved in preferences is
	 * used.
	 */
	private boolean mLogInSelectFlag = true; // false : auto log-in with the built-in account
	public static String msHttp= "https://", msHttpLow= "https://";
	/**
	 * Server bases built from the scheme prefixes above. Other screens, such as JunDanActivity,
	 * build image and page URLs from msLocSvr.
	 */
	public static String msLocSvr= msHttp+"mart-server.example", msImgSvr= msHttpLow+"image-host.example";
	private ImageView profImage;
	private SharedPreferences pref;
	/**
	 * Assigned in onCreate, so getContext returns null until an Intro has been created in this
	 * process.
	 */
	public static Context appContext;
	/**
	 * Stays -1 unless a launch intent carries a non-empty "dBidx" extra. Because it is static, a
	 * value from an earlier launch is kept when a later intent has no extra.
	 */
	public static long msPopId= -1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static Context getContext() { return appContext; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		appContext = getApplicationContext();
        cx= this;

        Intent intent = getIntent();
		if (intent != null) {
			String dbIdx = intent.getStringExtra("dBidx");
			if(dbIdx!= null && !dbIdx.equals("")) {
				// Long.valueOf throws NumberFormatException if the extra is not a plain number.
				msPopId= Long.valueOf(dbIdx);
			}
		}

		// The same preferences file is read again by the login task and written by updateView.
		pref = getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE);
		String id = pref.getString("key_id", "");
		String pw = pref.getString("key_pw", "");
		// Both image ids default to 0 on first run. updateView saves fresh ids after each
		// successful login, so the images shown here come from the previous login.
		int introImg = pref.getInt("key_intro_img", 0);
		int introImgBottom = pref.getInt("key_intro_img_bottom", 0);

		ImageView ivLoginLogoBg= (ImageView) findViewById(R.id.loginLogoBg); Glide.with(cx).load(msHttpLow+"mart-server.example/shoping/upload/design/"+introImg).into(ivLoginLogoBg);
		profImage = (ImageView) findViewById(R.id.loginLogo); Glide.with(cx).load(msHttpLow+"mart-server.example/shoping/upload/design/"+introImgBottom).into(profImage);

		if(mLogInSelectFlag == false) {
			id= "010-0000-0000";
			pw= "PASSWORD_PLACEHOLDER_1";
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("key_id", id);
			editor.putString("key_pw", pw);
			editor.commit();
		}
		// An empty stored id means the user has not registered yet. finish removes this screen so
		// Back does not return to it.
		if( id.equals("") ){ startActivity(new Intent(this, Agreement.class)); finish(); }
		else {
            // Get_Internet returns 0 for no usable network. In that case only a toast is shown,
            // and the screen stays on the intro with no retry.
            if (Get_Internet(cx) != 0) {
                GetLoginTask loginTask = new GetLoginTask();
                loginTask.setContext(cx);
                // Only the URL, id and password are passed here. doInBackground does not read
                // these parameters; it takes the id and password from preferences again.
                loginTask.execute(msHttp + "mart-server.example/shoping/mobile_login_ok_v3_202003.php", id, pw);
            }else Toast.makeText(getBaseContext(), "네트워크 연결을 확인해주세요!", Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Maps the active network to 0 (none), 1 (Wi-Fi) or 2 (mobile). Any other network type also
	 * yields 0, so callers treat it as offline.
	 */
	public static int Get_Internet(Context context) {
		ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) return 0;
		else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return 1;
		else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
		return 0;
	}

	/**
	 * Inner class, so it shares Intro's pref, mLogInSelectFlag and TAG and can call startActivity
	 * and finish. The fetched lists are kept in fields so onPostExecute can hand all six to
	 * updateView.
	 */
	class GetLoginTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
		private Context ctx;
		private ArrayList<SyncData> ContentIntro = null; private ArrayList<SyncData> ContentCoupon = null;
		private ArrayList<SyncData> ContentCateMaxs = null; public ArrayList<SyncData> ContentCates = null;
		private ArrayList<SyncData> ContentMainSale = null; private ArrayList<SyncData> ContentDailySale = null;
		/**
		 * Set only when an IOException is caught. A URISyntaxException leaves it null, so
		 * updateView still runs with whatever lists were filled before the failure.
		 */
		private String Error = null;
		/**
		 * Must be called before execute, because doInBackground reads preferences through ctx and
		 * onPostExecute shows toasts with it.
		 */
		public void setContext(Context context) { ctx = context; }
		@Override
		protected ArrayList<SyncData> doInBackground(String... params) {
			try {
				SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(ctx);
				boolean push_no= defaultPref.getBoolean("push_no", false), push_task= defaultPref.getBoolean("push_task", false);

				// Sends "1" only when both push_no and push_task are enabled; any other
				// combination sends "0".
				String pushFlag= (push_no && push_task) ? "1" : "0";

				pref = getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE);
				String id = pref.getString("key_id", "");
				String pw = pref.getString("key_pw", "");

				if (mLogInSelectFlag == false) {
					id = "010-0000-0000";
					pw = "PASSWORD_PLACEHOLDER_2";
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("key_id", id);
					editor.putString("key_pw", pw);
					editor.commit();
				}

				// onCreate already routes empty ids to Agreement, so this branch runs only if the
				// stored id was cleared after onCreate checked it.
				if (id.equals("")) {
					Intent intent;
					intent = new Intent(Intro.this, LogInPhoneNum.class);
					startActivity(intent);
					finish();
				}else{ Log.i(TAG, "aaqwqwq1"); //<======== Verion checking
                    int v = 0; //<======== Verion checking
                    try { //<======== Verion checking
                        PackageInfo info = cx.getPackageManager().getPackageInfo(cx.getPackageName(), PackageManager.GET_META_DATA);
                        // The installed versionCode is sent with the login. If the package lookup
                        // fails, 0 is sent.
                        v = info.versionCode;
                    } catch (PackageManager.NameNotFoundException e) { //<======== Verion checking
                    }

                    ContentIntro = NetworkUtilities.login(id, pw, pushFlag, Integer.toString(v)); //<======== Verion checking (v)
                    // An empty reply is treated like a rejected login. In either case the coupon
                    // and main-sale requests are skipped, and those lists stay null.
                    String sResul= ContentIntro.isEmpty() ? "fail" : ContentIntro.get(0).getSync_okid();

                    if(!sResul.equals("fail")) {
                        // The coupon request uses row 1's table_name as the member index. The
                        // main-sale request passes row 0's comment_count as the "sub" query value.
                        ContentCoupon = NetworkUtilities.getProdList(msHttp+"mart-server.example/shoping/mobile_coupons.php", "utf-8", "mIdx", ContentIntro.get(1).getTable_name().toString(), getApplicationContext());
                        ContentMainSale = NetworkUtilities.getProdList(msLocSvr+"/shoping/mobile_prod_list_sale_v3_202003.php?position=6&sub="+ContentIntro.get(0).getComment_count().toString(), "utf-8", null, null, getApplicationContext());
                    }

					// The two category lists and the daily sale list are fetched even when the
					// login reply was "fail".
					ContentCates = NetworkUtilities.getAllCategroyList(0, "utf-8");
					ContentCateMaxs = NetworkUtilities.getAllCategroyList(5520, "utf-8");

					ContentDailySale = NetworkUtilities.getProdList(msLocSvr+"/shoping/mobile_prod_list_sale_daily_201807.php", "utf-8", null, null, getApplicationContext());
				}
			} catch (IOException e)  { e.printStackTrace(); Error = "인터넷 접속이 원활하지 않습니다.";
			} catch (URISyntaxException e){ e.printStackTrace();
			}
			// Returns null if login threw before ContentIntro was assigned. updateView then shows
			// the missing-member toast.
			return ContentIntro;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected void onPostExecute(ArrayList<SyncData> result) {
			if (Error != null) Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
			else {
				updateView(result, ContentCoupon, ContentCates, ContentCateMaxs, ContentMainSale, ContentDailySale);}
		}
	}

	
	/**
	 * Chooses by the login rows: null or empty shows a toast, "fail" in row 0 restarts at
	 * Agreement, and anything else fills MainActivity and leaves this screen. The two sale lists
	 * are copied at the end in every case where they were fetched.
	 */
	private void updateView(ArrayList<SyncData> content, ArrayList<SyncData> contentCoupon, ArrayList<SyncData> contentCates, ArrayList<SyncData> ContentCateMaxs, ArrayList<SyncData> contentMainSale, ArrayList<SyncData> contentDailySale) {
		Intent i;
		int version= 0;
		if (content == null) Toast.makeText(getBaseContext(), "회원정보가 없거나 인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
		else {
			if (content != null && content.isEmpty()) { Toast.makeText(getBaseContext(), "접속이 원할화지 않습니다.", Toast.LENGTH_SHORT).show(); } 
			else if (content.get(0).getSync_okid().equals("fail")) {
				Toast.makeText(getBaseContext(), "다른 기기에서 사용하고 있습니다. 삭제후 다시 설치해주세요!",  Toast.LENGTH_SHORT).show();
				// Per the toast, "fail" means the account is in use on another device. The user is
				// sent back through Agreement.
				startActivity(new Intent(this, Agreement.class)); finish();
			}else{
				// add category group
                MainActivity.ContentMaxCata.clear(); MainActivity.ContentMaxCata.addAll(ContentCateMaxs);
                MainActivity.vpCate.clear();
                // Has one more slot than there are category groups. Slot 0 holds categories whose
                // comment_count is 99999, and the other slots are indexed by each group's
                // sync_okid. For example, 3 groups give slots 0 to 3, so every sync_okid must be
                // within 0 to the group count.
                MainActivity.ContentCataRes = new ArrayList[ContentCateMaxs.size()+1];

                for (int n=0; n <= ContentCateMaxs.size(); n++) MainActivity.ContentCataRes[n] = new ArrayList<SyncData>();

                int n; Integer m;
                // Each category is tested three times: against 99999 for slot 0, against every
                // group's bg_color for its bucket, and against 4150 for the view-pager list. A
                // category matching several groups is added to each matching bucket.
                for (SyncData cate : contentCates) {

                    m= Integer.valueOf(cate.getComment_count());
                    if (m == 99999) MainActivity.ContentCataRes[0].add(cate);

                    // set card list
                    for (SyncData cateMax : ContentCateMaxs){
                        m= Integer.valueOf(cate.getComment_count());
                        // Compares Integer values with equals. For example, a category with
                        // comment_count "12" and a group with bg_color "12" and sync_okid "2"
                        // lands in ContentCataRes[2].
                        if (m.equals(Integer.valueOf(cateMax.getBg_color()))) {
                            n= Integer.valueOf(cateMax.getSync_okid());
                            MainActivity.ContentCataRes[n].add(cate);
                        }
                    }

                    m= Integer.valueOf(cate.getComment_count());
					if (m == 4150) { Log.i("vpCate", "item:"+ cate.getTitle());
                        MainActivity.vpCate.add(cate);
                    }
				}
				// From here on, the login reply must have at least four rows (0 to 3), or get(3)
				// throws. Row 0 holds store settings, row 1 member settings, row 2 design image
				// ids, and row 3 further flags.
				i = new Intent(this, MainActivity.class);
				i.setAction("INTRO");
				i.putExtra("total_price", content.get(0).getSync_okid());
				i.putExtra("min_price", content.get(0).getBiz_sync_id().toString());
				i.putExtra("open_time", content.get(0).getTodo_prod1().toString());
				i.putExtra("close_time", content.get(0).getTodo_prod2().toString());
				Integer mByte= Integer.valueOf(content.get(0).getTable_name().toString());
				// Enabled only when row 0's table_name parses to a number above 0. Zero or a
				// negative value disables it.
				if (mByte > 0) MainActivity.mBTrans= true; else MainActivity.mBTrans= false;
                MainActivity.mNoTrans= Integer.valueOf(content.get(0).getTitle().toString());
                MainActivity.mTransMoney= Integer.valueOf(content.get(0).getEvent_id().toString());
                i.putExtra("logo_img", content.get(0).getText().toString());
				i.putExtra("sub", content.get(0).getComment_count().toString());
				i.putExtra("banner_title", content.get(0).getEvent_pid().toString());
				i.putExtra("event_head_img", content.get(0).getRec_type().toString());
				i.putExtra("event_head_img_svr", content.get(0).getSync_flag().toString());
				i.putExtra("event_img", content.get(0).getBiz_group_id().toString());
				i.putExtra("event_img_svr", content.get(0).getC_member_id().toString());
				i.putExtra("event_uri", content.get(3).getTodo_prod2().toString());
				i.putExtra("txt_cont", content.get(0).getPriority().toString());
				i.putExtra("pPoint", content.get(0).getSync_datetime().toString());
				i.putExtra("pPointDate", content.get(0).getBiz_todo_category_id().toString());
				i.putExtra("coupon_use", content.get(0).getEvent_length().toString());
				i.putExtra("open_day", content.get(0).getAnn_cal().toString());

                i.putExtra("cart_cnt", content.get(1).getSync_okid().toString());
                i.putExtra("startForm", content.get(1).getTitle().toString());
                i.putExtra("startPopup", content.get(1).getEvent_id().toString());
                i.putExtra("bluetoothUse", content.get(1).getEvent_pid().toString());
                i.putExtra("bconUse", content.get(1).getRec_type().toString());
                i.putExtra("bconId", content.get(1).getBiz_group_id().toString());

				String s= content.get(0).getCompleted().toString();
				// msFcmReg is set false only when row 0's completed value is empty; otherwise its
				// current value is kept.
				if( s.equals("") || s == null ) MainActivity.msFcmReg= false; //최초 fcm등록 미등록
                MainActivity.msImgPointCard= content.get(1).getC_member_id().toString();
				MainActivity.msPointCardFlag= Boolean.valueOf(content.get(3).getSync_okid().toString());
				MainActivity.mPriceZeroMemo= content.get(3).getBiz_sync_id().toString();
                MainActivity.mDeliveryNext= content.get(3).getTodo_prod1().toString();
                MainActivity.msGlideTegDay= Integer.valueOf(content.get(1).getText().toString());
                MainActivity.msGlideTegMonth= Integer.valueOf(content.get(1).getCompleted().toString());
                MainActivity.msGlideTegYear= Integer.valueOf(content.get(1).getComment_count().toString());
                MainActivity.msEndingUse= Integer.valueOf(content.get(1).getSync_flag().toString());

                MainActivity.msMemberIdx= Integer.valueOf(content.get(1).getTable_name().toString());
                MainActivity.msMemberEdit= Boolean.valueOf(content.get(1).getPriority().toString());
                MainActivity.msOpenSale= Boolean.valueOf(content.get(1).getBg_color().toString());
                MainActivity.msOfflineRetrade= Boolean.valueOf(content.get(1).getAnn_cal().toString());

                MainActivity.mReDir= content.get(3).getTable_name().toString();
                MainActivity.msPopWeb= Integer.valueOf(content.get(1).getEvent_length().toString());
                MainActivity.mTradeTop= content.get(1).getSync_datetime().toString();
                MainActivity.mContentMemo= content.get(1).getBiz_todo_category_id().toString();

                // Coupons are marked usable when the coupon request returned at least one entry.
                if (contentCoupon.size() > 0) MainActivity.msCouponUse= true; else MainActivity.msCouponUse= false;

                MainActivity.msImgMain= Integer.valueOf(content.get(2).getSync_okid().toString());
                MainActivity.msImgMainSearch= Integer.valueOf(content.get(2).getBiz_sync_id().toString()); //search image
                MainActivity.msImgBtnH= Integer.valueOf(content.get(2).getTodo_prod1().toString()); //image button h
                MainActivity.msImgBtnW= Integer.valueOf(content.get(2).getTodo_prod2().toString()); //image button w
                MainActivity.msImgBtnDel= Integer.valueOf(content.get(2).getTable_name().toString()); //image delete multi
                MainActivity.msImgLogBottom= Integer.valueOf(content.get(2).getTitle().toString()); //image log
                MainActivity.msImgLogLoading= Integer.valueOf(content.get(2).getEvent_id().toString()); //image log
                MainActivity.msImgCateBg= Integer.valueOf(content.get(2).getText().toString()); //image cate bg
                MainActivity.msImgTopBar= Integer.valueOf(content.get(2).getCompleted().toString());
                MainActivity.msImgBannerDaily= Integer.valueOf(content.get(2).getComment_count().toString());
                MainActivity.msImgBannerSearch= Integer.valueOf(content.get(2).getEvent_pid().toString());
                MainActivity.msImgBannerWish= Integer.valueOf(content.get(2).getRec_type().toString());
                MainActivity.msImgBannerReTrade= Integer.valueOf(content.get(2).getBiz_todo_category_id().toString());
                MainActivity.msImgBannerAlways= Integer.valueOf(content.get(2).getBiz_group_id().toString());
                MainActivity.msImgIntroMain= Integer.valueOf(content.get(2).getSync_flag().toString());
                MainActivity.msImgIntroBottom= Integer.valueOf(content.get(2).getC_member_id().toString());
                MainActivity.msImgGuide1= Integer.valueOf(content.get(2).getPriority().toString());
                MainActivity.msImgGuide2= Integer.valueOf(content.get(2).getBg_color().toString());
                MainActivity.msImgMartInfo= Integer.valueOf(content.get(2).getSync_datetime().toString());
                MainActivity.msImgTitleLogo= Integer.valueOf(content.get(2).getAnn_cal().toString());

                // msOrderAdd is overwritten only when row 2 supplies event_length; otherwise it
                // keeps its current value.
                if (content.get(2).getEvent_length() != null) MainActivity.msOrderAdd= Integer.valueOf(content.get(2).getEvent_length());

                // Saves the intro image ids so the next onCreate can show them before logging in.
                SharedPreferences.Editor editor = pref.edit(); //image intro main
                editor.putInt("key_intro_img", MainActivity.msImgIntroMain);
                editor.putInt("key_intro_img_bottom", MainActivity.msImgIntroBottom);
                editor.commit();

                s = pref.getString("key_frist_con", "false"); // order or first cts
                // The Firebase instance id is deleted when row 0's completed value is null or
                // empty, or when the stored "key_frist_con" flag is missing or "false".
                if (content.get(0).getCompleted() == null || content.get(0).getCompleted().equals("") || s.equals("false")) {
                    try {
                        Log.i(TAG, "aaaddddddccccc");
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

				// Null values from the server leave mUserType and mToday unchanged.
				if (content.get(1).getBiz_sync_id() != null) MainActivity.mUserType= Integer.valueOf( content.get(1).getBiz_sync_id() ); //member
				if (content.get(1).getTodo_prod2() != null) MainActivity.mToday= content.get(1).getTodo_prod2();
                try {
                    PackageInfo info = cx.getPackageManager().getPackageInfo(cx.getPackageName(), PackageManager.GET_META_DATA);
                    version = info.versionCode; //<========== Verion checking
                } catch (PackageManager.NameNotFoundException e) { }

				// The server's version is in row 0's bg_color. If the installed version could not
				// be read, version stays 0, so any positive server version shows the update
				// dialog.
				MainActivity.mAppVer= Integer.valueOf( content.get(0).getBg_color().toString() );
				if (MainActivity.mAppVer > version) {
                    new AlertDialog.Builder(Intro.this)
                            .setTitle(" 업데이트 안내")
                            .setMessage("새로운 버전이 출시되었습니다.")
                            .setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                // 확인 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent u = new Intent(Intent.ACTION_VIEW);
                                    // Opens the server's download page in a browser and closes
                                    // this screen without entering MainActivity.
                                    u.setData(Uri.parse(msLocSvr + "/smart.htm"));
                                    startActivity(u);
                                    finish();
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                // 취소 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel continues with the intent prepared above, as if no
                                    // update existed.
                                    startActivity(i);
                                    finish();
                                }
                            })
                            .show();
                } else if (!content.get(1).getTodo_prod1().equals("")) {
					new AlertDialog.Builder(Intro.this).setTitle("서비스 안내").setMessage(content.get(1).getTodo_prod1()).setPositiveButton("확인", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { finish(); } }).show();
				} else { startActivity(i); finish(); }

				// Replaces MainActivity's coupon list only when the coupon request produced a
				// list.
				if (contentCoupon != null) MainActivity.ContentCoupon= contentCoupon;
			}
		}

        // Runs after every branch above, including a null login reply, so fetched sale lists reach
        // MainActivity even when login failed.
        if (contentMainSale != null) {
            Log.i(TAG, "contentMainSale:" + contentMainSale.size());
            MainActivity.ContentMainSale.clear(); MainActivity.ContentMainSale.addAll(contentMainSale);
        }

        if (contentDailySale != null){
        	Log.i(TAG, "contentDailySale:" + contentDailySale.size());
        	MainActivity.ContentDailySale.clear(); MainActivity.ContentDailySale.addAll(contentDailySale);
		}
	}
}
