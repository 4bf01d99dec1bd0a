/*
 * Drives PostListFirst, a ViewPager of pull-to-refresh post lists that opens on the same-due-date
 * tab. The tests load the list from the server and from a cached file, open a tapped post and the
 * editor, and make refresh and load-more fail. The two private helpers find the page on screen by
 * its position and the ListView inside its PullDownView.
 */
package com.ci123.pregnancywap.navtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancywap.AppTestBase;
import com.ci123.pregnancywap.MyInner;
import com.ci123.pregnancywap.PostPublishNew;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.mywidget.PullDownView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PostListFirstTest extends AppTestBase {

	@Test
	public void opensOnTheSameAgeTabListsItAndOpensATappedPost() {
		PostListFirst screen = launch(PostListFirst.class, "yunqi_id", "101", "birthday", "2027-03-01",
				"url", "http://www.forum.example/ios/api/get_user_bid.php?birthday=2027-03-01");
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// With a birthday given, the screen opens on page 2, the same-due-date tab.
		assertEquals(2, pager.getCurrentItem());
		waitUntil(() -> list(pager) != null && list(pager).getAdapter() != null && list(pager).getAdapter().getCount() > 1);
		ListView list = list(pager);
		// the posts of users due on 2027-03-01, newest first, and the footer
		assertEquals(7, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("备孕三个月终于好孕了", ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString().trim());
		list.performItemClick(row, 0, 0);
		Intent post = nextStarted(screen);
		assertEquals(MyInner.class.getName(), post.getComponent().getClassName());
		// A tapped row opens MyInner with that post's id as "post_id".
		assertEquals("1", post.getStringExtra("post_id"));

		press(screen.findViewById(R.id.pub_btn));
		Intent editor = nextStarted(screen);
		assertEquals(PostPublishNew.class.getName(), editor.getComponent().getClassName());
		// From this list the editor gets an empty "qid", so no circle is preset.
		assertEquals("", editor.getStringExtra("qid"));
	}

	@Test
	public void anEmptyCacheGivesWayToPostsAndFailedLoadsEndTheirLoading() throws Exception {
		// A cached list with no posts is written first. The fetched posts must replace it and hide
		// the load_none view.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("jsonsameage.txt", 0);
		out.write("{\"data\":[]}".getBytes("UTF-8"));
		out.close();
		PostListFirst screen = launch(PostListFirst.class, "yunqi_id", "101", "birthday", "2027-03-01",
				"url", "http://www.forum.example/ios/api/get_user_bid.php?birthday=2027-03-01");
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		waitUntil(() -> list(pager) != null && list(pager).getAdapter() != null && list(pager).getAdapter().getCount() > 1);
		assertEquals(View.GONE, page(pager).findViewById(R.id.load_none).getVisibility());
		assertEquals(View.VISIBLE, list(pager).getVisibility());

		// From here the server fails every request, so both loads below end in errors.
		server.down = true;
		PullDownView pull = (PullDownView) page(pager).findViewById(R.id.listView1);
		final View header = (View) pull.findViewById(R.id.pulldown_header_text).getParent();
		// The header shows while the refresh runs and must hide again once the failed load ends.
		pullDown(pull);
		assertTrue(header.isShown());
		waitUntil(() -> !header.isShown());

		final TextView more = (TextView) pull.findViewById(R.id.pulldown_footer_text);
		((View) more.getParent()).performClick();
		assertEquals("加载中...", more.getText().toString());
		waitUntil(() -> more.getText().toString().equals("更多"));
	}

	private View page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page on screen is the child whose left edge matches the pager's scroll offset.
			if (page.getLeft() == pager.getScrollX()) {
				return page;
			}
		}
		return null;
	}

	private ListView list(ViewPager pager) {
		View page = page(pager);
		// The ListView is child 1 of the PullDownView; returns null until the page has been laid
		// out.
		return page == null ? null : (ListView) ((ViewGroup) page.findViewById(R.id.listView1)).getChildAt(1);
	}
}
