// Part of the backend stand-in (see StubServer): chat. The address book and groups of the classes
// in Accounts (6 家校群 teachers+parents, 7 师生群 teachers+students, 8 家长群 parents, 9 学生群
// students), one-to-one (5) and group messages, class broadcasts (4), muted groups. Each message is
// pushed to its receivers as "4#<ChatBean JSON>"; each user sees their own side of it.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Chat {
	static final String[] GROUPS = { "家校群", "师生群", "家长群", "学生群" };

	public static class Msg {
		public int id, messageType, classId, contentType, audioLength;
		public String senderId, toId, content;
		public long time;
	}

	public final List<Msg> all = new ArrayList<Msg>();
	/** "userId:classId_type" of each group a user has muted (no pushes from it). */
	public final Set<String> muted = new HashSet<String>();
	/** "userId:messageId" of the messages a user has fetched. */
	private final Set<String> read = new HashSet<String>();
	private final StubServer server;
	private int nextId = 1;
	private long lastTime;

	Chat(final StubServer server) {
		this.server = server;
		server.route("GetContactsList", r -> {
			Accounts.User me = r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int c : classes(me)) {
				for (int t = 6; t <= 9; t++)
					if (inGroup(me, t)) {
						Map<String, Object> g = new LinkedHashMap<String, Object>();
						g.put("userId", c + "_" + t);
						g.put("username", GROUPS[t - 6]);
						g.put("type", 0);
						g.put("classId", c);
						g.put("className", server.accounts.classes.get(c).name);
						g.put("isScreen", muted.contains(me.id + ":" + c + "_" + t) ? 1 : 0);
						list.add(g);
					}
				for (Accounts.User u : server.accounts.members(c))
					list.add(contact(u, c));
			}
			return StubServer.ok("data", list);
		});
		server.route("GetQunList", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Accounts.User u : group(r.i("classId"), r.i("type"))) {
				Map<String, Object> c = contact(u, r.i("classId"));
				c.put("isScreen", muted.contains(u.id + ":" + r.i("classId") + "_" + r.i("type")) ? 1 : 0);
				list.add(c);
			}
			return StubServer.ok("data", list);
		});
		server.route("GetUserDetail", r -> {
			r.user();
			Accounts.User u = server.accounts.users.get(r.get("userId"));
			return u == null || !server.accounts.members(r.i("classId")).contains(u) ? StubServer.ok()
					: StubServer.ok("data", contact(u, r.i("classId")));
		});
		server.route("GetQunisScreen", r -> StubServer.ok("data",
				Collections.singletonMap("screen", muted.contains(r.user().id + ":" + r.i("classId") + "_" + r.i("type")) ? 1 : 0)));
		server.route("SetQunisScreen", r -> {
			muted.add(r.user().id + ":" + r.i("classId") + "_" + r.i("type"));
			return StubServer.ok();
		});
		server.route("QuxiaoQunisScreen", r -> {
			muted.remove(r.user().id + ":" + r.i("classId") + "_" + r.i("type"));
			return StubServer.ok();
		});
		server.route("SendOneChat", r -> {
			Msg m = add(r.user(), 5, r.i("classId"), r.get("userId"), r.i("messageType"), r.get("message"), r.i("audioLength"));
			push(m, server.accounts.users.get(m.toId));
			return StubServer.ok("data", Collections.singletonMap("id", m.id));
		});
		server.route("SendGrouChat", r -> {
			Msg m = add(r.user(), r.i("roomType"), r.i("classId"), null, r.i("messageType"), r.get("message"), r.i("audioLength"));
			for (Accounts.User u : group(m.classId, m.messageType))
				if (!muted.contains(u.id + ":" + m.classId + "_" + m.messageType))
					push(m, u);
			return StubServer.ok("data", Collections.singletonMap("id", m.id));
		});
		server.route("SendTongzhi", r -> {
			Msg m = add(r.user(), 4, r.i("classId"), null, 1, r.get("content"), 0);
			for (Accounts.User u : server.accounts.members(m.classId))
				push(m, u);
			return StubServer.ok("data", Collections.singletonMap("id", m.id));
		});
		server.route("GetOneChatData", r -> {
			Accounts.User me = r.user();
			List<Msg> list = new ArrayList<Msg>();
			for (Msg m : all)
				if (m.messageType == 5 && (me.id.equals(m.senderId) && r.get("userId").equals(m.toId)
						|| me.id.equals(m.toId) && r.get("userId").equals(m.senderId)))
					list.add(m);
			return StubServer.ok("data", history(me, list, r.i("count"), Long.parseLong(r.get("time"))));
		});
		server.route("GetGroupChatData", r -> {
			Accounts.User me = r.user();
			List<Msg> list = new ArrayList<Msg>();
			for (Msg m : all)
				if (m.messageType == r.i("type") && m.classId == r.i("classId") && visible(m, me))
					list.add(m);
			return StubServer.ok("data", history(me, list, r.i("count"), Long.parseLong(r.get("time"))));
		});
		server.route("GetAllChatData", r -> {
			Accounts.User me = r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Msg m : all)
				if (visible(m, me))
					list.add(bean(m, me, false));
			return StubServer.ok("data", list);
		});
		server.route("GetTongzhiList", r -> {
			Accounts.User me = r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = all.size() - 1; i >= 0; i--)
				if (all.get(i).messageType == 4 && visible(all.get(i), me))
					list.add(bean(all.get(i), me, false));
			int size = r.i("pageSize"), from = (Math.max(r.i("pageNo"), 1) - 1) * size;
			List<Map<String, Object>> page = new ArrayList<Map<String, Object>>(
					list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
			for (Map<String, Object> b : page)
				read.add(me.id + ":" + b.get("messageId"));
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("notices", page);
			data.put("hashMore", from + size < list.size() ? 1 : 0);
			return StubServer.ok("data", data);
		});
		server.route("GetChatById", r -> {
			Accounts.User me = r.user();
			for (Msg m : all)
				if (m.id == r.i("messageId") && visible(m, me))
					return StubServer.ok("data", bean(m, me, true));
			return StubServer.fail("消息不存在");
		});
	}

	/** The classes a user is in: their own, or their children's. */
	List<Integer> classes(Accounts.User u) {
		List<Integer> list = new ArrayList<Integer>(u.classes);
		for (String c : u.children)
			for (int id : server.accounts.users.get(c).classes)
				if (!list.contains(id))
					list.add(id);
		return list;
	}

	static boolean inGroup(Accounts.User u, int type) {
		return u.userType >= 10000 ? type == 6 || type == 7 : u.userType == 3 ? type == 6 || type == 8 : type == 7 || type == 9;
	}

	List<Accounts.User> group(int classId, int type) {
		List<Accounts.User> list = new ArrayList<Accounts.User>();
		for (Accounts.User u : server.accounts.members(classId))
			if (inGroup(u, type))
				list.add(u);
		return list;
	}

	private Map<String, Object> contact(Accounts.User u, int classId) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("userId", classId + "_" + u.id);
		c.put("username", u.trueName);
		c.put("userIcon", u.userIcon);
		c.put("type", u.userType);
		c.put("classId", classId);
		c.put("className", server.accounts.classes.get(classId).name);
		c.put("userTel", u.tel);
		return c;
	}

	private boolean visible(Msg m, Accounts.User me) {
		if (m.messageType == 5)
			return me.id.equals(m.senderId) || me.id.equals(m.toId);
		return classes(me).contains(m.classId) && (m.messageType == 4 || inGroup(me, m.messageType));
	}

	private Msg add(Accounts.User me, int type, int classId, String toId, int contentType, String content, int audioLength) {
		Msg m = new Msg();
		m.id = nextId++;
		m.messageType = type;
		m.classId = classId;
		m.senderId = me.id;
		m.toId = toId;
		m.contentType = contentType;
		m.content = content;
		m.audioLength = audioLength;
		m.time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		all.add(m);
		return m;
	}

	/** Pushes a message to one of its receivers (not its sender). */
	private void push(Msg m, Accounts.User to) {
		if (!to.id.equals(m.senderId))
			server.push.send(to.id, "4#" + StubServer.GSON.toJson(bean(m, to, true)));
	}

	/** The latest count messages before time (time <= 0: the latest), now read by me. */
	private List<Map<String, Object>> history(Accounts.User me, List<Msg> list, int count, long time) {
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (int i = list.size() - 1; i >= 0 && page.size() < count; i--)
			if (time <= 0 || list.get(i).time < time) {
				read.add(me.id + ":" + list.get(i).id);
				Map<String, Object> b = bean(list.get(i), me, false);
				// here a one-to-one message names its real sender (the app sorts mine from theirs)
				Accounts.User s = server.accounts.users.get(list.get(i).senderId);
				b.put("senderId", s.id);
				b.put("senderName", s.trueName);
				b.put("senderUrl", s.userIcon);
				b.put("senderType", s.userType);
				page.add(0, b);
			}
		return page;
	}

	/**
	 * A message as ChatBean, seen by me: a one-to-one message names the other party as its sender
	 * and title (isComMsg 1 if I sent it); a picture or voice is its full address, or its stored
	 * name when raw (push, GetChatById: the app adds the address itself).
	 */
	private Map<String, Object> bean(Msg m, Accounts.User me, boolean raw) {
		Accounts.User s = server.accounts.users.get(m.messageType == 5 && me.id.equals(m.senderId) ? m.toId : m.senderId);
		String className = server.accounts.classes.get(m.classId).name;
		Map<String, Object> b = new LinkedHashMap<String, Object>();
		b.put("messageId", m.id);
		b.put("messageType", m.messageType);
		b.put("classId", m.classId);
		b.put("contentType", m.contentType);
		b.put("content", raw || m.contentType == 1 ? m.content : server.base() + "files/" + m.content);
		b.put("audioLength", m.audioLength);
		b.put("time", m.time);
		b.put("senderId", s.id);
		b.put("senderName", s.trueName);
		b.put("senderUrl", s.userIcon);
		b.put("senderType", s.userType);
		b.put("title", m.messageType == 5 ? s.trueName : m.messageType == 4 ? className : className + GROUPS[m.messageType - 6]);
		b.put("isComMsg", me.id.equals(m.senderId) ? 1 : 0);
		b.put("isScreen", muted.contains(me.id + ":" + m.classId + "_" + m.messageType) ? 1 : 0);
		b.put("num", me.id.equals(m.senderId) || read.contains(me.id + ":" + m.id) ? 0 : 1);
		return b;
	}
}
