/*
 * Shows the sign-up agreement screen with five checkboxes, and moves on to LogInPhoneNum once the
 * user has agreed. Boxes 2 and 3 are required and boxes 4 and 5 are optional. Box 1 is a master
 * switch, and chkGo keeps it and the agree button in step with the other four. The agree button
 * shows a notice dialog while boxes 4 and 5 are not both checked, and it proceeds on the next
 * press. The agLay overlay stays on screen until the READ_PHONE_STATE permission check started by
 * btnAgConf ends, whether the permission is granted or denied. GetLoginTask fetches a list in the
 * background and hands it to updateView, which enables the agree button when the list is
 * non-empty.
 */
package com.lorsavan.martmanSunmart01;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class Agreement extends AppCompatActivity {
	private String TAG = "INTRO";
	
	private TextView mTvA1, mTvA2, mTvA3;
	private Button mBtnAgreement;
	private Button mBtnAgreementC;
	private CheckBox mChkAgreemant1,mChkAgreemant2,mChkAgreemant3,mChkAgreemant4,mChkAgreemant5;
	private LinearLayout agLay;
	/**
	 * Becomes true the first time the agree button is pressed with boxes 2 and 3 checked but not
	 * both 4 and 5; it is never reset, so from then on the optional boxes no longer block moving
	 * on.
	 */
	private boolean mAgFlag = false;
	/**
	 * Kept because `this` inside the anonymous listeners is the listener, not the activity;
	 * TedPermission.with needs the activity.
	 */
	private Context cx;
	
	// Permission for read phone state start
		PermissionListener permissionlistener = new PermissionListener() {
		    @Override
		    public void onPermissionGranted() {
		        agLay.setVisibility(View.GONE);
		    }

		    @Override
		    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
		        Toast.makeText(Agreement.this, "권한 거부됨", Toast.LENGTH_SHORT).show();
		        agLay.setVisibility(View.GONE);
		    }
		};
	// Permission for read phone state end
	
	private void updateView(ArrayList<SyncData> Content,boolean mLogInSelectFlag) {
		if (Content == null) {
			Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
		} else if (Content.isEmpty()) {
			Toast.makeText(getBaseContext(), "접속이 원할화지 않습니다.", Toast.LENGTH_SHORT).show();
		} else {
			mBtnAgreement.setEnabled(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 액션 바 없앰
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Comes after requestWindowFeature because the framework accepts window features only
		// before the content view is set.
		setContentView(R.layout.login_agreement);
		
		cx = this;
		
		mBtnAgreement = (Button) findViewById(R.id.btnAgreeMent);
		mBtnAgreementC = (Button) findViewById(R.id.btnAgreeMentC);
		mChkAgreemant1 = (CheckBox) findViewById(R.id.ckAgreement1);
		mChkAgreemant2 = (CheckBox) findViewById(R.id.ckAgreement2);
		mChkAgreemant3 = (CheckBox) findViewById(R.id.ckAgreement3);
		mChkAgreemant4 = (CheckBox) findViewById(R.id.ckAgreement4);
		mChkAgreemant5 = (CheckBox) findViewById(R.id.ckAgreement5);
		
		mTvA1 = (TextView) findViewById(R.id.tvA1);
		mTvA2 = (TextView) findViewById(R.id.tvA2);
		mTvA3 = (TextView) findViewById(R.id.tvA3);
		
		mBtnAgreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Example: boxes 2, 3 and 4 checked and box 5 not; the first press opens the
				// dialog and sets mAgFlag, and the second press starts LogInPhoneNum with pushOn
				// "false".
				if (mChkAgreemant2.isChecked() && mChkAgreemant3.isChecked()) {
					if((mChkAgreemant4.isChecked() && mChkAgreemant5.isChecked()) || mAgFlag) {
						// 전화번호 확인
						Intent intent = new Intent(Agreement.this, LogInPhoneNum.class);
						intent.setAction("AGREE");
						// Sent as the string "true" or "false", not as a boolean extra, so the
						// receiver must read it as a string.
						intent.putExtra("pushOn", Boolean.toString(mChkAgreemant5.isChecked()));
						Log.i("NETUTIL", "pushOn1:"+Boolean.toString(mChkAgreemant5.isChecked()));
		        		startActivity(intent);
		        		// Finishing removes this screen, so pressing back from the phone-number
		        		// screen does not return here.
		        		finish();
					} else {
						// Set before the dialog is shown, so even pressing cancel lets the next
						// press go through.
						mAgFlag = true;
						String mMsg = "이벤트, 서비스 정보수신 및 개인정보 제3자 제공에 동의하지 않을 경우 쿠폰 및 포인트 등의 혜택을 받으실 수 없으며 일부 서비스의 사용에 제약이 있을 수 있습니다. ";
						AlertDialog.Builder ad = new AlertDialog.Builder(Agreement.this);
						ad.setTitle("서비스 안내").setMessage(mMsg);
			    		ad.setPositiveButton("동의하기", new DialogInterface.OnClickListener() {
			                // 확인 버튼 클릭시 처리
		    	            public void onClick(DialogInterface dialog, int which) {
		    	                // Checking the boxes does not navigate; the user still has to
		    	                // press the agree button again.
		    	                mChkAgreemant4.setChecked(true);
		    	                mChkAgreemant5.setChecked(true);
		    	                mChkAgreemant1.setChecked(true);
		    	            }
			            });
			    		ad.setNegativeButton("취소", null).show();
					}
					
				} else {
					String mMsg = "이용 약관 및 개인정보 수집 및 이용 안내에 동의하지 않으시면 서비스를 이용하실 수 없습니다. ";
					AlertDialog.Builder ad = new AlertDialog.Builder(Agreement.this);
					ad.setTitle("서비스 안내").setMessage(mMsg);
		    		ad.setPositiveButton("모두동의", new DialogInterface.OnClickListener() {
		                // 확인 버튼 클릭시 처리
	    	            public void onClick(DialogInterface dialog, int which) {
	    	                // setChecked does not fire the boxes' click listeners, so chkGo is not
	    	                // run; box 1 and the button's enabled state stay as they were until a
	    	                // box is clicked.
	    	                mChkAgreemant2.setChecked(true);
	    	                mChkAgreemant3.setChecked(true);
	    	                mChkAgreemant4.setChecked(true);
	    	                mChkAgreemant5.setChecked(true);
	    	            }
		            });
		    		ad.setNegativeButton("취소", null).show();
				}
			}
		});
		
		mBtnAgreementC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result intent carries no extras; the caller sees only RESULT_CANCELED.
				Intent intent = new Intent(Agreement.this, LogInPhoneNum.class);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		// Sets boxes 2 to 5 to match box 1 and enables the button only when box 1 is checked.
		// Because setChecked does not trigger the other boxes' click listeners, chkGo does not run
		// here.
		mChkAgreemant1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mChkAgreemant1.isChecked()) {
					mChkAgreemant2.setChecked(true);
	                mChkAgreemant3.setChecked(true);
	                mChkAgreemant4.setChecked(true);
	                mChkAgreemant5.setChecked(true);
	                mBtnAgreement.setEnabled(true);
				} else {
					mChkAgreemant2.setChecked(false);
	                mChkAgreemant3.setChecked(false);
	                mChkAgreemant4.setChecked(false);
	                mChkAgreemant5.setChecked(false);
	                mBtnAgreement.setEnabled(false);
				}
			}
		});
		
		// All four item boxes share chkGo, so box 1 and the button are recomputed after every
		// click on any of them.
		mChkAgreemant2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chkGo();
			}
		});
		mChkAgreemant3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chkGo();
			}
		});
		mChkAgreemant4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chkGo();
			}
		});
		mChkAgreemant5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chkGo();
			}
		});
		
		mTvA1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three text views differ only in the type value added to the Intro.msLocSvr
				// URL; each one opens that page in webViewActivity.
				Intent intent = new Intent(Agreement.this, webViewActivity.class);
				intent.setAction("goWeb");
				intent.putExtra("url", Intro.msLocSvr+"/shoping/mobile_webview.php?type=xReg");
				startActivity(intent);
			}
		});
		
		mTvA2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Agreement.this, webViewActivity.class);
				intent.setAction("goWeb");
				intent.putExtra("url", Intro.msLocSvr+"/shoping/mobile_webview.php?type=xSave");
				startActivity(intent);
			}
		});
		
		mTvA3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Agreement.this, webViewActivity.class);
				intent.setAction("goWeb");
				intent.putExtra("url", Intro.msLocSvr+"/shoping/mobile_webview.php?type=xUse");
				startActivity(intent);
			}
		});
		
		// Assigned here, before any click on btnAgConf is possible, so the permission listener
		// always finds it set.
		agLay = (LinearLayout)findViewById(R.id.agLay);
		Button btnAgConf = (Button)findViewById(R.id.btnAgConf);
		
		btnAgConf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks for READ_PHONE_STATE at runtime and reports the result through
				// permissionlistener.
				TedPermission.with(cx)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("권한이 부족합니다. 필수 권한을 거부하시면 서비스 이용에 지장을 초래할 수 있습니다.\n\n권한을 주려면 [설정] > [권한]")
                .setPermissions("android.permission.READ_PHONE_STATE")
                .check();
			}
		});
		
	}
	
	/**
	 * The button is enabled exactly when boxes 2 and 3 are checked, and box 1 is checked exactly
	 * when boxes 2 to 5 are all checked. Example: 2, 3 and 4 checked with 5 unchecked gives an
	 * enabled button and an unchecked box 1.
	 */
	private void chkGo() {
        if (mChkAgreemant2.isChecked() && mChkAgreemant3.isChecked()) {
        	mBtnAgreement.setEnabled(true);
        	
        	if ( mChkAgreemant4.isChecked() && mChkAgreemant5.isChecked() ) {
        		mChkAgreemant1.setChecked(true);
        	} else {
        		mChkAgreemant1.setChecked(false);
        	}
        } else {
        	mBtnAgreement.setEnabled(false);
            mChkAgreemant1.setChecked(false);
        }  
	}
	
/**
 * An inner, non-static task, so onPostExecute can call the activity's updateView. It requests
 * params[0] with every other argument null. Error is only ever null here, so onPostExecute always
 * goes to updateView. ctx is needed only for the Error toast.
 */
class GetLoginTask  extends AsyncTask<String, Void, ArrayList<SyncData>> {

	private Context ctx;

	ArrayList<SyncData> Contents = null;
	private String Error = null;
	private ProgressDialog Dialog;
	private boolean mLogInSelectFlag = true;

	public void setContext(Context context) {
		ctx = context;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected ArrayList<SyncData> doInBackground(String... params) {

		try {
			Contents = NetworkUtilities.goUrlReturnArrayList(params[0],null,null,null,null,null,null,null,null,Error,Error,Error, Error, Error, Error);
		} catch (IOException e) {
			// Exceptions are printed and swallowed, which leaves Contents null; updateView reports
			// that as a connection problem.
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return Contents;
	}

	@Override
	protected void onPostExecute(ArrayList<SyncData> Cont) {
		if (Error != null) {
			Toast.makeText(ctx, Error,Toast.LENGTH_LONG).show();
		} else {
			updateView(Cont,mLogInSelectFlag);
		}
	}
}

}
