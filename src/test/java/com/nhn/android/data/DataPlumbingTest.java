/*
 * Runs a small HTTP server on a loopback port in a daemon thread and points map-data requests at
 * it, so each request's path decides the answer. Tile tests pass an NMapTileData whose callback
 * puts body, size, tile and code on a shared queue that loadTile polls. Geocoding swaps
 * HttpHeaders.host for a while and waits for a Handler message, and HttpSender reports to its
 * listener. setUp initialises DataManager; tearDown releases it and closes the socket, which also
 * ends the serving loop.
 */
package com.nhn.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapdata.DataRequestFactory;
import com.nhn.android.maps.nmapdata.MapDataRequester;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.util.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Request to answer to callback, against a loopback server: tiles through DataManager and its
 * network threads, reverse geocoding through HttpLoader, and HttpSender; the database helper.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPlumbingTest {
    private ServerSocket server;
    private String base;
    /**
     * Tile callbacks add here from network threads, and loadTile takes one answer per request;
     * capacity 10.
     */
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(10);

    /**
     * A loopback HTTP/1.1 server writing its headers in the exact case the network thread reads
     * (Content-Length, Transfer-Encoding), one answer per connection.
     */
    private void serve() {
        // Serves one connection at a time until tearDown closes the socket; accept then throws,
        // the catch swallows it, and the loop condition ends the thread.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // The second word of the request line is the path, for example /tile/10/3/5.
                String path = in.readLine().split(" ")[1];
                // Headers are read up to the blank line, so the answer is written only after the
                // whole request has been read.
                while (!in.readLine().isEmpty()) {
                    // skip the request headers
                }
                OutputStream out = socket.getOutputStream();
                out.write(answer(path).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                // closed
            }
        }
    }

    private static String answer(String path) {
        if (path.equals("/chunked")) {
            // Two chunks of 7 and 5 bytes, then the zero-length end chunk; joined, they read
            // "chunked body".
            return "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nchunked\r\n5\r\n body\r\n0\r\n\r\n";
        }
        String body;
        int status = 200;
        if (path.startsWith("/tile")) {
            body = "tile " + path;
        } else if (path.startsWith("/__extservice__/map/searchCoordToAddr.xml")) {
            // Only the expected coordinate with a caller parameter gets a placemark; anything else
            // gets an error body with code 400.
            body = path.contains("coord=126.978,37.566") && path.contains("caller=")
                    ? "<placemark><doName>서울특별시</doName><siName>중구</siName><dongName>태평로1가</dongName></placemark>"
                    : "<r><error><code>400</code></error><msg>bad coord</msg></r>";
        } else {
            status = 404;
            body = "not found";
        }
        // Content-Length counts UTF-8 bytes, not characters, because the placemark body holds
        // non-ASCII text.
        return "HTTP/1.1 " + status + " X\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, with a backlog of 10, bound to loopback only.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        base = "http://127.0.0.1:" + server.getLocalPort();
        // Initialised for each test because tearDown releases it; the refused-request test
        // releases it again before loading.
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication(), DataRequestFactory.getInstance(), null, false);
    }

    @After
    public void tearDown() throws Exception {
        DataManager.getInstance().release();
        server.close();
    }

    private Object[] loadTile(String path) throws Exception {
        // The stream can be null, as for a failed request; a read error is stored as its text so
        // the test still gets an answer.
        NMapTileData tile = new NMapTileData(base + path, 6, 77, 1000, (in, size, data, code) -> {
            String body = null;
            try {
                body = in == null ? null : StreamUtils.readAsString(in);
            } catch (java.io.IOException e) {
                body = e.toString();
            }
            answers.add(new Object[] {body, size, data, code});
        });
        MapDataRequester.getTileDataProvider().loadTile(tile);
        // Waits up to 10 seconds. The answer's tile must be the very one passed in, which ties the
        // callback to this request.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(tile, answer[2]);
        return answer;
    }

    @Test
    public void tileRequestIsAnsweredToTheTilesCallback() throws Exception {
        Object[] answer = loadTile("/tile/10/3/5");
        assertEquals("tile /tile/10/3/5", answer[0]);
        // The size equals the body length: "tile /tile/10/3/5" is 17 characters.
        assertEquals("tile /tile/10/3/5".length(), answer[1]);
        assertEquals(1030, answer[3]);
    }

    @Test
    public void chunkedAnswerIsJoined() throws Exception {
        assertEquals("chunked body", loadTile("/chunked")[0]);
    }

    @Test
    public void failedTileRequestGetsAnErrorCode() throws Exception {
        Object[] answer = loadTile("/missing");
        assertNull(answer[0]);
        assertEquals(1025, answer[3]);
    }

    @Test
    public void requestWithoutNetworkThreadsIsRefused() throws Exception {
        // Released before loading, so the request cannot be queued and the callback gets
        // ERROR_NOT_QUEUED instead of a network answer.
        DataManager.getInstance().release();
        Object[] answer = loadTile("/tile/1/0/0");
        assertEquals(DataManager.ERROR_NOT_QUEUED, answer[3]);
    }

    private Object geocode(double lng, double lat) throws Exception {
        String host = HttpHeaders.host;
        // HttpHeaders.host is static; it points at the local server here and is restored in
        // finally, so other code sees its former value.
        HttpHeaders.host = "127.0.0.1:" + server.getLocalPort();
        BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 2 is the code passed to requestPlacemark below; any other what is turned
                // into text so a failing assertion shows it.
                got.add(msg.what == 2 ? msg.obj : "what " + msg.what);
            }
        };
        try {
            MapDataRequester.requestPlacemark(handler, 2, lng, lat);
            // Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each time so the
            // handler's message gets delivered.
            for (int i = 0; i < 500 && got.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            HttpHeaders.host = host;
        }
        // Null if nothing arrived in time.
        return got.poll();
    }

    @Test
    public void reverseGeocodingAnswerReachesTheHandler() throws Exception {
        // The placemark prints its three names joined by spaces; the coordinate 0.5, 0.5 gets the
        // error body, parsed into a DataError with code and message.
        assertEquals("서울특별시 중구 태평로1가", ((NMapPlacemark) geocode(126.978, 37.566)).toString());
        DataError error = (DataError) geocode(0.5, 0.5);
        assertEquals(400, error.mErrCode);
        assertEquals("bad coord", error.mErrMsg);
    }

    @Test
    public void httpSenderReportsSuccessAndFailure() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(2);
        HttpSender sender = new HttpSender(1, new HttpSender.Listener() {
            @Override
            public void onSuccess(String url, InputStream is) {
                try {
                    got.add(StreamUtils.readAsString(is));
                } catch (java.io.IOException e) {
                    got.add(e.toString());
                }
            }

            @Override
            public void onFailure(String url) {
                // Reports only the path, by cutting the base URL off the front.
                got.add("failed " + url.substring(base.length()));
            }
        }, "test");
        sender.send(base + "/tile/x");
        assertEquals("tile /tile/x", got.poll(10, TimeUnit.SECONDS));
        sender.send(base + "/nothing");
        assertEquals("failed /nothing", got.poll(10, TimeUnit.SECONDS));
        // Each send gives exactly one callback, so the queue is empty once both answers have been
        // taken.
        assertTrue(got.isEmpty());
    }

    @Test
    public void externalDatabaseIsReadWhereItWasWritten() {
        // External storage is marked mounted, and the directory is made, before the helper is used
        // with its external flag set to true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(DatabaseHelper.getDatabaseDir(true)).mkdirs();
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "plumbing.db", null, 1, true) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table t (v text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase().execSQL("insert into t values ('x')");
        SQLiteDatabase read = helper.getReadableDatabase();
        // The readable database opens the file at getDatabasePath, the same file the insert wrote
        // to.
        assertEquals(helper.getDatabasePath(), read.getPath());
        assertEquals(1, DatabaseUtils.queryNumEntries(read, "t"));
        helper.close();
        // The file is deleted so later runs start without it.
        new File(helper.getDatabasePath()).delete();
    }
}
