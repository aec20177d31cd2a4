// Part of the backend stand-in (see StubServer): homework. A teacher's homework belongs to a class;
// each student of the class gets a record of it (the app's amUserId) that keeps what was done:
// finished, time taken, the parent's signature, uploaded work, the reading recording. Help
// questions and their replies, and comments on reading recordings, hang off a homework.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Homework {
	/** What the teacher set. */
	public static class Work {
		public int amId, classId, subjectId, contentType, isVideo, audioLength;
		public String teacherId, title, content;
		public List<String> imgs = new ArrayList<String>();
		public long endDate, createTime;
	}

	/** One student's record of a homework (amUserId). */
	public static class Record {
		public int id;
		public Work work;
		public String studentId, parentName = "";
		public int finish, takeTime, signStatus;
		public long submitTime;
	}

	/** Uploaded work (photos, files) or a reading recording (voice) of a record. */
	public static class Att {
		public int id;
		public Record record;
		public String title, name;
		public long fileSize;
		public int img, length;
		public boolean voice;
		public long createTime;
	}

	/** A help question (on a homework), a reply (on a question) or a comment (on a recording). */
	public static class Note {
		public int id, on, contentType, length, amUserId;
		public String kind, createrId, toUserId, content;
		public long createTime;
	}

	public final List<Work> works = new ArrayList<Work>();
	public final List<Record> records = new ArrayList<Record>();
	public final List<Att> atts = new ArrayList<Att>();
	public final List<Note> notes = new ArrayList<Note>();
	private final StubServer server;
	private int nextId = 1;

	Homework(final StubServer server) {
		this.server = server;
		server.route("teacherjobs", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = works.size() - 1; i >= 0; i--)
				if (String.valueOf(works.get(i).classId).equals(r.get("classId")))
					list.add(json(works.get(i), null));
			return StubServer.page(list, r);
		});
		server.route("undohomework", r -> studentList(r, 0));
		server.route("donehomework", r -> studentList(r, 1));
		server.route("createJob", r -> {
			Accounts.User me = r.user();
			Work w = new Work();
			w.amId = nextId++;
			w.teacherId = me.id;
			w.classId = r.i("friContId");
			w.subjectId = r.i("subjectId");
			w.isVideo = r.i("isVideo");
			w.createTime = System.currentTimeMillis();
			w.title = subject(w.classId, w.subjectId) + (w.isVideo == 1 ? "朗读" : "") + "作业";
			edit(w, r);
			works.add(w);
			for (Accounts.User u : server.accounts.members(w.classId)) {
				if (u.userType == 1) {
					Record rec = new Record();
					rec.id = nextId++;
					rec.work = w;
					rec.studentId = u.id;
					records.add(rec);
				}
				if (u.userType == 1 || u.userType == 3)
					server.messages.add(u.id, 41, 1, w.classId, w.amId, null, null, null);
			}
			return StubServer.ok("data", json(w, null));
		});
		server.route("upJob", r -> {
			r.user();
			Work w = work(r.i("amId"));
			if (w == null)
				return Comments.deleted();
			edit(w, r);
			return StubServer.ok();
		});
		server.route("deleteJob", r -> {
			r.user();
			Work w = work(r.i("amId"));
			if (w == null)
				return Comments.deleted();
			works.remove(w);
			return StubServer.ok();
		});
		server.route("teacherdetailJob", r -> {
			r.user();
			Work w = work(r.i("amId"));
			return w == null ? Comments.deleted() : StubServer.ok("data", json(w, null));
		});
		server.route("PSdetailJob", r -> {
			r.user();
			Record rec = record(r.i("amUserId"));
			return rec == null ? Comments.deleted() : StubServer.ok("data", json(rec.work, rec));
		});
		server.route("PSdetailJobByPid", r -> {
			r.user();
			Note q = note(r.i("helpId"));
			Work w = q == null ? null : work(q.on);
			if (w == null)
				return Comments.deleted();
			for (Record rec : records)
				if (rec.work == w && rec.studentId.equals(r.get("userId")))
					return StubServer.ok("data", json(w, rec));
			return StubServer.ok("data", json(w, null));
		});
		server.route("getJobOverInfos", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Record rec : records)
				if (rec.work.amId == r.i("homeworkId") && rec.finish == r.i("finishStatus")) {
					Accounts.User s = server.accounts.users.get(rec.studentId);
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("trueName", s.trueName);
					m.put("parentName", rec.parentName);
					m.put("userIcon", s.userIcon);
					m.put("submitTime", rec.finish == 1 ? time(rec.submitTime) : "");
					m.put("finishTime", rec.takeTime);
					m.put("signStatus", rec.signStatus);
					list.add(m);
				}
			return StubServer.ok("data", list);
		});
		server.route("submitJob", r -> {
			r.user();
			Record rec = record(r.i("amUserId"));
			if (rec == null)
				return Comments.deleted();
			finish(rec, r.i("takeTime"));
			return StubServer.ok();
		});
		server.route("sign", r -> {
			Accounts.User me = r.user();
			Record rec = record(r.i("amUserId"));
			if (rec == null)
				return Comments.deleted();
			if (rec.finish == 0 || r.i("takeTime") > 0)
				finish(rec, r.i("takeTime"));
			rec.signStatus = 1;
			rec.parentName = me.trueName;
			return StubServer.ok();
		});
		server.route("submitVoidJob", r -> {
			r.user();
			Record rec = record(r.i("amUserId"));
			if (rec == null)
				return Comments.deleted();
			Att a = att(rec, r.get("title"), r.get("path"), 0);
			a.voice = true;
			a.length = r.i("takeTime");
			finish(rec, r.i("takeTime"));
			return StubServer.ok();
		});
		server.route("submitFujian", r -> {
			r.user();
			Record rec = record(r.i("amUserId"));
			if (rec == null)
				return Comments.deleted();
			att(rec, r.get("title"), r.get("path"), Long.parseLong(r.get("fileSize")));
			return StubServer.ok();
		});
		server.route("deletAttachment", r -> {
			r.user();
			Att a = attach(r.i("attachmentId"));
			if (a == null)
				return Comments.deleted();
			atts.remove(a);
			return StubServer.ok();
		});
		server.route("getFujian", r -> {
			r.user();
			Map<String, Map<String, Object>> byUser = new LinkedHashMap<String, Map<String, Object>>();
			for (Att a : atts)
				if (!a.voice && a.record.work.amId == r.i("amId")) {
					Accounts.User s = server.accounts.users.get(a.record.studentId);
					Map<String, Object> u = byUser.get(s.id);
					if (u == null) {
						u = new LinkedHashMap<String, Object>();
						u.put("userId", s.id);
						u.put("userName", s.trueName);
						u.put("userIcon", s.userIcon);
						u.put("attachmentSimpleVoList", new ArrayList<Object>());
						byUser.put(s.id, u);
					}
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("id", a.id);
					m.put("title", a.title);
					m.put("path", url(a.name));
					m.put("fileSize", a.fileSize);
					m.put("img", a.img);
					((List<Object>) u.get("attachmentSimpleVoList")).add(m);
				}
			return StubServer.ok("data", new ArrayList<Object>(byUser.values()));
		});
		server.route("getVoidFujian", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Att a : atts)
				if (a.voice && a.record.work.amId == r.i("amId")) {
					Note n = new Note();
					n.id = a.id;
					n.createrId = a.record.studentId;
					n.content = a.name;
					n.contentType = 2;
					n.length = a.length;
					n.createTime = a.createTime;
					n.kind = "recording";
					list.add(json(n));
				}
			return StubServer.ok("data", list);
		});
		server.route("problems", r -> {
			r.user();
			return StubServer.ok("data", list("problem", r.i("amId")));
		});
		server.route("createProblem", r -> {
			Accounts.User me = r.user();
			Work w = work(r.i("amcontId"));
			if (w == null)
				return Comments.deleted();
			Note q = note("problem", w.amId, me, r);
			for (Record rec : records)
				if (rec.work == w && (rec.studentId.equals(me.id) || me.children.contains(rec.studentId)))
					q.amUserId = rec.id;
			for (Accounts.User u : server.accounts.members(w.classId))
				if (u.userType != 1 && u.userType != 3)
					server.messages.add(u.id, 10000, 1, w.classId, w.amId, q.amUserId, q.id, json(q));
			return StubServer.ok("data", json(q));
		});
		server.route("getProblemDetails", r -> {
			r.user();
			Note q = note(r.i("problemId"));
			return q == null ? Comments.deleted() : StubServer.ok("data", json(q));
		});
		server.route("replys", r -> {
			r.user();
			return note(r.i("problemId")) == null ? Comments.deleted()
					: StubServer.ok("data", list("reply", r.i("problemId")));
		});
		server.route("createReply", r -> {
			Accounts.User me = r.user();
			Note q = note(r.i("problemId"));
			if (q == null || work(q.on) == null)
				return Comments.deleted();
			Note reply = note("reply", q.id, me, r);
			reply.toUserId = r.i("replyType") == 1 ? r.get("toUserId") : null;
			String to = reply.toUserId != null ? reply.toUserId : q.createrId;
			if (!to.equals(me.id))
				server.messages.add(to, 10001, 1, work(q.on).classId, q.on, q.amUserId, q.id, json(reply));
			return StubServer.ok("data", json(reply));
		});
		server.route("delProblem", r -> remove(r, "problemId"));
		server.route("delReply", r -> remove(r, "replyId"));
		server.route("getFujianpingLun", r -> {
			r.user();
			return attach(r.i("attachId")) == null ? Comments.deleted()
					: StubServer.ok("data", list("comment", r.i("attachId")));
		});
		server.route("sendvoidpingLun", r -> comment(r, attach(r.i("attachmentId")), null));
		server.route("sendvoidpingReplyLun", r -> {
			Note to = note(r.i("toId"));
			return comment(r, to == null ? null : attach(to.on), to);
		});
		server.route("deletvoidpingLun", r -> remove(r, "amUserCommentId"));
	}

	private void edit(Work w, StubServer.Req r) {
		w.contentType = r.i("contentType");
		w.content = r.get("contents");
		w.audioLength = r.i("audioLength");
		w.endDate = Long.parseLong(r.get("endDate"));
		w.imgs.clear();
		if (r.get("imgs") != null)
			for (Object img : StubServer.GSON.fromJson(r.get("imgs"), List.class))
				w.imgs.add((String) ((Map<?, ?>) img).get("path"));
	}

	private void finish(Record rec, int takeTime) {
		rec.finish = 1;
		rec.takeTime = takeTime;
		rec.submitTime = System.currentTimeMillis();
	}

	private Att att(Record rec, String title, String name, long size) {
		Att a = new Att();
		a.id = nextId++;
		a.record = rec;
		a.title = title;
		a.name = name;
		a.fileSize = size;
		a.img = name.matches("(?i).*\\.(jpg|jpeg|png|gif|bmp)") ? 1 : 0;
		a.createTime = System.currentTimeMillis();
		atts.add(a);
		return a;
	}

	private Note note(String kind, int on, Accounts.User me, StubServer.Req r) {
		Note n = new Note();
		n.id = nextId++;
		n.kind = kind;
		n.on = on;
		n.createrId = me.id;
		n.contentType = r.p.containsKey("contentType") ? r.i("contentType") : 1;
		n.content = r.get("content");
		n.length = r.i("audioLength");
		n.createTime = System.currentTimeMillis();
		notes.add(n);
		return n;
	}

	/** A comment on a reading recording, or a reply to one of its comments (to). */
	private Object comment(StubServer.Req r, Att a, Note to) {
		Accounts.User me = r.user();
		if (a == null)
			return Comments.deleted();
		Note c = note("comment", a.id, me, r);
		c.toUserId = to == null ? null : to.createrId;
		String target = to == null ? a.record.studentId : to.createrId;
		if (!target.equals(me.id))
			server.messages.add(target, 10002, 1, a.record.work.classId, a.record.work.amId, a.record.id, a.id, json(c));
		return StubServer.ok("data", json(c));
	}

	private Object remove(StubServer.Req r, String key) {
		r.user();
		Note n = note(r.i(key));
		if (n == null)
			return Comments.deleted();
		notes.remove(n);
		return StubServer.ok();
	}

	private List<Map<String, Object>> list(String kind, int on) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Note n : notes)
			if (n.kind.equals(kind) && n.on == on)
				list.add(json(n));
		return list;
	}

	/** The homework list of a child (userId): not done (0) or done (1), newest first. */
	private Object studentList(StubServer.Req r, int done) {
		r.user();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = records.size() - 1; i >= 0; i--) {
			Record rec = records.get(i);
			if (rec.studentId.equals(r.get("userId")) && rec.work.classId == r.i("classId")
					&& rec.finish == done && works.contains(rec.work))
				list.add(json(rec.work, rec));
		}
		return StubServer.page(list, r);
	}

	/** HomeWork's shape: the teacher's view (rec null) or one student's record of it. */
	private Map<String, Object> json(Work w, Record rec) {
		Accounts.User t = server.accounts.users.get(w.teacherId);
		int total = 0, finished = 0, time = 0, attachNum = 0, helpNum = 0;
		for (Record x : records)
			if (x.work == w) {
				total++;
				finished += x.finish;
				time += x.finish * x.takeTime;
			}
		for (Att a : atts)
			if (a.record.work == w && !a.voice)
				attachNum++;
		for (Note n : notes)
			if (n.kind.equals("problem") && n.on == w.amId)
				helpNum++;
		List<String> urls = new ArrayList<String>();
		for (String img : w.imgs)
			urls.add(url(img));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("amId", w.amId);
		m.put("amUserId", rec == null ? 0 : rec.id);
		m.put("friContId", w.classId);
		m.put("secContId", 0);
		m.put("title", w.title);
		m.put("amContent", w.contentType == 2 ? url(w.content) : w.content);
		m.put("contentType", w.contentType);
		m.put("isVideo", w.isVideo);
		m.put("length", String.valueOf(w.audioLength));
		m.put("imageUrls", urls);
		m.put("attachNum", attachNum);
		m.put("attachs", new ArrayList<Object>());
		m.put("createTime", time(w.createTime));
		m.put("finishTime", time(w.endDate));
		m.put("trueName", t.trueName);
		m.put("userIcon", t.userIcon);
		m.put("totalNum", total);
		m.put("finishNum", finished);
		m.put("helpNum", helpNum);
		m.put("avgTime", finished == 0 ? 0 : time / finished);
		m.put("overTime", System.currentTimeMillis() > w.endDate ? 1 : 0);
		if (rec != null) {
			m.put("takeTime", rec.takeTime);
			m.put("finish", rec.finish);
			m.put("finishStatus", rec.finish);
			m.put("signStatus", rec.signStatus);
		}
		return m;
	}

	/** ProblemRequstBodyBean's shape; voice and pictures as addresses the app downloads. */
	private Map<String, Object> json(Note n) {
		Accounts.User u = server.accounts.users.get(n.createrId);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", n.id);
		m.put("type", n.toUserId == null ? 0 : 1);
		m.put("createrId", u.id);
		m.put("trueName", u.trueName);
		m.put("userIcon", u.userIcon);
		if (n.toUserId != null) {
			m.put("toUserId", n.toUserId);
			m.put("toUserName", server.accounts.users.get(n.toUserId).trueName);
		}
		m.put("content", n.contentType == 1 ? n.content : url(n.content));
		m.put("contentType", n.contentType);
		m.put("length", String.valueOf(n.length));
		int replies = 0;
		for (Note x : notes)
			if (x.on == n.id && !x.kind.equals("problem"))
				replies++;
		m.put("replyNum", replies);
		m.put("createTime", n.createTime);
		return m;
	}

	/** Where a stored upload is served (any path ending in its name). */
	private String url(String name) {
		return server.base() + "files/" + name;
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	private String subject(int classId, int subjectId) {
		for (Map<String, Object> s : server.accounts.classes.get(classId).subjects)
			if (((Number) s.get("id")).intValue() == subjectId)
				return (String) s.get("name");
		return "";
	}

	public Work work(int amId) {
		for (Work w : works)
			if (w.amId == amId)
				return w;
		return null;
	}

	public Record record(int id) {
		for (Record rec : records)
			if (rec.id == id && works.contains(rec.work))
				return rec;
		return null;
	}

	private Att attach(int id) {
		for (Att a : atts)
			if (a.id == id && works.contains(a.record.work))
				return a;
		return null;
	}

	private Note note(int id) {
		for (Note n : notes)
			if (n.id == id)
				return n;
		return null;
	}
}
