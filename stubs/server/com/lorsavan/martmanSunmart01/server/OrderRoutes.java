// Part of the shop server stand-in: the wish list, clearing the cart, the order sheet and the order
// (the client calls no screen uses yet). All of them act for the session's member (the log-in's
// cookie); the "userid" the app posts is not trusted (getWishList(false) even posts a URL there).
// Answers:
// - mobile_mypage_interest_201807.php: the member's wish list as product rows (over
//   product_default), in the order they were set; gidx, when not empty, keeps only that product.
//   No session or nothing on the list: no rows.
// - mobile_interest_ok.php (Idx = product): raw "ok" (set, or already on the list), "fail" for a
//   product the shop doesn't know, "login" without a session.
// - mobile_cart_clear.php: raw "ok" once the member's cart is empty (the fixed Idx=11 is ignored),
//   "login" without a session.
// - mobile_order_sheet.php: row 0 sums up (sync_okid = goods, event_id = delivery fee, title =
//   total, text = name, biz_sync_id = id, sync_datetime = points), then one row per cart line
//   (sync_okid = product, sync_flag = name, biz_sync_id = unit price, rec_type = count,
//   todo_prod1 = option, title = line total). An empty cart (or no session): no rows.
// - mobile_nexvalley_order_table_ok_201702.php: records the order from the cart with the total
//   the server computes (goods + delivery fee by the log-in's rules: free from row 0's title,
//   otherwise row 0's event_id; the posted totalM/transM/payM are not used), empties the cart and
//   answers raw "ok|<order no>|<total>". An empty cart: "fail|장바구니가 비어 있습니다.";
//   a cart line whose product the shop no longer knows: "fail|<name> 상품은 주문할 수 없습니다.";
//   no session: "login". Points, coupon and payment fields are recorded as sent.
package com.lorsavan.martmanSunmart01.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OrderRoutes {
    private OrderRoutes() {
    }

    static void register(ShopServer s) {
        s.route("mobile_mypage_interest_201807.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            if (req.member == null) return rows;
            for (Map<String, String> wish : s.rows("wish", "_member", req.member.get("idx"))) {
                if (req.get("gidx").isEmpty() || req.get("gidx").equals(wish.get("product"))) rows.addAll(StartRoutes.products(s, "sync_okid", wish.get("product")));
            }
            return rows;
        });
        s.route("mobile_interest_ok.php", req -> {
            if (req.member == null) return "login";
            if (s.row("product", "sync_okid", req.get("Idx")) == null) return "fail";
            for (Map<String, String> wish : s.rows("wish", "_member", req.member.get("idx"))) {
                if (wish.get("product").equals(req.get("Idx"))) return "ok";
            }
            Map<String, String> wish = new LinkedHashMap<>();
            wish.put("_member", req.member.get("idx"));
            wish.put("product", req.get("Idx"));
            s.table("wish").add(wish);
            return "ok";
        });
        s.route("mobile_cart_clear.php", req -> {
            if (req.member == null) return "login";
            s.table("cart").removeAll(s.rows("cart", "_member", req.member.get("idx")));
            return "ok";
        });
        s.route("mobile_order_sheet.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            if (req.member == null) return rows;
            List<Map<String, String>> cart = s.rows("cart", "_member", req.member.get("idx"));
            if (cart.isEmpty()) return rows;
            long goods = goods(cart), trans = deliveryFee(s, goods);
            Map<String, String> sum = new LinkedHashMap<>();
            sum.put("sync_okid", String.valueOf(goods));
            sum.put("event_id", String.valueOf(trans));
            sum.put("title", String.valueOf(goods + trans));
            sum.put("text", req.member.get("name"));
            sum.put("biz_sync_id", req.member.get("id"));
            sum.put("sync_datetime", req.member.get("point"));
            rows.add(sum);
            for (Map<String, String> item : cart) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("sync_okid", item.get("product"));
                row.put("sync_flag", item.get("name"));
                row.put("biz_sync_id", item.get("price"));
                row.put("rec_type", item.get("cnt"));
                row.put("todo_prod1", item.get("option"));
                row.put("title", String.valueOf(Long.parseLong(item.get("price")) * Long.parseLong(item.get("cnt"))));
                rows.add(row);
            }
            return rows;
        });
        s.route("mobile_nexvalley_order_table_ok_201702.php", req -> {
            if (req.member == null) return "login";
            List<Map<String, String>> cart = s.rows("cart", "_member", req.member.get("idx"));
            if (cart.isEmpty()) return "fail|장바구니가 비어 있습니다.";
            for (Map<String, String> item : cart) {
                if (s.row("product", "sync_okid", item.get("product")) == null) return "fail|" + item.get("name") + " 상품은 주문할 수 없습니다.";
            }
            long goods = goods(cart), trans = deliveryFee(s, goods);
            String no = String.valueOf(1 + s.table("order").size());
            Map<String, String> order = new LinkedHashMap<>(req.params);
            order.remove("totalM");
            order.remove("transM");
            order.remove("payM");
            order.put("_member", req.member.get("idx"));
            order.put("no", no);
            order.put("goods", String.valueOf(goods));
            order.put("trans", String.valueOf(trans));
            order.put("total", String.valueOf(goods + trans));
            order.put("date", ShopServer.today());
            s.table("order").add(order);
            for (Map<String, String> item : cart) {
                Map<String, String> line = new LinkedHashMap<>(item);
                line.put("order", no);
                s.table("order_item").add(line);
            }
            s.table("cart").removeAll(cart);
            return "ok|" + no + "|" + (goods + trans);
        });
    }

    private static long goods(List<Map<String, String>> cart) {
        long sum = 0;
        for (Map<String, String> item : cart) sum += Long.parseLong(item.get("price")) * Long.parseLong(item.get("cnt"));
        return sum;
    }

    /** Free from log-in row 0's title (the free-delivery amount), otherwise its event_id. */
    private static long deliveryFee(ShopServer s, long goods) {
        Map<String, String> rules = s.table("login").get(0);
        return goods >= Long.parseLong(rules.get("title")) ? 0 : Long.parseLong(rules.get("event_id"));
    }
}
