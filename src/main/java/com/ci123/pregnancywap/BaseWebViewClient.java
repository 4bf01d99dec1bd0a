/*
 * Intercepts every navigation in an app WebView and treats URLs holding an "action=" marker as
 * commands. They can record a signed-in user and close the screen, close it, reload without an
 * oauth marker, or open a native screen with the URL cut before the marker. Other URLs load in
 * place when their host is listed in R.array.app_hosts or they contain "qq.com" or "/oauth"; any
 * other URL opens in an outside viewer. Network images are blocked while a page loads and
 * unblocked when it finishes, and update_user is caught both when a page starts and on navigation.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.Arrays;

@SuppressLint("SetJavaScriptEnabled")
public class BaseWebViewClient extends WebViewClient {
	/**
	 * Supplies the user id and preferences, starts the native screens, and is finished on
	 * update_user or close.
	 */
	BaseActivity activity;

	public BaseWebViewClient(BaseActivity act) {
		this.activity = act;
	}

	/** Whether the url is a page of the app's own site, the only pages that get the "posts" bridge. */
	public static boolean isAppPage(Context context, String url) {
		String host = Uri.parse(url).getHost();
		return host != null && Arrays.asList(context.getResources().getStringArray(R.array.app_hosts)).contains(host);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Lets the images blocked in onPageStarted load once the rest of the page is done.
		view.getSettings().setBlockNetworkImage(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		view.getSettings().setBlockNetworkImage(true);
		// Also caught here because a page opened with loadUrl does not pass through
		// shouldOverrideUrlLoading.
		if (url.indexOf("action=update_user") != -1) {
			// Copies the user id into Index, stores uid and login "2", flags MyInfo and Index to
			// refresh, then closes this screen.
			Index.yunqi_id = activity.getUserId_2();
			activity.saveSharedPreferences("uid", Index.yunqi_id);
			activity.saveSharedPreferences("login", "2");
			MyInfo.changeInfo = true;
			Index.shouldReload = true;
			activity.finish();
			activity.overridePendingTransition(R.anim.right_in,
					R.anim.right_out);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Markers are checked in this order and the first found wins; indexOf searches the whole
		// URL, so a marker anywhere matches.
		System.out.println(url);
		view.getSettings().setJavaScriptEnabled(true);
		if (url.indexOf("action=update_user") != -1) {
			Index.yunqi_id = activity.getUserId_2();
			activity.saveSharedPreferences("uid", Index.yunqi_id);
			activity.saveSharedPreferences("login", "2");
			MyInfo.changeInfo = true;
			Index.shouldReload = true;
			activity.finish();
			activity.overridePendingTransition(R.anim.right_in,
					R.anim.right_out);
		} else if (url.indexOf("action=close") != -1) {
			activity.finish();
			activity.overridePendingTransition(R.anim.right_in,
					R.anim.right_out);
		} else if (url.indexOf("action=oauth") != -1) {
			view.getSettings().setJavaScriptEnabled(true);
			// 然后重新加载此页面剔除该参数
			int start = url.indexOf("action=oauth") - 1;
			String url2 = url.substring(0, start);
			view.loadUrl(url2);
		} else if (url.indexOf("action=goto_friendline") != -1) {
			Intent intent = new Intent(activity, MyFriendLine.class);
			Bundle bundle = new Bundle();
			int start = url.indexOf("action=goto_friendline") - 1;
			bundle.putString("url", url.substring(0, start));
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_frienduser") != -1) {
			String title = null;
			// The title is the text after "title=" (six characters) up to the next "&":
			// "...&title=Tom&action=goto_frienduser" gives "Tom"; with no "&" after it no title is
			// passed.
			int start = url.indexOf("title");
			if (start != -1) {
				int last = url.indexOf("&", start);
				if (last != -1) {
					title = url.substring(start + 6, last);
				}
			}
			Intent intent = new Intent(activity, MyFriendUser.class);
			Bundle bundle = new Bundle();
			int start2 = url.indexOf("action=goto_frienduser") - 1;
			bundle.putString("url", url.substring(0, start2));
			if (title != null) {
				bundle.putString("title", title);
			}
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_box") != -1) {
			Intent intent = new Intent(activity, MyBox.class);
			Bundle bundle = new Bundle();
			int start = url.indexOf("action=goto_box") - 1;
			bundle.putString("url", url.substring(0, start));
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_myinner") != -1) {
			Intent intent = new Intent(activity, MyInner.class);
			Bundle bundle = new Bundle();
			int start = url.indexOf("action=goto_myinner") - 1;
			bundle.putString("url", url.substring(0, start));
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_innerweb") != -1) {
			Intent intent = new Intent(activity, InnerWeb.class);
			Bundle bundle = new Bundle();
			int start = url.indexOf("action=goto_innerweb") - 1;
			bundle.putString("url", url.substring(0, start));
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_postlist") != -1) {
			// 帖子列表
			String tmp = url.substring(0,
					url.indexOf("action=goto_postlist") - 1);
			String key = tmp.substring(tmp.indexOf("?s=") + 3, tmp.length());
			String rString = "http://www.example/ios/api/adr_search_list.php?key="
					+ key;

			Intent intent = new Intent(activity, PostList.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", rString);
			bundle.putString("jsonname", "search");
			// The decoded key becomes the screen title, cut to seven characters plus "..." when
			// longer.
			String tmp_name = URLDecoder.decode(key);
			if (tmp_name.length() > 7) {
				tmp_name = tmp_name.substring(0, 7) + "...";
			}

			bundle.putString("item_name", tmp_name);
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (url.indexOf("action=goto_out") != -1) {
			// The whole URL, marker included, goes to the outside viewer.
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
		} else if (!isAppPage(activity, url) && url.indexOf("qq.com") == -1 && url.indexOf("/oauth") == -1) {
			// Other sites' pages open in the browser, away from the app's script bridge; the
			// sign-in pages, which InnerWeb titles 登录, stay in the page.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			// App hosts, qq.com and /oauth pages load here, with JavaScript on.
			view.getSettings().setJavaScriptEnabled(true);
			view.loadUrl(url);
		}
		// Always true, so the WebView never loads a URL itself; only the loadUrl calls above load
		// anything.
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
