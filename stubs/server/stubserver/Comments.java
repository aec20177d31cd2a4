// Part of the backend stand-in (see StubServer): comments, replies and likes on any object
// (post 32, article 3, photo 11, resource 12), keyed by (objType, objId). A domain that owns a
// kind of object registers who wrote each one, so that a comment on a deleted object is refused
// (code 2) and its author gets a message.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Comments {
	public final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	private final Set<String> likes = new HashSet<String>();
	private final Map<Integer, Function<Integer, String>> owners = new HashMap<Integer, Function<Integer, String>>();
	private int nextId = 1;

	Comments(final StubServer server) {
		String api = "honeybee/support/mobileapp/";
		server.route(api + "query_comments.do", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = all.size() - 1; i >= 0; i--)
				if (on(all.get(i), r.i("objType"), r.i("objId")))
					list.add(all.get(i));
			return StubServer.page(list, r);
		});
		server.route(api + "send_comment.do", r -> {
			Accounts.User me = r.user();
			String owner = owner(r.i("objType"), r.i("objId"));
			if (owner == null)
				return deleted();
			Map<String, Object> c = comment(me, r.get("content"), null);
			c.put("objType", r.i("objType"));
			c.put("objId", r.i("objId"));
			c.put("currObjId", r.i("currObjId"));
			c.put("classId", r.i("classId"));
			all.add(c);
			if (!owner.equals(me.id))
				server.messages.add(owner, r.i("objType"), 1, r.i("classId"), r.i("currObjId"), r.i("objId"), null, c);
			return StubServer.ok("data", c);
		});
		server.route(api + "send_comment_reply.do", r -> {
			Accounts.User me = r.user();
			Map<String, Object> to = find(r.i("commentId"));
			if (to == null || owner((Integer) to.get("objType"), (Integer) to.get("objId")) == null)
				return deleted();
			Map<String, Object> c = comment(me, r.get("content"), server.accounts.users.get(to.get("createrId")));
			for (String k : new String[] { "objType", "objId", "currObjId", "classId" })
				c.put(k, to.get(k));
			all.add(c);
			to.put("replyNum", (Integer) to.get("replyNum") + 1);
			if (!to.get("createrId").equals(me.id))
				server.messages.add((String) to.get("createrId"), (Integer) c.get("objType"), 2,
						(Integer) c.get("classId"), c.get("currObjId"), c.get("objId"), null, c);
			return StubServer.ok("data", c);
		});
		server.route(api + "del_comment.do", r -> {
			r.user();
			Map<String, Object> c = find(r.i("commentId"));
			if (c == null)
				return deleted();
			all.remove(c);
			return StubServer.ok();
		});
		server.route(api + "do_digg.do", r -> {
			if (owner(r.i("objType"), r.i("objId")) == null)
				return deleted();
			likes.add(r.user().id + "/" + r.i("objType") + "/" + r.i("objId"));
			return StubServer.ok();
		});
		server.route(api + "cancel_digg.do", r -> {
			likes.remove(r.user().id + "/" + r.i("objType") + "/" + r.i("objId"));
			return StubServer.ok();
		});
	}

	/** Registers the objects of one type: objId -> author's user id, or null when it is gone. */
	public void owner(int objType, Function<Integer, String> owner) {
		owners.put(objType, owner);
	}

	public int count(int objType, int objId) {
		int n = 0;
		for (Map<String, Object> c : all)
			if (on(c, objType, objId))
				n++;
		return n;
	}

	public int likes(int objType, int objId) {
		int n = 0;
		for (String l : likes)
			if (l.endsWith("/" + objType + "/" + objId))
				n++;
		return n;
	}

	public boolean liked(String userId, int objType, int objId) {
		return likes.contains(userId + "/" + objType + "/" + objId);
	}

	private String owner(int objType, int objId) {
		Function<Integer, String> f = owners.get(objType);
		return f == null ? null : f.apply(objId);
	}

	private static boolean on(Map<String, Object> c, int objType, int objId) {
		return c.get("objType").equals(objType) && c.get("objId").equals(objId);
	}

	private Map<String, Object> find(int id) {
		for (Map<String, Object> c : all)
			if (c.get("id").equals(id))
				return c;
		return null;
	}

	private Map<String, Object> comment(Accounts.User me, String content, Accounts.User to) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", nextId++);
		c.put("createrId", me.id);
		c.put("trueName", me.trueName);
		c.put("userIcon", me.userIcon);
		c.put("type", to == null ? 0 : 1);
		if (to != null) {
			c.put("toUserId", to.id);
			c.put("toUserName", to.trueName);
		}
		c.put("content", content);
		c.put("contentType", 1);
		c.put("replyNum", 0);
		c.put("createTime", System.currentTimeMillis());
		return c;
	}

	static Map<String, Object> deleted() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", 2);
		m.put("message", "内容已被删除");
		return m;
	}
}
