/*
 * Drives the home-screen widget, its MyAppWidgetProvider, and the SimpleService that the provider
 * starts. Views are read back through Robolectric's ShadowAppWidgetManager. Some tests call the
 * service's methods and handler directly; others add a widget, run the service's startCommand by
 * hand, and wait for its background fetches against the server. The fetch timing and the hourly
 * work depend on the "last_action", "last_get_msg_time" and "age_str" preferences seeded before
 * each start.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ci123.pregnancywap.windowtool.MyAppWidgetProvider;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The home-screen widget and the service it starts. */
public class WidgetServiceTest extends AppTestBase {
	/**
	 * Both fields are built per test instance from the same application, so every widget created
	 * here belongs to one manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Adds a widget as the launcher does and runs the service that its update starts. */
	private int addWidget() {
		int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SimpleService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so the test creates it and calls
		// startCommand with the recorded intent.
		Robolectric.buildService(SimpleService.class, started).create().startCommand(0, 1);
		return id;
	}

	private String text(int widget, int id) {
		View view = widgets.getViewFor(widget).findViewById(id);
		// A view that is not visible reads as "-", so hidden fields can be compared as plain text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
	}

	@Test
	public void widgetCountsTheDaysFromTheBirthday() throws Exception {
		int widget = widgets.createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
		SimpleService service = Robolectric.buildService(SimpleService.class).create().get();
		// Due in 100 days: the widget shows 100 left and 25 weeks 5 days gone; 25 × 7 + 5 + 100 =
		// 280.
		prefs().edit().putString("birthday", LocalDate.now().plusDays(100).toString()).commit();
		// a widget host that draws each full update anew, as the launcher does
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		service.updateWidgetDays();
		assertTrue(widgets.getViewFor(widget).findViewById(R.id.appwidget_diary).hasOnClickListeners());
		assertEquals("100", text(widget, R.id.appwidget_leftdays));
		assertEquals("25", text(widget, R.id.appwidget_goneweeks));
		assertEquals("5", text(widget, R.id.appwidget_gonedays));
		assertEquals("-", text(widget, R.id.appwidget_center2));
		// a message count turns the reminder on and keeps the days and their taps
		service.handler.obtainMessage(0, new JSONObject("{\"post_num\":\"1\",\"mess_num\":\"0\"}")).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100", text(widget, R.id.appwidget_leftdays));
		assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.appwidget_remind2).getVisibility());
		assertTrue(widgets.getViewFor(widget).findViewById(R.id.appwidget_diary).hasOnClickListeners());
		widgets.setAlwaysRecreateViewsDuringUpdate(false);

		// three days past: the days since, and the age in its numbers and units
		String[] ages = { "1岁3个月", "1岁20天", "5个月12天", "20天", "5个月", "2岁" };
		for (String age : ages) {
			prefs().edit().putString("birthday", LocalDate.now().minusDays(3).toString()).putString("age_str", age).commit();
			service.updateWidgetDays();
			// Three days after the birthday the count shows 4, one more than the days elapsed.
			assertEquals(age, "4", text(widget, R.id.appwidget_leftdays));
			assertEquals(age, "-", text(widget, R.id.appwidget_center));
			assertEquals(age, text(widget, R.id.appwidget_num1) + text(widget, R.id.appwidget_part1)
					+ text(widget, R.id.appwidget_num2) + text(widget, R.id.appwidget_part2));
		}

		// An all-zero birthday switches the widget to the "备孕中" text in center2 with center3
		// hidden.
		prefs().edit().putString("birthday", "0000-00-00").commit();
		service.updateWidgetDays();
		assertEquals("备孕中", text(widget, R.id.appwidget_center2));
		assertEquals("-", text(widget, R.id.appwidget_center3));
	}

	@Test
	public void unreadMessagesPostANoticeAndTurnTheReminderOn() {
		ShadowSystemClock.advanceBy(Duration.ofHours(12));
		login("101");
		final int widget = addWidget();
		final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fetch runs in the background, so the test waits until exactly one notification is
		// posted.
		waitUntil(() -> shadowOf(notices).getAllNotifications().size() == 1);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("您有新的消息(2)", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		// The notice opens the app with "goto" set to 3.
		assertEquals(3, open.getIntExtra("goto", 0));
		waitUntil(() -> widgets.getViewFor(widget).findViewById(R.id.appwidget_remind2).getVisibility() == View.VISIBLE);
		assertTrue(requested("adr_msg_get.php?mobile=61&site=2&uid=101"));
	}

	@Test
	public void fetchesByTheTimeSinceTheLastAction() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofHours(12));
		login("102");
		long minute = 60 * 1000;
		// minutes since the last action, minutes since the last fetch, whether it fetches now
		long[][] cases = { { 30, 1, 0 }, { 30, 3, 1 }, { 90, 9, 0 }, { 90, 11, 1 }, { 180, 19, 0 }, { 180, 21, 1 }, { -1, 59, 0 }, { -1, 61, 1 } };
		for (long[] c : cases) {
			long now = System.currentTimeMillis();
			// An empty "last_action" stands for no recorded action, the case marked -1 in the
			// table.
			prefs().edit().putString("last_action", c[0] < 0 ? "" : String.valueOf(now - c[0] * minute))
					.putString("last_get_msg_time", String.valueOf(now - c[1] * minute)).commit();
			server.requests.clear();
			Robolectric.buildService(SimpleService.class, new Intent(app, SimpleService.class)).create().startCommand(0, 1);
			if (c[2] == 1) {
				waitUntil(() -> requested("adr_msg_get.php"));
			} else {
				// No request is expected here, so the test can only pause for a fixed time and
				// then check.
				Thread.sleep(800);
				assertFalse(c[0] + "/" + c[1], requested("adr_msg_get.php"));
			}
		}
	}

	@Test
	public void refreshesTheAgeAndUploadsPhotoRecordsHourly() throws Exception {
		login("103");
		// Two photo records separated by "-!-" are queued; the service must upload them and clear
		// the preference.
		prefs().edit().putString("age_str", "1岁5个月").putString("take_pic_msg", "a.jpg-----1765000000-!-b.jpg-----1765000100").commit();
		addWidget();
		// Both changes come from background work, so the test waits for the age fetched from
		// getUserInfo and the emptied queue together.
		waitUntil(() -> "1岁6个月".equals(prefs().getString("age_str", "")) && "".equals(prefs().getString("take_pic_msg", "x")));
		assertTrue(requested("getUserInfo.php?uid=103"));
		server.requests.clear();
		// A second start within the same hour must not fetch the user info again.
		Robolectric.buildService(SimpleService.class, new Intent(app, SimpleService.class)).create().startCommand(0, 1);
		Thread.sleep(800);
		assertFalse(requested("getUserInfo.php"));
	}
}
