/*
 * Checks that LazyAdapter and MessageAdapter grey a row's title only when the row's own id appears
 * as a whole entry in the viewed-ids string. Each adapter gets three rows from JSON text and the
 * ids list. The test compares the ItemTitle text color of each freshly built row view with
 * R.color.wordgray.
 */
package com.ci123.pregnancywap.lazylist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ci123.pregnancywap.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list rows grey only the posts whose own id was viewed, in the viewed-ids form the lists keep. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * JUnit builds a new instance per test, so every test gets its own activity and resolved gray.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final int gray = activity.getResources().getColor(R.color.wordgray);

	private List<JSONObject> rows(String... json) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String row : json) {
			rows.add(new JSONObject(row));
		}
		return rows;
	}

	private int color(View row) {
		return ((TextView) row.findViewById(R.id.ItemTitle)).getCurrentTextColor();
	}

	@Test
	public void rowsGreyOnlyTheirOwnViewedIds() throws Exception {
		// In ",123,,5" the post with id 12 must stay black even though "12" is the start of "123":
		// matching is by whole entry. Id 5 matches, and a row without an id is never greyed.
		LazyAdapter posts = new LazyAdapter(activity, rows(
				"{\"id\":\"12\",\"title\":\"备孕\",\"nickname\":\"a\",\"re_num\":\"1\",\"age_str\":\"\",\"showdated\":\"\",\"avatar\":\"\",\"pic\":\"0\",\"key_word\":[\"\",\"备\"]}",
				"{\"id\":\"5\",\"title\":\"孕期\",\"nickname\":\"b\",\"re_num\":\"1\",\"age_str\":\"\",\"showdated\":\"\",\"avatar\":\"\",\"pic\":\"0\"}",
				"{\"title\":\"no id\"}"), ",123,,5");
		assertEquals(Color.BLACK, color(posts.getView(0, null, null)));
		assertEquals(gray, color(posts.getView(1, null, null)));
		assertEquals(Color.BLACK, color(posts.getView(2, null, null)));

		// MessageAdapter looks up "post_id" instead of "id". Its ids string also ends with a
		// comma, and the plain color is checked only to differ from gray.
		MessageAdapter notices = new MessageAdapter(activity, rows(
				"{\"post_id\":\"12\",\"title\":\"t\",\"news_num\":\"1\",\"next_dated\":\"1\",\"msg_id\":\"1\"}",
				"{\"post_id\":\"5\",\"title\":\"t\",\"news_num\":\"1\",\"next_dated\":\"1\",\"msg_id\":\"2\"}",
				"{\"title\":\"no id\"}"), ",123,,5,");
		int plain = color(notices.getView(0, null, null));
		assertEquals(gray, color(notices.getView(1, null, null)));
		assertEquals(plain, color(notices.getView(2, null, null)));
		assertEquals(false, plain == gray);
	}
}
