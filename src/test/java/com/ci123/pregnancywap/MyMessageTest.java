/*
 * Tests the message screen, which has two PullDownView lists: reply notices in frame1 and
 * listView1, and letters in frame2 and listView2. The screen switches between the tabs, refreshes
 * and pages the notices, and marks read items through adr_msg_clear.php. It also updates the
 * reminder on the home-screen widget. Notices are seeded by posting a reply through UploadUtil
 * before launch, so the post's author has something unread.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ci123.pregnancywap.Utils.UploadUtil;
import com.ci123.pregnancywap.mywidget.PullDownView;
import com.ci123.pregnancywap.windowtool.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class MyMessageTest extends AppTestBase {

	/**
	 * PullDownView wraps the real ListView that holds the rows and the footer.
	 */
	private ListView list(MyMessage screen, int id) {
		return ((PullDownView) screen.findViewById(id)).getListView();
	}

	private String text(MyMessage screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A reply by the user to the post, which gives the post's author a reply notice. */
	private void reply(String uid, String postId) {
		Map<String, String> reply = new HashMap<String, String>();
		reply.put("o_user_id", uid);
		reply.put("post_id", postId);
		reply.put("to_reply_id", "0");
		reply.put("content", "多吃苏打饼干");
		// Sends the reply form with an empty file list straight to the reply endpoint, before any
		// screen exists.
		UploadUtil.upload("http://www.babyforum.example/ios/api/adr_reply_add_v2.php", reply, new ArrayList<String>());
	}

	@Test
	public void listsReplyNoticesAndLettersNewestFirst() {
		// User 102 replies to post 5, so user 101 logs in with unread reply notices.
		reply("102", "5");
		login("101");
		final MyMessage screen = launch(MyMessage.class);
		// Both adapters are created only when their loads finish, so the null checks come before
		// any count.
		waitUntil(() -> screen.adapter_msg != null && screen.adapter_letter != null && screen.adapter_letter.getCount() == 2);
		assertEquals(2, screen.adapter_msg.getCount());
		// The post_num badge shows the notice count as text.
		assertEquals("2", text(screen, R.id.post_num));
		// unread letters open the letters tab, and reading them marks them read
		assertEquals(View.VISIBLE, screen.findViewById(R.id.frame2).getVisibility());
		// Opening the letters tab marks letters read with site=2 and type=2 for the current user
		// id.
		waitUntil(() -> requested("adr_msg_clear.php?site=2&type=2&o_user_id=101"));
		View letter = screen.adapter_letter.getView(0, null, list(screen, R.id.listView2));
		assertEquals("您的帖子被推荐到首页", ((TextView) letter.findViewById(R.id.ItemTitle)).getText().toString());

		// message_left switches to the notices tab.
		screen.findViewById(R.id.message_left).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.frame1).getVisibility());
		View notice = screen.adapter_msg.getView(1, null, list(screen, R.id.listView1));
		assertEquals("备孕期间可以喝咖啡吗", ((TextView) notice.findViewById(R.id.ItemTitle)).getText().toString());
		assertEquals("2 条新回复", ((TextView) notice.findViewById(R.id.ItemNum)).getText().toString());

		// The footer's text view sits inside the clickable footer, so the click goes to its
		// parent.
		TextView more = (TextView) list(screen, R.id.listView1).findViewById(R.id.pulldown_footer_text);
		((View) more.getParent()).performClick();
		// Paging sends start_dated=1765650000 for the older notices. No notice comes back, so the
		// count stays 2 and the footer returns to "更多".
		waitUntil(() -> requested("mtypes=msg&start_dated=1765650000") && more.getText().toString().equals("更多"));
		assertEquals(2, screen.adapter_msg.getCount());
	}

	@Test
	public void failedRefreshAndMoreKeepTheNoticesAndEndTheirLoading() {
		reply("102", "5");
		login("101");
		final MyMessage screen = launch(MyMessage.class);
		waitUntil(() -> screen.adapter_msg != null && screen.adapter_msg.getCount() == 2);
		screen.findViewById(R.id.message_left).performClick();
		// The server goes down after a good load, so refresh and paging must fail without emptying
		// the list.
		server.down = true;
		PullDownView pull = (PullDownView) screen.findViewById(R.id.listView1);
		final View header = (View) pull.findViewById(R.id.pulldown_header_text).getParent();
		pullDown(pull);
		// The header shows while the refresh runs and hides once the failure comes back, and the
		// two notices stay.
		assertTrue(header.isShown());
		waitUntil(() -> !header.isShown());
		assertEquals(2, screen.adapter_msg.getCount());

		final TextView more = (TextView) list(screen, R.id.listView1).findViewById(R.id.pulldown_footer_text);
		((View) more.getParent()).performClick();
		// The footer shows "加载中..." while loading and goes back to "更多" after the failure.
		assertEquals("加载中...", more.getText().toString());
		waitUntil(() -> more.getText().toString().equals("更多"));
		assertEquals(2, screen.adapter_msg.getCount());
	}

	@Test
	public void readingTheLastNoticeTurnsTheWidgetReminderOffAndClearEmptiesTheList() {
		// User 101 replies to post 4, which gives user 102 exactly one notice.
		reply("101", "4");
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
		// The widget starts with appwidget_remind2 visible, standing for the unread state the
		// screen must clear.
		int widget = shadowWidgets.createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
		RemoteViews remind = new RemoteViews("com.ci123.pregnancywap", R.layout.appwidget_layout);
		remind.setViewVisibility(R.id.appwidget_remind2, View.VISIBLE);
		widgets.updateAppWidget(widget, remind);

		login("102");
		final MyMessage screen = launch(MyMessage.class);
		waitUntil(() -> screen.adapter_msg != null && screen.adapter_msg.getCount() == 1);
		ListView notices = list(screen, R.id.listView1);
		View row = notices.getChildAt(0);
		// Tapping the notice opens the post page with msg_id appended, and hides the badge.
		notices.performItemClick(row, 0, 0);
		Intent post = nextStarted(screen);
		assertEquals("http://pages.example/yunqi/android5/qq_view.php?id=4&msg_id=101", post.getStringExtra("url"));
		assertEquals(View.GONE, screen.findViewById(R.id.post_num).getVisibility());
		// the tapped row stays, its new-reply box gone
		assertTrue(row.isShown());
		assertEquals(View.GONE, row.findViewById(R.id.message_box).getVisibility());
		// That was the only unread notice, so the widget now shows appwidget_remind and hides
		// appwidget_remind2.
		View drawn = shadowWidgets.getViewFor(widget);
		assertEquals(View.VISIBLE, drawn.findViewById(R.id.appwidget_remind).getVisibility());
		assertEquals(View.GONE, drawn.findViewById(R.id.appwidget_remind2).getVisibility());

		// On this screen pub_btn clears the notices: it sends a type=1 clear, shows load_none1,
		// and the server then reports post_num 0.
		press(screen.findViewById(R.id.pub_btn));
		waitUntil(() -> "清除成功".equals(lastToast()));
		assertTrue(requested("adr_msg_clear.php?site=2&type=1&o_user_id=102"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.load_none1).getVisibility());
		assertEquals(0, screen.HttpGetJsonData("http://api.example/ios/api/adr_msg_get.php?uid=102").optInt("post_num", -1));
	}
}
