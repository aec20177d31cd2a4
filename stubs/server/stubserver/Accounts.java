// Part of the backend stand-in (see StubServer): accounts, classes, sessions, profile (phone,
// avatar: each user's at a fixed address that uploadHead's picture replaces), version and its
// package, privacy, feedback.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {
	public static class User {
		public String id, username, password, trueName, schoolName, userIcon = "", tel = "";
		public int userType, userStatus, activeStatus;
		public List<Integer> classes = new ArrayList<Integer>(), sureTeacher = new ArrayList<Integer>(),
				creater = new ArrayList<Integer>();
		public List<String> children = new ArrayList<String>();
	}

	public static class Clazz {
		public int id;
		public String name;
		public List<Map<String, Object>> subjects;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<Integer, Clazz> classes = new LinkedHashMap<Integer, Clazz>();
	final Map<String, String> sessions = new HashMap<String, String>();
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	public final Map<String, Object> version, privacy;
	private final StubServer server;

	@SuppressWarnings("unchecked")
	Accounts(final StubServer server, Map<?, ?> seed) throws java.io.IOException {
		this.server = server;
		for (Object c : (List<?>) seed.get("classes")) {
			Clazz clazz = StubServer.GSON.fromJson(StubServer.GSON.toJson(c), Clazz.class);
			classes.put(clazz.id, clazz);
		}
		for (Object u : (List<?>) seed.get("users")) {
			User user = StubServer.GSON.fromJson(StubServer.GSON.toJson(u), User.class);
			user.userIcon = server.base() + "honeybee/data/upload/avatar/" + user.id + ".jpg";// getHeadCmd's name
			users.put(user.id, user);
		}
		version = (Map<String, Object>) seed.get("version");
		privacy = (Map<String, Object>) seed.get("privacy");

		server.route("login", r -> {
			for (User u : users.values())
				if (u.username.equals(r.get("username"))) {
					if (!u.password.equals(r.get("password")))
						return StubServer.fail("密码错误");
					String sid = UUID.randomUUID().toString();
					sessions.put(sid, u.id);
					return StubServer.ok("data", loginBody(u, sid));
				}
			return StubServer.fail("用户不存在");
		});
		server.route("jesson", r -> {
			User u = session(r.get("jsessionId"));
			if (u == null) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("status", -1);
				return m;
			}
			return StubServer.ok("data", loginBody(u, r.get("jsessionId")));
		});
		server.route("logout", r -> {
			sessions.remove(r.get("jsessionId"));
			return StubServer.ok();
		});
		server.route("version", r -> {
			Map<String, Object> v = new LinkedHashMap<String, Object>(version);
			v.put("url", server.base() + v.get("url"));
			return StubServer.ok("data", v);
		});
		server.files.put("homework.apk", apk());
		server.route("UpDataUserInform", r -> {
			r.user().tel = r.get("userTel");
			return StubServer.ok();
		});
		server.route("octopus/privacy.action", r -> {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("code", 1);
			m.put("data", StubServer.GSON.toJson(privacy));
			return m;
		});
		server.route("feedback", r -> {
			r.user();
			Map<String, String> f = new HashMap<String, String>();
			f.put("content", r.get("content"));
			f.put("contacts", r.get("contacts"));
			feedback.add(f);
			return StubServer.ok();
		});
	}

	/**
	 * The update's package (a zip), over 100 KB: DownloadService reads 1 KB at a time and reports
	 * progress (and at last "download done") only when a read lands exactly on the next 5 %.
	 */
	private static byte[] apk() throws java.io.IOException {
		// Unlike a real APK, which Android could install, this zip holds one entry of random bytes
		// named classes.dex and has no manifest or signature. The seed 1 gives the same bytes on
		// every run, and random bytes barely compress, so the package stays at about 200 KB.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
		zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
		byte[] body = new byte[200 * 1024];
		new java.util.Random(1).nextBytes(body);
		zip.write(body);
		zip.close();
		return bytes.toByteArray();
	}

	public User session(String sid) {
		String id = sid == null ? null : sessions.get(sid);
		return id == null ? null : users.get(id);
	}

	/** Everyone in a class: its teachers and students, and the parents of those students. */
	public List<User> members(int classId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
			if (u.classes.contains(classId))
				list.add(u);
		for (User u : users.values())
			for (String c : u.children)
				if (users.get(c).classes.contains(classId) && !list.contains(u))
					list.add(u);
		return list;
	}

	/** Ends every session of this user (as a logout elsewhere does). */
	public void endSessions(String userId) {
		sessions.values().removeIf(userId::equals);
	}

	List<Map<String, Object>> classInfo(User u) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int id : u.classes) {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("id", id);
			c.put("name", classes.get(id).name);
			c.put("creater", u.creater.contains(id));
			c.put("sureTeacher", u.sureTeacher.contains(id));
			list.add(c);
		}
		return list;
	}

	Map<String, Object> childInfo(User child) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("userId", child.id);
		c.put("studentName", child.trueName);
		c.put("userIcon", child.userIcon);
		c.put("classes", classInfo(child));
		return c;
	}

	private Map<String, Object> loginBody(User u, String sid) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", u.id);
		info.put("jsessionId", sid);
		info.put("clientDomain", server.base() + "uploadHead");
		info.put("trueName", u.trueName);
		info.put("schoolName", u.schoolName);
		info.put("userIcon", u.userIcon);
		info.put("userType", u.userType);
		info.put("userTypeName", u.userType == 1 ? "学生" : u.userType == 3 ? "家长" : "教师");
		info.put("userStatus", u.userStatus);
		info.put("activeStatus", u.activeStatus);
		info.put("tel", u.tel);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("loginInfo", info);
		body.put("classInfo", classInfo(u));
		List<Map<String, Object>> subjects = new ArrayList<Map<String, Object>>();
		for (int id : u.classes)
			for (Map<String, Object> s : classes.get(id).subjects)
				if (!subjects.contains(s))
					subjects.add(s);
		body.put("sujectInfo", subjects);
		if (u.userType == 1)
			body.put("childInfo", childInfo(u));
		List<Map<String, Object>> childs = new ArrayList<Map<String, Object>>();
		for (String c : u.children)
			childs.add(childInfo(users.get(c)));
		body.put("childsInfo", childs);
		return body;
	}
}
