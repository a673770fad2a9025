/*
 * Feeds canned XML straight into the data layer's callbacks and parsers, without a network.
 * placemarkAnswer builds the callback, runs it the way the network would, idles the main looper,
 * and returns the one message that reached the recording handler. Version and tile-URL answers go
 * through AddressParser and PlacemarkParser directly. The file also cancels requests by key over a
 * session vector and checks the bounds test in Assertion.
 */
package com.nhn.android.maps.nmapdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nhn.android.data.DataRequest;
import com.nhn.android.maps.nmapmodel.AddressModel;
import com.nhn.android.maps.nmapmodel.MapAppInfo;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.util.Assertion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * The handler runs on the main looper, which recycles each Message after dispatch, so a copy
     * is stored.
     */
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    /**
     * Wraps a string as a UTF-8 byte stream, standing in for a response body.
     */
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the placemark callback as the network does and returns what reached the handler. */
    private Object placemarkAnswer(InputStream answer, int resultCode) {
        // The callback reports through the handler with what = 2, the value given to initRequest.
        // The helper requires exactly one message, so a test calling it twice must clear received
        // in between.
        BaseCallback callback = BaseCallback.create(12);
        callback.initRequest(handler, 2, 12);
        callback.callbackFunc(answer, 0, resultCode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(2, received.get(0).what);
        return received.get(0).obj;
    }

    @Test
    public void reverseGeocodeAnswerBecomesAPlacemark() {
        Object result = placemarkAnswer(xml("<placemark><doName>서울특별시</doName><siName>중구</siName>"
                + "<dongName>태평로1가</dongName><longitude>126.978</longitude><latitude>37.566</latitude></placemark>"), 1030);
        NMapPlacemark placemark = (NMapPlacemark) result;
        // A well-formed placemark joins its three name parts with spaces, keeps the coordinates
        // and carries no errInfo.
        assertEquals("서울특별시 중구 태평로1가", placemark.toString());
        assertEquals(126.978, placemark.longitude, 1e-9);
        assertNull(placemark.errInfo);
    }

    @Test
    public void errorAnswerBecomesTheServersError() {
        DataError error = (DataError) placemarkAnswer(xml("<result><error><code>401</code></error>"
                + "<msg>unregistered app</msg></result>"), 1030);
        assertEquals(401, error.mErrCode);
        assertEquals("unregistered app", error.mErrMsg);
    }

    @Test
    public void unreadableOrEmptyAnswerIsAParseError() {
        // Both malformed XML and a placemark with no fields come back as code 1125.
        assertEquals(1125, ((DataError) placemarkAnswer(xml("not xml <"), 1030)).mErrCode);
        received.clear();
        assertEquals(1125, ((DataError) placemarkAnswer(xml("<placemark/>"), 1030)).mErrCode);
    }

    @Test
    public void networkFailureKeepsItsCode() {
        // A null stream with code 1029 passes that code through unchanged as the DataError.
        assertEquals(1029, ((DataError) placemarkAnswer(null, 1029)).mErrCode);
    }

    @Test
    public void versionAnswerGivesTheTileHosts() {
        AddressModel model = (AddressModel) new AddressParser(xml("<map><host>t1.example</host><host>t2.example</host>"
                + "<path_256>/p256</path_256><path_512>/p512</path_512><path_legacy_256>/l256</path_legacy_256>"
                + "<last_version>1.2</last_version><layer><name>bl_st_bg</name><legacy_path>/st</legacy_path></layer></map>"), 1).parse();
        assertNull(model.errInfo);
        assertTrue(model.addressData.hasMapAppInfo());
        assertEquals("http://t1.example/p256/1.2,http://t2.example/p256/1.2,http://t1.example/p256/1.2,http://t1.example/p256/1.2",
                MapAppInfo.toVersionUrl(model.addressData.mergedVersion));
        assertEquals("http://t1.example/l256/st", MapAppInfo.toVersionUrl(model.addressData.satelliteMapUrl).split(",")[0]);
    }

    @Test
    public void versionErrorAnswerCarriesTheError() {
        AddressModel model = (AddressModel) new AddressParser(xml("<map><error><code>300</code>"
                + "<displayMsg>key refused</displayMsg></error></map>"), 1).parse();
        // DataError reads the code and displayMsg from the model's error element.
        DataError error = new DataError(model);
        assertEquals(300, error.mErrCode);
        assertEquals("key refused", error.mErrMsg);
        // A fresh AddressModel reports no map app info.
        assertEquals(false, new AddressModel().addressData.hasMapAppInfo());
    }

    @Test
    public void tileUrlAnswerWithoutUrlsIsAnError() {
        // The error_code and message elements become the result's errInfo code and message.
        MapAppInfo info = (MapAppInfo) new PlacemarkParser(xml("<r><error_code>500</error_code><message>down</message></r>"), 1).parse();
        assertEquals(500, info.errInfo.code);
        assertEquals("down", info.errInfo.message);
    }

    /** Runs a cancel by key, without keep, over the network's sessions as the network does. */
    private static void cancel(Vector<DataRequest> sessions, int key) {
        // Creates the cancel callback, sets the key with keep off, and passes the session vector
        // as its answer, as the network would.
        CancelRequestCallback cancel = (CancelRequestCallback) BaseCallback.create(101);
        cancel.setRequestKey(key, false);
        cancel.callbackFunc(sessions, 0, 0);
    }

    @Test
    public void cancelByKeyReachesItsRequestPastOneCanceledBefore() {
        Vector<DataRequest> sessions = new Vector<>();
        // Three sessions with keys 1, 2 and 3 are added in order.
        for (int key = 1; key <= 3; key++) {
            DataRequest session = new DataRequest();
            session.processor = BaseCallback.create(0);
            ((BaseCallback) session.processor).requestKey = key;
            sessions.add(session);
        }
        // Cancelling key 3 first must not stop the later cancel of key 1 from marking only the
        // first session.
        cancel(sessions, 3);
        cancel(sessions, 1);
        assertTrue(sessions.get(0).canceled);
        assertEquals(false, sessions.get(1).canceled);
    }

    @Test
    public void theElementStacksBoundaryCheckTakesOnlyTheRange() {
        // checkBoundary(value, 0, 3) accepts 0 and 2 and rejects 3 and −1, so the range includes
        // its minimum and excludes its maximum.
        assertTrue(Assertion.checkBoundary(0, 0, 3));
        assertTrue(Assertion.checkBoundary(2, 0, 3));
        assertEquals(false, Assertion.checkBoundary(3, 0, 3));
        assertEquals(false, Assertion.checkBoundary(-1, 0, 3));
    }
}
