/*
 * Shows the member's card barcode on its own screen and closes when the image or the close button
 * is tapped. The card number is read from the "andmart_pref" preferences under key_mem_card, and
 * MainActivity.msImgPointCard is used when that is empty. The number becomes the text parameter of
 * a barcode image URL, which Glide loads into the ImageView with disk caching.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class MemCardActivity extends AppCompatActivity {

		private Context activity;
		private ImageView imageView;
		private String  TAG="MEMCARD";

	  @Override
	    protected void onDestroy() {
	          super.onDestroy(); // Always call the superclass
	    }	  
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);   
       // Window features must be requested before setContentView, otherwise Android throws.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       setContentView(R.layout.memcard_activity);
               		          
       activity = this;
       
       imageView = (ImageView) findViewById(R.id.memNum);
       
       // The card saved in my info (key_mem_card), else the member's own card.
       String msImgPointCard=getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).getString("key_mem_card", "");
       // An absent key also reads as "" because of the default passed to getString, so both cases
       // fall back.
       if (msImgPointCard.equals("")) msImgPointCard=MainActivity.msImgPointCard;
       RequestOptions options = new RequestOptions();
       // ALL keeps both the downloaded and the resized image on disk, so reopening the same card
       // can skip the network.
       options.diskCacheStrategy(DiskCacheStrategy.ALL);
       Glide.with(this).setDefaultRequestOptions(options).load(Intro.msHttpLow+"store-server.example/barcode/test_ean13.php?text="+msImgPointCard)
		         .into(imageView);       
       
               		
       // Tapping the barcode closes the screen, the same as the close button.
       imageView.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View view) {
			   		   	
				    // 창 종료
				    finish();
			 				
				}
		});  
       
       
       ImageButton closeBtn= (ImageButton)findViewById(R.id.memCloseBtn);
	    closeBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	});                 
  }  	

@Override
public void onPause()
{	
	super.onPause();
}
} // MemCardActivity
