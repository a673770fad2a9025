// Part of the shop server stand-in: what the member screens need (notices, the board, customer
// voice, the flyer page) and the push token registration.
package com.lorsavan.martmanSunmart01.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MemberRoutes {
    private MemberRoutes() {
    }

    static void register(ShopServer s) {
        s.route("mobile_notice_list.php", req -> s.rows("notice", "bg_color", req.get("part")));
        s.route("mobile_notice_edit.php", req -> view(s, "notice", req));
        s.route("mobile_bbs_list.php", req -> s.rows("bbs", "_board", req.get("boardIndex")));
        s.route("mobile_bbs_view.php", req -> view(s, "bbs", req));
        s.route("mobile_cvoice_list.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> row : s.rows("cvoice", "_member", req.get("mIdx"))) if (row.get("_type").equals(req.get("type"))) rows.add(row);
            return rows;
        });
        s.route("mobile_cvoice_write.php", req -> {
            if (s.row("member", "idx", req.get("mIdx")) == null) return StartRoutes.answer("fail", "회원 정보를 찾을 수 없습니다.");
            if (req.get("cont").trim().isEmpty()) return StartRoutes.answer("fail", "내용을 입력해주세요.");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("_member", req.get("mIdx"));
            row.put("_type", req.get("type"));
            row.put("biz_group_id", String.valueOf(1 + s.table("cvoice").size()));
            row.put("bg_color", "cvoice");
            row.put("biz_sync_id", ShopServer.today());
            row.put("sync_flag", req.get("cont").trim());
            row.put("text", "");
            s.table("cvoice").add(0, row);
            return StartRoutes.answer("ok", "");
        });
        s.route("GCMRegistration_Id.php", req -> {
            Map<String, String> member = s.row("member", "id", req.get("id"));
            if (member == null || !member.get("pw").equals(req.get("pw")) || req.get("reg_id").isEmpty()) return "fail";
            member.put("token", req.get("reg_id"));
            return "ok";
        });
        s.route("mobile_event.php", req -> "<html><head><title>이번 주 전단</title></head><body><h1>이번 주 전단</h1><img src=\"upload/event/flyer.png\"></body></html>");
    }

    /** One notice or post by its data (biz_group_id) and part (bg_color): body and image name. */
    private static List<Map<String, String>> view(ShopServer s, String table, ShopServer.Req req) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> post : s.rows(table, "biz_group_id", req.get("data"))) {
            if (!post.get("bg_color").equals(req.get("part"))) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("biz_sync_id", post.get("_body"));
            row.put("title", post.getOrDefault("_img", ""));
            rows.add(row);
        }
        return rows;
    }
}
