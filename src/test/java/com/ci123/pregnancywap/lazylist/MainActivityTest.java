/*
 * Checks that MainActivity lists the posts the server returns and that its fetch does not run on
 * the main thread. A helper thread holds the server's monitor while the screen is launched, so any
 * request has to wait. Two latches order the steps: busy makes sure the lock is held before
 * launch, and shown releases it once the screen is up.
 */
package com.ci123.pregnancywap.lazylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancywap.AppTestBase;
import com.ci123.pregnancywap.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void listsThePostsItFetches() throws Exception {
		publish("102", "134", "样例圈的第一个帖子", "样例圈里刚发的帖子内容");

		// the screen comes up while the server is still busy: the fetch does not hold the UI thread
		final CountDownLatch shown = new CountDownLatch(1);
		final CountDownLatch busy = new CountDownLatch(1);
		// The local thread is named server and hides the field, so the lambda reaches the server
		// object as this.server.
		Thread server = new Thread(() -> {
			synchronized (this.server) {
				busy.countDown();
				try {
					// The wait is bounded at five seconds, so a failure before countDown cannot
					// leave the lock held forever.
					shown.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		server.start();
		busy.await();
		MainActivity sample = launch(MainActivity.class);
		// The thread still holds the lock, so launch returned without any answer from the server.
		assertTrue(server.isAlive());
		shown.countDown();
		final ListView list = (ListView) sample.findViewById(R.id.circle_list);
		waitUntil(() -> list.getAdapter() != null);
		// The list is fetched for user 5, cid 2 and the circle id 134 used by publish above.
		assertTrue(requested("/ios/api/bbs_list.php?user_id=5&cid=2&qid=134"));
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ItemTitle);
		assertEquals("样例圈的第一个帖子", title.getText().toString().trim());
	}
}
