/*
 * Runs a real JDK HttpServer on loopback that answers the reverse-geocoding path, and points the
 * global HttpHeaders.host at it. It then drives an NMapContext through onCreate, view setup and
 * onStart. The listener fields are reset and polled by ask(), which idles the main looper until
 * the listener has fired. Two coordinates are asked in turn: one the server matches with a
 * placemark and one it answers with an error document.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nhn.android.data.HttpHeaders;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * findPlacemarkAtLocation as the app calls it: the answer, or the server's refusal, reaches the
 * data provider listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ReverseGeocodingTest {
    /**
     * These fields are written only by the listener lambda and read by the assertions; ask()
     * clears answered before each request.
     */
    private NMapPlacemark placemark;
    private NMapError error;
    private boolean answered;

    @Test
    public void answerAndRefusalReachTheListener() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when HttpHeaders.host is
        // rewritten.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/__extservice__/map/searchCoordToAddr.xml", exchange -> {
            // Only a query containing exactly the City Hall coordinate gets a placemark; any other
            // query gets an error document with code 24 and a message.
            byte[] body = (exchange.getRequestURI().getQuery().contains("coord=126.978374,37.5670135")
                    ? "<placemark><doName>서울특별시</doName><siName>중구</siName><dongName>태평로1가</dongName>"
                            + "<longitude>126.978374</longitude><latitude>37.5670135</latitude></placemark>"
                    : "<result><error><code>24</code></error><msg>no address here</msg></result>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // HttpHeaders.host is a shared static, so its old value is kept here and restored in the
        // finally block.
        String host = HttpHeaders.host;
        HttpHeaders.host = "127.0.0.1:" + server.getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NMapContext context = new NMapContext(activity);
        try {
            context.onCreate();
            try {
                // Asking before setMapDataProviderListener must throw IllegalStateException;
                // reaching fail() means it did not.
                context.findPlacemarkAtLocation(126.978374, 37.5670135);
                fail("a request without a listener");
            } catch (IllegalStateException expected) {
                // the listener comes first
            }
            context.setMapDataProviderListener((p, e) -> {
                placemark = p;
                error = e;
                answered = true;
            });
            context.setupMapView(new NMapView(activity));
            context.onStart();

            ask(context, 126.978374, 37.5670135);
            assertNull(error);
            // The placemark's toString joins its three name parts with single spaces.
            assertEquals("서울특별시 중구 태평로1가", placemark.toString());
            assertEquals(37.5670135, placemark.latitude, 1e-9);

            // This coordinate does not match the server's query, so the listener gets a null
            // placemark together with the server's code and message.
            ask(context, 131.0, 36.0);
            assertNull(placemark);
            assertEquals(24, error.code);
            assertEquals("no address here", error.message);
        } finally {
            // Teardown runs even after a failed assertion: the context is stopped and destroyed,
            // the host is restored, and the server is stopped with no delay.
            context.onStop();
            context.onDestroy();
            HttpHeaders.host = host;
            server.stop(0);
        }
    }

    /**
     * Clears answered, issues the request, then polls up to 500 times at 20 ms each (about 10 s).
     * Each pass idles the main looper so that work posted to it runs. The test fails if the
     * listener never fires.
     */
    private void ask(NMapContext context, double longitude, double latitude) throws InterruptedException {
        answered = false;
        context.findPlacemarkAtLocation(longitude, latitude);
        for (int i = 0; i < 500 && !answered; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, answered);
    }
}
