/*
 * Exercises the post page. MyInner shows a WebView with a reply box and sends replies for the post
 * whose id is in its url. It reports each reply back to the page through a javascript: URL. It
 * also registers a JavaScriptInterface named "posts", whose calls switch the reply boxes, set the
 * reply hint, open other screens and change preferences. What a reply changes on the server is
 * read back through the screen's own HttpGetJsonData.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ci123.pregnancywap.image.zoom.ImageZoom;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyInnerTest extends AppTestBase {
	/**
	 * The id=7 query parameter is the post that replies go to.
	 */
	static final String POST_7 = "http://web.example/yunqi/android5/qq_view.php?id=7";

	/**
	 * Types the text, presses send, and drains the main looper. It then returns whatever toast is
	 * latest at that moment; a send that goes to the server shows its result later, so callers
	 * wait for that toast instead.
	 */
	private String reply(MyInner screen, String text) {
		((EditText) screen.findViewById(R.id.pub_content)).setText(text);
		press(screen.findViewById(R.id.pub_reply));
		shadowOf(Looper.getMainLooper()).idle();
		return lastToast();
	}

	@Test
	public void sendsAReplyToThePostInTheUrlAndTellsThePage() throws Exception {
		login("101");
		final MyInner screen = launch(MyInner.class, "url", POST_7);
		// told once the server has it, the whole reply with its colon
		reply(screen, "注意：多喝温水");
		waitUntil(() -> "回复成功".equals(lastToast()));
		// The page gets the whole reply text, full-width colon included, with reply id '0' through
		// javascript:replyOk.
		assertEquals("javascript:replyOk('注意：多喝温水','0')", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		// A successful reply leaves a non-empty last_action value in shared preferences.
		assertEquals(false, screen.readSharedPreferences("last_action").isEmpty());

		// User 101's reply to post 7 appears as one post notice for uid 102, carrying post_id 7.
		JSONObject notices = screen.HttpGetJsonData("http://api.example/ios/api/adr_msg_get.php?uid=102&mtypes=msg");
		assertEquals(1, notices.getInt("post_num"));
		assertEquals("7", notices.getJSONArray("post_data").getJSONObject(0).getString("post_id"));
		// The circle list's second entry reports the raised reply count "5" after the reply.
		JSONObject circle = screen.HttpGetJsonData("http://www.forum.example/ios/api/bbs_list.php?qid=20001");
		assertEquals("5", circle.getJSONArray("data").getJSONObject(1).getString("re_num"));

		// With the server down, the same send path ends in the failure toast instead.
		server.down = true;
		reply(screen, "谢谢分享");
		waitUntil(() -> "回复失败".equals(lastToast()));
	}

	@Test
	public void refusesShortRepliesAndRepliesWithoutAUser() {
		MyInner screen = launch(MyInner.class, "url", POST_7);
		// With no logged-in user the reply is refused with the network toast before any length
		// check.
		assertEquals("网络异常，请稍后再试", reply(screen, "谢谢分享"));
		login("101");
		screen = launch(MyInner.class, "url", POST_7);
		// " 好\n" trims to one character, below the two-character minimum, so nothing reaches
		// adr_reply_add_v2.php.
		assertEquals("回复内容不能少于2个字", reply(screen, " 好\n"));
		assertEquals(false, requested("adr_reply_add_v2.php"));
	}

	@Test
	public void answersThePagesScriptCalls() {
		login("101");
		MyInner screen = launch(MyInner.class, "url", POST_7, "post_id", "7");
		MyInner.JavaScriptInterface js = (MyInner.JavaScriptInterface) shadowOf((WebView) screen.findViewById(R.id.webview))
				.getJavascriptInterface("posts");

		// The interface calls change views through the main thread, so the looper is drained
		// before each check; "2" shows reply_box2 and hides reply_box, and "1" shows reply_box
		// again.
		js.showBottom("2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, screen.findViewById(R.id.reply_box).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.reply_box2).getVisibility());
		js.showBottom("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.reply_box).getVisibility());

		// The last argument is the nickname being answered, and it becomes the hint as "回复" plus
		// the nickname plus a full-width colon.
		js.addReply("102", "7", "3", "豆豆妈");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("回复豆豆妈：", ((EditText) screen.findViewById(R.id.pub_content)).getHint().toString());

		js.openImage("http://img.example/uploads/p.png");
		Intent zoom = nextStarted(screen);
		assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
		assertEquals("http://img.example/uploads/p.png", zoom.getStringExtra("url"));

		// makeScore opens the market page for the app's own package.
		js.makeScore();
		assertEquals("market://details?id=com.ci123.pregnancywap", nextStarted(screen).getDataString());

		// shareToOpen shows a list dialog of three share targets.
		js.shareToOpen("好帖", "http://img.example/s.png", "http://web.example/x");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[微信, 微信朋友圈, QQ]", Arrays.toString(board.getItems()));

		// Only "1" turns push on; the values are stored as the strings "false" and "true".
		js.changeNoticeStates("2");
		assertEquals("false", prefs().getString("push", ""));
		js.changeNoticeStates("1");
		assertEquals("true", prefs().getString("push", ""));
	}
}
