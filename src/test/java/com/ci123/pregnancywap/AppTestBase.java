package com.ci123.pregnancywap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ci123.pregnancywap.Utils.UploadUtil;

import forumserver.ForumServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server with fresh data before each test; helpers to act as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;

	@Before
	public void startServer() throws Exception {
		server = ForumServer.start();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("yunqi_user_info", 4);
	}

	protected void login(String uid) {
		prefs().edit().putString("uid", uid).commit();
	}

	/** A post that the user publishes to the circle, sent as the publish screen sends it. */
	protected void publish(String uid, String qid, String title, String content) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("qid", qid);
		params.put("title", title);
		params.put("content", content);
		params.put("o_user_id", uid);
		UploadUtil.upload("http://www.forum.example/ios/api/adr_post_one_test.php", params, new ArrayList<String>());
	}

	/** Starts the activity from an Intent carrying the given extras (key, value, ...). */
	protected <T extends Activity> T launch(Class<T> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Runs the main looper's due tasks until the condition holds, for at most 15 seconds. The
	 * tasks are run a bounded number at a time: a gallery's fling posts itself again and again
	 * while the looper's clock stands still, so the clock is moved on as time passes.
	 */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < 500 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	protected boolean requested(String part) {
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A finger put down on the view and lifted, for the screens' touch listeners. */
	protected void press(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A finger drawn down a pull-down list far enough to refresh it. */
	protected void pullDown(View pull) {
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
