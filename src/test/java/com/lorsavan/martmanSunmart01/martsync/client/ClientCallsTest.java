/*
 * Calls NetworkUtilities' wish-list, cart, order-sheet, order and catalogue methods against the
 * shop server started for the app, and checks both the answers and the server's own tables. The
 * @Before step logs in first, since the changing calls answer login without a session. Each test
 * expects the same starting rows; for example, product 103 is already on the wish list.
 */
package com.lorsavan.martmanSunmart01.martsync.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsavan.martmanSunmart01.Intro;
import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The client calls no screen uses yet, against the shop server stand-in, as member 1 (010-1234-5678). */
@RunWith(RobolectricTestRunner.class)
public class ClientCallsTest {
    private static final String WISH_URL = "http://mall-server.example/shoping/mobile_mypage_interest_201807.php";
    private ShopServer server;

    @Before
    public void logIn() throws Exception {
        server = ShopServer.forApp();
        Intro.appContext = RuntimeEnvironment.getApplication();
        // Login answers a list whose second row carries the member number in table_name; "1"
        // confirms the session the other calls rely on.
        assertEquals("1", NetworkUtilities.login("010-1234-5678", "1111", "0", "1").get(1).getTable_name());
    }

    @Test
    public void wishListKeepsWhatWasSet() throws Exception {
        assertEquals("[103]", ids(NetworkUtilities.getWishList("010-1234-5678", "", true)));
        assertEquals("ok", NetworkUtilities.setWishList("101"));
        // Adding 101 a second time still answers ok, yet the list shows it only once, after 103.
        assertEquals("ok", NetworkUtilities.setWishList("101"));
        assertEquals("[103, 101]", ids(NetworkUtilities.getWishList("010-1234-5678", "", true)));
        // isMove false: the userid argument is the URL; gidx keeps one product.
        List<SyncData> one = NetworkUtilities.getWishList(WISH_URL, "101", false);
        assertEquals("[101]", ids(one));
        // The product's name is read back from the sync_flag field.
        assertEquals("사과 1.5kg", one.get(0).getSync_flag());
        // A product id the shop has no row for answers fail.
        assertEquals("fail", NetworkUtilities.setWishList("999"));
    }

    @Test
    public void cartClearEmptiesTheMembersCart() throws Exception {
        addToCart("101", 2, "");
        assertEquals("ok", NetworkUtilities.cart_clear());
        // Clearing removes every cart row for member 1 on the server, and the order sheet then has
        // no rows.
        assertTrue(server.rows("cart", "_member", "1").isEmpty());
        assertTrue(NetworkUtilities.getTradeInfo().isEmpty());
    }

    @Test
    public void orderSheetShowsTheCart() throws Exception {
        addToCart("101", 2, "");
        addToCart("102", 1, "선물포장");
        ArrayList<SyncData> sheet = NetworkUtilities.getTradeInfo();
        // One summary row followed by one row per cart item: two items give 3 rows.
        assertEquals(3, sheet.size());
        // 9,900 x 2 + 8,500 = 28,300: below 30,000, so the 3,000 delivery fee applies.
        assertEquals("28300|3000|31300|김민수", sheet.get(0).getSync_okid() + "|" + sheet.get(0).getEvent_id() + "|" + sheet.get(0).getTitle() + "|" + sheet.get(0).getText());
        // Item rows hold product id, count and line total: 9,900 × 2 = 19,800.
        assertEquals("101|2|19800", sheet.get(1).getSync_okid() + "|" + sheet.get(1).getRec_type() + "|" + sheet.get(1).getTitle());
        // The option text passed to addToCart comes back on the second item's row.
        assertEquals("선물포장", sheet.get(2).getTodo_prod1());
    }

    @Test
    public void tradeRecordsTheCartWithTheServersTotal() throws Exception {
        addToCart("103", 1, "");
        addToCart("104", 1, "");
        // The answer joins status, order number and the server's own total of 31,900, not the
        // 99999 amounts that trade() passes in.
        assertEquals("ok|1|31900", trade("1"));
        Map<String, String> order = server.table("order").get(0);
        // The delivery fee is 0 because 31,900 passes the 30,000 threshold; the receiver name
        // comes from trade()'s arguments.
        assertEquals("31900|0|홍길동|1", order.get("total") + "|" + order.get("trans") + "|" + order.get("rname") + "|" + order.get("_member"));
        assertEquals(2, server.rows("order_item", "order", "1").size());
        assertTrue(server.rows("cart", "_member", "1").isEmpty());
        // The ordered cart is emptied, so a second order straight away is refused with the
        // empty-cart message.
        assertEquals("fail|장바구니가 비어 있습니다.", trade("1"));
    }

    @Test
    public void tradeRefusesAProductTheShopDoesNotKnow() throws Exception {
        addToCart("104", 1, "");
        // Removing 104 from the server's product table leaves it in the cart while the shop no
        // longer knows it.
        server.table("product").remove(server.row("product", "sync_okid", "104"));
        assertEquals("fail|양파 1망 상품은 주문할 수 없습니다.", trade("1"));
        // A refused order records nothing.
        assertTrue(server.table("order").isEmpty());
    }

    @Test
    public void categoryAndProductListsByUrl() throws Exception {
        // Expects one category entry per row of the server's category table.
        assertEquals(server.table("category").size(), NetworkUtilities.getCategroyList(NetworkUtilities.BASE_URL + "mobile_all_category_v3.php", "utf-8").size());
        List<String> sale = new ArrayList<>();
        for (Map<String, String> p : server.rows("product", "_sale", "1")) sale.add(p.get("sync_okid"));
        // Sale products are the server rows with _sale equal to 1, expected in the server's row
        // order.
        assertEquals(sale.toString(), ids(NetworkUtilities.getProdList(Intro.msLocSvr + "/shoping/mobile_prod_list_sale_v3_202003.php?position=6&sub=1", "utf-8")));
    }

    @Test
    public void withoutASessionNothingIsChanged() throws Exception {
        server.reset(); // forgets the session
        // With no session, each changing call answers login and each read is empty; the single
        // wish row and the empty order table show that nothing changed.
        assertEquals("login", NetworkUtilities.setWishList("101"));
        assertEquals("login", NetworkUtilities.cart_clear());
        assertEquals("login", trade("1"));
        assertTrue(NetworkUtilities.getWishList("010-1234-5678", "", true).isEmpty());
        assertTrue(NetworkUtilities.getTradeInfo().isEmpty());
        assertEquals(1, server.rows("wish", "_member", "1").size());
        assertTrue(server.table("order").isEmpty());
    }

    @Test
    public void unreachableServerGivesEmptyResults() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket yields a port with nothing listening, which
        // becomes http.proxyPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        // Pooled connections are dropped so that no call reuses one opened before the proxy port
        // changed.
        NetworkManager.getInstance(null).getClient().connectionPool().evictAll();
        try {
            // Every call is expected to return an empty list or an empty string rather than throw.
            assertTrue(NetworkUtilities.getWishList("010-1234-5678", "", true).isEmpty());
            assertEquals("", NetworkUtilities.setWishList("101"));
            assertEquals("", NetworkUtilities.cart_clear());
            assertTrue(NetworkUtilities.getTradeInfo().isEmpty());
            assertEquals("", trade("1"));
            assertTrue(NetworkUtilities.getCategroyList(NetworkUtilities.BASE_URL + "mobile_all_category_v3.php", "utf-8").isEmpty());
            assertTrue(NetworkUtilities.getProdList(NetworkUtilities.BASE_URL + "mobile_prod_list_sale_v3_202003.php", "utf-8").isEmpty());
        } finally {
            // forApp runs again to put the server back in place for the tests that follow.
            ShopServer.forApp();
        }
    }

    /** Through the add-to-cart call, as the product list does. */
    private static void addToCart(String product, int cnt, String option) throws Exception {
        // The add answer must be non-empty; the server's date for today is passed as the date
        // argument.
        assertFalse(NetworkUtilities.cart_total(String.valueOf(cnt), product, "add", ShopServer.today(), option).isEmpty());
    }

    private static String trade(String tradecode) {
        // Fixed order details for member 1; only the trade code varies between calls.
        return NetworkUtilities.trade(tradecode, "010-1234-5678", "1", "김민수", "010-1234-5678", "서울시 중구", "1층",
                "홍길동", "010-9999-0000", "서울시 종로구", "2층", "99999", "card", "0", "0", "문 앞에 놓아 주세요", "", "", "99999", "", "");
    }

    private static String ids(List<SyncData> rows) {
        List<String> ids = new ArrayList<>();
        // Product ids in row order, as a list string such as [103, 101].
        for (SyncData row : rows) ids.add(row.getSync_okid());
        return ids.toString();
    }
}
