// Part of the backend stand-in (see StubServer): a class's posts (说说, objType 32) and articles
// (文章, objType 3) — writing, listing, detail, deleting — and the H5 page the app opens for an
// article. Comments and likes on them live in Comments.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Posts {
	public final List<Map<String, Object>> talks = new ArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();
	private final StubServer server;
	private int nextId = 1;

	Posts(final StubServer server) {
		this.server = server;
		String api = "honeybee/support/mobileapp/";
		server.comments.owner(32, id -> author(talks, id));
		server.comments.owner(3, id -> author(articles, id));
		server.route(api + "send_talkshow.do", r -> {
			Map<String, Object> t = created(r.user(), r.i("classId"));
			t.put("content", r.get("talkShowContent"));
			List<String> imgs = new ArrayList<String>();
			String names = r.get("imgNames");
			for (String name : names == null || names.isEmpty() ? new String[0] : names.split(","))
				imgs.add(server.base() + "uploads/honeybee/data/upload/talkShow/" + t.get("userId") + "/" + name);
			t.put("imgs", imgs);
			talks.add(t);
			return StubServer.ok();
		});
		server.route(api + "query_talkshows.do", r -> {
			Accounts.User me = r.user();
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> t : ofClass(talks, r.i("classId")))
				list.add(talk(t, me));
			return StubServer.page(list, r);
		});
		server.route(api + "query_talkshow_detail.do", r -> {
			Map<String, Object> t = find(talks, r.i("talkShowId"));
			return t == null ? Comments.deleted() : StubServer.ok("data", talk(t, r.user()));
		});
		server.route(api + "del_talkshow.do", r -> {
			r.user();
			return talks.remove(find(talks, r.i("talkShowId"))) ? StubServer.ok() : Comments.deleted();
		});
		server.route(api + "publish_article.do", r -> {
			Map<String, Object> a = created(r.user(), r.i("classId"));
			a.put("articleId", a.get("id"));
			a.put("title", r.get("title"));
			a.put("content", r.get("articleText"));
			List<String> urls = new ArrayList<String>();
			Matcher m = Pattern.compile("<img[^>]*src=\"/?([^\"]*)\"").matcher(r.get("articleText"));
			while (m.find())
				urls.add(server.base() + m.group(1));
			a.put("imageUrls", urls);
			a.put("browseNum", 0);
			articles.add(a);
			return StubServer.ok();
		});
		server.route(api + "query_article_list.do", r -> {
			List<Object> list = new ArrayList<Object>(articles(r.i("classId"), r.user()));
			return StubServer.page(list, r);
		});
		// 文章详情页（H5）取文章、删文章
		server.route(api + "query_article.do", r -> {
			Map<String, Object> a = find(articles, r.i("articleId"));
			if (a == null)
				return Comments.deleted();
			a.put("browseNum", (Integer) a.get("browseNum") + 1);
			Map<String, Object> answer = article(a, r.user());
			answer.put("canDelete", mayDelete(r.user(), a));
			return StubServer.ok("data", answer);
		});
		server.route(api + "del_article.do", r -> {
			Map<String, Object> a = find(articles, r.i("articleId"));
			if (a == null)
				return Comments.deleted();
			if (!mayDelete(r.user(), a))
				return StubServer.fail("没有删除权限");
			articles.remove(a);
			return StubServer.ok();
		});
		server.route("h5/article", r -> PAGE);
	}

	/** The articles of a class, newest first, as WenzhangBean for this user. */
	public List<Map<String, Object>> articles(int classId, Accounts.User me) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : ofClass(articles, classId))
			list.add(article(a, me));
		return list;
	}

	private Map<String, Object> created(Accounts.User me, int classId) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", nextId++);
		m.put("classId", classId);
		m.put("userId", me.id);
		m.put("username", me.trueName);
		m.put("userIcon", me.userIcon);
		m.put("createTime", System.currentTimeMillis());
		return m;
	}

	/** A post as ShuoShuoBean: its likes and comments (newest first) counted for this user. */
	private Map<String, Object> talk(Map<String, Object> t, Accounts.User me) {
		int id = (Integer) t.get("id");
		Map<String, Object> m = counted(t, 32, id, me);
		List<String> names = new ArrayList<String>();
		for (Accounts.User u : server.accounts.users.values())
			if (server.comments.liked(u.id, 32, id))
				names.add(u.trueName);
		m.put("praiseNames", names);
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		for (int i = server.comments.all.size() - 1; i >= 0; i--) {
			Map<String, Object> c = server.comments.all.get(i);
			if (c.get("objType").equals(32) && c.get("objId").equals(id))
				comments.add(c);
		}
		m.put("comments", comments);
		return m;
	}

	private Map<String, Object> article(Map<String, Object> a, Accounts.User me) {
		return counted(a, 3, (Integer) a.get("id"), me);
	}

	private Map<String, Object> counted(Map<String, Object> o, int objType, int id, Accounts.User me) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(o);
		m.put("praiseNum", server.comments.likes(objType, id));
		m.put("isDigg", server.comments.liked(me.id, objType, id) ? 1 : 0);
		m.put("commentNum", server.comments.count(objType, id));
		return m;
	}

	/** The author may delete, and so may the class's sure teacher or its creator. */
	private boolean mayDelete(Accounts.User me, Map<String, Object> o) {
		int classId = (Integer) o.get("classId");
		return me.id.equals(o.get("userId")) || me.sureTeacher.contains(classId) || me.creater.contains(classId);
	}

	private static List<Map<String, Object>> ofClass(List<Map<String, Object>> all, int classId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).get("classId").equals(classId))
				list.add(all.get(i));
		return list;
	}

	private static Map<String, Object> find(List<Map<String, Object>> all, int id) {
		for (Map<String, Object> m : all)
			if (m.get("id").equals(id))
				return m;
		return null;
	}

	private static String author(List<Map<String, Object>> all, int id) {
		Map<String, Object> m = find(all, id);
		return m == null ? null : (String) m.get("userId");
	}

	/** The H5 page: "#/article/{id}/{jsessionId}" shows the article; its author deletes it through jsObj. */
	static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>帮帮会</title></head><body>"
			+ "<h3 id=\"title\"></h3><p id=\"info\"></p><div id=\"content\"></div>"
			+ "<button id=\"del\" style=\"display:none\">删除文章</button><script>\n"
			+ "var api = '/honeybee/support/mobileapp/';\n"
			+ "function get(url, done) { var x = new XMLHttpRequest(); x.onload = function() {"
			+ " var r = JSON.parse(x.responseText); if (r.result == 1) done(r); else if (window.jsObj) jsObj.showMsg(r.message || '内容已被删除'); };"
			+ " x.open('GET', api + url); x.send(); }\n"
			+ "var p = ('#/article/' + decodeURIComponent(location.search.substring(3))).split('/');\n"
			+ "if (p[1] == 'article') get('query_article.do?articleId=' + p[2] + '&jsessionId=' + p[3], function(r) {"
			+ " var a = r.data; document.getElementById('title').textContent = a.title;"
			+ " document.getElementById('info').textContent = a.username + ' 浏览' + a.browseNum + ' 赞' + a.praiseNum + ' 评论' + a.commentNum;"
			+ " document.getElementById('content').innerHTML = a.content;"
			+ " var del = document.getElementById('del'); if (a.canDelete) del.style.display = '';"
			+ " del.onclick = function() { get('del_article.do?articleId=' + p[2] + '&jsessionId=' + p[3], function() {"
			+ " jsObj.succeed(JSON.stringify({msgType: 'deleteArticle'})); }); }; });\n"
			+ "</script></body></html>";
}
