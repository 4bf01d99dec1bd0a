/*
 * Checks InnerWeb and the pages built on it through Robolectric's WebView shadow: the last loaded
 * URL, the WebViewClient it holds, and the JavaScript interface registered as "posts". Each test
 * launches a page with extras through AppTestBase's launch, then calls the client or the bridge
 * directly as the page would. It reads the results from started intents, toasts, dialogs,
 * preferences and the requests recorded by the server. The three private helpers only find the
 * title view, the WebView and the bridge of a page.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** InnerWeb and the pages built on it: titles, buttons, reload, album upload, routes and the JS bridge. */
public class WebPagesTest extends AppTestBase {

	private String title(Activity page) {
		return ((TextView) page.findViewById(R.id.top_title)).getText().toString();
	}

	private WebView web(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	private BaseJavaScriptInterface js(Activity page) {
		// Returns null on a page that registered no bridge; the bridge test relies on this.
		return (BaseJavaScriptInterface) shadowOf(web(page)).getJavascriptInterface("posts");
	}

	@Test
	public void innerWebTitlesItsPageFromTheUrl() {
		// Each row holds the URL, an optional "title" extra, and the title expected. The last two
		// rows show that a title extra wins over the title taken from the URL.
		String[][] cases = {
				{ "http://www.pregnant-web.example/yunqi/android_v4/diary.php", null, "心情日记" },
				{ "http://m.example/tree/index.php", null, "好孕树" },
				{ "http://app.example/yunqi/android5/user_post.php?user_id=102", null, "我的帖子" },
				{ "http://m.example/user_remind.php", null, "社区消息" },
				{ "http://m.example/yunqi/android5/index.php?via=qqlogin2", null, "登录" },
				{ "http://m.example/search.php", null, "搜索" },
				{ "http://m.example/describe.php", null, "用户积分规则" },
				{ "http://m.example/active.php", null, "活跃天数说明" },
				{ "http://m.example/topic.php", "专题", "专题" },
				{ "http://m.example/topic.php", null, "活动" } };
		for (String[] c : cases) {
			InnerWeb page = c[1] == null ? launch(InnerWeb.class, "url", c[0]) : launch(InnerWeb.class, "url", c[0], "title", c[1]);
			// The URL serves as the failure message, so a failed case names itself.
			assertEquals(c[0], c[2], title(page));
			assertEquals(c[0], shadowOf(web(page)).getLastLoadedUrl());
		}
	}

	@Test
	public void userPostsPageOffersPublishingAndReloadsAfterAnError() {
		InnerWeb page = launch(InnerWeb.class, "url", "http://app.example/yunqi/android5/user_post.php?user_id=101");
		Button pub = (Button) page.findViewById(R.id.pub_btn);
		assertEquals(View.VISIBLE, pub.getVisibility());
		assertEquals("发帖", pub.getText().toString());
		press(pub);
		// Publishing loads the editor in the same WebView rather than starting another screen.
		assertEquals("http://mobile.pregnancy.example/app/qzone/yunqi/mobile/publish_m3.php", shadowOf(web(page)).getLastLoadedUrl());

		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. A failed load swaps the content for
		// the reload view, and a press on reload swaps them back.
		shadowOf(web(page)).getWebViewClient().onReceivedError(web(page), -2, "host lookup", "http://m.example/x.php");
		assertEquals(View.VISIBLE, page.findViewById(R.id.reload).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());
		page.findViewById(R.id.reload).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.reload).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.content).getVisibility());
	}

	@Test
	public void uploadsAnAlbumPhotoThatThePageAskedFor() throws Exception {
		InnerWeb page = launch(InnerWeb.class, "url", "http://m.example/qq/wap/album/index.php");
		// With an empty user id the page only shows a toast and opens no chooser.
		js(page).uploadPic("");
		assertEquals("请先登录", lastToast());

		js(page).uploadPic("101");
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[拍照, 相册]", Arrays.toString(chooser.getItems()));
		// Item 1 is the album, which starts an ACTION_GET_CONTENT picker; the camera sits at item
		// 0.
		chooser.clickOnItem(1);
		Intent pick = nextStarted(page);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// A real 30 by 40 JPEG is written, so the upload carries a non-empty part.
		File photo = new File("target/album-photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
		// The upload runs off the main thread, so the test waits for its toast before checking the
		// server.
		waitUntil(() -> "上传成功".equals(lastToast()));
		assertTrue(requested("/qq/wap/album/upload.php"));
		// The server stores each uploaded part's size by its field name; "pic0" is the first
		// picture.
		assertTrue(server.lastFiles.get("pic0") > 0);
		assertEquals(photo.getAbsolutePath(), page.path_list.get(0));

		// a file that the page's own chooser picks goes back to the page, and nothing more is uploaded
		final Uri[] given = new Uri[1];
		// Request code 11 belongs to the page's own file chooser. Its result must go to this
		// callback and not start an upload.
		page.mUploadMessage = uri -> given[0] = uri;
		server.requests.clear();
		ShadowToast.reset();
		page.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
		assertEquals(Uri.fromFile(photo.getAbsoluteFile()), given[0]);
		// A fixed pause, since a request that should never happen cannot be waited for.
		Thread.sleep(500);
		waitUntil(() -> true);
		assertEquals(false, requested("upload.php"));
		assertEquals(null, lastToast());
	}

	@Test
	public void onlyTheAppsOwnPagesGetTheScriptBridge() {
		InnerWeb own = launch(InnerWeb.class, "url", "http://m.example/index.php");
		// The bridge goes only to the app's own hosts; a page from another host, even inside
		// MyInner, gets none.
		assertNotNull(shadowOf(web(own)).getJavascriptInterface("posts"));
		assertNull(shadowOf(web(launch(InnerWeb.class, "url", "http://other.test/page.html"))).getJavascriptInterface("posts"));
		MyInner post = launch(MyInner.class, "url", "http://other.test/qq_view.php?id=7");
		assertNull(shadowOf((WebView) post.findViewById(R.id.webview)).getJavascriptInterface("posts"));

		// a link to another site opens in the browser, not in the bridged page
		assertTrue(shadowOf(web(own)).getWebViewClient().shouldOverrideUrlLoading(web(own), "http://other.test/a.html"));
		Intent out = nextStarted(own);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.test/a.html", out.getDataString());
		assertEquals("http://m.example/index.php", shadowOf(web(own)).getLastLoadedUrl());
		// the sign-in pages stay in the page
		shadowOf(web(own)).getWebViewClient().shouldOverrideUrlLoading(web(own), "http://openapi.qq.com/oauth/login.php");
		assertEquals("http://openapi.qq.com/oauth/login.php", shadowOf(web(own)).getLastLoadedUrl());
	}

	@Test
	public void webRoutesOpenTheirScreens() {
		// The search term stays percent-encoded; the postlist route passes it on unchanged as the
		// key of the search-list request.
		String search = "%E5%A4%87%E5%AD%95%E5%92%96%E5%95%A1%E5%8F%AF%E4%BB%A5%E5%96%9D%E5%90%97";
		// Each route gives the link with its action parameter, the screen that action starts, and
		// the "url" extra passed on. That extra is the link with "&action=..." removed.
		String[][] routes = {
				{ "http://app.example/f.php?id=2&action=goto_friendline", MyFriendLine.class.getName(), "http://app.example/f.php?id=2" },
				{ "http://app.example/u.php?title=豆豆妈&action=goto_frienduser", MyFriendUser.class.getName(), "http://app.example/u.php?title=豆豆妈" },
				{ "http://m.example/box.php?b=1&action=goto_box", MyBox.class.getName(), "http://m.example/box.php?b=1" },
				{ "http://web.example/yunqi/android5/qq_view.php?id=3&action=goto_myinner", MyInner.class.getName(), "http://web.example/yunqi/android5/qq_view.php?id=3" },
				{ "http://m.example/act.php?a=1&action=goto_innerweb", InnerWeb.class.getName(), "http://m.example/act.php?a=1" },
				{ "http://m.example/search.php?s=" + search + "&action=goto_postlist", PostList.class.getName(),
						"http://www.example/ios/api/adr_search_list.php?key=" + search } };
		InnerWeb page = launch(InnerWeb.class, "url", "http://m.example/index.php");
		WebViewClient client = shadowOf(web(page)).getWebViewClient();
		for (String[] route : routes) {
			// Every action link is consumed by the client (returns true) instead of being loaded.
			assertTrue(client.shouldOverrideUrlLoading(web(page), route[0]));
			Intent next = nextStarted(page);
			assertEquals(route[1], next.getComponent().getClassName());
			assertEquals(route[2], next.getStringExtra("url"));
		}
		// Besides the url, frienduser also passes its title query value as the "title" extra, and
		// postlist passes a short readable form of the search term as "item_name".
		client.shouldOverrideUrlLoading(web(page), "http://app.example/u.php?title=豆豆妈&action=goto_frienduser");
		assertEquals("豆豆妈", nextStarted(page).getStringExtra("title"));
		client.shouldOverrideUrlLoading(web(page), "http://m.example/search.php?s=" + search + "&action=goto_postlist");
		assertEquals("备孕咖啡可以喝...", nextStarted(page).getStringExtra("item_name"));
		client.shouldOverrideUrlLoading(web(page), "http://m.example/out.php?action=goto_out");
		assertEquals(Intent.ACTION_VIEW, nextStarted(page).getAction());
		// The oauth action does not leave the page: it loads the link again without its action
		// parameter.
		client.shouldOverrideUrlLoading(web(page), "http://m.example/a.php?x=1&action=oauth");
		assertEquals("http://m.example/a.php?x=1", shadowOf(web(page)).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web(page), "http://m.example/other.php");
		assertEquals("http://m.example/other.php", shadowOf(web(page)).getLastLoadedUrl());
		// The close action finishes the page itself.
		client.shouldOverrideUrlLoading(web(page), "http://m.example/a.php?action=close");
		assertTrue(page.isFinishing());
	}

	@Test
	public void theLoginPageSavesTheUserItLeftInItsCookie() {
		String login = RuntimeEnvironment.getApplication().getString(R.string.login_url);
		// The cookie is set for the login URL before launch, so update_user can read the uid from
		// it.
		CookieManager.getInstance().setCookie(login, "uid=103");
		InnerWeb page = launch(InnerWeb.class, "url", login);
		assertEquals("登录", title(page));
		// update_user stores the uid and login mode "2" in preferences and sets static fields read
		// by Index and MyInfo. It then finishes the page; these statics outlive the page.
		shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "http://m.example/login_ok.php?action=update_user");
		assertEquals("103", prefs().getString("uid", ""));
		assertEquals("2", prefs().getString("login", ""));
		assertEquals("103", Index.yunqi_id);
		assertTrue(Index.shouldReload && MyInfo.changeInfo);
		assertTrue(page.isFinishing());
	}

	@Test
	public void theScriptBridgeSendsSharesAndAnswers() {
		InnerWeb page = launch(InnerWeb.class, "url", "http://m.example/index.php");
		js(page).sendMsg("快来看");
		Intent sms = nextStarted(page);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("快来看", sms.getStringExtra("sms_body"));

		// shareToWeb offers two WeChat targets in a dialog.
		js(page).shareToWeb("好帖", "http://img.example/s.png", "http://web.example/x");
		assertEquals("[微信, 微信朋友圈]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		// a page's bridge keeps one share service, so a fresh page shows shareToWeb2's own choice
		js(launch(InnerWeb.class, "url", "http://m.example/index.php")).shareToWeb2("好帖", "http://img.example/s.png", "http://web.example/x");
		assertEquals("[微信朋友圈, 微信, 新浪微博, QQ空间, 短信]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		js(page).shareToWX("好帖", "http://img.example/s.png", "http://web.example/x");
		// The WeChat share reports its error code and reason in a toast.
		assertEquals("分享失败[-101] 没有授权", lastToast());

		assertEquals("1.0", js(page).getVersion());
		js(page).setAlertContent("保存成功");
		assertEquals("保存成功", lastToast());
	}

	@Test
	public void friendUserAndBoxPagesOpenTheirUrl() {
		// MyFriendLine takes its title from the URL, MyFriendUser from its "title" extra, and
		// MyBox shows a fixed title.
		Activity line = launch(MyFriendLine.class, "url", "http://app.example/yunqi/android5/user_post.php?user_id=102&this_user_id=101");
		assertEquals("我的帖子", title(line));
		Activity user = launch(MyFriendUser.class, "url", "http://app.example/yunqi/android5/user.php?id=102", "title", "豆豆妈");
		assertEquals("豆豆妈", title(user));
		assertEquals("http://app.example/yunqi/android5/user.php?id=102", shadowOf(web(user)).getLastLoadedUrl());
		Activity box = launch(MyBox.class, "url", "http://m.example/box.php");
		assertEquals("活动", title(box));
		assertEquals("http://m.example/box.php", shadowOf(web(box)).getLastLoadedUrl());
	}
}
