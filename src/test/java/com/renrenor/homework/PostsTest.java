/*
 * Tests of talks (说说) and articles on the home screen: writing them with pictures, drafts and
 * refusal of empty input, likes, comments and replies, deletion, and the H5 article page with its
 * jsObj bridge. Posts are seeded either through the API helpers or by driving the writer screens.
 * The feed is then searched by text, so each test adds System.nanoTime to its content to find its
 * own post among others the server holds. Server lists are appended to, so last gives the newest
 * entry.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.hjq.permissions.Permission;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.ShuoShuoDetailActivity;
import com.renrenor.homework.activity.WenzhangListActivity;
import com.renrenor.homework.activity.WriteShuoShuoActivity;
import com.renrenor.homework.activity.WriteWenzhangActivity;
import com.renrenor.homework.fragment.HomeFragment;
import com.renrenor.homework.tools.LoginSp;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.renrenor.homework.HomeTest.api;
import static com.renrenor.homework.HomeTest.home;
import static com.renrenor.homework.HomeTest.inFeed;
import static com.renrenor.homework.HomeTest.item;
import static com.renrenor.homework.HomeTest.shown;
import static com.renrenor.homework.HomeTest.talk;
import static com.renrenor.homework.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostsTest extends HomeworkBase {
	/** A writer's + tile → 相册: two pictures of the gallery, picked and handed back to the writer. */
	static void pickTwo(ActivityController<?> writer) throws Exception {
		gallery(2);
		grant(Permission.Group.STORAGE);
		// Cell 0 of the writer's grid is the + tile, which opens the popup with the gallery
		// button.
		cell((GridView) writer.get().findViewById(R.id.writewenzhang_grid), 0).findViewById(R.id.item_createjob_img).performClick();
		popupClick(R.id.btn_pop_gallery);
		pickIn(writer, 2);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The home feed's item that shows this post, once the feed has it. */
	static View postView(MainActivity a, String content) throws Exception {
		waitFor(() -> inFeed(content));
		ListView feed = (ListView) a.findViewById(R.id.fragment_home_list);
		// Finds the row by its content text. The wait above makes sure indexOf does not return -1.
		return item(feed, texts(feed, R.id.item_shuoshuo_contentTv).indexOf(content));
	}

	/** Opens a post of the home feed in its detail screen, its comments loaded. */
	static ShuoShuoDetailActivity open(MainActivity a, String content) throws Exception {
		postView(a, content).performClick();
		ShuoShuoDetailActivity d = start(ShuoShuoDetailActivity.class, started(a));
		// The progress view is hidden once the detail screen has loaded its data.
		waitFor(() -> d.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
		return d;
	}

	static Map<String, Object> last(List<Map<String, Object>> list) {
		return list.get(list.size() - 1);
	}

	/** Publishes an article in class 101 as the logged-in user; answers its id. */
	static int article(String title, String text) throws Exception {
		api("publish_article.do", "classId=101&auth=0&noComment=0&noReproduced=0&title=" + title + "&articleText=" + text);
		// The new article's id is read from the last entry of server.posts.articles.
		return (Integer) last(server.posts.articles).get("id");
	}

	@Test
	public void j13_postWithPicture() throws Exception {
		MainActivity a = home("parent");
		click(a, R.id.fragment_home_shuoshuo_write);
		IntentForResult write = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<WriteShuoShuoActivity> c = Robolectric.buildActivity(WriteShuoShuoActivity.class, write.intent).setup();
		assertEquals("温馨提示：说说将发到三年级一班", shown(c.get(), R.id.writewenzhang_class_text));
		String content = "家长的说说 " + System.nanoTime();
		type(c.get(), R.id.writewenzhang_content, content);
		pickTwo(c);
		// The typed content must survive the trip through the picker.
		assertEquals(content, shown(c.get(), R.id.writewenzhang_content));
		click(c.get(), R.id.title_right_text);
		waitFor(c.get()::isFinishing);
		assertEquals("发布成功", toast());
		Map<String, Object> talk = last(server.posts.talks);
		assertEquals(content, talk.get("content"));
		assertEquals(101, talk.get("classId"));
		// Both pictures are uploaded with the talk, and the second one must name a file the server
		// stored.
		assertEquals(2, ((List<?>) talk.get("imgs")).size());
		assertNotNull(server.file((String) ((List<?>) talk.get("imgs")).get(1)));
		// RESULT_OK fed back to the home screen makes it reload the feed, where the new talk must
		// appear.
		shadowOf(a).callOnActivityResult(write.requestCode, Activity.RESULT_OK, null);
		postView(a, content);
		// 学生没有写说说的入口
		assertEquals(View.INVISIBLE, home("student").findViewById(R.id.fragment_home_shuoshuo_write).getVisibility());
	}

	@Test
	public void writersKeepDraftsAndRefuseEmptyPosts() throws Exception {
		loginAs("parent");
		ActivityController<WriteShuoShuoActivity> c = Robolectric.buildActivity(WriteShuoShuoActivity.class).setup();
		WriteShuoShuoActivity w = c.get();
		click(w, R.id.title_right_text);
		// With no content and no pictures, sending is refused.
		assertEquals("内容或图片不能为空", toast());
		type(w, R.id.writewenzhang_content, "草稿");
		pickTwo(c);
		click(w, R.id.title_back);
		popupClick(R.id.btn_pop_ok); // 保存草稿
		assertTrue(w.isFinishing());
		WriteShuoShuoActivity again = start(WriteShuoShuoActivity.class, new Intent());
		assertEquals("草稿", shown(again, R.id.writewenzhang_content));
		// 3 is the two pictures of the draft plus the + tile.
		assertEquals(3, ((GridView) again.findViewById(R.id.writewenzhang_grid)).getCount());
		// 预览里删光图片，再存草稿：重开时没有图片
		shadowOf(again).callOnActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("piclist", new ArrayList<String>()));
		click(again, R.id.title_back);
		popupClick(R.id.btn_pop_ok);
		again = start(WriteShuoShuoActivity.class, new Intent());
		// Only the + tile is left.
		assertEquals(1, ((GridView) again.findViewById(R.id.writewenzhang_grid)).getCount());
		click(again, R.id.title_back);
		popupClick(R.id.btn_pop_no); // 删除草稿
		// After the draft is deleted, the writer opens empty.
		assertEquals("", shown(start(WriteShuoShuoActivity.class, new Intent()), R.id.writewenzhang_content));

		WriteWenzhangActivity article = start(WriteWenzhangActivity.class, new Intent());
		type(article, R.id.writewenzhang_title, "标题");
		click(article, R.id.title_right_text);
		// A title alone is refused because the body is empty.
		assertEquals("正文不能为空", toast());
		type(article, R.id.writewenzhang_title, "");
		type(article, R.id.writewenzhang_content, "正文");
		click(article, R.id.title_right_text);
		// A body alone is refused because the title is empty.
		assertEquals("标题不能为空", toast());
		click(article, R.id.title_back);
		popupClick(R.id.btn_pop_ok);
		// The article draft is saved even with an empty title, and the body comes back on
		// reopening.
		assertEquals("正文", shown(start(WriteWenzhangActivity.class, new Intent()), R.id.writewenzhang_content));
	}

	@Test
	public void j14_feedLikeUnlikeDelete() throws Exception {
		loginAs("parent");
		String content = "点赞的说说 " + System.nanoTime();
		int id = talk(101, content);
		MainActivity t = home("teacher");
		// The teacher likes the parent's talk from the home feed.
		postView(t, content).findViewById(R.id.item_shuoshuo_zan).performClick();
		waitFor(() -> "1".equals(text(postView(t, content), R.id.item_shuoshuo_zan)));
		// Likes on talks are recorded under object type 32.
		assertTrue(server.comments.liked("t1", 32, id));
		assertEquals("王老师", text(postView(t, content), R.id.item_shuoshuo_zanPersonTv));
		postView(t, content).findViewById(R.id.item_shuoshuo_zan).performClick();
		// A second tap on the same button takes the like back.
		waitFor(() -> "0".equals(text(postView(t, content), R.id.item_shuoshuo_zan)));
		assertFalse(server.comments.liked("t1", 32, id));
		// 作者点自己的评论删掉它，再删掉说说，两边的列表都没有了
		loginAs("parent");
		// For a talk, objId and currObjId are both the talk's id.
		api("send_comment.do", "classId=101&objType=32&objId=" + id + "&currObjId=" + id + "&content=自己的评论");
		MainActivity p = home("parent");
		// The author taps their own comment line in the feed, which offers to delete it.
		postView(p, content).findViewById(R.id.item_homeshuoshuo_pinglunTv).performClick();
		popupClick(R.id.btn_pop_ok);
		waitFor(() -> "0".equals(text(postView(p, content), R.id.item_shuoshuo_pinglunnum)));
		assertEquals(0, server.comments.count(32, id));
		postView(p, content).findViewById(R.id.item_shuoshuo_delete).performClick();
		popupClick(R.id.btn_pop_ok);
		waitFor(() -> !inFeed(content));
		assertFalse(server.posts.talks.stream().anyMatch(x -> x.get("id").equals(id)));
		home("teacher");
		// The static feed adapter must have its list before absence is checked; otherwise inFeed
		// would be false before anything had loaded.
		waitFor(() -> HomeFragment.shuoShuoAdapter.getList() != null);
		assertFalse(inFeed(content));
	}

	@Test
	public void j15_commentReplyDelete() throws Exception {
		loginAs("parent");
		String content = "评论的说说 " + System.nanoTime();
		int id = talk(101, content);
		ShuoShuoDetailActivity d = open(home("teacher"), content);
		type(d, R.id.et_message, "写得好");
		click(d, R.id.send_Bt);
		// The comment count on the detail screen updates once the comment is stored.
		waitFor(() -> "1".equals(shown(d, R.id.item_shuoshuo_pinglunnum)));
		assertEquals(1, server.comments.count(32, id));
		// 家长在首页点老师的那行评论：详情里回复它
		MainActivity m = home("parent");
		// Tapping the teacher's comment line opens the detail screen set up to reply to that
		// comment.
		postView(m, content).findViewById(R.id.item_homeshuoshuo_pinglunTv).performClick();
		ShuoShuoDetailActivity p = start(ShuoShuoDetailActivity.class, started(m));
		ListView comments = (ListView) p.findViewById(R.id.listview);
		waitFor(() -> comments.getAdapter().getCount() == 1);
		// The hint is checked only after 200 ms of main-looper time, so any posted work that sets
		// it has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("回复给王老师", ((EditText) p.findViewById(R.id.et_message)).getHint().toString());
		type(p, R.id.et_message, "谢谢老师");
		click(p, R.id.send_Bt);
		// A reply shows with the prefix 回复王老师:, and the newest comment sits at row 0.
		waitFor(() -> "回复王老师:谢谢老师".equals(text(item(comments, 0), R.id.item_pinglun_contentTv)));
		assertEquals(2, server.comments.count(32, id));
		assertEquals("王老师", last(server.comments.all).get("toUserName"));
		// 删掉自己的回复
		item(comments, 0).findViewById(R.id.item_pinglun_delet).performClick();
		popupClick(R.id.btn_pop_ok);
		waitFor(() -> comments.getAdapter().getCount() == 1);
		assertEquals(1, server.comments.count(32, id));
		// 从消息打开（type 1）：发出的回复和评论也到列表顶上
		ShuoShuoDetailActivity q = start(ShuoShuoDetailActivity.class, new Intent().putExtra("type", 1).putExtra("talkId", id));
		ListView own = (ListView) q.findViewById(R.id.listview);
		// The wait covers both the talk itself and its single comment.
		waitFor(() -> q.getShuoshuo() != null && own.getAdapter().getCount() == 1);
		// Tapping row 0, the teacher's comment, makes the next send a reply.
		own.performItemClick(null, 0, 0);
		type(q, R.id.et_message, "好的");
		click(q, R.id.send_Bt);
		waitFor(() -> "回复王老师:好的".equals(text(item(own, 0), R.id.item_pinglun_contentTv)));
		type(q, R.id.et_message, "再说一句");
		click(q, R.id.send_Bt);
		// The send after a reply is a plain comment without a prefix, so the reply target does not
		// carry over to the next send.
		waitFor(() -> "再说一句".equals(text(item(own, 0), R.id.item_pinglun_contentTv)));
	}

	@Test
	public void detailRefusesBlankCommentsAndLeavesADeletedPost() throws Exception {
		loginAs("parent");
		String content = "要删的说说 " + System.nanoTime();
		int id = talk(101, content);
		MainActivity t = home("teacher");
		ShuoShuoDetailActivity d = open(t, content);
		// An empty input is refused before anything is sent.
		click(d, R.id.send_Bt);
		assertEquals("不能发送空白消息", toast());
		loginAs("parent");
		api("del_talkshow.do", "talkShowId=" + id);
		loginAs("teacher");
		ShuoShuoDetailActivity gone = start(ShuoShuoDetailActivity.class,
				new Intent().putExtra("type", 1).putExtra("talkId", id));
		// Opened from a message for a talk the parent has deleted, the detail screen finishes by
		// itself and shows a toast.
		waitFor(gone::isFinishing);
		assertEquals("内容已被删除", toast());
	}

	@Test
	public void j11_readLikeAndDeleteArticles() throws Exception {
		loginAs("parent");
		String title = "家长的文章 " + System.nanoTime();
		int id = article(title, "读书的乐趣");
		MainActivity t = home("teacher");
		ListView articles = (ListView) t.findViewById(R.id.fragment_home_list2);
		item(articles, texts(articles, R.id.item_homewenzhang_title).indexOf(title)).performClick();
		Intent page = started(t);
		String sid = LoginSp.getInstance(t).getLoginInfo().getJsessionId();
		// Unlike the notice URL, the article URL carries only the article id and the session id.
		String url = server.base() + "estarfe/js/app/bbh/index.html#/article/" + id + "/" + sid;
		assertEquals(url, page.getStringExtra("url"));
		H5DetailActivity h = start(H5DetailActivity.class, page);
		assertEquals(url, shadowOf((WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
		// The H5 article page the server serves calls jsObj.succeed, the bridge invoked by hand
		// below.
		assertTrue(post("h5/article", "").contains("jsObj.succeed"));
		// 更多 → 文章列表，点赞
		click(t, R.id.fragment_home_wenzhangmore);
		WenzhangListActivity l = start(WenzhangListActivity.class, started(t));
		ListView list = ((PullToRefreshListView) l.findViewById(R.id.layout_inform_list)).getRefreshableView();
		waitFor(() -> texts(list, R.id.item_wenzhang_title).contains(title));
		int pos = texts(list, R.id.item_wenzhang_title).indexOf(title);
		item(list, pos).findViewById(R.id.item_wenzhang_zan).performClick();
		waitFor(() -> "1".equals(text(item(list, pos), R.id.item_wenzhang_zan)));
		// Likes on articles are recorded under object type 3.
		assertTrue(server.comments.liked("t1", 3, id));
		// 老师在文章页上点"删除文章"：页面调接口，再经 jsObj 通知 app，首页重新加载
		api("del_article.do", "articleId=" + id);
		Object bridge = shadowOf((WebView) h.findViewById(R.id.webview)).getJavascriptInterface("jsObj");
		// getMethod finds only public methods. setAccessible lets invoke work even when the bridge
		// object's class is not public.
		Method succeed = bridge.getClass().getMethod("succeed", String.class);
		succeed.setAccessible(true);
		succeed.invoke(bridge, "{\"msgType\":\"deleteArticle\"}");
		// The deleteArticle message finishes the page at once.
		assertTrue(h.isFinishing());
		// The page's result code is forwarded to the home screen, which then reloads its article
		// list.
		shadowOf(t).receiveResult(page, shadowOf(h).getResultCode(), null);
		waitFor(() -> !texts(articles, R.id.item_homewenzhang_title).contains(title));
	}

	@Test
	public void j12_writeArticle() throws Exception {
		MainActivity t = home("teacher");
		click(t, R.id.fragment_home_wenzhangmore);
		Intent more = started(t);
		WenzhangListActivity l = start(WenzhangListActivity.class, more);
		click(l, R.id.title_right_text);
		IntentForResult write = shadowOf(l).getNextStartedActivityForResult();
		ActivityController<WriteWenzhangActivity> c = Robolectric.buildActivity(WriteWenzhangActivity.class, write.intent).setup();
		String title = "老师的文章 " + System.nanoTime();
		type(c.get(), R.id.writewenzhang_title, title);
		type(c.get(), R.id.writewenzhang_content, "第一段\n第二段");
		pickTwo(c);
		assertEquals(title, shown(c.get(), R.id.writewenzhang_title));
		click(c.get(), R.id.title_right_text);
		waitFor(c.get()::isFinishing);
		assertEquals("发布成功", toast());
		Map<String, Object> article = last(server.posts.articles);
		assertEquals(title, article.get("title"));
		// Line breaks in the body are stored as <br/>, and the picture tags follow the text.
		assertTrue(((String) article.get("content")).startsWith("第一段<br/>第二段<img"));
		assertEquals(2, ((List<?>) article.get("imageUrls")).size());
		assertNotNull(server.file((String) ((List<?>) article.get("imageUrls")).get(1)));
		// 列表刷新后有这篇；回到首页，前3篇里也有
		shadowOf(l).callOnActivityResult(write.requestCode, Activity.RESULT_OK, null);
		ListView list = ((PullToRefreshListView) l.findViewById(R.id.layout_inform_list)).getRefreshableView();
		waitFor(() -> texts(list, R.id.item_wenzhang_title).contains(title));
		l.finish();
		// Forwarding the finished list's result to the home screen makes the home screen's own
		// article list include the new one, checked without waiting.
		shadowOf(t).receiveResult(more, Activity.RESULT_OK, shadowOf(l).getResultIntent());
		assertTrue(texts((ListView) t.findViewById(R.id.fragment_home_list2), R.id.item_homewenzhang_title).contains(title));
	}
}
