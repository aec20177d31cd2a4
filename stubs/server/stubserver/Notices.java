// Part of the backend stand-in (see StubServer): home-school notices (家校通知). A class's sure
// teacher sends a notice; each parent and student of the class gets a receipt (its receiverId) and
// a type-43 message; the notice page (h5/notice) shows it and lets a reader confirm it.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Notices {
	/** Sent notices, oldest first: JiaXiaoBean's fields (id, type 2 班级通知, title, noticeContent, sendTime), classId, senderId. */
	public final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	/** One per reader of a notice: id (the receiverId), noticeId, userId, isConfirm (0/1). */
	public final List<Map<String, Object>> receipts = new ArrayList<Map<String, Object>>();
	private final StubServer server;
	private int nextId = 1;

	Notices(final StubServer server, Map<?, ?> seed) {
		this.server = server;
		for (Object o : (List<?>) seed.get("notices")) {
			Map<?, ?> s = (Map<?, ?>) o;
			notice(((Number) s.get("classId")).intValue(), (String) s.get("senderId"), (String) s.get("title"),
					(String) s.get("content"));
		}
		// the teacher's list has no isConfirm; a parent's or student's tab asks for isConfirm 0 or 1
		server.route("getJiaXiao", r -> {
			Accounts.User me = r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = all.size() - 1; i >= 0; i--) {
				Map<String, Object> n = all.get(i);
				if (!n.get("classId").equals(r.i("classId")))
					continue;
				if (r.get("isConfirm") == null) {
					list.add(n);
					continue;
				}
				for (Map<String, Object> rc : receipts)
					if (rc.get("noticeId").equals(n.get("id")) && me.id.equals(rc.get("userId"))
							&& rc.get("isConfirm").equals(r.i("isConfirm"))) {
						Map<String, Object> mine = new LinkedHashMap<String, Object>(n);
						mine.put("receiverId", rc.get("id"));
						list.add(mine);
					}
			}
			return StubServer.page(list, r);
		});
		server.route("sendJiaXiao", r -> {
			Accounts.User me = r.user();
			int classId = r.i("classId");
			if (!me.sureTeacher.contains(classId))
				return StubServer.fail("只有班主任可以发通知");
			Map<String, Object> n = notice(classId, me.id, r.get("informTitle"), r.get("informContent"));
			for (Map<String, Object> rc : receipts)
				if (rc.get("noticeId").equals(n.get("id")))
					server.messages.add((String) rc.get("userId"), 43, 1, classId, rc.get("id"), n.get("id"), null, null);
			return StubServer.ok("data", n);
		});
		// the notice page: p = id/classId/jsessionId/type; id is the notice's for the teacher (10000), else a receiverId
		server.route("h5/notice", r -> {
			String[] p = r.get("p").split("/");
			Accounts.User me = server.accounts.session(p[2]);
			if (me == null)
				return "<p>登录已过期</p>";
			Map<String, Object> rc = "10000".equals(p[3]) ? null : find(receipts, Integer.parseInt(p[0]));
			Map<String, Object> n = find(all, rc == null ? Integer.parseInt(p[0]) : (Integer) rc.get("noticeId"));
			if (n == null || rc == null && !"10000".equals(p[3]) || rc != null && !me.id.equals(rc.get("userId")))
				return "<p>通知不存在</p>";
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
					.append(n.get("title")).append("</h3><p>").append(n.get("noticeContent")).append("</p>");
			if (rc == null) {
				for (Map<String, Object> each : receipts)
					if (each.get("noticeId").equals(n.get("id")))
						html.append("<p>").append(server.accounts.users.get(each.get("userId")).trueName)
								.append(each.get("isConfirm").equals(1) ? " 已确认" : " 未确认").append("</p>");
			} else if (rc.get("isConfirm").equals(0)) {
				html.append("<button onclick=\"fetch('/confirmNotice?jsessionId=").append(p[2]).append("&receiverId=")
						.append(p[0]).append("').then(function(){jsObj.succeed('{&quot;msgType&quot;:&quot;refreshNotice&quot;}');")
						.append("location.reload();})\">确认</button>");
			}
			return html.append("</body></html>").toString();
		});
		server.route("confirmNotice", r -> {
			Accounts.User me = r.user();
			Map<String, Object> rc = find(receipts, r.i("receiverId"));
			if (rc == null || !me.id.equals(rc.get("userId")))
				return StubServer.fail("通知不存在");
			rc.put("isConfirm", 1);
			return StubServer.ok();
		});
	}

	/** Stores a notice and a receipt for each parent and student of the class. */
	private Map<String, Object> notice(int classId, String senderId, String title, String content) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", nextId++);
		n.put("type", 2);
		n.put("title", title);
		n.put("noticeContent", content);
		n.put("sendTime", System.currentTimeMillis());
		n.put("classId", classId);
		n.put("senderId", senderId);
		all.add(n);
		for (Accounts.User u : server.accounts.members(classId))
			if (u.userType != 10000) {
				Map<String, Object> rc = new LinkedHashMap<String, Object>();
				rc.put("id", nextId++);
				rc.put("noticeId", n.get("id"));
				rc.put("userId", u.id);
				rc.put("isConfirm", 0);
				receipts.add(rc);
			}
		return n;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, int id) {
		for (Map<String, Object> m : list)
			if (m.get("id").equals(id))
				return m;
		return null;
	}
}
