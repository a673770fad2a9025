/*
 * Shows a scrolling list of shop products and lets the user set a quantity, add an item to the
 * cart or request a pre-reservation. The list is backed by fContent, whose index 0 always holds a
 * header record. The rest comes either from a list given to the constructor or from
 * GetProductTask, which appends fetched items and installs a fresh TestRecyclerViewAdapter. Rows
 * are bound by myProdAdapter, which is handed to that RecyclerView adapter through setRowAdapter,
 * so row positions, dialogs and cart requests all index the same fContent list. Cart and
 * reservation requests run as AsyncTasks whose results are handled on the main thread by
 * updateViewCart or updateViewGoUrl, which rely on getActivity() being a MainActivity.
 * onViewCreated must run before setCont, listLoadAniGo or moveToPosition, because those use
 * mRecyclerView, mInflater and the animations it sets up.
 */
package com.lorsavan.martmanSunmart01.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.lorsavan.martmanSunmart01.Intro;
import com.lorsavan.martmanSunmart01.MainActivity;
import com.lorsavan.martmanSunmart01.R;
import com.lorsavan.martmanSunmart01.TestRecyclerViewAdapter;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;
import com.lorsavan.martmanSunmart01.martutils.Utils;
import com.lorsavan.martmanSunmart01.prodSectionListAdapter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/* 상품 목록에 대한 처리를 하도록 처리 */

public class prodListFragment extends Fragment {
    /**
     * Fragment type codes stored in mFragType. In the code here only TYPE_DAILY is compared
     * against; any other value, including the default 0, gets the regular row layout and the "add"
     * cart type.
     */
    public static int TYPE_DEF = 1;
    public static int TYPE_DAILY = 2;
    public static int TYPE_TIME = 3;

    /**
     * Size of the placeholder list that onViewCreated fills.
     */
    private static final int ITEM_COUNT = 100;

    private View viHeader;
    private View viFooter;
    private LayoutInflater mInflater;
    private ArrayAdapter adapter;
    private prodSectionListAdapter sectionAdapter;
    private myProdAdapter myAdapter;
    private TextView mTView;
    private LinearLayout mHeaderLay;
    private TextView mHeaderTitleView;
    private TextView mHeaderTxtView;
    private String mHeaderTitle;
    private String mHeaderTxt;
    private ImageView mProdHaderImg;
    private Animation slideUpOutAnimation;
    private Animation slideDownInAnimation;
    private String mMenuTitle;
    private String mHeaderImg = null;
    /**
     * Cart action sent as the fourth argument of every GetCartTask: "daily_add" for daily
     * fragments and "add" otherwise. onViewCreated sets it from mFragType.
     */
    private String mCartType = "add";

    private Context mContext;
    RecyclerView mRecyclerView;
    /**
     * Move flag passed on to listHeaderImg together with mHeaderImg.
     */
    private boolean mMoveHeadImg = true;
    /**
     * Set only by the argument constructor. After the no-argument constructor it stays 0, so rows
     * use the regular layout.
     */
    private int mFragType;
    private static final boolean GRID_LAYOUT = false;

    /**
     * Shared backing list for every adapter and dialog in this fragment. Adapters keep this same
     * reference, so setCont clears and refills it in place instead of replacing it.
     */
    private ArrayList<SyncData> fContent = new ArrayList<SyncData>();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // The no-argument constructor (the one the system uses to recreate the fragment) leaves
        // mContext null; this fills it in once a context exists.
        if (mContext == null) {
            mContext = getContext();
        }
        // Fills ITEM_COUNT plain objects into a local list; the adapters below are built from
        // fContent, not from this list.
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < ITEM_COUNT; ++i) {
            items.add(new Object());
        }

        // The animations are loaded here because listLoadAniGo needs them and only runs after the
        // view exists.
        slideUpOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_out);
        slideDownInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_in);
        mInflater = getActivity().getLayoutInflater();

        // Daily fragments use the daily row and section layouts and send "daily_add" to the cart.
        // Every other type uses the big row layout and "add".
        int rowLayout, sectionLayout;
        if( mFragType == TYPE_DAILY ) {
            rowLayout = R.layout.prod_item_daily;
            sectionLayout = R.layout.section_view_daily;
            mCartType = "daily_add";
        }
        else {
            rowLayout = R.layout.prod_item_big;
            sectionLayout = R.layout.section_view;
            mCartType = "add";
        }
        // The row adapter reads straight from fContent, so items appended later by GetProductTask
        // are seen when the list is bound again.
        myAdapter = new myProdAdapter(mContext, rowLayout, fContent);
        // The section adapter wraps the row adapter with mMenuTitle as its title, but it is not
        // attached to the RecyclerView here.
        sectionAdapter = new prodSectionListAdapter(mInflater, myAdapter, mMenuTitle, sectionLayout);

        mRecyclerView.requestFocus();
        /* 처음에 listheader를 add하거나 그래도 표시 */
        listHeaderImg(mHeaderImg, mMoveHeadImg);

        // Vertical linear list; GRID_LAYOUT is not consulted.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
        // The screen argument is "0" here, while updateMyViewProdTask passes the screen value the
        // constructor gave to GetProductTask.
        TestRecyclerViewAdapter tAdapter = new TestRecyclerViewAdapter(fContent, mContext, "0");
        // TestRecyclerViewAdapter delegates to myProdAdapter for its rows, so
        // myProdAdapter.getView does the binding.
        tAdapter.setRowAdapter(myAdapter);
        mRecyclerView.setAdapter(tAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_prod_list, container, false);
    }


    /**
     * Used when the system recreates the fragment. All arguments stay at their defaults, so
     * fContent is empty and has no header record until setCont is called.
     */
    public prodListFragment() {
    }

    //클래스 생성되면서 기본 인수값을 파라미터로 넘겨 받는다.
    //ArrayList 참조값을 인수로 받는다
    public prodListFragment(Context maincon,
                                ArrayList<SyncData> list,   //null이면 서버에서 목록을 불러온다
                                String mHeaderImg,
                                String mMenuTitle,            //리스트 맨위에 나타나는 메뉴명
                                int ftype,
                                boolean isMove,
                                String mHeaderTitle,        //리스트의 header 텍스트 타이틀값
                                String mHeaderTxt,          //리스트 header 텍스트 내용값
                                 String url,
                                 int screen

    ) { //생성자
        // Header record that occupies index 0. The header image path goes in title and the header
        // title goes in sync_flag, the fields a row reads for its image and name.
        SyncData mSyncData = new SyncData();
        mSyncData.setTitle(mHeaderImg);             //Header Img가 위치
        mSyncData.setSync_flag(mHeaderTitle);

        // Without a list, items are fetched in the background. Its onPostExecute runs on the main
        // thread after this constructor returns, so fetched items are appended after the header
        // inserted below.
        if( list == null) {
            GetProductTask task = new prodListFragment.GetProductTask();
            task.setContext(maincon);
            // The second argument is the screen number, which GetProductTask later hands to
            // TestRecyclerViewAdapter.
            task.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_sale_v3_202003.php?position=6&sub=" + url, String.valueOf(screen));
        }
        else {
            fContent.addAll(list);
        }
        // Inserted at 0 in both branches, so the header always comes first. With a given list of
        // three items, fContent ends up as header, item1, item2, item3.
        fContent.add(0, mSyncData);                        //Header Img가 위치

        // mContext is assigned after the task was started; the task received maincon directly
        // through setContext.
        mContext = maincon;
        this.mHeaderImg = mHeaderImg;
        mFragType = ftype;
        this.mMenuTitle = mMenuTitle;
        mMoveHeadImg = isMove;
        this.mHeaderTitle = mHeaderTitle;
        this.mHeaderTxt = mHeaderTxt;
    }

    /**
     * Replaces the content in place, with a header record first as in the constructor, and shows
     * it through a new list adapter. The section adapter is rebuilt for the given type, and the
     * mRecyclerView and mInflater set in onViewCreated must already exist.
     */
    public void setCont(ArrayList<SyncData> list, String mHeaderImg, String mTitle, int ftype, boolean isMove) {
        // Cleared and refilled in place so adapters still holding fContent see the new rows.
        fContent.clear();
        fContent.addAll(list);
        SyncData mSyncData = new SyncData();
        mSyncData.setTitle(mHeaderImg);
        mSyncData.setSync_flag(mTitle);
        fContent.add(0, mSyncData);

        // Picks the layouts from ftype, as onViewCreated does. mFragType and mCartType are not
        // updated here, so image loading, the daily badge logic and the cart action keep the
        // values from construction.
        int rowLayout, sectionLayout;
        if (ftype == TYPE_DAILY) {
            rowLayout = R.layout.prod_item_daily;
            sectionLayout = R.layout.section_view_daily;
        } else {
            rowLayout = R.layout.prod_item_big;
            sectionLayout = R.layout.section_view;
        }
        myAdapter = new myProdAdapter(mContext, rowLayout, fContent);
        sectionAdapter = new prodSectionListAdapter(mInflater, myAdapter, mTitle, sectionLayout);
        mRecyclerView.requestFocus();
        // A new adapter is set rather than notifying the old one, so the whole list is bound again
        // from fContent.
        TestRecyclerViewAdapter tAdapter = new TestRecyclerViewAdapter(fContent, mContext, "0");
        tAdapter.setRowAdapter(myAdapter);
        mRecyclerView.setAdapter(tAdapter);

        /* Header 이미지 처리 */
        listHeaderImg(mHeaderImg, isMove);
    }

    //data set데이터와 어뎁터 연동작업
    class myProdAdapter extends BaseAdapter {
        /**
         * The same ArrayList object as fContent, so position n here is fContent.get(n), header
         * included at 0.
         */
        ArrayList<SyncData> arSrc= null;
        LayoutInflater Inflater;
        Context maincon;
        int layout;

        public myProdAdapter(Context context, int layout, ArrayList<SyncData> arSrc) {
            maincon = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.arSrc = arSrc;     //ArrayList information
            this.layout = layout;
        }
        @Override
        public int getCount() {
            return arSrc.size();
        }
        @Override
        public SyncData getItem(int position) {
            return arSrc.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when one is given; every visibility below is set on
            // each bind so a reused row does not keep another row's state.
            View view = convertView;
            if (view == null) {
                view = Inflater.inflate(layout, parent, false);
            }
            /* list column field mapping */
            TextView mTopDate = (TextView)view.findViewById(R.id.top_event_date);            /* 상단 날짜 출력 변수 */
            TextView mProdName = (TextView)view.findViewById(R.id.Txt_prodName);
            TextView mProdSize = (TextView)view.findViewById(R.id.Txt_prodSize);
            TextView mProdPrice = (TextView)view.findViewById(R.id.prodPrice);
            TextView mProdWon = (TextView)view.findViewById(R.id.prodWon);
            TextView mProdOldPrice = (TextView)view.findViewById(R.id.prodOldPrice);
            ImageButton mButton = (ImageButton)view.findViewById(R.id.jangBtn);
            final ImageButton mCntBtn = (ImageButton)view.findViewById(R.id.cntRowBtn);
            final LinearLayout mLaySalePer = (LinearLayout)view.findViewById(R.id.salePer);
            final TextView mTxtSalePer = (TextView)view.findViewById(R.id.Txt_salePer);
            final TextView mTxtCnt = (TextView)view.findViewById(R.id.minCnt);              /* minemum count value */

            /* 수량 표시 */
            if(arSrc.get(position).getRec_type() != null) {
                // rec_type holds the row's quantity. onCreateDialog writes it and GetCartTask
                // sends the text shown here.
                if( mTxtCnt != null)
                mTxtCnt.setText(arSrc.get(position).getRec_type());
            }
            //Sale Price count표시
            if (arSrc.get(position).getTodo_prod2().equals("0")) {
                mProdOldPrice.setVisibility(View.GONE);
                mLaySalePer.setVisibility(View.GONE);
            } else {
                mProdOldPrice.setVisibility(View.VISIBLE);
                mLaySalePer.setVisibility(View.VISIBLE);
                // Prices may contain thousands commas, which are removed before parsing.
                // biz_sync_id is the current price.
                int iOld = Integer.valueOf(arSrc.get(position).getTodo_prod2().replace(",", ""));
                int iNew = Integer.valueOf(arSrc.get(position).getBiz_sync_id().replace(",", ""));
                // Integer percentage rounded down. With old "12,000" and new "9,000":
                // (3000*100)/12000 = 25, shown as "25%". With new "11,950": 5000/12000 = 0, so it
                // shows "DC" and hides the old price.
                int iPer = ((iOld - iNew) * 100) / iOld;
                if (iPer < 1) {
                    mTxtSalePer.setText("DC");
                    mProdOldPrice.setVisibility(View.GONE);
                } else {
                    mTxtSalePer.setText(iPer + "%");
                    // The old price is shown with its commas and struck through by adding the
                    // strike-through flag to the existing paint flags.
                    mProdOldPrice.setText(arSrc.get(position).getTodo_prod2());
                    mProdOldPrice.setPaintFlags(mProdOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mTxtSalePer.setVisibility(View.VISIBLE);
                    mProdOldPrice.setVisibility(View.VISIBLE);
                }
            }
            ImageView mProdImg = (ImageView) view.findViewById(R.id.prodImage);

            /* 일반 상품의 경우 이미지 위치가 틀림 arSrc.get(position).getBiz_todo_category_id() 값을 이용해서 분류 판단 "yes" 조건으로 체크  및 일일특가상품도 여기 해당함 */
            String sImgSvr = Intro.msLocSvr;
            // A biz_todo_category_id of "yes" switches the image host from Intro.msLocSvr to
            // Intro.msImgSvr; daily items are covered by this too.
            if (arSrc.get(position).getBiz_todo_category_id().equals("yes"))
                sImgSvr = Intro.msImgSvr;

            if (mFragType == TYPE_DAILY) {
                // Daily rows take their image path from table_name, regular rows from title.
                Glide.with(mContext).load(sImgSvr + "/shoping/" + arSrc.get(position).getTable_name()).into(mProdImg);

                //일일특가 상품 구분표시
                LinearLayout mTimeLay = (LinearLayout) view.findViewById(R.id.timeSaleLay);
                TextView mTimeTxt = (TextView) view.findViewById(R.id.timeSaleTxt);
                LinearLayout mLayCart = (LinearLayout) view.findViewById(R.id.layCartBtn);
                LinearLayout mLaySaRes = (LinearLayout) view.findViewById(R.id.saResLay);

                // Resets the daily row's defaults on every bind: time label hidden, cart button
                // shown, reservation button hidden. The branches below then adjust them.
                mTimeLay.setVisibility(View.INVISIBLE);        //분류타입 표시하기 전환 함부로 되지 않도록 차단
                mLayCart.setVisibility(View.VISIBLE);             // 장바구니버튼 기본은 표시
                mLaySaRes.setVisibility(View.INVISIBLE);             // 사전예약버튼 기본은 감춤

                ImageView mProdType = (ImageView) view.findViewById(R.id.prodType);                 //일일상품구분 추가표시
                mProdType.setVisibility(View.VISIBLE);

                // c_member_id picks the badge. "offlineOnly" also hides the cart button.
                // "timeSale" and "offlineTimeSale" show the time window, and only
                // "offlineTimeSale" hides the cart. Any other value hides the badge.
                if (arSrc.get(position).getC_member_id().equals("onlineOnly")) {
                    Glide.with(mContext).load(R.drawable.prod_type_online).into(mProdType);
                } else if (arSrc.get(position).getC_member_id().equals("offlineOnly")) {
                    Glide.with(mContext).load(R.drawable.prod_type_offline).into(mProdType);
                    mLayCart.setVisibility(View.INVISIBLE);
                } else if (arSrc.get(position).getC_member_id().equals("timeSale") ||  // 타임세일 : 온오프라인 Y일경우
                        arSrc.get(position).getC_member_id().equals("offlineTimeSale")) {             // 타임세일 : 오프라인 Y일경우만
                    Glide.with(mContext).load(R.drawable.prod_type_time).into(mProdType);
                    mTimeLay.setVisibility(View.VISIBLE);
                    // Takes the second space-separated token of event_length and of bg_color.
                    // Values such as "X 10:00" and "X 12:00" give "10:00 ~\n 12:00".
                    mTimeTxt.setText(arSrc.get(position).getEvent_length().split(" ")[1] + " ~\n " + arSrc.get(position).getBg_color().split(" ")[1]);
                    if (arSrc.get(position).getC_member_id().equals("offlineTimeSale")) {
                        mLayCart.setVisibility(View.INVISIBLE);
                    } else {
                        mLayCart.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProdType.setVisibility(View.INVISIBLE);
                }

                // This comment_count marker turns the row into a pre-reservation row: the cart
                // button is hidden and the reservation button is shown, overriding the badge
                // choice above.
                if (arSrc.get(position).getComment_count().equals("(사전예약)")) {
                    mLayCart.setVisibility(View.INVISIBLE);
                    mLaySaRes.setVisibility(View.VISIBLE);
                }

                ImageButton mSaResBtn = (ImageButton) view.findViewById(R.id.saResBtn);
                // Kept unfocusable so the button inside the row does not take focus from the row.
                mSaResBtn.setFocusable(false);
                mSaResBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses the quantity dialog layout with its explanatory text made
                        // visible.
                        final LinearLayout mDigView = (LinearLayout) View.inflate(mContext, R.layout.dialog_prod, null);
                        final EditText mDigCnt = (EditText) mDigView.findViewById(R.id.digCnt);
                        final Button mDigDown = (Button) mDigView.findViewById(R.id.btnCntDown);
                        final Button mDigUp = (Button) mDigView.findViewById(R.id.btnCntUp);
                        final TextView mContent = (TextView) mDigView.findViewById(R.id.digContent);
                        mContent.setVisibility(View.VISIBLE);
                        mContent.setText("\ud574\ub2f9 \uc0c1\ud488\uc758 \uc218\ub7c9\uc774 \ud55c\uc815\ub418\uc5b4 \uc788\uac70\ub098 \uc7ac\uace0\uac00 \ubd80\uc871\ud560 \uacbd\uc6b0 \uc0ac\uc804\uc608\uc57d\uc744 \uc2e0\uccad\ud558\uc2dc\uba74 \ud589\uc0ac \ub2f9\uc77c \uc6b0\uc120\uc801\uc73c\ub85c \uc7a5\ubc14\uad6c\ub2c8\uc5d0 \ub2f4\uc73c\uc2e4 \uc218 \uc788\ub3c4\ub85d \uad8c\ud55c\uc744 \ub4dc\ub9bd\ub2c8\ub2e4.");
                        // Starts from the row's stored quantity. fContent is the same list as
                        // arSrc.
                        mDigCnt.setText(fContent.get(position).getRec_type());
                        mDigDown.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The minus button never goes below 1: at 1 nothing changes, at 3
                                // it shows 2.
                                int iCnt = Integer.valueOf(mDigCnt.getText().toString());
                                if (iCnt > 1) {
                                    iCnt -= 1;
                                    mDigCnt.setText(Integer.toString(iCnt));
                                }
                            }
                        });
                        mDigUp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mDigCnt.getText() != null) {
                                    // The plus button has no upper bound; 2 becomes 3.
                                    int iCnt = Integer.valueOf(mDigCnt.getText().toString());
                                    iCnt += 1;
                                    mDigCnt.setText(Integer.toString(iCnt));
                                }
                            }
                        });
                        new AlertDialog.Builder(mContext)
                                .setTitle("\uc0ac\uc804 \uc608\uc57d \ud558\uae30")
                                .setView(mDigView)
                                .setPositiveButton("\uc2e0\uccad\ud558\uae30", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Empty input is sent as a count of "1".
                                        String sCnt = "1";
                                        if (mDigCnt.getText() == null || mDigCnt.getText().toString().equals("")) {
                                            sCnt = "1";
                                        } else
                                            sCnt = mDigCnt.getText().toString();

                                            GetNetworkTask mNetTask = new GetNetworkTask();
                                            mNetTask.setContext(mContext);
                                            // The request URL is followed by "gidx" with the
                                            // product's sync_okid and "cnt" with the count. The
                                            // nulls fill the remaining slots of the fifteen
                                            // arguments GetNetworkTask.doInBackground reads, and
                                            // the reply goes to updateViewGoUrl.
                                            mNetTask.execute(Intro.msHttp + "shop-host.example/shoping/mobile_cart_ok_res.php",
                                                    "gidx", arSrc.get(position).getSync_okid().toString(),
                                                    "cnt", sCnt,
                                                    null, null, null,
                                                    null, null, null,
                                                    null, null, null,
                                                    null);
                                    }
                                })
                                .setNeutralButton("", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show();
                    }
                });
            }
            else {
                // Regular rows load their image from the title field.
                Glide.with(mContext).load(sImgSvr + "/shoping/" + arSrc.get(position).getTitle()).into(mProdImg);
            }

            // A non-null e3 is shown as the top date line; otherwise the line takes no space.
            if (arSrc.get(position).getE3() != null) {
                mTopDate.setVisibility(View.VISIBLE);
                // Spaces become non-breaking spaces so the text is not wrapped at word boundaries.
                mTopDate.setText(arSrc.get(position).getE3().replace(" ", "\u00A0"));
            } else {

                mTopDate.setVisibility(View.GONE);
            }
            // The product name comes from sync_flag, the same field the header record uses for its
            // title.
            mProdName.setText(arSrc.get(position).getSync_flag().replace(" ", "\u00A0"));

            //상품내용부
            StringBuilder mStringBuilder = new StringBuilder();
            mStringBuilder.append(arSrc.get(position).getTodo_prod1().toString());
            if (!arSrc.get(position).getTodo_prod1().equals("")) {
                if (!arSrc.get(position).getComment_count().equals(""))
                    mStringBuilder.append(" | ");
            }
            mStringBuilder.append(arSrc.get(position).getComment_count().toString());
            if (mStringBuilder.toString().equals(""))
                mProdSize.setVisibility(View.GONE);
            else
                mProdSize.setVisibility(View.VISIBLE);
            mProdSize.setText(mStringBuilder.toString().replace(" ", "\u00A0"));
            // The price is shown when no open day is set, when the user type is above 0, or when
            // msOpenSale is true. Otherwise the price area shows the opening day.
            if (MainActivity.mOpenDay.equals("") || MainActivity.mUserType > 0 || MainActivity.msOpenSale) {
                String sPrice = MainActivity.mPriceZeroMemo;     //가격 0이면 표시문구
                // A price of "0" shows MainActivity.mPriceZeroMemo in place of the number and
                // hides the currency mark.
                if (arSrc.get(position).getBiz_sync_id().equals("0")) {
                    mProdWon.setVisibility(View.INVISIBLE);      // 0원경우 원문자 비표시
                } else {
                    mProdWon.setVisibility(View.VISIBLE);
                    sPrice = arSrc.get(position).getBiz_sync_id();
                }
            mProdPrice.setText(sPrice);
            } else {              //장보기 오픈전일시 오픈일 표시
                mProdPrice.setText("장보기 오픈:\n" + MainActivity.mOpenDay);
                // The text size is set only in this branch, so a reused row view keeps size 15
                // when it is later bound in the other branch.
                mProdPrice.setTextSize(15);
                mProdWon.setVisibility(View.GONE);
                mProdOldPrice.setVisibility(View.GONE);
            }
            mCntBtn.setFocusable(false);
            mCntBtn.setOnClickListener(new View.OnClickListener() {         //수량 처리
                @Override
                public void onClick(View v) {
                    // Opens the quantity dialog for this row; on confirm it saves into fContent
                    // and rebinds the row.
                    onCreateDialog(position).show();
                }
            });

            // 장바구니
            mButton.setFocusable(false);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks adding to the cart when an open day is set and the user type is 0 or
                    // less. Unlike the price display, msOpenSale is not checked here.
                    if (!MainActivity.mOpenDay.equals("") && MainActivity.mUserType <= 0) {
                        new AlertDialog.Builder((MainActivity) getActivity())
                                .setTitle("장보기 안내")
                                .setMessage(((MainActivity)getActivity()).mGetOpenDay() + "부터 장보기 서비스가 가능합니다.\n" + "더욱 편리한 서비스를 제공해 드리기 위해 최선을 다하겠습니다.")
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                    }
                                })
                                .show();
                    } else {
                        /* 일일특가 현재 판매가능한 부분인지 재확인 */
                        boolean isSale = true;
                        if (mFragType == TYPE_DAILY) {
                            // Daily items are checked again with the first 10 characters of
                            // event_length and bg_color. If Utils.todayProd returns false, a
                            // notice is shown and no cart request is sent.
                            if (!Utils.todayProd(arSrc.get(position).getEvent_length().substring(0, 10), arSrc.get(position).getBg_color().substring(0, 10))) {
                                isSale = false;
                                new AlertDialog.Builder((MainActivity) getActivity())
                                        .setTitle("장보기 안내")
                                        .setMessage("아직 행사 기간이 아닙니다. \n행사 기간에만 주문이 가능합니다.")
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface di, int i) {
                                            }
                                        })
                                        .show();
                            }
                        }

                        /* 옵션이 있는 선택상품 부분 처리(장바구니처리 담는 부분 처리 */
                        if (isSale)
                            if (!arSrc.get(position).getE4().equals(""))
                            {
                                // A non-empty e4 means the product has options, and the user must
                                // pick one before the cart request is sent.
                                CFAlertDialog.Builder dialogBuilder = new CFAlertDialog.Builder((MainActivity) getActivity())
                                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                        .setTitle("옵션 선택 상품")
                                        .setMessage("옵션이 있는 상품입니다. 아래 옵션 중 하나를 선택해 주세요.");

                                // Options are separated by "」「". "A」「B" gives the two choices "A"
                                // and "B", and the chosen text is sent as the option argument.
                                final CharSequence[] options = arSrc.get(position).getE4().split("」「");
                                dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        GetCartTask mCartTask = new GetCartTask();
                                        mCartTask.setContext(mContext);
                                        // Arguments in order: count text shown in the row, product
                                        // id, row position as text, cart action,
                                        // MainActivity.mToday, option. doInBackground keeps the
                                        // position for updateViewCart and does not send it to the
                                        // server.
                                        mCartTask.execute(mTxtCnt.getText().toString(), arSrc.get(position).getSync_okid(), Integer.toString(position), mCartType, MainActivity.mToday, options[i].toString());

                                        Toast.makeText(Intro.appContext, arSrc.get(position).getE4().split("」「")[i] + " 옵션 선택", Toast.LENGTH_LONG).show();
                                        dialogInterface.dismiss();
                                    }
                                });
                                dialogBuilder.show();
                            } else {
                                GetCartTask mCartTask = new GetCartTask();
                                mCartTask.setContext(mContext);
                                // Products without options send an empty option string.
                                mCartTask.execute(mTxtCnt.getText().toString(), arSrc.get(position).getSync_okid(), Integer.toString(position), mCartType, MainActivity.mToday, "");
                            }
                    }
                }
            });
            return view;
        }
        /**
         * Not part of BaseAdapter; it returns false for any input.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex){
            return false;
        }
    }

    /**
     * Handles a cart reply. null is a network failure. An empty list offers to restart from Intro.
     * Otherwise the text field of the first element decides: "text" shows e1 in a dialog without
     * calling cartOK, "popup" toasts the row's e1 and calls cartOK, and null or any other value
     * toasts the product name and calls cartOK.
     */
    private void updateViewCart(ArrayList<SyncData> list, String postion) {
        if (list == null) {
            Toast.makeText(mContext, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
        }
        else if(list.isEmpty()) {
            new AlertDialog.Builder((MainActivity)getActivity())
                    .setTitle("변경된 가격 정보가 있습니다.")
                    .setMessage("처음 로그인 시점과 다른 정보가 있습니다. 다시 연결 하시겠습니까?")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            ((MainActivity)getActivity()).aFinish();
                            // The restart finishes the current activity through aFinish and then
                            // opens Intro.
                            Intent mIntent = new Intent((MainActivity)getActivity(), Intro.class);
                            startActivity(mIntent);
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                        }
                    })
                    .show();
        }
        else if (list.get(0).getText() == null) {
                // postion is the row index as text, so it indexes fContent for the product name.
                // The reply's sync_flag and its title parsed as an int go to MainActivity.cartOK.
                Toast.makeText(mContext, fContent.get(Integer.valueOf(postion)).getSync_flag() + " 장바구니에 추가", Toast.LENGTH_SHORT).show();

                ((MainActivity)getActivity()).cartOK(list.get(0).getSync_flag().toString(), Integer.valueOf(list.get(0).getTitle().toString()));
            } else if(list.get(0).getText().equals("text")) {
            new AlertDialog.Builder((MainActivity) getActivity())
                    .setTitle("장바구니 안내")
                    .setMessage(list.get(0).getE1().toString())
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            }
            else if(list.get(0).getText().equals("popup")) {
            // This branch toasts the row's own e1 from fContent, not the reply's.
            Toast.makeText(mContext, fContent.get(Integer.valueOf(postion)).getE1(), Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).cartOK(list.get(0).getSync_flag().toString(), Integer.valueOf(list.get(0).getTitle().toString()));
            }
            else {
                Toast.makeText(mContext, fContent.get(Integer.valueOf(postion)).getSync_flag() + " 장바구니에 추가", Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).cartOK(list.get(0).getSync_flag().toString(), Integer.valueOf(list.get(0).getTitle().toString()));
            }
    }




    /**
     * Sends one add-to-cart request off the main thread and passes the reply with the row position
     * to updateViewCart.
     */
    class GetCartTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private Context ctx;
        /**
         * Progress dialog shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog Dialog;
        ArrayList<SyncData> Contents = null;
        private String Error = null;
        /**
         * Stays "" when the request throws before it is assigned; in that case Contents is null
         * and updateViewCart takes the null branch, which does not read it.
         */
        private String postion = "";
        /* 네트워크 접속을 위한 이벤트핸들러 등록 */
        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Hides MainActivity's won dot while the request runs; onPostExecute shows it again once
         * the activity is still attached.
         */
        protected void onPreExecute() {
            Dialog = new ProgressDialog(ctx);
            Dialog.setMessage("상품 내용을 불러오고 있습니다");
            Dialog.show();
            ((MainActivity)getActivity()).setWonDotVisivle(false);
        }

        protected ArrayList<SyncData> doInBackground(String... args) {
            try {
                // args[2], the row position, is not sent; the server gets count, product id, cart
                // action, day and option.
                Contents = NetworkUtilities.cart_total(args[0], args[1], args[3], args[4], args[5]);
                // Assigned only after cart_total returns without throwing.
                postion = args[2];              // prodlistfragment에서
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // null when an IOException or URISyntaxException was caught.
            return Contents;
        }

        protected void onPostExecute(ArrayList<SyncData> list) {
            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null) return;
            if (Dialog != null) {
                if (Dialog.isShowing()) {
                    Dialog.dismiss();
                }
            }
            ((MainActivity)getActivity()).setWonDotVisivle(true);
            if (Error != null) {
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            } else {
                updateViewCart(list, postion);
            }
        }
    }


    /**
     * Handles a reservation reply in the same way as updateViewCart: null means a connection
     * problem, an empty list offers a restart from Intro, and anything else confirms the
     * reservation.
     */
    private void updateViewGoUrl(ArrayList<SyncData> list) {
        if (list == null) {
            Toast.makeText(mContext, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
        } else if (list.isEmpty()) {
            new AlertDialog.Builder((MainActivity) getActivity())
                    .setTitle("변경된 가격 정보가 있습니다.")
                    .setMessage("처음 로그인 시점과 다른 정보가 있습니다. 다시 연결 하시겠습니까?")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            // Intro is started before aFinish here, the reverse of the order used
                            // in updateViewCart.
                            Intent mIntent = new Intent((MainActivity) getActivity(), Intro.class);
                            startActivity(mIntent);
                            ((MainActivity) getActivity()).aFinish();

                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                        }
                    })
                    .show();
        }
        else Toast.makeText(mContext, "사전예약이 접수되었습니다.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Sends a reservation request without a progress dialog and passes the reply to
     * updateViewGoUrl.
     */
    private class GetNetworkTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private Context ctx;
        ArrayList<SyncData> Contents = null;
        private String Error = null;

        /* 네트워크 접속을 위한 이벤트핸들러 등록 */
        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        protected ArrayList<SyncData> doInBackground(String... args) {
            try {
                // Reads fifteen arguments, args[0] through args[14], so callers must pass exactly
                // that many, padding with null.
                Contents = NetworkUtilities.goUrlReturnArrayList(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]
                        , args[9], args[10], args[11], args[12], args[13], args[14]);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return Contents;
        }

        protected void onPostExecute(ArrayList<SyncData> list) {
            // A reply that arrives after the fragment has left its activity is dropped, since
            // updateViewGoUrl needs getActivity().
            if (getActivity() == null) return;
            if (Error != null) {
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            } else {
                updateViewGoUrl(list);
            }
        }

        protected void onPreExecute() {
        }
    }

    /**
     * Fetched items are appended after the header record. The RecyclerView gets a new adapter each
     * time rather than a notification; before the view exists, onViewCreated shows them.
     */
    private void updateMyViewProdTask(ArrayList<SyncData> list, String screen) {
        // A null list, as after a failed fetch, adds nothing, but the adapter is still rebuilt
        // when the view exists.
        if (list != null)
            fContent.addAll(list);
        // Before onViewCreated there is no RecyclerView yet; onViewCreated binds fContent, which
        // already holds these items.
        if (mRecyclerView == null) return;

        // The screen value is the one the constructor passed to GetProductTask, or null if the
        // fetch threw before it was set.
        TestRecyclerViewAdapter tAdapter = new TestRecyclerViewAdapter(fContent, mContext, screen);
        tAdapter.setRowAdapter(myAdapter);
        mRecyclerView.setAdapter(tAdapter);
    }

    /**
     * Loads the product list from the given URL in the background and appends it to fContent
     * through updateMyViewProdTask.
     */
    class GetProductTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private Context ctx;
        ArrayList<SyncData> Contents = null;
        private String Error = null;
        private ProgressDialog Dialog;
        private String screen;

        /* 네트워크 접속을 위한 이벤트핸들러 등록 */
        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        protected void onPreExecute() {
        }

        protected ArrayList<SyncData> doInBackground(String... args) {
            try {
                // Fetches with the URL as args[0] and utf-8 encoding, passing the context given
                // through setContext.
                Contents = NetworkUtilities.getProdList(args[0], "utf-8", null, null, ctx);
                // Set only when getProdList returns without throwing.
                screen = args[1];
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return Contents;
        }

        /**
         * There is no getActivity check here, because updateMyViewProdTask uses only fields of
         * this fragment.
         */
        protected void onPostExecute(ArrayList<SyncData> list) {
            if (Dialog != null) {
                if (Dialog.isShowing()) {
                    Dialog.dismiss();
                }
            }
            if (Error != null) {
                Toast.makeText(ctx, Error, Toast.LENGTH_LONG).show();
            } else {
                updateMyViewProdTask(list, screen);
            }
        }
    }

    private void listHeaderImg(String ImgUrl, boolean isMove) {
        if (ImgUrl != null) {
            if (!ImgUrl.equals("")) {
            }
        }
    }

    /* 모드 변경을 위한 애니메이션 준비 부분 이동함 */
    public void listLoadAniGo(boolean bNew) {
        // true slides the list up and hides it, false shows it and slides it down. Both need the
        // animations loaded in onViewCreated.
        if (bNew) {

            mRecyclerView.startAnimation(slideUpOutAnimation);
            mRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.startAnimation(slideDownInAnimation);
        }
    }

    /**
     * Quantity dialog for one row. Setting saves the entered value into that row's data, with
     * empty input stored as "1". The row is bound again to show it.
     */
    protected Dialog onCreateDialog(final int position) {
        /* view를 통해 콤퍼넌트 생성 */
        final LinearLayout mDigView = (LinearLayout) View.inflate(mContext, R.layout.dialog_prod, null);
        final EditText mDigCnt = (EditText) mDigView.findViewById(R.id.digCnt);
        final Button mDigDown = (Button) mDigView.findViewById(R.id.btnCntDown);
        final Button mDigUp = (Button) mDigView.findViewById(R.id.btnCntUp);
        // Starts from the row's stored quantity in fContent, which includes the header at index 0.
        mDigCnt.setText(fContent.get(position).getRec_type());
        mDigDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1; plus below has no upper bound.
                int iCnt = Integer.valueOf(mDigCnt.getText().toString());
                if (iCnt > 1) {
                    iCnt -= 1;
                    mDigCnt.setText(Integer.toString(iCnt));
                }
            }
        });
        mDigUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDigCnt.getText() != null) {
                    int iCnt = Integer.valueOf(mDigCnt.getText().toString());
                    iCnt += 1;
                    mDigCnt.setText(Integer.toString(iCnt));
                }
            }
        });
        // The builder's show() already displays the dialog, and the Dialog returned is that shown
        // instance.
        return new AlertDialog.Builder(mContext)
                .setView(mDigView)
                .setPositiveButton("수량 설정", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mDigCnt.getText() == null || mDigCnt.getText().toString().equals("")) {
                            // Empty input is saved as "1".
                            fContent.get(position).setRec_type("1");
                        } else
                            fContent.get(position).setRec_type(mDigCnt.getText().toString());
                        // Rebinds only this row through the RecyclerView's current adapter; the
                        // index is the same one used in fContent.
                        mRecyclerView.getAdapter().notifyItemChanged(position);
                    }
                })
                .setNeutralButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }


    public void moveToPosition(int pos)
    {
        // Positions count the header record at 0, so the first product is at 1.
        mRecyclerView.getLayoutManager().scrollToPosition(pos);
    }
}
