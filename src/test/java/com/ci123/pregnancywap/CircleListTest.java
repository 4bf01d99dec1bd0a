package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CircleListTest extends AppTestBase {

	@Test
	public void listsTheCirclesAndOpensTheirPosts() {
		CircleList screen = launch(CircleList.class);
		final ListView list = (ListView) screen.findViewById(R.id.circle_list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(12, list.getAdapter().getCount());
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);

		TextView first = (TextView) list.getChildAt(0).findViewById(R.id.ItemTitle);
		assertEquals("备孕交流", first.getText().toString());
		assertEquals("备孕三个月终于好孕了", ((TextView) list.getChildAt(0).findViewById(R.id.ItemPost)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent posts = nextStarted(screen);
		assertEquals(PostList.class.getName(), posts.getComponent().getClassName());
		assertEquals("10001", posts.getStringExtra("qid"));
		assertEquals("备孕交流", posts.getStringExtra("item_name"));

		CookieManager.getInstance().setCookie(RuntimeEnvironment.getApplication().getString(R.string.login_url), "uid=101");
		list.performItemClick(list.getChildAt(11), 11, 11);
		Intent sameDay = nextStarted(screen);
		assertEquals(null, sameDay.getStringExtra("qid"));
		assertEquals("http://www.pregnancy.example/ios/api/same_day.php?user_id=101", sameDay.getStringExtra("url"));
	}
}
