/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.media;

public class UMediaObject {
	String title;
	String shareContent;
	String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setTargetUrl(String url) {
		targetUrl = url;
	}
}
