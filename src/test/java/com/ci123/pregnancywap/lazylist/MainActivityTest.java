package com.ci123.pregnancywap.lazylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancywap.AppTestBase;
import com.ci123.pregnancywap.R;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void listsThePostsItFetches() {
		publish("102", "134", "样例圈的第一个帖子", "样例圈里刚发的帖子内容");

		MainActivity sample = launch(MainActivity.class);
		assertTrue(requested("/ios/api/bbs_list.php?user_id=5&cid=2&qid=134"));
		ListView list = (ListView) sample.findViewById(R.id.circle_list);
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ItemTitle);
		assertEquals("样例圈的第一个帖子", title.getText().toString().trim());
	}
}
