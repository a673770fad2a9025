/*
 * Shows a web page in a WebView with JavaScript and zoom turned on. The address comes from the
 * "url" extra of an intent whose action is "goWeb". The WebViewClient keeps link navigation inside
 * the same WebView, shows the progress bar while a page loads, and hides it when loading ends or
 * fails. The home button closes the activity.
 */
package com.lorsavan.martmanSunmart01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.util.ArrayList;

public class webViewActivity extends AppCompatActivity{
	private WebView webview;

	final Activity activity=this;

	private ProgressBar pProgress;

	private String url="";

	private ArrayList<SyncData> Content = new ArrayList<SyncData>();

	private Context cx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jundan);

		cx = this;



		Intent intent = getIntent();
		// getAction() must be non-null here; for any action other than "goWeb", url stays an empty
		// string.
		if(intent.getAction().equals("goWeb")){
			url = intent.getStringExtra("url");
		}

		ImageButton homeBtn=(ImageButton)findViewById(R.id.homeBtn);

		pProgress = (ProgressBar)findViewById(R.id.progress_bd_dig);
		webview = (WebView) findViewById(R.id.wvBd);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebChromeClient(new WebChromeClient());
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
                // Opens each clicked link in this same WebView and returns true, so the link does
                // not leave the app.
                view.loadUrl(url);
				return true;
			}



			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 로딩 중에는 pProgress를 보이게 한다.
				pProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 로딩이 끝나면 pProgress를 숨긴다.
				pProgress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				pProgress.setVisibility(View.INVISIBLE);
				// 오류 발생 시 webView의 내용을 about:blank 로 바꾼다.
				webview.loadUrl("about:blank");
				// The toast tells the user the internet connection is unstable.
				Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
			}
		});


		homeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		ImageView mtitlebar =  (ImageView)findViewById(R.id.topTitleBar1);
		Glide.with(cx).load(R.drawable.top_titlebar).into(mtitlebar);



	}




	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

}
