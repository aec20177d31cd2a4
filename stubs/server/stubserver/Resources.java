// Part of the backend stand-in (see StubServer): class resources (list, detail) and their files,
// made at start from the seed's texts (a .pdf gets a one-page PDF, other names the text itself);
// comments on a resource (objType 12, keyed by its resourceId) live in Comments.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Resources {
	public final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	private final StubServer server;

	@SuppressWarnings("unchecked")
	Resources(final StubServer server, Map<?, ?> seed) {
		this.server = server;
		for (Object o : (List<?>) seed.get("resources")) {
			Map<String, Object> s = (Map<String, Object>) o;
			int id = Photos.num(s.get("id"));
			String title = (String) s.get("title"), text = (String) s.get("text");
			byte[] data = title.endsWith(".pdf") ? pdf(text) : text.getBytes(StandardCharsets.UTF_8);
			String name = "res" + id + title.substring(title.lastIndexOf('.'));
			server.files.put(name, data);
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("id", id);
			r.put("resourceId", 7000 + id);
			r.put("title", title);
			r.put("href", server.base() + "uploads/honeybee/data/resource/" + name);
			r.put("size", data.length);
			r.put("h5Able", false);
			r.put("noComment", 0);
			r.put("classId", Photos.num(s.get("classId")));
			r.put("userId", s.get("userId"));
			all.add(r);
		}
		server.comments.owner(12, resourceId -> {
			for (Map<String, Object> r : all)
				if (r.get("resourceId").equals(resourceId))
					return (String) r.get("userId");
			return null;
		});
		String api = "honeybee/support/mobileapp/";
		server.route(api + "query_resource_list.do", r -> {
			r.user();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> res : all)
				if (res.get("classId").equals(r.i("classId")))
					list.add(view(res));
			return StubServer.page(list, r);
		});
		server.route(api + "query_resource.do", r -> {
			r.user();
			for (Map<String, Object> res : all)
				if (res.get("id").equals(r.i("containerResourceId")))
					return StubServer.ok("data", view(res));
			return Comments.deleted();
		});
	}

	/** Removes a resource and its file (as its owner deleting it on the web does). */
	public void remove(int id) {
		for (Map<String, Object> res : all)
			if (res.get("id").equals(id)) {
				all.remove(res);
				String href = (String) res.get("href");
				server.files.remove(href.substring(href.lastIndexOf('/') + 1));
				return;
			}
	}

	private Map<String, Object> view(Map<String, Object> res) {
		Map<String, Object> v = new LinkedHashMap<String, Object>(res);
		v.put("commentNum", server.comments.count(12, (Integer) res.get("resourceId")));
		return v;
	}

	/** A one-page PDF showing the text (ASCII, Helvetica). */
	static byte[] pdf(String text) {
		String stream = "BT /F1 12 Tf 20 100 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
