// Part of the backend stand-in (see StubServer): the message center. Every event that concerns a
// user (a comment, a reply, a new homework or notice...) is stored for them here, listed by
// getMessage, read back by GetMessageById, and pushed as "type#code#id#classId#currId#objId#questionid".
// Each message is handed to the phone once: getMessage lists only those it has not had yet.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Messages {
	public final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	/** The ids of the messages already handed to their user (by getMessage or GetMessageById). */
	public final Set<Object> handed = new HashSet<Object>();
	private final StubServer server;
	private int nextId = 1;

	Messages(StubServer server) {
		this.server = server;
		server.route("GetAllMessage", r -> {
			String me = r.user().id;
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : all)
				if (me.equals(m.get("userId")) && handed.add(m.get("id"))) {
					Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
					copy.remove("body");
					mine.add(copy);
				}
			return StubServer.ok("data", mine);
		});
		server.route("GetMessageById", r -> {
			r.user();
			for (Map<String, Object> m : all)
				if (String.valueOf(m.get("id")).equals(r.get("messageId"))) {
					handed.add(m.get("id"));
					return StubServer.ok("data", m.get("body"));
				}
			return StubServer.fail("消息不存在");
		});
	}

	/**
	 * Stores a message for a user and pushes it. body: what the message shows (a comment, reply...,
	 * in ProblemRequstBodyBean's shape), or null for homework (41) and notice (43) messages.
	 */
	public Map<String, Object> add(String toUserId, int type, int code, int classId, Object currId, Object objId,
			Object questionid, Object body) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", String.valueOf(nextId++));
		m.put("userId", toUserId);
		m.put("type", String.valueOf(type));
		m.put("code", String.valueOf(code));
		m.put("classId", String.valueOf(classId));
		m.put("currId", String.valueOf(currId));
		m.put("objId", objId == null ? "" : String.valueOf(objId));
		m.put("questionid", questionid == null ? "" : String.valueOf(questionid));
		m.put("flag", "1");
		if (body != null) {
			m.put("json", StubServer.GSON.toJson(body));
			m.put("body", body);
		}
		all.add(m);
		server.push.send(toUserId, type + "#" + code + "#" + m.get("id") + "#" + classId + "#" + currId
				+ "#" + m.get("objId") + "#" + m.get("questionid"));
		return m;
	}
}
