/*
 * Tests of class albums: browsing albums and photos, uploading from the phone's gallery, and
 * viewing, liking, saving and deleting photos, plus comments with replies and deletion. Helpers
 * seed the fake server with photos (photo), count an album's photos straight from server.photos
 * (inAlbum) and register a MediaStore provider (gallery) that the picker reads. inClass chooses
 * class 101 and gives only the teacher both class flags. Assertions compare the screens against
 * the server's current counts, not against fixed numbers, so photos that already exist do not
 * break them.
 */
package com.renrenor.homework;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hjq.permissions.Permission;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.activity.AllPingLunActivity;
import com.renrenor.homework.activity.ImageShowActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.PicListActivity;
import com.renrenor.homework.activity.PicTopActivity;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.bean.PicTopBean;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends AppTest {

	/** Logs in and picks class 101 on the home page (the teacher is its sure teacher and creator). */
	static void inClass(String user) throws Exception {
		loginAs(user);
		// Only the user named "teacher" gets true for both class flags; every other user gets
		// false.
		boolean teacher = user.equals("teacher");
		LoginSp.getInstance(RuntimeEnvironment.getApplication()).setClass(101, "三年级一班", teacher, teacher);
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8×8 bitmap compressed at quality 90 gives real JPEG bytes, so uploads and
		// byte-for-byte comparisons work on a valid image.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A photo the given user put into an album of class 101 from another phone. */
	static Map<String, Object> photo(String userId, int albumId) {
		// The server fills {uuid} and {ext} in the path template. Only the last segment, the
		// stored file name, is handed on to albums.add.
		String path = server.store("/uploads/honeybee/data/upload/photo/" + userId + "/{uuid}.{ext}", "a.jpg", jpeg());
		// Every seeded photo goes to class 101 with the album name 运动会. The returned map carries
		// the "photoId", "id" and "url" keys the tests read.
		return server.albums.add(server.accounts.users.get(userId), 101, albumId, path.substring(path.lastIndexOf('/') + 1), "运动会");
	}

	static int inAlbum(int albumId) {
		int n = 0;
		for (Map<String, Object> p : server.photos)
			n += ((Number) p.get("albumId")).intValue() == albumId ? 1 : 0;
		return n;
	}

	/** The phone's gallery (MediaStore) holds these pictures. */
	static String[] gallery(int n) throws Exception {
		// A single DATA column, holding each picture's file path.
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		String[] paths = new String[n];
		for (int i = 0; i < n; i++) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + i + ".jpg");
			// The files are written for real into the cache directory, so the picker and the
			// upload can read the paths it gets.
			Files.write(f.toPath(), jpeg());
			c.addRow(new Object[] { paths[i] = f.getPath() });
		}
		// The provider is registered under the "media" authority. Its query ignores every argument
		// and returns this same cursor each time, and the other operations do nothing.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return c; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		return paths;
	}

	@Test
	public void j16_albumsAndPhotos() throws Exception {
		photo("t1", 2);
		// Two photos by t1 in album 2; only that album's count is checked below.
		photo("t1", 2);
		inClass("parent");
		PicTopActivity top = start(PicTopActivity.class, new Intent());
		GridView grid = top.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("运动会", text(grid.getAdapter().getView(1, null, grid), R.id.item_pictop_name));
		// The expected count comes from the server, e.g. "2张" when album 2 holds two photos.
		assertEquals(inAlbum(2) + "张", text(grid.getAdapter().getView(1, null, grid), R.id.item_pictop_num));
		// Position 1 is the album named 运动会, album 2.
		grid.performItemClick(null, 1, 1);
		PicListActivity list = start(PicListActivity.class, started(top));
		GridView photos = ((PullToRefreshGridView) list.findViewById(R.id.pullgrid)).getRefreshableView();
		waitFor(() -> photos.getAdapter().getCount() == inAlbum(2));
		photos.performItemClick(null, 0, 0);
		Intent show = started(list);
		assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
		// The viewer gets the whole album as its "imagelist" extra, not just the photo that was
		// clicked.
		assertEquals(inAlbum(2), ((ArrayList<PhotoPic>) show.getSerializableExtra("imagelist")).size());
	}

	@Test
	public void j17_uploadToAlbum() throws Exception {
		gallery(3);
		inClass("teacher");
		// Storage permission is granted before the upload button is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.STORAGE);
		int before = inAlbum(1);
		ActivityController<PicListActivity> list = Robolectric.buildActivity(PicListActivity.class,
				new Intent().putExtra("topBean", JsonUtil.parseJson("{id:1,name:'班级相册'}", PicTopBean.class))).setup();
		click(list.get(), R.id.title_right_text);
		HomeworkBase.pickIn(list, 3);
		// The server already holds all three new photos when pickIn returns; only the grid is
		// waited for.
		assertEquals(before + 3, inAlbum(1));
		GridView photos = ((PullToRefreshGridView) list.get().findViewById(R.id.pullgrid)).getRefreshableView();
		waitFor(() -> photos.getAdapter().getCount() == before + 3);
		Map<String, Object> last = server.photos.get(server.photos.size() - 1);
		assertEquals("t1", last.get("userId"));
		// The last photo stored must point at a file the server actually holds.
		assertNotNull(server.file((String) last.get("url")));
		// 首页的添加照片格（不足4张时才有）：传完回到同一个首页，首页重新取照片
		server.photos.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.CAMERA);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		GridView tiles = main.get().findViewById(R.id.fragment_home_gridView);
		// A count of 1 means no photos, only the add tile.
		waitFor(() -> tiles.getAdapter().getCount() == 1);
		tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.item_home_gride_Iv).performClick();
		HomeworkBase.pickIn(main, 1);
		// 2 is the single uploaded photo plus the add tile, which stays while there are fewer than
		// four photos.
		waitFor(() -> tiles.getAdapter().getCount() == 2);
	}

	/** Opens album 2 and its first photo in the viewer. */
	private static ImageShowActivity viewFirst() throws Exception {
		PicListActivity list = start(PicListActivity.class,
				new Intent().putExtra("topBean", JsonUtil.parseJson("{id:2,name:'运动会'}", PicTopBean.class)));
		GridView photos = ((PullToRefreshGridView) list.findViewById(R.id.pullgrid)).getRefreshableView();
		waitFor(() -> photos.getAdapter().getCount() == inAlbum(2));
		photos.performItemClick(null, 0, 0);
		return start(ImageShowActivity.class, copy(started(list)));
	}

	@Test
	public void j18_viewLikeSaveDelete() throws Exception {
		photo("t1", 2);
		Map<String, Object> p = photo("t1", 2);
		int photoId = (Integer) p.get("photoId");
		inClass("parent");
		ImageShowActivity show = viewFirst();
		// The parent sees no delete button on a photo t1 uploaded.
		assertEquals(View.GONE, show.findViewById(R.id.photo_delete).getVisibility());
		show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));// 音量键不关看图
		assertFalse(show.isFinishing());
		click(show, R.id.photo_zan);
		// The like count on the button goes from empty to 1. The server records the like under
		// object type 11, the photo type used throughout this file.
		waitFor(() -> text(show.getWindow().getDecorView(), R.id.photo_zan).equals("1"));
		assertTrue(server.comments.liked("p1", 11, photoId));
		String url = (String) p.get("url");
		// Saving copies the picture out of ImageLoader's disk cache, so the test waits until the
		// cached file exists.
		waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url) != null && ImageLoader.getInstance().getDiskCache().get(url).exists());
		click(show, R.id.photo_down);
		// With external storage not mounted, saving fails with this toast; the next line mounts
		// it.
		assertEquals("存储卡错误，保存失败", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(show, R.id.photo_down);
		assertEquals("保存成功", toast());
		// The saved file takes the last segment of the URL as its name under
		// MyApplication.app_img, and its bytes must equal the server's copy.
		File saved = new File(MyApplication.app_img + url.substring(url.lastIndexOf('/') + 1));
		assertArrayEquals(server.file(url), Files.readAllBytes(saved.toPath()));

		// As the teacher, who uploaded the photos, the delete button is present.
		inClass("teacher");
		ImageShowActivity mine = viewFirst();
		int before = inAlbum(2);
		click(mine, R.id.photo_delete);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_ok).performClick();
		// PicListActivity.adapter is static, so the album list behind the viewer can be checked
		// from here.
		waitFor(() -> PicListActivity.adapter.getCount() == before - 1);
		assertEquals(before - 1, inAlbum(2));
		assertEquals("0", text(mine.getWindow().getDecorView(), R.id.photo_zan)); // 删掉第一张：栏目换成新的第一张
		click(mine, R.id.photo_delete); // 删掉最后一张：相册里也没了
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_ok).performClick();
		waitFor(() -> inAlbum(2) == before - 2 && PicListActivity.adapter.getCount() == before - 2);
	}

	/** The comment list of the screen, the pull-to-refresh header counted as row 0. */
	private static ListView comments(AllPingLunActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pinglun_listview)).getRefreshableView();
	}

	private static void send(AllPingLunActivity a, String text) {
		((EditText) a.findViewById(R.id.et_message)).setText(text);
		click(a, R.id.send_Bt);
	}

	@Test
	public void j19_commentReplyDelete() throws Exception {
		photo("t1", 2);
		int photoId = (Integer) photo("t1", 2).get("photoId");
		inClass("parent");
		((ViewPager) viewFirst().findViewById(R.id.pager)).setCurrentItem(1); // 之前看过第二张
		ImageShowActivity show = viewFirst();
		// The title's right text opens the comment screen for the photo shown.
		click(show, R.id.title_right_text);
		Intent open = started(show);
		AllPingLunActivity mine = start(AllPingLunActivity.class, open);
		send(mine, "拍得真好");
		// The count on the viewer, which is still open, updates after a comment is sent elsewhere.
		waitFor(() -> text(show.getWindow().getDecorView(), R.id.title_right_text).equals("1条评论"));
		assertEquals(1, server.comments.count(11, photoId));
		// Row 1, because the pull-to-refresh header is row 0.
		assertEquals("拍得真好", text(comments(mine).getAdapter().getView(1, null, null), R.id.item_pinglun_contentTv));

		inClass("teacher");
		// The same intent is reused, so the teacher opens the comments of the same photo.
		AllPingLunActivity teacher = start(AllPingLunActivity.class, open);
		// The counts checked on this screen include the header row.
		waitFor(() -> comments(teacher).getAdapter().getCount() == 3);
		// Clicking the parent's comment makes the next send a reply to that comment, so the new
		// comment's toUserId is p1.
		comments(teacher).performItemClick(null, 1, 0);
		send(teacher, "谢谢");
		waitFor(() -> server.comments.count(11, photoId) == 2);
		assertEquals("p1", server.comments.all.get(server.comments.all.size() - 1).get("toUserId"));

		inClass("parent");
		AllPingLunActivity again = start(AllPingLunActivity.class, open);
		waitFor(() -> comments(again).getAdapter().getCount() == 4);
		// Newer comments sit higher, so row 2 is the parent's own 拍得真好 comment. The remaining
		// comment is the teacher's 谢谢.
		comments(again).getAdapter().getView(2, null, null).findViewById(R.id.item_pinglun_delet).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_ok).performClick();
		waitFor(() -> comments(again).getAdapter().getCount() == 3);
		// The list stays visible while one comment is left.
		assertEquals(View.VISIBLE, again.findViewById(R.id.pinglun_listview).getVisibility());
		assertEquals(1, server.comments.count(11, photoId));
		assertEquals("谢谢", server.comments.all.get(server.comments.all.size() - 1).get("content"));
	}

	@Test
	public void openedFromMessageOrDeleted() throws Exception {
		Map<String, Object> p = photo("t1", 2);
		inClass("parent");
		viewFirst(); // an album seen before
		// type 1 marks a screen opened from a message. objId is the photoId and currObjId is the
		// photo's own id.
		AllPingLunActivity fromMessage = start(AllPingLunActivity.class, new Intent().putExtra("objType", 11).putExtra("type", 1)
				.putExtra("objId", (Integer) p.get("photoId")).putExtra("currObjId", (Integer) p.get("id")));
		click(fromMessage, R.id.title_right_text);
		ImageShowActivity one = start(ImageShowActivity.class, started(fromMessage));
		// Opened this way, the viewer holds only this one photo, so its title reads 1/1.
		waitFor(() -> text(one.getWindow().getDecorView(), R.id.title_text).equals("1/1"));
		AllPingLunActivity a = start(AllPingLunActivity.class, new Intent().putExtra("objType", 11)
				.putExtra("objId", (Integer) p.get("photoId")).putExtra("currObjId", (Integer) p.get("id")));
		// A comment of whitespace only is refused without reaching the server.
		send(a, " ");
		assertEquals("不能发送空白消息", toast());
		server.photos.remove(p); // deleted while the parent writes
		send(a, "好");
		// The photo is gone from the server when the second comment is sent, which gives this
		// toast.
		waitFor(() -> "内容已被删除".equals(toast()));
		ImageShowActivity show = start(ImageShowActivity.class, new Intent().putExtra("type", 1).putExtra("currObjId", (Integer) p.get("id")));
		// A viewer opened from a message for a deleted photo finishes by itself.
		waitFor(show::isFinishing);
	}
}
