/*
 * Signs a member up or in by phone, in two steps that share CertTask. The first button sends only
 * the number, and the server sends a certification code. The second button sends the number,
 * password, code and name; if the server answers that the checked number is new, the same
 * background run also joins it. After a checked code the id and password are saved and Intro
 * starts again.
 */
package com.lorsavan.martmanSunmart01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Phone-number sign-up and log-in, opened by Agreement (action AGREE, extra pushOn "true"/"false").
 * The number gets a certification code; a checked code logs a member in or joins a new one, and
 * the id and password are kept in "andmart_pref" for Intro's log-in.
 */
public class LogInPhoneNum extends AppCompatActivity {
	private EditText mEdtPhone, mEdtCert, mEdtName, mEdtPw;
	/**
	 * "1" only when the action is AGREE and pushOn is "false"; it goes to join as the push flag.
	 */
	private String mPushOff = "0";
	private Context cx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_phone_num);
		cx = this;

		Intent intent = getIntent();
		if ("AGREE".equals(intent.getAction()) && "false".equals(intent.getStringExtra("pushOn"))) mPushOff = "1";

		mEdtPhone = (EditText) findViewById(R.id.edtPhone);
		mEdtCert = (EditText) findViewById(R.id.edtCert);
		mEdtName = (EditText) findViewById(R.id.edtName);
		mEdtPw = (EditText) findViewById(R.id.edtPw);

		// Only with READ_PHONE_STATE granted is the SIM's own number filled in; a null number
		// leaves the field empty.
		if (checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			String line1 = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			if (line1 != null) mEdtPhone.setText(line1);
		}

		((Button) findViewById(R.id.btnCertReq)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mEdtPhone.getText().toString().trim();
				if (phone.equals("")) { toast("휴대폰 번호를 입력해주세요."); return; }
				CertTask task = new CertTask();
				task.setContext(cx);
				// Three parameters with an empty password and code request a code; with fewer than
				// four, doInBackground never joins.
				task.execute(phone, "", "");
			}
		});

		((Button) findViewById(R.id.btnLogIn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mEdtPhone.getText().toString().trim(), cert = mEdtCert.getText().toString().trim();
				String name = mEdtName.getText().toString().trim(), pw = mEdtPw.getText().toString();
				// Fields are checked in order and only the first empty one is reported; the
				// password is kept as typed, spaces included.
				if (phone.equals("")) toast("휴대폰 번호를 입력해주세요.");
				else if (cert.equals("")) toast("인증번호를 입력해주세요.");
				else if (name.equals("")) toast("이름을 입력해주세요.");
				else if (pw.equals("")) toast("비밀번호를 입력해주세요.");
				else {
					CertTask task = new CertTask();
					task.setContext(cx);
					task.execute(phone, pw, cert, name);
				}
			}
		});
	}

	private void toast(String msg) {
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/** params: phone, password, code ("" asks for a code), and the name when a code is checked. */
	class CertTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
		private Context ctx;
		/**
		 * Kept so onPostExecute can tell a code request (params[2] is "") from a code check.
		 */
		private String[] mParams;
		public void setContext(Context context) { ctx = context; }

		@Override
		protected ArrayList<SyncData> doInBackground(String... params) {
			mParams = params;
			ArrayList<SyncData> result = null;
			try {
				result = NetworkUtilities.smsCertification(params[0], params[1], params[2]);
				// a checked code of a number that is no member yet joins it
				if (params.length > 3 && !result.isEmpty() && "ok".equals(result.get(0).getSync_okid()) && "new".equals(result.get(0).getTitle())) {
					// A number in hyphen-separated groups gives one group per field; a number
					// without hyphens goes whole into the first and the other two get "".
					String[] hand = params[0].split("-");
					// The password is passed in two places, with the code, the device model, the
					// OS release and the push flag.
					result = NetworkUtilities.join(params[0], params[1], params[1], params[3], "", "",
							hand[0], hand.length > 1 ? hand[1] : "", hand.length > 2 ? hand[2] : "",
							Build.MODEL, mPushOff, params[2], Build.VERSION.RELEASE, "", "", "android");
				}
			} catch (IOException e) { e.printStackTrace();
			} catch (URISyntaxException e) { e.printStackTrace();
			}
			// Null if either exception is thrown before smsCertification returns.
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<SyncData> result) {
			if (result == null || result.isEmpty()) { toast("인터넷 접속이 원활하지 않습니다."); return; }
			SyncData row = result.get(0);
			// On a refusal the server's own text is shown and nothing is saved.
			if (!"ok".equals(row.getSync_okid())) { toast(row.getText()); return; }
			// A sent code stops here; the member is not logged in until the code is checked.
			if (mParams[2].equals("")) { toast("인증번호를 발송했습니다."); return; }

			SharedPreferences.Editor editor = getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).edit();
			editor.putString("key_id", mParams[0]);
			editor.putString("key_pw", mParams[1]);
			// commit writes at once, so Intro can read the saved id and password when it starts.
			editor.commit();
			startActivity(new Intent(ctx, Intro.class));
			// Finished so that Back from Intro does not return to this screen.
			finish();
		}
	}
}
