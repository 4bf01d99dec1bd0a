/*
 * Tests the circle post list. PostList loads pages of posts from the url extra into a PullDownView
 * and first shows a cached JSON file named after "jsonname". It asks for later pages by a dated
 * value, or by lastid for the favourites list. A tapped post opens MyInner, and its id is added to
 * a viewed-history file whose entries turn titles grey. Publishing without a user leads to the
 * login page.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancywap.mywidget.PullDownView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PostListTest extends AppTestBase {
	/**
	 * limit=2 makes the first page hold two posts, so the footer has a third to fetch.
	 */
	static final String CIRCLE_URL = "http://api.example/ios/api/bbs_list_v2.php?user_id=5&cid=6&limit=2";

	private PostList open() {
		// jsonname 10001 names the cache file json10001.txt, and item_name becomes the screen
		// title.
		return launch(PostList.class, "qid", "10001", "jsonname", "10001", "item_name", "备孕交流", "url", CIRCLE_URL);
	}

	/**
	 * Builds a fresh row for the adapter position instead of reading a visible child, so rows off
	 * screen can be checked too.
	 */
	private String title(PostList screen, int row) {
		ListView list = ((PullDownView) screen.findViewById(R.id.listView1)).getListView();
		return ((TextView) screen.adapter.getView(row, null, list).findViewById(R.id.ItemTitle)).getText().toString().trim();
	}

	@Test
	public void showsTheCirclePagesOnAndOpensTheTappedPost() {
		login("101");
		final PostList screen = open();
		waitUntil(() -> screen.adapter != null && screen.adapter.getCount() == 2);
		assertEquals("备孕交流", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
		assertEquals("备孕三个月终于好孕了", title(screen, 0));

		((View) screen.findViewById(R.id.pulldown_footer_text).getParent()).performClick();
		waitUntil(() -> screen.adapter.getCount() == 3);
		// The next page asks for the circle by qid with a dated value taken from the loaded page.
		assertTrue(requested("qid=10001&dated=1765500000"));
		assertEquals("备孕期间可以喝咖啡吗", title(screen, 2));

		ListView list = ((PullDownView) screen.findViewById(R.id.listView1)).getListView();
		View row = list.getChildAt(1);
		// Row 1 is post id 2, so the post page gets post_id "2" and a qq_view.php url with id=2.
		list.performItemClick(row, 1, 1);
		Intent post = nextStarted(screen);
		assertEquals(MyInner.class.getName(), post.getComponent().getClassName());
		assertEquals("2", post.getStringExtra("post_id"));
		assertEquals("http://web.example/yunqi/android5/qq_view.php?id=2", post.getStringExtra("url"));
		// The id is added with a leading comma, and the tapped row's title turns wordgray2 at
		// once.
		assertTrue(screen.read("yunqi_seleted_id.txt").contains(",2"));
		assertEquals(screen.getResources().getColor(R.color.wordgray2), ((TextView) row.findViewById(R.id.ItemTitle)).getCurrentTextColor());
	}

	@Test
	public void showsTheCacheFirstThenTheServerListWithItsLineMarks() throws Exception {
		// Writes a one-post cache under the name jsonname 10001 selects, before the screen exists.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("json10001.txt", 0);
		out.write("{\"data\":[{\"id\":99,\"title\":\"缓存的帖子\"}]}".getBytes("UTF-8"));
		out.close();
		final PostList screen;
		synchronized (server) { // holds the server's answer back
			screen = launch(PostList.class, "qid", "10001", "jsonname", "10001", "item_name", "备孕交流");
			// The cached post is on screen right after launch while the held-back server answer
			// keeps probar1 visible.
			assertEquals(1, screen.adapter.getCount());
			assertEquals("缓存的帖子", title(screen, 0));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.probar1).getVisibility());
		}

		// The server list replaces the cached one entirely, growing to three posts with a new
		// first title.
		waitUntil(() -> screen.adapter.getCount() == 3 && !title(screen, 0).equals("缓存的帖子"));
		ListView list = ((PullDownView) screen.findViewById(R.id.listView1)).getListView();
		int[] lines = new int[3];
		for (int i = 0; i < 3; i++) {
			lines[i] = screen.adapter.getView(i, null, list).findViewById(R.id.line1).getVisibility();
		}
		// post_type 1, 0, 0: a line where the next post's type differs, and after the last
		assertEquals(View.VISIBLE, lines[0]);
		assertEquals(View.GONE, lines[1]);
		assertEquals(View.VISIBLE, lines[2]);
	}

	@Test
	public void pullingDownRefreshesTheList() {
		login("101");
		final PostList screen = open();
		waitUntil(() -> screen.adapter != null && screen.adapter.getCount() == 2);
		// A new post is published after the first load, so only a refresh can bring it in as the
		// first row.
		publish("102", "10001", "新来的备孕帖子", "刚发的一个帖子内容");

		pullDown(screen.findViewById(R.id.listView1));
		// The header text changes to "正在刷新..." as soon as the pull ends.
		assertEquals("正在刷新...", ((TextView) screen.findViewById(R.id.pulldown_header_text)).getText().toString());
		waitUntil(() -> title(screen, 0).equals("新来的备孕帖子"));
		// When done, the header text view stays VISIBLE but its parent is hidden, so the check
		// goes through the parent.
		waitUntil(() -> screen.findViewById(R.id.pulldown_header_text).getVisibility() == View.VISIBLE
				&& !((View) screen.findViewById(R.id.pulldown_header_text).getParent()).isShown());
	}

	@Test
	public void failedLoadsEndTheirLoadingAndALaterRefreshBuildsTheList() {
		// The server is down from launch, so the first load fails before any list is built.
		server.down = true;
		final PostList screen = open();
		waitUntil(() -> requested("bbs_list_v2.php"));
		final View header = (View) screen.findViewById(R.id.pulldown_header_text).getParent();
		pullDown(screen.findViewById(R.id.listView1));
		assertTrue(header.isShown());
		// A failed refresh shows "加载失败" and closes the header.
		waitUntil(() -> "加载失败".equals(lastToast()) && !header.isShown());

		// Once the server is back, a refresh alone builds the list that the failed launch never
		// made.
		server.down = false;
		pullDown(screen.findViewById(R.id.listView1));
		waitUntil(() -> screen.adapter != null && screen.adapter.getCount() == 2 && !header.isShown());
		assertEquals("备孕三个月终于好孕了", title(screen, 0));

		// A failed page load puts "更多" back and keeps the two posts.
		server.down = true;
		final TextView more = (TextView) screen.findViewById(R.id.pulldown_footer_text);
		((View) more.getParent()).performClick();
		assertEquals("加载中...", more.getText().toString());
		waitUntil(() -> more.getText().toString().equals("更多"));
		assertEquals(2, screen.adapter.getCount());
	}

	@Test
	public void collectListPagesByIdAndOpensFavourites() {
		login("101");
		// A favourites list: no qid, jsonname "collect" and limit=1, so one post per page.
		final PostList screen = launch(PostList.class, "jsonname", "collect", "item_name", "我的收藏",
				"url", "http://api.example/ios/api/adr_collect_list.php?user_id=101&limit=1");
		waitUntil(() -> screen.adapter != null && screen.adapter.getCount() == 1);
		assertEquals("四维彩超要提前预约吗", title(screen, 0));
		((View) screen.findViewById(R.id.pulldown_footer_text).getParent()).performClick();
		waitUntil(() -> screen.adapter.getCount() == 2);
		// The next page adds lastid=5, the id of the one favourite loaded so far, which opens
		// below as id=5.
		assertTrue(requested("adr_collect_list.php?user_id=101&limit=1&lastid=5"));
		assertEquals("叶酸吃哪种比较好", title(screen, 1));

		ListView list = ((PullDownView) screen.findViewById(R.id.listView1)).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A favourite opens with via=fav appended to its post url.
		assertEquals("http://web.example/yunqi/android5/qq_view.php?id=5&via=fav", nextStarted(screen).getStringExtra("url"));
	}

	@Test
	public void publishAsksForLoginWithoutAUser() {
		PostList screen = open();
		// With no user, pub_btn opens InnerWeb at R.string.login_url and finishes the list.
		press(screen.findViewById(R.id.pub_btn));
		Intent login = nextStarted(screen);
		assertEquals(InnerWeb.class.getName(), login.getComponent().getClassName());
		assertEquals(screen.getString(R.string.login_url), login.getStringExtra("url"));
		assertTrue(screen.isFinishing());

		login("101");
		screen = open();
		press(screen.findViewById(R.id.pub_btn));
		// With a user it opens PostPublishNew and passes the circle's qid.
		Intent editor = nextStarted(screen);
		assertEquals(PostPublishNew.class.getName(), editor.getComponent().getClassName());
		assertEquals("10001", editor.getStringExtra("qid"));
	}

	@Test
	public void viewedHistoryKeepsTheLastHundredPieces() {
		PostList screen = open();
		StringBuilder ids = new StringBuilder();
		// Builds "1,2,...,150," with a comma after every id, trailing one included.
		for (int i = 1; i <= 150; i++) {
			ids.append(i).append(',');
		}
		screen.save("yunqi_seleted_id.txt", ids.toString());
		String history = screen.read("yunqi_seleted_id.txt");
		// The ids 52 through 150 are 99 pieces, and the empty piece before the leading comma makes
		// the hundred kept.
		assertTrue(history.startsWith(",52,53,"));
		assertTrue(history.endsWith(",149,150"));
		// the kept pieces are written back, so the next read finds the same history
		assertEquals(history, screen.read("yunqi_seleted_id.txt"));
	}
}
