/*
 * Runs the app once as the launcher would: it starts ForumServer, builds Splash, lets its main
 * looper run for three seconds, then builds the activity Splash asked for with that same intent.
 * It walks the new screen's view tree and prints every visible non-empty text. Nothing is
 * asserted; the output is only for reading.
 */
package com.ci123.pregnancywap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import forumserver.ForumServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the stand-in server up, Splash launched as the launcher does, and
 * the screen it reaches printed. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ForumServer.start();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash must start its next screen within three seconds of looper time, or
		// getNextStartedActivity returns null and the next line fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The recorded intent is passed to the new activity as well, so the extras Splash put on
		// it reach that screen.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("Splash opened " + screen.getClass().getSimpleName() + "; it shows:" + texts);
	}

	/**
	 * Depth-first walk that appends each visible, non-empty TextView as " [text]" in layout order.
	 */
	static void collect(View view, StringBuilder out) {
		// A hidden or gone view hides its whole subtree, so returning here also skips its
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
