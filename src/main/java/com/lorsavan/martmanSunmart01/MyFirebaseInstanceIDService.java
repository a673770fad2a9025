/*
 * When Firebase issues a new instance ID token, sends it to the store server together with the
 * saved login. The id and password come from the "andmart_pref" preferences and are posted with
 * the token as a form to the registration script. The request is a blocking OkHttp call.
 */
package com.lorsavan.martmanSunmart01;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/*
 * getToken가 실행되어 KEY값을 응답받으면 자동 호출되는 함수
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{

	private final static String TAG = "MyFirebaseIIDService";
	@Override
	public void onTokenRefresh()
	{
		String refreshToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token received");

		sendRegistrationToServer(refreshToken);
	}

	private void sendRegistrationToServer(String token)	{
		SharedPreferences pref = getSharedPreferences("andmart_pref", MODE_PRIVATE);
		// Both fall back to "" when nothing has been saved, and are then sent as empty form
		// fields.
		final String strId = pref.getString("key_id","");
		final String strPw = pref.getString("key_pw","");
		// http 통신 라이브러리 okhttp 사용 전송용 Form 생성
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("id", strId)
				.add("pw", strPw)
				.add("reg_id", token)
				.build();

		// http 요청 생성 (주소+폼)
		Request request = new Request.Builder()
				.url(Intro.msHttp+"store-server.example/shoping/GCMRegistration_Id.php")
				.post(formBody)
				.build();
		try {
			// execute blocks until the response arrives, and close releases the response body. An
			// IOException is only printed, so the server does not receive this token unless it is
			// sent again later.
			client.newCall(request).execute().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}// void sendRegistrationToServer(String token) {
}
