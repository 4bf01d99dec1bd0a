package com.ci123.pregnancywap.lazylist;

import static org.junit.Assert.assertTrue;

import com.ci123.pregnancywap.AppTestBase;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void fetchesThePostListSample() {
		MainActivity sample = launch(MainActivity.class);
		assertTrue(requested("/ios/api/bbs_list.php?user_id=5&cid=2&qid=134"));
		assertTrue(sample.jsonobject.has("data"));
	}
}
