/*
 * Tests the success screen. It shows the new post from the "data" JSON, with the nickname and
 * avatar taken from preferences. It then lists up to five related posts from "other" and colours
 * every match of each key word in their titles. Tapping a related post opens MyInner with that
 * post's id.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class PostSuccessTest extends AppTestBase {

	/**
	 * Lists each ForegroundColorSpan as start-end, space-separated, in the order getSpans returns
	 * them.
	 */
	private String spans(TextView view) {
		Spanned text = (Spanned) view.getText();
		StringBuilder out = new StringBuilder();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			out.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void showsThePostAndColoursTheKeyWordsOfRelatedPosts() {
		prefs().edit().putString("nickname", "小雨妈妈").putString("head", "http://img.example/avatar/50/101.png").commit();
		PostSuccess screen = launch(PostSuccess.class, "post_id", 9, "data", "{\"data\":{\"id\":9},\"title\":\"我的新帖\",\"content\":\"帖子内容\","
				+ "\"other\":[{\"id\":\"1\",\"title\":\"备孕备孕好备\",\"re_num\":\"5\",\"key_word\":[\"备孕\",\"好\"]},"
				+ "{\"id\":\"2\",\"title\":\"aaaa\",\"re_num\":\"0\",\"key_word\":[\"aa\"]}]}");
		assertEquals("我的新帖", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("帖子内容", ((TextView) screen.findViewById(R.id.content)).getText().toString());
		assertEquals("小雨妈妈", ((TextView) screen.findViewById(R.id.nickname)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.part).getVisibility());
		// In "备孕备孕好备", 备孕 matches at 0-2 and 2-4 and 好 at 4-5; the single 备 at the end stays
		// plain.
		assertEquals("0-2 2-4 4-5", spans((TextView) screen.findViewById(R.id.title0)));
		// "aa" in "aaaa" gives two matches that don't overlap, at 0-2 and 2-4.
		assertEquals("0-2 2-4", spans((TextView) screen.findViewById(R.id.title1)));
		assertEquals("5回复", ((TextView) screen.findViewById(R.id.reply_num0)).getText().toString());
		// Only two related posts, so the third slot, title2, is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.title2).getVisibility());
		// The avatar url's 50 size segment is asked for as 100.
		waitUntil(() -> requested("/avatar/100/101.png"));

		// post1 is the second related post, whose id is "2".
		screen.findViewById(R.id.post1).performClick();
		Intent post = nextStarted(screen);
		assertEquals(MyInner.class.getName(), post.getComponent().getClassName());
		assertEquals("2", post.getStringExtra("post_id"));
	}

	@Test
	public void showsNoMoreThanFiveRelatedPosts() {
		StringBuilder other = new StringBuilder();
		// Six related posts, ids 1 to 6, with empty key word lists.
		for (int i = 1; i <= 6; i++) {
			other.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"title\":\"相关").append(i).append("\",\"re_num\":\"0\",\"key_word\":[]}");
		}
		PostSuccess screen = launch(PostSuccess.class, "post_id", 9, "data", "{\"data\":{\"id\":9},\"title\":\"我的新帖\",\"content\":\"帖子内容\",\"other\":[" + other + "]}");
		// The fifth slot, title4, shows 相关5, and the sixth post has no slot.
		assertEquals("相关5", ((TextView) screen.findViewById(R.id.title4)).getText().toString().trim());
	}
}
