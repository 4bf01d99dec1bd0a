/*
 * Drives the PartQuan circle screen: its header, post list, check-in, sort menu, tabs, picture
 * gallery, activities and the gallery timer. open() logs in, launches the screen with a title, a
 * circle id and the NAV tab JSON, then waits for the header, two posts and the check-in text.
 * Because pic_list, time and dot_pos are static, the @After method resets them so state from one
 * test cannot reach the next.
 */
package com.ci123.pregnancywap.partquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancywap.AppTestBase;
import com.ci123.pregnancywap.InnerWeb;
import com.ci123.pregnancywap.MyInner;
import com.ci123.pregnancywap.PostPublishNew;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.mywidget.MyViewPager;
import com.ci123.pregnancywap.ppt.QuanGallery;

import org.junit.After;
import org.junit.Test;

public class PartQuanTest extends AppTestBase {
	/**
	 * Three tabs as JSON, each with the URL and the title it shows.
	 */
	static final String NAV = "[{\"url\":\"http://m.example/brand/1.php\",\"title\":\"活动\"},"
			+ "{\"url\":\"http://m.example/brand/2.php\",\"title\":\"晒单\"},{\"url\":\"http://m.example/brand/3.php\",\"title\":\"问答\"}]";

	/** The gallery's timer outlives the screen; stopped here so no later test sees it flip. */
	@After
	public void stopTheGallery() {
		PartQuan.pic_list.clear();
		if (PartQuan.time != null) {
			PartQuan.time.cancel();
			PartQuan.time = null;
		}
	}

	private PartQuan open() {
		login("101");
		final PartQuan screen = launch(PartQuan.class, "title", "小熊奶粉妈妈圈", "qid", "20001", "nav", NAV);
		// All three parts load in the background, so open waits until the name, the two posts and
		// the check-in label have all arrived.
		waitUntil(() -> text(screen, R.id.quan_name).equals("小熊奶粉妈妈圈") && screen.adapter.getCount() == 2
				&& text(screen, R.id.quan_check_text).equals("打 卡"));
		return screen;
	}

	private String text(PartQuan screen, int id) {
		// Header views live inside the list, so they are searched from lv and not from the
		// activity.
		return ((TextView) screen.lv.findViewById(id)).getText().toString();
	}

	private String rowTitle(PartQuan screen, int row) {
		// Each call builds a fresh row view from the adapter, so it reflects the adapter's current
		// order.
		return ((TextView) screen.adapter.getView(row, null, screen.lv).findViewById(R.id.item_title)).getText().toString();
	}

	@Test
	public void showsTheCircleItsPostsAndSignsIn() {
		final PartQuan screen = open();
		assertEquals("帖子 2     粉丝 356", text(screen, R.id.quan_msg));
		assertEquals("我的积分 120", text(screen, R.id.my_msg));
		assertEquals(2, ((LinearLayout) screen.lv.findViewById(R.id.act_list)).getChildCount());
		assertEquals(2, ((LinearLayout) screen.lv.findViewById(R.id.ppt_dot2)).getChildCount());
		assertEquals("奶粉冲调的水温", rowTitle(screen, 0));

		screen.lv.findViewById(R.id.quan_check).performClick();
		// The check-in label changes at once; the points rise from 120 to 125 only after the
		// server answers.
		assertEquals("已打卡2天", text(screen, R.id.quan_check_text));
		waitUntil(() -> text(screen, R.id.my_msg).equals("我的积分 125"));

		screen.findViewById(R.id.top_title).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sort_type_layout).getVisibility());
		screen.findViewById(R.id.sort_new).performClick();
		// The newest-first order sends "order=lastdated", and the first row changes to the newest
		// post.
		waitUntil(() -> requested("order=lastdated") && rowTitle(screen, 0).equals("小熊奶粉试用感受"));

		View row = screen.adapter.getView(1, null, screen.lv);
		screen.lv.performItemClick(row, 2, 1);
		Intent post = nextStarted(screen);
		assertEquals(MyInner.class.getName(), post.getComponent().getClassName());
		// A tapped post opens MyInner with the post's view URL built from its id, here 8.
		assertEquals("http://baby.portal.example/yunqi/android5/qq_view.php?id=8", post.getStringExtra("url"));

		press(screen.findViewById(R.id.pub_btn));
		Intent editor = nextStarted(screen);
		assertEquals(PostPublishNew.class.getName(), editor.getComponent().getClassName());
		// The editor receives this circle's id and name, unlike the empty qid from PostListFirst.
		assertEquals("20001", editor.getStringExtra("qid"));
		assertEquals("小熊奶粉妈妈圈", editor.getStringExtra("qname"));
	}

	@Test
	public void tabsGalleryAdsAndActivitiesOpenTheirPages() {
		final PartQuan screen = open();
		MyViewPager pager = (MyViewPager) screen.findViewById(R.id.tabpager);
		screen.findViewById(R.id.part3).performClick();
		assertEquals(2, pager.getCurrentItem());
		// part3 is pager page 2 and shows the title of the second NAV entry.
		assertEquals("晒单", ((TextView) screen.findViewById(R.id.part3)).getText().toString());
		long now = SystemClock.uptimeMillis();
		// A leftward drag of about 290 px must not turn the page: this pager moves only through
		// its tab buttons.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 100, 0));
		waitUntil(() -> true);
		assertEquals(2, pager.getCurrentItem());
		screen.findViewById(R.id.home).performClick();
		assertEquals(0, pager.getCurrentItem());

		QuanGallery gallery = (QuanGallery) screen.lv.findViewById(R.id.myGallery);
		// A count of Integer.MAX_VALUE lets the gallery scroll on without end; dot_pos tracks
		// which picture is shown.
		assertEquals(Integer.MAX_VALUE, gallery.getAdapter().getCount());
		int dot = PartQuan.dot_pos;
		// A fling with negative x velocity moves one picture forward, and the mirrored fling moves
		// back, so dot_pos returns to where it started.
		gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0),
				MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 10, 0), -2000, 0);
		assertEquals(dot + 1, PartQuan.dot_pos);
		gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0),
				MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 300, 10, 0), 2000, 0);
		assertEquals(dot, PartQuan.dot_pos);
		// the served picture (150 px wide) in place of the placeholder (90 px)
		waitUntil(() -> ((BitmapDrawable) ((ImageView) gallery.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 150);

		// A gallery picture opens its ad URL in InnerWeb, while an activity row opens MyInner.
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		Intent ad = nextStarted(screen);
		assertEquals(InnerWeb.class.getName(), ad.getComponent().getClassName());
		assertEquals("http://m.example/ad/1.php", ad.getStringExtra("url"));

		((LinearLayout) screen.lv.findViewById(R.id.act_list)).getChildAt(1).performClick();
		Intent act = nextStarted(screen);
		assertEquals(MyInner.class.getName(), act.getComponent().getClassName());
		assertTrue(act.getStringExtra("url").endsWith("qq_view.php?id=3"));
	}

	@Test
	public void thePausedGalleryStopsTurning() throws Exception {
		PartQuan screen = open();
		assertTrue(PartQuan.pic_list.size() > 1 && PartQuan.time != null);
		// After onPause the timer must end itself at its next tick and stay ended.
		screen.onPause();
		// the timer's next tick cancels it; the message that tick sent starts no new one
		waitUntil(() -> PartQuan.time == null);
		// The extra wait checks that the message from that last tick did not start a new timer.
		Thread.sleep(100);
		waitUntil(() -> true);
		assertNull(PartQuan.time);
		// onResume starts a new timer.
		screen.onResume();
		assertNotNull(PartQuan.time);
	}
}
