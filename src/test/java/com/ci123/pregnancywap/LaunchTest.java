/*
 * Covers the start-up path. Splash chooses Guide or Index by the version stored under "isFirstIn"
 * and sends the launcher shortcut broadcast only once, recorded under "create_logo_ok". Guide
 * stores the version and opens Index. Index keeps the logged-in user id in a static field,
 * re-reads it on resume when shouldReload is set, and routes a "goto" extra to another screen.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

	/**
	 * Launches Splash, advances the main looper by three seconds so its delayed hand-off fires,
	 * checks that it finished, and returns the Intent it started.
	 */
	private Intent splashTarget() {
		Splash splash = launch(Splash.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		return nextStarted(splash);
	}

	/**
	 * Counts every INSTALL_SHORTCUT broadcast the application has sent so far in the test, so a
	 * second send by a later launch would show as 2.
	 */
	private int shortcutBroadcasts() {
		int n = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += sent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void splashOpensGuideFirstThenIndexAndSendsShortcutsOnce() {
		assertEquals(Guide.class.getName(), splashTarget().getComponent().getClassName());
		assertEquals(1, shortcutBroadcasts());
		// The "yes_v2" mark is what keeps the second splash run below from sending the shortcut
		// again.
		assertEquals("yes_v2", prefs().getString("create_logo_ok", ""));

		// "1.0" is the version Guide stores, so Splash goes straight to Index; the older "0.9"
		// sends the user through Guide again.
		prefs().edit().putString("isFirstIn", "1.0").commit();
		assertEquals(Index.class.getName(), splashTarget().getComponent().getClassName());
		assertEquals(1, shortcutBroadcasts());

		prefs().edit().putString("isFirstIn", "0.9").commit();
		assertEquals(Guide.class.getName(), splashTarget().getComponent().getClassName());
	}

	@Test
	public void guideRecordsTheVersionAndOpensIndex() {
		Guide guide = launch(Guide.class);
		guide.findViewById(R.id.guide_start).performClick();
		assertEquals("1.0", prefs().getString("isFirstIn", ""));
		assertEquals(Index.class.getName(), nextStarted(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void indexHoldsTheUserAndRoutesNotices() {
		login("101");
		ActivityController<Index> index = Robolectric.buildActivity(Index.class).setup();
		assertEquals("101", Index.yunqi_id);
		// A plain launch with no goto extra starts no other screen.
		assertEquals(null, nextStarted(index.get()));

		login("102");
		// With shouldReload set, a pause and resume must pick up the new user 102 and clear the
		// flag.
		Index.shouldReload = true;
		index.pause().resume();
		assertEquals("102", Index.yunqi_id);
		assertTrue(!Index.shouldReload);

		// goto 3 opens MyMessage; goto 4 opens InnerWeb and passes the url extra on unchanged.
		assertEquals(MyMessage.class.getName(), nextStarted(launch(Index.class, "goto", 3)).getComponent().getClassName());
		Intent diary = nextStarted(launch(Index.class, "goto", 4, "url", "http://www.pregnant-web.example/yunqi/android_v4/diary.php"));
		assertEquals(InnerWeb.class.getName(), diary.getComponent().getClassName());
		assertEquals("http://www.pregnant-web.example/yunqi/android_v4/diary.php", diary.getStringExtra("url"));
	}
}
