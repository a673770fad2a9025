package com.lorsavan.martmanSunmart01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The sale pop-up of a push message, opened by Messge and the push service (action POP): the
 * message's title, its picture (img_small for pop_type "img_list", else img_big) and, when there
 * is one, its text (sale_sub_title). Closed with its button.
 */
public class PopUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_up);

        TextView title = (TextView) findViewById(R.id.popTitle);
        TextView subTitle = (TextView) findViewById(R.id.popSubTitle);
        ImageView img = (ImageView) findViewById(R.id.popImg);

        Intent intent = getIntent();
        // Any other action leaves the layout's defaults, and only the close button does anything.
        if ("POP".equals(intent.getAction())) {
            title.setText(intent.getStringExtra("sale_title"));
            String sub = intent.getStringExtra("sale_sub_title");
            if (sub == null || sub.equals("")) subTitle.setVisibility(View.GONE);
            else subTitle.setText(sub);
            // The picture depends on pop_type alone. With "img_list" and no img_small, the picture
            // is hidden even when img_big is set.
            String image = "img_list".equals(intent.getStringExtra("pop_type")) ? intent.getStringExtra("img_small") : intent.getStringExtra("img_big");
            // The value "noimg" counts as no picture, the same as null or empty.
            if (image == null || image.equals("") || image.equals("noimg")) img.setVisibility(View.GONE);
            else Glide.with(this).load(image).into(img);
        }

        ((Button) findViewById(R.id.popClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
