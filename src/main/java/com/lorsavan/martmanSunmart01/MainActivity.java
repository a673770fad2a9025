package com.lorsavan.martmanSunmart01;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.util.ArrayList;

import butterknife.ButterKnife;

/**
 * The main screen Intro opens after log-in (action INTRO). Intro fills the static state below
 * before it starts this activity; the fragments of the pager read it.
 */
public class MainActivity extends AppCompatActivity {
    MaterialViewPager mViewPager;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mMartDatabaseHelper = new MartDatabaseAdapter(getApplicationContext()).open();
    }
}
