/*
 * Shows the member screen: a barcode image of the member card loaded from the server, the current
 * point balance taken from MainActivity's static fields, and buttons that open the notice,
 * customer-voice and settings screens. The card number comes from the key_mem_card preference and
 * can be changed through a two-step dialog when MainActivity.msMemberEdit is set; loadBackdrop
 * then reloads the barcode. GetPosMemberTask fetches member data off the main thread and hands it
 * to updateViewMember, which refreshes the point view and the shared static list mMemContent.
 */
package com.lorsavan.martmanSunmart01;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class MyInfo extends AppCompatActivity {

    private Context mContext;
    private final String imageSrc = Intro.msLocSvr + "/img/handmart.jpg";
    private final String weblink = Intro.msLocSvr + "/";
    private ImageView imageView;
    private TextView mPointMenu, mTxtPointMenuDate;
    private CardView mLinPoint;
    /**
     * Static, so the member rows outlive any one instance of this screen; updateViewMember
     * replaces its contents on every result.
     */
    static ArrayList<SyncData> mMemContent = new ArrayList<SyncData>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_info_detail);
        mContext = this;

        imageView = (ImageView) findViewById(R.id.backdrop);

        mLinPoint = (CardView) findViewById(R.id.linMenuPoint);
        mTxtPointMenuDate = (TextView) findViewById(R.id.txtPointMenuDate);
        mPointMenu = (TextView) findViewById(R.id.txtPointMenu);

        imageView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                Intent i = new Intent (MyInfo.this, MemCardActivity.class);
                startActivity (i);
            }
        });
        // A zero balance in MainActivity.mPpoint hides the point card entirely. Otherwise the
        // balance is grouped by thousands, so 1234567 becomes "1,234,567원".
        if (MainActivity.mPpoint != 0) {
            DecimalFormat df = new DecimalFormat("#,###,###");
            mLinPoint.setVisibility(View.VISIBLE);
            mPointMenu.setText(df.format(MainActivity.mPpoint) + "원");
            if(!MainActivity.mPpointDate.equals("")) {
                // Assumes mPpointDate starts in a "YYYY-MM-DD" form: characters 5 to 9 are
                // "MM-DD", and replacing the dash gives "MM월DD일 기준". A shorter non-empty string
                // makes substring throw.
                mTxtPointMenuDate.setText(MainActivity.mPpointDate.substring(5, 10).replace("-", "월") + "일 기준");
            }
        } else {
            mLinPoint.setVisibility(View.GONE);
        }

        // The card number saved under key_mem_card is empty when none is stored; onCreate ends by
        // loading its barcode, or the default card's barcode when it is empty.
        SharedPreferences prefs = getSharedPreferences("andmart_pref", Context.MODE_PRIVATE);

        /* 저장된 Preferences value 가져오기 */
        String memCard = prefs.getString("key_mem_card", "");


        FloatingActionButton fb = (FloatingActionButton) findViewById(R.id.fBtnWish);
        // The card-number editor appears only when MainActivity.msMemberEdit is true.
        if (MainActivity.msMemberEdit) {
            fb.setVisibility(View.VISIBLE);
        } else {
            fb.setVisibility(View.GONE);
        }
        fb.setFocusable(false);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout dialogLayout = (LinearLayout) View.inflate(mContext, R.layout.dialog_passwd, null);
                final EditText inCardNum = (EditText)dialogLayout.findViewById (R.id.digPasswd);

                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                // The first dialog only collects the number; saving happens in the confirm
                // dialog's positive button, so canceling either dialog leaves the stored number
                // unchanged.
                dialog.setTitle("고객카드 번호 변경").setView(dialogLayout)
                        .setMessage("고객카드 번호를 수정하면 수정된 번호로 적립이 됩니다.")
                        .setPositiveButton("수정하기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(mContext);

                                confirmDialog.setTitle("수정 확인");
                                confirmDialog.setMessage("정말 수정하시겠습니까?");

                                confirmDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        /* SharedPreferences에 새 입력값 Setting */
                                        SharedPreferences.Editor ed = prefs.edit();
                                        ed.putString("key_mem_card", inCardNum.getText().toString());
                                        ed.commit();
                                        // The barcode image is regenerated by the server from the
                                        // typed text (an empty one means the member's own card,
                                        // as in onCreate) and replaces the backdrop in place.
                                        loadBackdrop(inCardNum.getText().toString());

                                    }
                                });
                                confirmDialog.setNegativeButton("취소", null);
                                confirmDialog.show();

                            }
                        });
                dialog.setNegativeButton("취소", null);
                dialog.show();
            }
        });

        ImageButton btnNotic = (ImageButton) findViewById(R.id.btnMenuNotic);
        ImageButton btnJumun = (ImageButton) findViewById(R.id.btnMenuJumun);
        ImageButton btnCustom = (ImageButton) findViewById(R.id.btnMenuCustom);
        ImageButton btnFaq = (ImageButton) findViewById(R.id.btnMenuFaq);
        ImageButton btnKkt = (ImageButton) findViewById(R.id.btnMenuKkt);
        ImageButton btnSet = (ImageButton) findViewById(R.id.btnMenuset);

        btnNotic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyInfo.this, Notice.class);
                i.setAction("BBS");
                // Notice receives the list URL as an extra, built from the Intro.msHttp prefix.
                i.putExtra("url", Intro.msHttp + "mall.example/shoping/mobile_notice_list.php?part=notice");
                startActivity(i);

            }
        });
        btnJumun.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        btnCustom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyInfo.this, CustomVoice.class);
                i.setAction("BBS");
                i.putExtra("type", "CVoice");
                startActivity(i);

            }
        });
        btnFaq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        btnSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyInfo.this, SettingsApp.class);
                startActivity(i);
            }
        });
        loadBackdrop(memCard);
    }

    /**
     * Null or empty input falls back to MainActivity.msImgPointCard. The chosen text becomes the
     * barcode script's text parameter, and Glide loads the returned image into the backdrop,
     * replacing the previous one.
     */
    private void loadBackdrop(String pValue) {
        String mVldCard = "";
        if(pValue == null || pValue.equals("")) {
            mVldCard = MainActivity.msImgPointCard;
        } else {
            mVldCard = pValue;
        }

        Glide.with(this).load(Intro.msLocSvr + "/barcode/test_ean13.php?text=" + mVldCard).into(imageView);
    }

    /**
     * Null and empty results both clear mMemContent and hide the point card. Otherwise the first
     * row supplies the balance: its getBiz_sync_id text is parsed as an integer, and a non-numeric
     * value throws NumberFormatException. Its getCompleted text becomes MainActivity.mPosId.
     */
    private void updateViewMember(ArrayList<SyncData> lpContents) {
        if (lpContents == null) {
            MyInfo.mMemContent.clear();
            mLinPoint.setVisibility(View.GONE);
        } else {
            if (lpContents.isEmpty()) {
                MyInfo.mMemContent.clear();
                mLinPoint.setVisibility(View.GONE);
            } else {
                DecimalFormat df = new DecimalFormat("#,###,###");
                MyInfo.mMemContent.clear();
                MyInfo.mMemContent.addAll(lpContents);
                mLinPoint.setVisibility(View.VISIBLE);
                mPointMenu.setText(df.format(Integer.valueOf(lpContents.get(0).getBiz_sync_id().toString())) + "원");
                MainActivity.mPosId = lpContents.get(0).getCompleted().toString();
            }
        }

    }

    /**
     * Shows a modal dialog with an alert icon, the app name as title and a single OK button.
     */
    private void alert(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MyInfo.this);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        alertBuilder.create().show();
    }

    /**
     * Member lookup task. execute needs fifteen string arguments, passed in order to
     * NetworkUtilities.goUrlReturnArrayList. setContext must be called before execute so the error
     * toast has a context.
     */
    class GetPosMemberTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        ArrayList<SyncData> Contents = null;
        private String Error = null;

        public void setContext(Context context) {
            ctx = context;
        }

        private Context ctx;

        @Override
        protected ArrayList<SyncData> doInBackground(String... params) {
            try {
                // Parse, I/O and URI errors are printed and leave Contents null, which
                // updateViewMember treats like an empty result.
                Contents = NetworkUtilities.goUrlReturnArrayList(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10], params[11], params[12], params[13], params[14]);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return Contents;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<SyncData> Contents) {
            // Runs on the main thread, so updating views here is allowed; a non-null Error is
            // shown as a toast instead of touching the views.
            if (Error != null) {
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            } else {
                updateViewMember(Contents);
            }
        }

    }
}
