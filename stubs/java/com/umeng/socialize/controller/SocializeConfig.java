/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The platforms a share board lists: the ordered ones, then the supported ones, less the removed. */
public class SocializeConfig {
	final List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>();
	final List<SHARE_MEDIA> supported = new ArrayList<SHARE_MEDIA>();
	final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();

	public static class PlatformHandler {
		String title;

		public void setWXTitle(String title) {
			this.title = title;
		}

		public void setCircleTitle(String title) {
			this.title = title;
		}
	}

	/**
	 * appId and url are ignored here; the real SDK uses the appId to register the app with WeChat.
	 */
	public PlatformHandler supportWXPlatform(Context context, String appId, String url) {
		supported.add(SHARE_MEDIA.WEIXIN);
		return new PlatformHandler();
	}

	public PlatformHandler supportWXCirclePlatform(Context context, String appId, String url) {
		supported.add(SHARE_MEDIA.WEIXIN_CIRCLE);
		return new PlatformHandler();
	}

	public void supportQQPlatform(Activity activity, boolean ssoEnabled, String url) {
		supported.add(SHARE_MEDIA.QQ);
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		removed.addAll(Arrays.asList(platforms));
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		order.clear();
		order.addAll(Arrays.asList(platforms));
	}

	/**
	 * Empty here; the real SDK's openToast turns on toasts that report share results.
	 */
	public void openToast() {
	}

	List<SHARE_MEDIA> platforms() {
		List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>();
		for (List<SHARE_MEDIA> part : Arrays.asList(order, supported)) {
			for (SHARE_MEDIA media : part) {
				if (!list.contains(media) && !removed.contains(media)) {
					list.add(media);
				}
			}
		}
		return list;
	}
}
