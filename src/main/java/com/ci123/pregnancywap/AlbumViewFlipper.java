/*
 * Shows a swipeable full-screen gallery of images whose URLs arrive comma-separated in the
 * launching intent, along with the index of the first page to show. Each URL gets an ImageView
 * holding a placeholder drawable, with the view id set to its index. The current page's bitmap is
 * downloaded on a worker thread and posted to mHandler, which finds the view by that id and sets
 * the bitmap on the main thread. Touches go to a GestureDetector whose fling callback flips pages,
 * keeps pos wrapped to 0..pathLen and starts the next download.
 */
package com.ci123.pregnancywap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlbumViewFlipper extends Activity implements GestureDetector.OnGestureListener {
	private ViewFlipper viewFlipper = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Index of the page on screen, kept in step with the flipper by onFling and wrapped to
	 * 0..pathLen.
	 */
	private int pos = 0;
	/**
	 * Index of the last image, set in onCreate to imagePath.length - 1; five URLs give 4.
	 */
	private int pathLen = 1;
	/**
	 * Replaced in onCreate by the split "url" extra before any page or download reads it.
	 */
	private String[] imagePath = {
			"http://img.example/uploads/qq/640/20130913/31/181355752692.jpg",
			"http://img.example/uploads/qq/640/20130913/25/181346714632.jpg",
			"http://img.example/uploads/qq/640/20130913/42/181323845580.jpg",
			"http://img.example/uploads/qq/640/20130913/16/181315902245.jpg",
			"http://img.example/uploads/qq/640/20130913/1/181256812624.jpg",
	};

	/**
	 * Created on the main thread, so its messages are handled there and may touch views; message 1
	 * carries the page index in arg1 and the Bitmap in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				/* 更新UI: the page the download was started for */
				ImageView curImageView = (ImageView) findViewById(msg.arg1);
				// The id matches the page index because onCreate gave each ImageView its loop
				// index as id.
				curImageView.setImageBitmap((Bitmap) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_flipper);
		
		// The extras must hold "url", all image URLs joined by commas, and "pos", the page to open
		// on.
		String urls = this.getIntent().getExtras().getString("url");
		pos = this.getIntent().getExtras().getInt("pos");
		
		// For example "a.jpg,b.jpg" gives two pages, ids 0 and 1, and pathLen 1.
		imagePath = urls.split(",");

		viewFlipper = (ViewFlipper) super.findViewById(R.id.viewflipper);
		// This activity is the listener, and it only sees touches that onTouchEvent forwards.
		gestureDetector = new GestureDetector(this);
		pathLen = imagePath.length - 1;

		for (int i = 0; i < imagePath.length; i++) {
			ImageView image = new ImageView(this);
			image.setImageResource(R.drawable.load_yunqi);
			// The id lets the handler find this page again from msg.arg1.
			image.setId(i);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // 自适应大小

			viewFlipper.addView(image, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		// Runs after every child is added, so pos can select any page.
		viewFlipper.setDisplayedChild(pos);

		// Only the starting page is fetched now; the others keep the placeholder until swiped to.
		getPicFromNet();
	}

	/** 获得网络上的图片 */
	public Bitmap getImageBitmap(String url) throws Exception {
		// Blocks on the network, so it is called only from the worker thread in getPicFromNet;
		// decodeStream gives null for data it cannot decode, and that null is returned as is.
		URL ImageUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) ImageUrl.openConnection();
		InputStream is = conn.getInputStream();
		Bitmap bigPicBitmap = BitmapFactory.decodeStream(is);
		is.close();
		conn.disconnect();
		return bigPicBitmap;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Start X minus end X above 120 is a leftward swipe to the next page; 400 to 250 gives
		// 150, so next.
		if (e1.getX() - e2.getX() > 120) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.album_push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.album_push_left_out));
			viewFlipper.showNext();
			pos++;
		} else if (e1.getX() - e2.getX() < -120) {
			// A rightward swipe of more than 120 shows the previous page.
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.album_push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.album_push_right_out));
			viewFlipper.showPrevious();
			pos--;
		}

		// Matches the flipper's own wrap at the ends: with five images, going back from 0 gives
		// -1, which becomes 4.
		if (pos < 0) {
			pos = pathLen;
		}

		if (pos > pathLen) {
			pos = 0;
		}
		
		// Runs on every fling, even a short one that changed no page, so the shown page is fetched
		// again.
		getPicFromNet();

		return true;
	}

	public void getPicFromNet() {
		// Copied into a final local so the thread and its message keep the index from the moment
		// the download began, even if later swipes change pos.
		final int at = pos;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = getImageBitmap(imagePath[at]);
					// arg1 carries the page index; arg2 is unused.
					mHandler.obtainMessage(1, at, 0, bitmap).sendToTarget();
				} catch (Exception e) {
					// On failure the page keeps its placeholder.
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, which calls onFling and the other
		// callbacks.
		return gestureDetector.onTouchEvent(event);
	}

}
