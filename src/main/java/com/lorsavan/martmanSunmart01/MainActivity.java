package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.lorsavan.martmanSunmart01.fragment.CouponFragment;
import com.lorsavan.martmanSunmart01.fragment.prodListFragment;
import com.lorsavan.martmanSunmart01.martsync.client.NetworkUtilities;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import butterknife.ButterKnife;

/**
 * The main screen Intro opens after log-in (action INTRO). Intro fills the static state below
 * before it starts this activity; the fragments of the pager read it. The pager's first page is the
 * product list: the main sale list at start, then whatever list the menus open.
 */
public class MainActivity extends AppCompatActivity {
    MaterialViewPager mViewPager;

    /**
     * These static lists are filled by Intro before this activity starts, and are read by the
     * pager's fragments.
     */
    public static ArrayList<SyncData> ContentMaxCata = new ArrayList<SyncData>(), ContentCata = new ArrayList<SyncData>(), vpCate = new ArrayList<SyncData>();
    public static ArrayList<SyncData> ContentCoupon = new ArrayList<SyncData>(), ContentMainSale = new ArrayList<SyncData>(), ContentDailySale = new ArrayList<SyncData>();
    @SuppressWarnings("unchecked")
    public static ArrayList<SyncData>[] ContentCataRes = new ArrayList[] { new ArrayList<SyncData>(), new ArrayList<SyncData>() };

    public static int mNoTrans, mTransMoney, msGlideTegDay, msGlideTegMonth, msGlideTegYear, msEndingUse, msMemberIdx, msPopWeb, msOrderAdd, mUserType, mAppVer;
    public static int msImgMain, msImgMainSearch, msImgBtnH, msImgBtnW, msImgBtnDel, msImgLogBottom, msImgLogLoading, msImgCateBg, msImgTopBar,
            msImgBannerDaily, msImgBannerSearch, msImgBannerWish, msImgBannerReTrade, msImgBannerAlways, msImgIntroMain, msImgIntroBottom,
            msImgGuide1, msImgGuide2, msImgMartInfo, msImgTitleLogo;
    public static int CataPosion = 2, mBannerNo, mSalePop, mDisplay, mPpoint;

    public static boolean mBTrans, msPointCardFlag, msMemberEdit, msOpenSale, msOfflineRetrade, msCouponUse, mFristFlag = true, msFcmReg = true;

    public static String msImgPointCard = "", mPriceZeroMemo = "", mDeliveryNext = "", mReDir = "", mTradeTop = "", mContentMemo = "", mToday = "";
    public static String mSvrImg = "", mSaleImg = "", mPosId = "", mOpenDay = "", mPpointDate = "";

    public static MartDatabaseAdapter mMartDatabaseHelper;
    public static DisplayMetrics displayMetrics = new DisplayMetrics();

    private prodListFragment mSaleList, mDailyList;
    private final ArrayList<Fragment> mPages = new ArrayList<Fragment>();
    private final ArrayList<String> mPageTitles = new ArrayList<String>();
    private TextView mCartCnt, mCartTotal, mWonDot;
    private String mEventUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The open adapter is kept in a static field for the rest of the app to use.
        mMartDatabaseHelper = new MartDatabaseAdapter(getApplicationContext()).open();

        mOpenDay = extra("open_day");
        mPpointDate = extra("pPointDate");
        // A missing pPoint extra becomes 0. A value that is not numeric throws
        // NumberFormatException here.
        mPpoint = extra("pPoint").equals("") ? 0 : Integer.valueOf(extra("pPoint"));
        mEventUri = extra("event_uri");

        mCartCnt = (TextView) findViewById(R.id.txtCartCnt);
        mCartTotal = (TextView) findViewById(R.id.txtCartTotal);
        mWonDot = (TextView) findViewById(R.id.txtWon);
        mCartCnt.setText(extra("cart_cnt"));
        mCartTotal.setText(extra("total_price"));

        // Only "yes" picks the image server. Any other value picks the local server.
        String headSvr = extra("event_head_img_svr").equals("yes") ? Intro.msImgSvr : Intro.msLocSvr;
        // An empty image name gives "" rather than a URL that ends in the folder.
        String headImg = extra("event_head_img").equals("") ? "" : headSvr + "/shoping/upload/event/" + extra("event_head_img");
        mSaleList = new prodListFragment(this, ContentMainSale, headImg, "특가세일", prodListFragment.TYPE_DEF, true,
                extra("banner_title"), extra("txt_cont"), extra("sub"), 0);
        mDailyList = new prodListFragment(this, ContentDailySale, Intro.msLocSvr + "/shoping/upload/design/" + msImgBannerDaily, "일일특가",
                prodListFragment.TYPE_DAILY, false, "일일특가", "", "", 1);
        addPage(mSaleList, "특가세일");
        addPage(mDailyList, "일일특가");
        addPage(new menuFragment(this), "카테고리");
        addPage(new menuFragmentEvent(this), "행사");
        addPage(new menuFragmentAlways(this), "상시할인");
        // The pager has 6 pages with coupons and 5 without. Page 0 is always the product list.
        if (msCouponUse) addPage(new CouponFragment(this), "쿠폰");
        // The offscreen limit equals the page count, so no page's view is torn down while the
        // pager is shown. Views can still be null before they are first built, hence the getView()
        // checks below.
        mViewPager.getViewPager().setOffscreenPageLimit(mPages.size());
        mViewPager.getViewPager().setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter hands out the instances built above. goProdAniUp and
                // updateViewProdTask call mSaleList directly and rely on this.
                return mPages.get(position);
            }

            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mPageTitles.get(position);
            }
        });

        openOnClick(R.id.btnMyInfo, new Intent(this, MyInfo.class));
        openOnClick(R.id.btnMsg, new Intent(this, Messge.class));
        openOnClick(R.id.btnBbs, new Intent(this, BbsList.class));
        // The event URL is taken once, at creation.
        openOnClick(R.id.btnEvent, new Intent(this, JunDanActivity.class).setAction("GO_URL").putExtra("url", mEventUri));

        // a tapped push notification came through Intro with its stored message
        if (Intro.msPopId != -1) {
            Messge.openPop(this, Intro.msPopId);
            // Resetting to -1 keeps the stored message from popping up again on the next start.
            Intro.msPopId = -1;
        }
    }

    /** The screens the buttons above the pager open. */
    private void openOnClick(int button, final Intent intent) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    private void addPage(Fragment page, String title) {
        mPages.add(page);
        mPageTitles.add(title);
    }

    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        // A missing extra reads as "", so callers compare against "" and never against null.
        return value == null ? "" : value;
    }

    /** A menu is loading a product list: the product list page comes up and its list slides out. */
    public void goProdAniUp() {
        mViewPager.getViewPager().setCurrentItem(0);
        if (mSaleList.getView() != null) mSaleList.listLoadAniGo(true);
    }

    /** Shows the products a menu loaded on the product list page, under the banner in mSvrImg. */
    public void updateViewProdTask(ArrayList<SyncData> list, int cataPos, boolean isMove) {
        if (list == null) {
            Toast.makeText(this, "인터넷 접속이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
            // After a failure, an empty list is shown, so the page clears instead of keeping stale
            // products.
            list = new ArrayList<SyncData>();
        } else if (list.isEmpty()) {
            Toast.makeText(this, "검색된 상품이 없습니다.", Toast.LENGTH_SHORT).show();
        }
        // If the page's view does not exist yet, the loaded list is dropped.
        if (mSaleList.getView() == null) return;
        mSaleList.setCont(list, mSvrImg, prodTitle(cataPos), prodListFragment.TYPE_DEF, isMove);
        mSaleList.listLoadAniGo(false);
        mViewPager.getViewPager().setCurrentItem(0);
    }

    /** The list's title: the "always" grid (0), a sale (1), or the category whose id is mBannerNo. */
    private String prodTitle(int cataPos) {
        if (cataPos == 0) return "상시할인";
        if (cataPos == 1) return "특가세일";
        for (SyncData row : ContentCata) {
            // mBannerNo is matched as text against each category's Completed field. When nothing
            // matches, the title is "".
            if (String.valueOf(mBannerNo).equals(row.getCompleted())) return row.getText();
        }
        return "";
    }

    /** Shows page "page" of the pager (1 = the product list) at row "row" of the list just loaded. */
    public void list2View(int page, int row, ArrayList<SyncData> list) {
        // page is 1-based: 1 selects pager item 0.
        mViewPager.getViewPager().setCurrentItem(page - 1);
        if (list != null && list.size() >= row && mSaleList.getView() != null) mSaleList.moveToPosition(row);
    }

    /** Opens the sale list of row i of the sale group (ContentCataRes[0]), as the category menu does for a sale. */
    public void moveSale(int i) {
        SyncData row = ContentCataRes[0].get(i);
        String annCal = row.getAnn_cal() == null ? "" : row.getAnn_cal();
        // An Ann_cal longer than one character names a banner on the image server. Otherwise the
        // banner is Text on the local server.
        if (annCal.length() > 1) {
            mSvrImg = Intro.msImgSvr + "/shoping/upload/sale/" + annCal;
        } else {
            mSvrImg = Intro.msLocSvr + "/shoping/upload/sale/" + row.getText();
        }
        // Completed must hold an integer string, or this throws NumberFormatException.
        mBannerNo = Integer.valueOf(row.getCompleted());
        mSalePop = 0;
        goProdAniUp();
        GetSaleTask task = new GetSaleTask();
        task.setContext(this);
        // The list is loaded after the slide-out has started. The result comes back through
        // updateViewProdTask with cataPos 1.
        task.execute(Intro.msLocSvr + "/shoping/mobile_prod_list_sale_v3_202003.php?position=6&sub=" + mBannerNo);
    }

    /** The cart's total and count as the server computed them after an add. */
    public void cartOK(String total, int cnt) {
        mCartTotal.setText(total);
        mCartCnt.setText(String.valueOf(cnt));
    }

    /** Hides the total's currency mark while a cart request runs. */
    public void setWonDotVisivle(boolean visible) {
        mWonDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Closes the main screen, for the app to start again from Intro. */
    public void aFinish() {
        finish();
    }

    /** The day shopping opens ("" when it is open). */
    public String mGetOpenDay() {
        return mOpenDay;
    }

    class GetSaleTask extends AsyncTask<String, Void, ArrayList<SyncData>> {
        private Context ctx;

        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        protected ArrayList<SyncData> doInBackground(String... urls) {
            try {
                return NetworkUtilities.getProdList(urls[0], "utf-8", null, null, ctx);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(ArrayList<SyncData> list) {
            updateViewProdTask(list, 1, false);
        }
    }
}
