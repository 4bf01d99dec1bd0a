/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends UMediaObject {
	final String imageUrl;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
