/*
 * Shows a web page in a WebView under a top-bar image loaded from the server using
 * MainActivity.msImgTopBar. The page URL comes from the "url" extra when the intent action is
 * "GO_URL". Tapped links load in the same view, and a progress bar is shown while each page loads.
 * A load error blanks the view and shows a toast. The home button closes the screen.
 */
package com.lorsavan.martmanSunmart01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.util.ArrayList;

public class JunDanActivity extends AppCompatActivity {
    private Context cx;
    private ArrayList<SyncData> Content = new ArrayList<SyncData>();
    final Activity activity = this;
    private ProgressBar pProgress;
    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jundan);
        cx= this;

        ImageView mTopTitleBar = (ImageView) findViewById(R.id.topTitleBar1); Glide.with(cx).load(Intro.msLocSvr+"/shoping/upload/design/"+MainActivity.msImgTopBar).into(mTopTitleBar);

        Intent intent = getIntent();
        String strUrl = "";
        // Only the GO_URL action supplies a URL. With any other action, strUrl stays empty.
        if(intent.getAction().equals("GO_URL")) {
            strUrl = intent.getStringExtra("url");
        }

        pProgress = (ProgressBar) findViewById( R.id.progress_bd_dig );

        webview = (WebView) findViewById(R.id.wvBd);
        WebSettings set = webview.getSettings();
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);
        //활성화 되면 웹에서 쓰는 자바스크립트를 앱에서도 쓸 수 있음.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setSupportZoom(true);        //Zoom 을 위해 WebSettings 객체 안에 있는 getSetting() 메소드 이용
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setUseWideViewPort(true);

        webview.loadUrl(strUrl);

        webview.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
                pView.loadUrl(pUrl);
                return true;
            }

            @Override
            public void onPageStarted(WebView pView, String pUrl, Bitmap pFavicon) {
                pProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView pView, String pUrl) {
                pProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView pView, int errorCode, String description, String failingUrl) {
                pProgress.setVisibility(View.INVISIBLE);
                // Replaces the failed page with a blank one before showing the connection toast.
                webview.loadUrl("about:blank");
                Toast.makeText(getBaseContext(), "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }
}
