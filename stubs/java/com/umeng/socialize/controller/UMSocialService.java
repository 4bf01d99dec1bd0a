/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
	/** The code the SDK answers when the platform is not signed in to. */
	public static final int NOT_AUTHORIZED = -101;
	private final SocializeConfig config = new SocializeConfig();
	String shareContent;
	final List<UMediaObject> media = new ArrayList<UMediaObject>();

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMediaObject object) {
		media.add(object);
	}

	/** Shows the share board; no platform is signed in to, so picking one sends nothing. */
	public void openShare(Activity activity, boolean forceLogin) {
		List<SHARE_MEDIA> platforms = config.platforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).toString();
		}
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, null).show();
	}

	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		// Reports NOT_AUTHORIZED at once without contacting any platform, while the real
		// directShare posts the share and reports the platform's own result.
		listener.onStart();
		listener.onComplete(platform, NOT_AUTHORIZED, new SocializeEntity());
	}
}
