package com.ci123.pregnancywap.image.zoom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.ci123.pregnancywap.BaseActivity;

/** Shows the image at the extra "url" in a ViewScroll; a tap on it closes the screen. */
public class ImageZoom extends BaseActivity {
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getExtras().getString("url");
		setContentView(new ViewScroll(this, null));
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = getHttpBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						setContentView(new ViewScroll(ImageZoom.this, bitmap));
					}
				});
			}
		}).start();
	}
}
