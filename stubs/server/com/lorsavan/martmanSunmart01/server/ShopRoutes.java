// Part of the shop server stand-in: what the main screen needs (the category, sale and "always"
// product lists, the "always" grid, adding to the cart, reservations, using a coupon).
package com.lorsavan.martmanSunmart01.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShopRoutes {
    private ShopRoutes() {
    }

    static void register(ShopServer s) {
        s.route("mobile_prod_list_tmp1807m.php", req -> StartRoutes.products(s, "_cate", req.get("id")));
        s.route("mobile_prod_list_tmp_201807_v2.php", req -> StartRoutes.products(s, "_cate", req.get("id")));
        s.route("mobile_prod_list_always_201807.php", req -> StartRoutes.products(s, "_always", req.get("id")));
        s.route("mobile_always.php", req -> s.table("always"));
        s.route("mobile_cart_ok_201807_v2.php", req -> addToCart(s, req));
        s.route("mobile_cart_ok_res.php", req -> {
            Map<String, String> product = s.row("product", "sync_okid", req.get("gidx"));
            if (req.member == null || product == null) return new ArrayList<>();
            Map<String, String> row = new LinkedHashMap<>();
            row.put("_member", req.member.get("idx"));
            row.put("product", req.get("gidx"));
            row.put("cnt", req.get("cnt"));
            s.table("reservation").add(row);
            return StartRoutes.answer("ok", "");
        });
        s.route("mobile_coupon_use.php", req -> {
            Map<String, String> coupon = s.row("coupon", "biz_sync_id", req.get("idx"));
            if (req.member == null || coupon == null) return new ArrayList<>();
            for (Map<String, String> used : s.rows("coupon_used", "coupon", req.get("idx"))) {
                if (used.get("member").equals(req.member.get("idx"))) return new ArrayList<>();
            }
            if (coupon.get("event_pid").equals("yes") && !List.of(coupon.get("biz_group_id").split(",")).contains(req.get("pw"))) return new ArrayList<>();
            Map<String, String> used = new LinkedHashMap<>();
            used.put("coupon", req.get("idx"));
            used.put("member", req.member.get("idx"));
            used.put("date", ShopServer.today());
            s.table("coupon_used").add(used);
            return StartRoutes.answer("ok", "");
        });
    }

    /**
     * Adds cnt of a product to the session member's cart and answers the cart's new total
     * (sync_flag) and count of rows (title). A product the server doesn't know, no session, or a
     * day other than the log-in's gets the empty answer. Over the product's _max the answer is
     * text = "text" with the notice in e1; a product with a notice of its own (e1) answers "popup".
     */
    private static List<Map<String, String>> addToCart(ShopServer s, ShopServer.Req req) {
        Map<String, String> product = s.row("product", "sync_okid", req.get("cartIdx"));
        if (req.member == null || product == null || !req.get("appToday").equals(ShopServer.today())) return new ArrayList<>();
        int cnt = Integer.parseInt(req.get("cnt"));
        Map<String, String> reply = new LinkedHashMap<>();
        String max = product.get("_max");
        if (max != null && cnt > Integer.parseInt(max)) {
            reply.put("text", "text");
            reply.put("e1", "1회 최대 " + max + "개까지 구매 가능합니다.");
        } else {
            Map<String, String> line = null;
            for (Map<String, String> row : s.rows("cart", "_member", req.member.get("idx"))) {
                if (row.get("product").equals(product.get("sync_okid")) && row.get("option").equals(req.get("option1"))) line = row;
            }
            if (line == null) {
                line = new LinkedHashMap<>();
                line.put("_member", req.member.get("idx"));
                line.put("product", product.get("sync_okid"));
                line.put("name", product.get("sync_flag"));
                line.put("price", product.get("biz_sync_id").replace(",", ""));
                line.put("cnt", "0");
                line.put("option", req.get("option1"));
                s.table("cart").add(line);
            }
            line.put("cnt", String.valueOf(Integer.parseInt(line.get("cnt")) + cnt));
            if (product.get("e1") != null && !product.get("e1").isEmpty()) reply.put("text", "popup");
        }
        List<Map<String, String>> cart = s.rows("cart", "_member", req.member.get("idx"));
        long total = 0;
        for (Map<String, String> item : cart) total += Long.parseLong(item.get("price")) * Long.parseLong(item.get("cnt"));
        reply.put("sync_flag", String.valueOf(total));
        reply.put("title", String.valueOf(cart.size()));
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(reply);
        return rows;
    }
}
