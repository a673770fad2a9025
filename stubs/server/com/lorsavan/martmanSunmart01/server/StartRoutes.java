// Part of the shop server stand-in: what the app's start needs (certification, join, log-in,
// categories, coupons, the main and daily sale lists, the terms pages).
package com.lorsavan.martmanSunmart01.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StartRoutes {
    private StartRoutes() {
    }

    static void register(ShopServer s) {
        s.route("mobile_member_sms_certification_v3.php", req -> {
            String phone = req.decoded("i");
            if (req.get("pass").isEmpty()) {
                s.sendSmsCode(phone);
                return answer("ok", "");
            }
            if (!req.get("pass").equals(s.smsCode(phone))) return answer("fail", "인증번호가 일치하지 않습니다.");
            Map<String, String> member = s.row("member", "id", phone);
            if (member != null && !member.get("pw").equals(req.get("p"))) return answer("fail", "비밀번호가 일치하지 않습니다.");
            List<Map<String, String>> rows = answer("ok", "");
            rows.get(0).put("title", member == null ? "new" : "member");
            return rows;
        });
        s.route("mobile_member_join_ok_v3_202003.php", req -> {
            String phone = req.decoded("i");
            if (!req.get("verification_code").equals(s.smsCode(phone))) return answer("fail", "인증번호가 일치하지 않습니다.");
            if (s.row("member", "id", phone) != null) return answer("fail", "이미 가입된 번호입니다.");
            if (!req.get("pwd1").equals(req.get("pwd2"))) return answer("fail", "비밀번호가 일치하지 않습니다.");
            Map<String, String> member = new LinkedHashMap<>();
            member.put("idx", String.valueOf(1 + s.table("member").size()));
            member.put("id", phone);
            member.put("pw", req.get("pwd1"));
            member.put("name", req.decoded("mname"));
            member.put("push_off", req.get("pushOff"));
            member.put("point", "0");
            member.put("point_date", "");
            member.put("card", "");
            s.table("member").add(member);
            return answer("ok", "");
        });
        s.route("mobile_login_ok_v3_202003.php", req -> {
            Map<String, String> member = s.row("member", "id", req.decoded("i"));
            if (member == null || !member.get("pw").equals(req.get("p"))) return answer("fail", "");
            member.put("push_off", req.get("pushOff"));
            req.member = member;
            req.sessionId = s.openSession(member);
            List<Map<String, String>> rows = new ArrayList<>();
            for (int n = 0; n < 4; n++) rows.add(new LinkedHashMap<>(s.table("login").get(n)));
            List<Map<String, String>> cart = s.rows("cart", "_member", member.get("idx"));
            long total = 0;
            for (Map<String, String> item : cart) total += Long.parseLong(item.get("price")) * Long.parseLong(item.get("cnt"));
            rows.get(0).put("sync_okid", String.valueOf(total));
            rows.get(0).put("completed", member.containsKey("token") ? "1" : "");
            rows.get(0).put("sync_datetime", member.get("point"));
            rows.get(0).put("biz_todo_category_id", member.get("point_date"));
            rows.get(1).put("table_name", member.get("idx"));
            rows.get(1).put("sync_okid", String.valueOf(cart.size()));
            rows.get(1).put("c_member_id", member.get("card"));
            rows.get(1).put("todo_prod2", ShopServer.today());
            return rows;
        });
        s.route("mobile_all_category_v3.php", req -> s.table("category"));
        s.route("mobile_max_category_v3.php", req -> s.table("max_category"));
        s.route("mobile_coupons.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> coupon : s.table("coupon")) {
                Map<String, String> row = new LinkedHashMap<>(coupon);
                String usedOn = s.table("coupon_used").stream()
                        .filter(u -> u.get("coupon").equals(coupon.get("biz_sync_id")) && u.get("member").equals(req.get("mIdx")))
                        .map(u -> u.get("date")).findFirst().orElse(null);
                row.put("table_name", usedOn == null ? "no" : "yes");
                row.put("ann_cal", usedOn == null ? "" : usedOn);
                rows.add(row);
            }
            return rows;
        });
        s.route("mobile_prod_list_sale_v3_202003.php", req -> products(s, "_sale", req.get("sub")));
        s.route("mobile_prod_list_sale_daily_201807.php", req -> products(s, "_daily", "1"));
        s.route("mobile_webview.php", req -> {
            Map<String, String> page = s.row("page", "type", req.get("type"));
            return page == null ? null : "<html><head><title>" + page.get("title") + "</title></head><body><h1>" + page.get("title") + "</h1><p>" + page.get("body") + "</p></body></html>";
        });
        s.route("smart.htm", req -> "<html><body><h1>앱 업데이트</h1></body></html>");
    }

    /** The product rows listed under a key, each over the table's defaults. */
    static List<Map<String, String>> products(ShopServer s, String key, String value) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> product : s.rows("product", key, value)) {
            Map<String, String> row = new LinkedHashMap<>(s.table("product_default").get(0));
            row.putAll(product);
            rows.add(row);
        }
        return rows;
    }

    /** A one-row answer: sync_okid says how it went, text says why. */
    static List<Map<String, String>> answer(String okid, String text) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("sync_okid", okid);
        row.put("text", text);
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }
}
