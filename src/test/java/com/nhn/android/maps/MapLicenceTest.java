/*
 * Checks that when the map-information request is answered with an error document, the view's init
 * listener receives that error's code and message. A loopback HTTP server records each request URI
 * and answers every request with the same error XML. The static HttpHeaders hosts are pointed at
 * it while the view is started the way MapTestViews opens one. The test then polls the main looper
 * until the listener reports initialisation, and finally restores the hosts and stops the server.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nhn.android.data.HttpHeaders;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapLicenceTest {

    @Test
    public void aRefusedMapInformationRequestReachesTheAppAsAnError() throws Exception {
        // The server's handler thread adds to this list while the test thread reads it, so it is
        // synchronized.
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which is read back below to build the host
        // string.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] body = "<result><error><code>4001</code><message>Unregistered API key</message></error></result>"
                    .getBytes(StandardCharsets.UTF_8);
            // The status is 200 with the exact body length, so the refusal reaches the app only
            // through the XML body and not through the HTTP status.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The hosts are shared statics, so they are saved here and put back in finally; otherwise
        // later tests would still send requests to this stopped server.
        String host = HttpHeaders.host;
        String secureHost = HttpHeaders.secureHost;
        HttpHeaders.host = HttpHeaders.secureHost = "127.0.0.1:" + server.getAddress().getPort();
        try {
            Activity activity = MapTestViews.activity();
            NMapContext context = new NMapContext(activity);
            context.onCreate();
            NMapView view = new NMapView(activity);
            view.setApiKey("unregistered-key");
            NMapControllerTest.Events events = new NMapControllerTest.Events();
            view.setOnMapStateChangeListener(events);
            context.setupMapView(view);
            context.onStart();

            // Up to 500 rounds of 20 ms, about 10 s: sleeping gives the network thread time to
            // answer, and idling runs whatever it posted to the main looper, where the listener is
            // called.
            for (int i = 0; i < 500 && !events.initialised; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(events.initialised);
            assertEquals(4001, events.initError.code);
            assertEquals("Unregistered API key", events.initError.message);
            // The URI is also the failure message, so a wrong first request shows what was
            // actually asked for.
            assertTrue(asked.get(0), asked.get(0).contains("visMapInfo.xml"));
            context.onStop();
            context.onDestroy();
        } finally {
            HttpHeaders.host = host;
            HttpHeaders.secureHost = secureHost;
            server.stop(0);
        }
    }
}
