/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.media;

public class QZoneShareContent extends UMediaObject {
	String appWebSite;

	public void setAppWebSite(String url) {
		appWebSite = url;
	}
}
