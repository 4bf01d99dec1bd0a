/*
 * Tests the ranking screen: Rank loads a list from its url extra into rank_list, puts the rank
 * before each nickname, and opens MyFriendLine for a tapped user; a failed load shows load_none
 * instead.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class RankTest extends AppTestBase {

	@Test
	public void listsTheRankingAndOpensAUsersPosts() {
		login("101");
		final Rank screen = launch(Rank.class, "url", "http://www.forum.example/ios/api/rank_list.php", "title", "发帖排行");
		final ListView list = (ListView) screen.findViewById(R.id.rank_list);
		// The list becomes visible only after the load, here with three users.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
		assertEquals("发帖排行", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
		// The rank prefix is position plus one, so row 2 reads "3. ".
		assertEquals("3. 乐乐妈妈", ((TextView) list.getChildAt(2).findViewById(R.id.nickname)).getText().toString());
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent line = nextStarted(screen);
		assertEquals(MyFriendLine.class.getName(), line.getComponent().getClassName());
		// The url combines the tapped user's id 103 with the logged-in user's id 101.
		assertEquals("http://app.example/yunqi/android5/user_post.php?user_id=103&this_user_id=101", line.getStringExtra("url"));
	}

	@Test
	public void showsNothingFoundWhenTheRankingFails() {
		final Rank screen = launch(Rank.class, "url", "http://www.forum.example/ios/api/no_such_rank.php");
		// A failed ranking hides both rank_list and the loading view and shows load_none.
		waitUntil(() -> screen.load_none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.rank_list.getVisibility());
		assertEquals(View.GONE, screen.loading.getVisibility());
	}
}
