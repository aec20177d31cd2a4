// Part of the backend stand-in (see StubServer): class albums and their photos (kept in
// server.photos, which the home page shows too), photo detail and delete; comments and likes on
// a photo (objType 11, keyed by its photoId) live in Comments.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Photos {
	/** Albums (id, classId, name), seeded: the app has no call that creates one. */
	public final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	private final StubServer server;
	private int nextId = 1;

	@SuppressWarnings("unchecked")
	Photos(final StubServer server, Map<?, ?> seed) {
		this.server = server;
		for (Object o : (List<?>) seed.get("albums")) {
			Map<String, Object> a = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			a.put("id", num(a.get("id")));
			a.put("classId", num(a.get("classId")));
			all.add(a);
		}
		server.comments.owner(11, photoId -> {
			for (Map<String, Object> p : server.photos)
				if (p.get("photoId").equals(photoId))
					return (String) p.get("userId");
			return null;
		});
		String api = "honeybee/support/mobileapp/";
		server.route(api + "query_class_albums.do", r -> {
			Accounts.User me = r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : all)
				if (num(a.get("classId")) == r.i("classId")) {
					Map<String, Object> album = new LinkedHashMap<String, Object>(a);
					List<Map<String, Object>> photos = inAlbum(num(a.get("id")), me);
					album.put("simplePhotoVoList", photos.subList(0, Math.min(r.i("size"), photos.size())));
					list.add(album);
				}
			return StubServer.ok("data", list);
		});
		server.route(api + "query_photo_list.do", r -> {
			return StubServer.page(inAlbum(r.i("albumId"), r.user()), r);
		});
		server.route(api + "query_photo.do", r -> {
			Map<String, Object> p = find(r.i("containerPhotoId"));
			return p == null ? Comments.deleted() : StubServer.ok("data", view(p, r.user()));
		});
		server.route(api + "del_photo.do", r -> {
			Accounts.User me = r.user();
			Map<String, Object> p = find(r.i("containerPhotoId"));
			if (p == null)
				return Comments.deleted();
			int classId = num(p.get("classId"));
			if (!me.id.equals(p.get("userId")) && !me.sureTeacher.contains(classId) && !me.creater.contains(classId))
				return StubServer.fail("只能删除自己上传的照片");
			server.photos.remove(p);
			return StubServer.ok();
		});
		// path: the name the upload server gave the picture (the uploader's folder holds it)
		server.route(api + "save_photo.do", r -> {
			Accounts.User me = r.user();
			if (server.file(r.get("path")) == null)
				return StubServer.fail("图片不存在");
			Map<String, Object> p = add(me, r.i("classId"), r.i("albumId"), r.get("path"), r.get("summary"));
			return StubServer.ok("data", view(p, me));
		});
	}

	/** Saves an uploaded picture (its stored name) to an album (0: the class's first album). */
	public Map<String, Object> add(Accounts.User me, int classId, int albumId, String path, String desc) {
		for (Map<String, Object> a : all)
			if (albumId == 0 && num(a.get("classId")) == classId)
				albumId = num(a.get("id"));
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("id", nextId);
		p.put("photoId", 5000 + nextId++);
		p.put("url", server.base() + "uploads/honeybee/data/upload/photo/" + me.id + "/" + path);
		p.put("desc", desc);
		p.put("userId", me.id);
		p.put("noComment", 0);
		p.put("classId", classId);
		p.put("albumId", albumId);
		p.put("createTime", System.currentTimeMillis());
		server.photos.add(p);
		return p;
	}

	/** A photo as one user sees it: with its like and comment counts and whether they liked it. */
	public Map<String, Object> view(Map<String, Object> photo, Accounts.User me) {
		Map<String, Object> v = new LinkedHashMap<String, Object>(photo);
		int photoId = num(photo.get("photoId"));
		v.put("praiseNum", server.comments.likes(11, photoId));
		v.put("isDigg", server.comments.liked(me.id, 11, photoId) ? 1 : 0);
		v.put("commentNum", server.comments.count(11, photoId));
		return v;
	}

	private List<Map<String, Object>> inAlbum(int albumId, Accounts.User me) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = server.photos.size() - 1; i >= 0; i--)
			if (num(server.photos.get(i).get("albumId")) == albumId)
				list.add(view(server.photos.get(i), me));
		return list;
	}

	private Map<String, Object> find(int id) {
		for (Map<String, Object> p : server.photos)
			if (num(p.get("id")) == id)
				return p;
		return null;
	}

	static int num(Object o) {
		return ((Number) o).intValue();
	}
}
