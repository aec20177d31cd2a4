// Stand-in for the app's backend (its JSON API, upload servers, file downloads, H5 pages and the
// push sender): a small working server on com.sun.net.httpserver, state in memory, seeded from
// seed.json. Run alone: see README; tests start it in-process with start(0).
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer {
	/** A call's handler: its answer is sent as JSON (a String as HTML, a byte[] as a file). */
	public interface Route {
		Object handle(Req r) throws Exception;
	}

	/** Thrown by {@link Req#user()} when the session is unknown: answered {"result":-1}. */
	static class NoSession extends RuntimeException {
	}

	public static final Gson GSON = new Gson();
	final Map<String, Route> routes = new HashMap<String, Route>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Accounts accounts;
	public final Push push;
	public final Messages messages;
	public final Comments comments;
	public final Notices notices;
	public final Chat chat;
	public final Photos albums;
	public final Resources resources;
	public final Posts posts;
	public final Home home;
	public final Homework homework;
	/**
	 * Class photos (PhotoPic's fields, plus classId and albumId): the photo album keeps them, the home page
	 * shows them; albums.view(photo, user) adds the like and comment counts one user sees.
	 */
	public final java.util.List<Map<String, Object>> photos = new java.util.ArrayList<Map<String, Object>>();
	private final HttpServer http;

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		Map<?, ?> seed = GSON.fromJson(new InputStreamReader(
				StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Map.class);
		push = new Push(9965);
		for (String upload : new String[] { "upImage", "honeybeeUpload", "uploadVoice", "uploadHead" })
			route(upload, this::upload);
		accounts = new Accounts(this, seed);
		messages = new Messages(this);
		comments = new Comments(this);
		notices = new Notices(this, seed);
		// the app's H5 pages are one page routed by its hash (#/kind/id/...): it shows h5/<kind>?p=id/...
		route("estarfe/js/app/bbh/index.html", r -> "<html><body><script>var p=location.hash.substring(2);"
				+ "location.replace('/h5/'+p.split('/')[0]+'?p='+encodeURIComponent(p.substring(p.indexOf('/')+1)));</script></body></html>");
		chat = new Chat(this);
		albums = new Photos(this, seed);
		resources = new Resources(this, seed);
		posts = new Posts(this);
		home = new Home(this, seed);
		homework = new Homework(this);
	}

	/**
	 * The upload servers: stores each file under the first name of the cmd's overlayName (its
	 * original), and answers the images list (pictures) or the fileUrl (voice and attachments).
	 */
	Map<String, Object> upload(Req r) {
		r.user();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("'overlayName'\\s*:\\s*'([^',]*)")
				.matcher(String.valueOf(r.get("cmd")));
		String template = m.find() ? m.group(1) : "/upload/{uuid}.{ext}";
		String field = r.files.keySet().iterator().next();
		byte[] data = r.files.get(field);
		String path = store(template, r.fileNames.get(field), data);
		if (!"img".equals(field)) {
			Map<String, Object> answer = ok("fileUrl", path);
			answer.put("state", "SUCCESS");
			return answer;
		}
		Map<String, Object> image = new LinkedHashMap<String, Object>();
		image.put("isOriginal", true);
		image.put("path", path);
		image.put("originFileName", r.fileNames.get(field));
		image.put("size", data.length);
		return ok("state", "SUCCESS", "images", java.util.Collections.singletonList(image));
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		push.stop();
	}

	/** The base address the app's settings point at ("renrenor.server"). */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	void route(String path, Route r) {
		routes.put(path, r);
	}

	/** Stores uploaded bytes under a new name built from the upload's cmd template; returns its path. */
	public String store(String template, String fileName, byte[] data) {
		String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "dat";
		String path = template.replace("{uuid}", UUID.randomUUID().toString().replace("-", "")).replace("{ext}", ext);
		files.put(path.substring(path.lastIndexOf('/') + 1), data);
		return path;
	}

	public byte[] file(String path) {
		return files.get(path.substring(path.lastIndexOf('/') + 1));
	}

	public static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", 1);
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** One page of a list, as the app's paged lists read it: data {data, pageNo, hasMore}. */
	static Map<String, Object> page(java.util.List<?> list, Req r) {
		int size = r.i("pageSize"), from = Math.max(r.i("pageNo") - 1, 0) * size;
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("data", list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
		page.put("pageNo", r.i("pageNo"));
		page.put("hasMore", from + size < list.size());
		return ok("data", page);
	}

	public static Map<String, Object> fail(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", 0);
		m.put("message", message);
		return m;
	}

	private void serve(HttpExchange ex) throws IOException {
		Object answer;
		int status = 200;
		try {
			Req r = new Req(this, ex);
			String path = ex.getRequestURI().getPath().substring(1);
			Route route = routes.get(path);
			if (route != null) {
				synchronized (this) {
					answer = route.handle(r);
				}
			} else {
				answer = file(path);
				if (answer == null) {
					status = 404;
					answer = "not found";
				}
			}
		} catch (NoSession e) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("result", -1);
			answer = m;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = fail(String.valueOf(e));
		}
		byte[] body;
		if (answer instanceof byte[]) {
			body = (byte[]) answer;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else if (answer instanceof String) {
			body = ((String) answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
		} else {
			body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One request: query and form parameters, uploaded files, the caller's session. */
	public static class Req {
		final StubServer server;
		public final Map<String, String> p = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();

		Req(StubServer server, HttpExchange ex) throws IOException {
			this.server = server;
			parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String text = new String(body, StandardCharsets.ISO_8859_1);
			if (type.contains("boundary=")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			} else if (text.startsWith("--")) {
				parseMultipart(body, text.substring(2, text.indexOf("\r\n")));
			} else {
				parseQuery(new String(body, StandardCharsets.UTF_8));
			}
		}

		public String get(String key) {
			return p.get(key);
		}

		public int i(String key) {
			String v = p.get(key);
			return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
		}

		/** The logged-in user of this request's jsessionId. */
		public Accounts.User user() {
			Accounts.User u = server.accounts.session(p.get("jsessionId"));
			if (u == null)
				throw new NoSession();
			return u;
		}

		private void parseQuery(String q) throws IOException {
			if (q == null || q.isEmpty())
				return;
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				String value = part.substring(headEnd + 4, part.length() - 2);
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (!name.find())
					continue;
				java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
				if (file.find()) {
					files.put(name.group(1), bytes);
					fileNames.put(name.group(1), new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				} else {
					p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server at " + s.base());
	}
}
