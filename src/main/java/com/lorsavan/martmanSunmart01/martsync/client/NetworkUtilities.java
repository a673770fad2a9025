/*
 * Sends the app's HTTP calls to the shop server through one shared OkHttpClient and returns each
 * reply either as a list of SyncData rows built by MyPullParser or as the raw body string. Every
 * request method is static synchronized, so all of them share the class lock and run one at a
 * time. Each builds a form body, or a plain GET, with the same User-Agent header, then calls
 * maybeCreateHttpClient so the client is taken from NetworkManager on first use. Calls block until
 * the reply is read. Apart from cart_total, an IOException during the call is printed and
 * swallowed, which leaves an empty list or an empty string.
 */
package com.lorsavan.martmanSunmart01.martsync.client;

import android.content.Context;
import android.util.Base64;

import com.lorsavan.martmanSunmart01.Intro;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";
    /**
     * Fixed once the class is initialized, from whatever Intro.msHttp holds at that moment.
     * Methods that join Intro.msHttp inline instead (cart_total, setWishList, cart_clear,
     * getTradeInfo and getWishList) read it on every call, so the two forms match only while
     * Intro.msHttp does not change.
     */
    public static final String BASE_URL = Intro.msHttp+"mall-server.example/shoping/";

    /**
     * Shared by every request method. It stays null until one of the maybeCreateHttpClient
     * overloads runs, and nothing in this class replaces it after that.
     */
    private static OkHttpClient mHttpClient;
    /**
     * Kept alongside the client it supplied; being package-private, other classes in this package
     * can reach the same NetworkManager.
     */
    static NetworkManager networkManager;

    /**
     * Counts the hops in the chain OkHttp records for a response: the response itself plus each
     * priorResponse link. A request redirected twice before succeeding gives 3. The loop reassigns
     * the parameter and stops at the first null.
     */
    private static int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    public static void maybeCreateHttpClient(Context context) {
        // Only the first call made while the client is null does anything; a later call with a
        // different Context reuses the existing client and NetworkManager. The request methods
        // here call it from inside their synchronized bodies, so from there the check and the
        // assignment happen under the class lock.
        if (mHttpClient == null) {
            networkManager = NetworkManager.getInstance(context);
            mHttpClient = networkManager.getClient();
        }
    }

    /**
     * Same as the Context overload, but uses Intro.appContext, which must already be set when the client
     * is first created here.
     */
    public static void maybeCreateHttpClient() {
        if (mHttpClient == null) {
            networkManager = NetworkManager.getInstance(Intro.appContext);
            mHttpClient = networkManager.getClient();
        }
    }

    //로그인 (아이디는 Base64로 인코딩하여 전송)
    public static synchronized ArrayList<SyncData> login(
            String i
            ,String p
            ,String pushOff
            ,String app_ver
    )
            throws IOException, URISyntaxException {

        // This empty list is what comes back when the call fails with an IOException, so callers
        // cannot tell a network failure from a reply that yields no rows. i must not be null:
        // getBytes is called on it while the form is built, outside the try, so a null throws
        // before any request.
        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // Base64.DEFAULT wraps long output and ends it with a newline, so the
        // server receives "i" with a trailing line break. Only "i" is encoded; "p" is sent as
        // given.
        FormBody formBody =
                new FormBody.Builder()
                        .add("i",Base64.encodeToString(i.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("p",p)
                        .add("pushOff",pushOff)
                        .add("app_ver",app_ver)
                        .build();
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(BASE_URL + "mobile_login_ok_v3_202003.php")
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            // execute() runs on the calling thread and blocks until the reply arrives; Android
            // throws NetworkOnMainThreadException if this runs on the main thread, and the catch
            // below does not handle that.
            Response response = mHttpClient.newCall(request).execute();
            // The status code is not checked, so the body of an error reply is parsed the same way
            // as a normal one; string() reads the whole body into memory.
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //지정한 URL로 키/값 하나를 POST 전송 (키가 null이면 빈 키/값 사용)
    public static synchronized ArrayList<SyncData> getProdList(
            String m_url
            ,String charset
            ,String p1_key ,String p1_value
            ,Context context
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();
        // A null key replaces both key and value with empty strings, so a non-null p1_value is
        // dropped too and the body carries a single field with an empty name and value.
        if(p1_key==null) {

            p1_key="";
            p1_value="";
        }
        FormBody formBody =
                new FormBody.Builder()
                        .add(p1_key,p1_value)
                        .build();
        Request request = new         Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(m_url)
                .post(formBody)
                .build();
        try {
            // This overload starts the client with the given Context instead of Intro.appContext. That
            // only matters if it is the first call to create the client.
            maybeCreateHttpClient(context);
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //지정한 URL을 GET 요청
    public static synchronized ArrayList<SyncData> getProdList(
            String m_url
            ,String charset
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // GET with no body, so any query string must already be part of m_url. Request.Builder.url
        // throws IllegalArgumentException for a string that is not an http or https URL, and that
        // happens before the try.
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(m_url)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result_body;
    }

    //지정한 URL로 키/값 7쌍을 POST 전송 (키가 null이면 빈 키/값 사용)
    public static synchronized ArrayList<SyncData> goUrlReturnArrayList(
            String m_url
            ,String p1_key ,String p1_value
            ,String p2_key ,String p2_value
            ,String p3_key ,String p3_value
            ,String p4_key ,String p4_value
            ,String p5_key ,String p5_value
            ,String p6_key ,String p6_value
            ,String p7_key ,String p7_value
    )
            throws IOException, URISyntaxException {
        // Each of the seven pairs is checked on its own. For example, with p3_key and p4_key null,
        // the form still has seven fields, two of them with an empty name and value, so unused
        // slots are sent as empty fields rather than left out.
        if(p1_key==null) {
            p1_key="";
            p1_value="";
        }
        if(p2_key==null) {
            p2_key="";
            p2_value="";
        }
        if(p3_key==null) {
            p3_key="";
            p3_value="";
        }
        if(p4_key==null) {
            p4_key="";
            p4_value="";
        }
        if(p5_key==null) {
            p5_key="";
            p5_value="";
        }
        if(p6_key==null) {
            p6_key="";
            p6_value="";
        }
        if(p7_key==null) {
            p7_key="";
            p7_value="";
        }
        ArrayList<SyncData> result_body = new ArrayList<SyncData>();
        // Fields are added in slot order 1 to 7, and FormBody keeps that order in the encoded
        // body.
        FormBody formBody =
                new FormBody.Builder()
                        .add(p1_key,p1_value)
                        .add(p2_key,p2_value)
                        .add(p3_key,p3_value)
                        .add(p4_key,p4_value)
                        .add(p5_key,p5_value)
                        .add(p6_key,p6_value)
                        .add(p7_key,p7_value)
                        .build();
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(m_url)
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    public static synchronized ArrayList<SyncData> getWishList(
            String userid
            ,String gidx
            ,boolean isMove //위시화면불러오기
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        FormBody formBody =
                new FormBody.Builder()
                        .add("userid",userid)
                        .add("gidx",gidx)
                        .build();
        String urlString = "";
        // With isMove true, the fixed interest page under Intro.msHttp is requested. With isMove
        // false, userid itself becomes the URL, so it must then hold a full http or https address,
        // and the same string is also posted as the userid field.
        if(isMove) {
            urlString = Intro.msHttp + "mall-server.example/shoping/mobile_mypage_interest_201807.php";
        } else {
            urlString = userid;
        }
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(urlString)
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //카테고리 리스트
    public static synchronized ArrayList<SyncData> getCategroyList(
            String urlString,
            String charset )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // Same request and parsing as the two-argument getProdList: a GET of the given URL whose
        // reply goes to MyPullParser.
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(urlString)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result_body;
    }

    /**
     * 카테고리 리스트
     * @param listType : 5520일경우 mobile_max_category_v3.php : 그외 mobile_all_category_v3.php
     */
    public static synchronized ArrayList<SyncData> getAllCategroyList(
            int listType,String charset)
            throws IOException, URISyntaxException {

        // Any value other than the one in the comment above, including 0 or a negative number,
        // selects the "all" category file. The charset argument is not used.
        String fileName = (listType == 5520)?"mobile_max_category_v3.php":"mobile_all_category_v3.php";
        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(BASE_URL + fileName)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result_body;
    }

    //장바구니에 담기
    public static synchronized ArrayList<SyncData> cart_total(
            String cnt,
            String cartIdx,
            String act,
            String appToday,
            String option1
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // cartIdx is posted twice, under "Idx" and under "cartIdx", and channel is always "cart";
        // cnt, act, appToday and option1 go as given.
        FormBody formBody =
                new FormBody.Builder()
                        .add("Idx",cartIdx)
                        .add("cartIdx",cartIdx)
                        .add("act",act)
                        .add("channel","cart")
                        .add("cnt",cnt)
                        .add("appToday",appToday)
                        .add("option1",option1)
                        .build();

        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(Intro.msHttp+"mall-server.example/shoping/mobile_cart_ok_201807_v2.php")
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
            // the cart screen tells a failed request (no list) from an empty answer
            throw e;
        }
        // Reached only on success; unlike the other list methods, a failed call never returns the
        // empty list from here.
        return result_body;
    }

    //위시리스트 담기
    public static synchronized String setWishList(
            String Idx
    )
            throws IOException, URISyntaxException {

        FormBody formBody =
                new FormBody.Builder()
                        .add("Idx",Idx)
                        .build();

        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(Intro.msHttp+"mall-server.example/shoping/mobile_interest_ok.php")
                .post(formBody)
                .build();
        // The raw reply text, not parsed. It stays "" when the call fails, which a caller cannot
        // tell apart from an empty reply.
        String result_body = "";
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            result_body = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //장바구니제거
    public static synchronized String cart_clear(
    )
            throws IOException, URISyntaxException {

        // Takes no arguments and always posts the same single field: Idx with the fixed value
        // "11".
        FormBody formBody =
                new FormBody.Builder()
                        .add("Idx","11")
                        .build();

        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(Intro.msHttp+"mall-server.example/shoping/mobile_cart_clear.php")
                .post(formBody)
                .build();
        String result_body = "";
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            result_body = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result_body;
    }

    //주문하기사전
    public static synchronized ArrayList<SyncData> getTradeInfo(
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();
        // GET with no parameters, so nothing passed in here changes what is requested.
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(Intro.msHttp+"mall-server.example/shoping/mobile_order_sheet.php")
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //주문확인및주문리스트
    public static synchronized String trade(
            String tradecode ,String userid ,String userid_part,String name,String hand,String add1,String add2,String rname,String rhand,String radr1,String radr2,
            String payM,String payMethod,String useP,String transM,String content,String bankInfo,String reservation,String totalM
            ,String useCoupon ,String m_point_num
    )
    {
        // Each of the 21 arguments is posted under a form name spelled like its parameter, in
        // parameter order, with only OkHttp's form encoding applied, unlike the Base64 fields of
        // login and join.
        FormBody formBody =
                new FormBody.Builder()
                        .add("tradecode",tradecode).add("userid",userid).add("userid_part",userid_part).add("name",name).add("hand",hand).add("add1",add1).add("add2",add2)
                        .add("rname",rname).add("rhand",rhand).add("radr1",radr1).add("radr2",radr2).add("payM",payM).add("payMethod",payMethod).add("useP",useP)
                        .add("transM",transM).add("content",content).add("bankInfo",bankInfo).add("reservation",reservation).add("totalM",totalM)
                        .add("useCoupon",useCoupon).add("m_point_num",m_point_num)
                        .build();
        // trade declares no checked exceptions, so it is the one method here that callers can use
        // without a try block; a failed call returns this empty string.
        String result="";
        Request request = new         Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(BASE_URL + "mobile_nexvalley_order_table_ok_201702.php")
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();

            Response response = mHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return result;
    }

    //SMS인증
    public static synchronized ArrayList<SyncData> smsCertification(
            String i
            ,String p
            ,String pass
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // Only i is Base64-encoded, while p and pass go as plain form values; a null i throws at
        // getBytes before any request.
        FormBody formBody =
                new FormBody.Builder()
                        .add("i",Base64.encodeToString(i.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("p",p)
                        .add("pass",pass)
                        .build();
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(BASE_URL + "mobile_member_sms_certification_v3.php")
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

    //회원가입 (아이디, 이름, 이메일 등 일부 값은 Base64로 인코딩하여 전송)
    public static synchronized ArrayList<SyncData> join(
            String i
            ,String pwd1
            ,String pwd2
            ,String mname
            ,String address1
            ,String address2
            ,String hand1
            ,String hand2
            ,String hand3
            ,String d
            ,String pushOff
            ,String verification_code
            ,String ov
            ,String email
            ,String ccode
            ,String mtype
    )
            throws IOException, URISyntaxException {

        ArrayList<SyncData> result_body = new ArrayList<SyncData>();

        // b14, idsearch_index and city are fixed values. Seven arguments (i, d, ov, mname, email,
        // ccode, mtype) are Base64-encoded from their UTF-8 bytes, while the passwords, address
        // lines, phone parts, pushOff and verification_code are sent as given. If any of those
        // seven is null, getBytes throws a NullPointerException before the try and before any
        // request.
        FormBody formBody =
                new FormBody.Builder()
                        .add("b14","1")
                        .add("idsearch_index","0")
                        .add("city","")
                        .add("i",Base64.encodeToString(i.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("pwd1",pwd1)
                        .add("pwd2",pwd2)
                        .add("address1",address1)
                        .add("address2",address2)
                        .add("hand1",hand1)
                        .add("hand2",hand2)
                        .add("hand3",hand3)
                        .add("d",Base64.encodeToString(d.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("pushOff",pushOff)
                        .add("verification_code",verification_code)
                        .add("ov",Base64.encodeToString(ov.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("mname",Base64.encodeToString(mname.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("email",Base64.encodeToString(email.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("ccode",Base64.encodeToString(ccode.getBytes("UTF-8"),Base64.DEFAULT))
                        .add("mtype",Base64.encodeToString(mtype.getBytes("UTF-8"),Base64.DEFAULT))
                        .build();
        Request request = new Request.Builder()
                .header("User-Agent","OkHttp Example")
                .url(BASE_URL + "mobile_member_join_ok_v3_202003.php")
                .post(formBody)
                .build();
        try {
            maybeCreateHttpClient();
            Response response = mHttpClient.newCall(request).execute();
            String response_body = response.body().string();
            result_body = new MyPullParser().parse(response_body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result_body;
    }

}
