/*
 * Tests the publish screen. PostPublishNew takes up to two photos from picker results under
 * request code 2 and checks the title and content with blanks removed. It keeps a draft in
 * preferences as the user types and preselects the circle from the qid extra. After a successful
 * post it opens PostSuccess with the server's JSON in the "data" extra. Refusals from either the
 * checks or the server show as toasts.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PostPublishNewTest extends AppTestBase {

	private PostPublishNew open(String qid) {
		return launch(PostPublishNew.class, "qid", qid);
	}

	private void write(PostPublishNew screen, String title, String content) {
		((TextView) screen.findViewById(R.id.title)).setText(title);
		((TextView) screen.findViewById(R.id.contents)).setText(content);
	}

	/**
	 * Clears old toasts so the wait ends only on this press's result, and returns the started
	 * Intent, or null when only a toast appeared.
	 */
	private Intent publish(final PostPublishNew screen) {
		ShadowToast.reset();
		screen.findViewById(R.id.pub_btn).performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null || lastToast() != null);
		return nextStarted(screen);
	}

	@Test
	public void publishesWithAPhotoAndOpensTheSuccessPage() throws Exception {
		login("101");
		PostPublishNew screen = open("10001");
		// A real 40x30 red JPEG on disk, so the picker result points at a file that can be decoded
		// and uploaded.
		File photo = new File("target/publish-photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// A result for request code 2 with a file URI fills pic_show and stores the absolute path
		// as the first entry of path_list.
		screen.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
		assertNotNull(((ImageView) screen.findViewById(R.id.pic_show)).getDrawable());
		assertEquals(photo.getAbsolutePath(), screen.path_list.get(0));
		screen.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
		assertNotNull(((ImageView) screen.findViewById(R.id.pic_show2)).getDrawable());
		// With two photos held, another pick is refused by toast.
		screen.findViewById(R.id.pick_pic).performClick();
		assertEquals("亲，目前只能上传两张图片", lastToast());

		write(screen, "备孕要注意什么呢", "大家备孕的时候都注意些什么呀");
		Intent success = publish(screen);
		assertEquals(PostSuccess.class.getName(), success.getComponent().getClassName());
		JSONObject data = new JSONObject(success.getStringExtra("data"));
		assertEquals("备孕要注意什么呢", data.getString("title"));
		// "other" holds the three related posts the server returned.
		assertEquals(3, data.getJSONArray("other").length());
		// Both photos went up as separate parts, pic0 and pic1, each with a positive size.
		assertTrue(server.lastFiles.get("pic0") > 0 && server.lastFiles.get("pic1") > 0);
		// The default "x" shows the draft title was reset to an empty string, not left missing.
		assertEquals("", prefs().getString("pub_title", "x"));
		assertTrue(screen.isFinishing());

		// The new post shows first in its circle, making four posts.
		final PostList list = launch(PostList.class, "qid", "10001", "jsonname", "10001", "item_name", "备孕交流");
		waitUntil(() -> list.adapter != null && list.adapter.getCount() == 4);
		assertEquals("备孕要注意什么呢", ((TextView) list.adapter.getView(0, null, null).findViewById(R.id.ItemTitle)).getText().toString().trim());
	}

	@Test
	public void checksTitleAndContentWithBlanksRemoved() {
		login("101");
		PostPublishNew screen = open("10001");
		// Counts after removing blanks: the first title has 4 characters, below 5; the second
		// content has 8, below 10; the third title has 25, above 24.
		String[][] cases = {
				{ "四 个 字 啊", "这是一段足够长的帖子内容", "标题至少五个字" },
				{ "五个字标题", "九个字 九个字九个", "内容至少十个字" },
				{ "这是一个超过了二十四个字的非常非常非常长的帖子标题", "这是一段足够长的帖子内容", "标题不能超过24个字" } };
		for (String[] c : cases) {
			write(screen, c[0], c[1]);
			screen.findViewById(R.id.pub_btn).performClick();
			assertEquals(c[2], lastToast());
		}
		// None of the refused drafts reach adr_post_one_test.php.
		assertFalse(requested("adr_post_one_test.php"));
	}

	@Test
	public void showsTheServersRefusals() {
		PostPublishNew screen = open("10001");
		write(screen, "备孕期间可以喝咖啡吗", "每天一杯咖啡会不会影响备孕？");
		// With no user the refusal toast comes at once, without a server round trip.
		screen.findViewById(R.id.pub_btn).performClick();
		assertEquals("数据异常，请重新启动《妈妈社区》", lastToast());

		// User 999 is refused by the server with the same message, and no screen is started.
		login("999");
		screen = open("10001");
		write(screen, "备孕期间可以喝咖啡吗", "每天一杯咖啡会不会影响备孕？");
		assertEquals(null, publish(screen));
		assertEquals("数据异常，请重新启动《妈妈社区》", lastToast());

		// User 101 sending this same title again is refused as a duplicate.
		login("101");
		screen = open("10001");
		write(screen, "备孕期间可以喝咖啡吗", "每天一杯咖啡会不会影响备孕？");
		assertEquals(null, publish(screen));
		assertEquals("发布失败，重复提交", lastToast());
	}

	@Test
	public void keepsTheDraftAndPostsToTheChosenCircle() throws Exception {
		login("101");
		PostPublishNew screen = open("10007");
		// qid 10007 preselects spinner position 1.
		assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner1)).getSelectedItemPosition());
		write(screen, "四维彩超的问题", "四维彩超之前要做什么准备呢");
		// The title draft is saved under pub_title as soon as it is typed.
		assertEquals("四维彩超的问题", prefs().getString("pub_title", ""));

		// A new screen restores the saved draft title.
		screen = open("10007");
		assertEquals("四维彩超的问题", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(2);
		// An always-true wait lets the spinner's posted selection callback run before publishing.
		waitUntil(() -> true);
		JSONObject data = new JSONObject(publish(screen).getStringExtra("data"));
		// The related posts come from the circle chosen in the spinner, not the one from qid.
		assertEquals("四维彩超要提前预约吗", data.getJSONArray("other").getJSONObject(0).getString("title"));
	}
}
