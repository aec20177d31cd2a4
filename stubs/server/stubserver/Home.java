// Part of the backend stand-in (see StubServer): the class home page (getIndex) — the tiles'
// pictures, the banner and the praise lines of the seed, the class's latest photos and articles.
package stubserver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Home {
	private final List<Map<String, Object>> tops = new ArrayList<Map<String, Object>>();
	private final Map<String, List<Map<String, Object>>> banners = new LinkedHashMap<String, List<Map<String, Object>>>();
	public final Map<String, List<String>> praise;

	@SuppressWarnings("unchecked")
	Home(final StubServer server, Map<?, ?> seed) throws IOException {
		Map<String, Object> home = (Map<String, Object>) seed.get("home");
		for (Map<String, Object> top : (List<Map<String, Object>>) home.get("tops"))
			tops.add(picture(server, top));
		for (Map.Entry<String, List<Map<String, Object>>> e : ((Map<String, List<Map<String, Object>>>) home.get("banners")).entrySet()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : e.getValue())
				list.add(picture(server, b));
			banners.put(e.getKey(), list);
		}
		praise = (Map<String, List<String>>) home.get("praise");
		server.route("getIndex", r -> {
			Accounts.User me = r.user();
			String classId = r.get("classId");
			List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();
			for (int i = server.photos.size() - 1; i >= 0 && photos.size() < 30; i--) {
				Map<String, Object> p = new LinkedHashMap<String, Object>(server.photos.get(i));
				if (!classId.equals(String.valueOf(p.get("classId"))))
					continue;
				int photoId = ((Number) p.get("photoId")).intValue();
				p.put("praiseNum", server.comments.likes(11, photoId));
				p.put("isDigg", server.comments.liked(me.id, 11, photoId) ? 1 : 0);
				p.put("commentNum", server.comments.count(11, photoId));
				photos.add(p);
			}
			List<Map<String, Object>> articles = server.posts.articles(r.i("classId"), me);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("tops", tops);
			data.put("banners", banners.containsKey(classId) ? banners.get(classId) : new ArrayList<Object>());
			data.put("photos", photos);
			data.put("praise", praise.containsKey(classId) ? praise.get(classId) : new ArrayList<String>());
			data.put("articles", articles.subList(0, Math.min(3, articles.size())));
			return StubServer.ok("data", data);
		});
	}

	/** A seeded picture: its file (a PNG of one colour, each its own) is stored and served, its url made absolute. */
	private static Map<String, Object> picture(StubServer server, Map<String, Object> seeded) throws IOException {
		String url = (String) seeded.get("url");
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.getHSBColor(server.files.size() * 0.618f, 0.7f, 0.75f));
		g.fillRect(0, 0, 64, 32);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.files.put(url.substring(url.lastIndexOf('/') + 1), png.toByteArray());
		Map<String, Object> m = new LinkedHashMap<String, Object>(seeded);
		m.put("url", server.base() + url);
		return m;
	}
}
