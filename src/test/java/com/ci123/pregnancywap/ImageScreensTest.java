/*
 * Drives the picture flipper and the zoom screen against the test server, and tells a downloaded
 * picture from any placeholder only by its bitmap width of 150. The flipper tests launch at a
 * start position and fling with made-up down and up events. They then wait until the ImageView of
 * the matching page holds a served bitmap. The zoom test waits for the ViewScroll that holds a
 * TouchView, taps it to close the screen, and then checks that a picture the server lacks leaves
 * the scroll empty.
 */
package com.ci123.pregnancywap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.ci123.pregnancywap.image.zoom.ImageZoom;
import com.ci123.pregnancywap.image.zoom.TouchView;
import com.ci123.pregnancywap.image.zoom.ViewScroll;

import org.junit.Test;

/** The image flipper and the image zoom; served pictures are 150 px wide, as no placeholder of the app is. */
public class ImageScreensTest extends AppTestBase {

	/**
	 * True only when the drawable is a BitmapDrawable whose bitmap is exactly 150 pixels wide; a
	 * null drawable, another drawable type or any other width counts as not yet served.
	 */
	private boolean served(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 150;
	}

	@Test
	public void flipperStartsAtItsPositionAndFlingsOnWithDownloads() {
		// The url extra is a comma-separated list of three pictures and pos 1 picks the middle
		// one, b.jpg, as the first page shown.
		final AlbumViewFlipper flipper = launch(AlbumViewFlipper.class, "pos", 1,
				"url", "http://img.example/uploads/a.jpg,http://img.example/uploads/b.jpg,http://img.example/uploads/c.jpg");
		ViewFlipper view = (ViewFlipper) flipper.findViewById(R.id.viewflipper);
		assertEquals(1, view.getDisplayedChild());
		// Page views are found by an id equal to their index, so id 1 is the second picture's
		// ImageView.
		waitUntil(() -> served((ImageView) flipper.findViewById(1)));

		long now = SystemClock.uptimeMillis();
		// A fling from x 300 to x 50 with velocity -900 goes right to left and moves one page
		// forward, from 1 to 2.
		flipper.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0),
				MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 10, 0), -900, 0);
		assertEquals(2, view.getDisplayedChild());
		// The third picture is fetched only once its page is reached, so the wait checks for the
		// c.jpg request as well as the served bitmap.
		waitUntil(() -> requested("/uploads/c.jpg") && served((ImageView) flipper.findViewById(2)));

		flipper.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0),
				MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 10, 0), -900, 0);
		// A forward fling from the last page wraps round to page 0, not past the end.
		assertEquals(0, view.getDisplayedChild());
		waitUntil(() -> served((ImageView) flipper.findViewById(0)));
	}

	@Test
	public void aQuickFlingLeavesEachDownloadOnItsOwnPage() {
		final AlbumViewFlipper flipper;
		synchronized (server) { // holds the first picture back until the user has moved on
			flipper = launch(AlbumViewFlipper.class, "pos", 0,
					"url", "http://img.example/uploads/a.jpg,http://img.example/uploads/b.jpg,http://img.example/uploads/c.jpg");
			long now = SystemClock.uptimeMillis();
			flipper.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0),
					MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 10, 0), -900, 0);
		}
		// a.jpg was still held back when page 1 came on screen, yet it must land in page 0 and
		// b.jpg in page 1; both views must end up with served bitmaps.
		waitUntil(() -> served((ImageView) flipper.findViewById(0)) && served((ImageView) flipper.findViewById(1)));
	}

	@Test
	public void zoomShowsTheImageAndATapClosesIt() {
		final ImageZoom zoom = launch(ImageZoom.class, "url", "http://img.example/uploads/big.png");
		final ViewGroup content = (ViewGroup) zoom.findViewById(android.R.id.content);
		// The content view's first child becomes a ViewScroll, and the picture is added as its
		// only child once downloaded, so the wait checks both the type and the child count.
		waitUntil(() -> content.getChildAt(0) instanceof ViewScroll && ((ViewScroll) content.getChildAt(0)).getChildCount() == 1);
		TouchView image = (TouchView) ((ViewScroll) content.getChildAt(0)).getChildAt(0);
		assertTrue(served(image));
		// A single tap on the zoomed picture finishes the zoom screen.
		press(image);
		assertTrue(zoom.isFinishing());

		final ImageZoom missing = launch(ImageZoom.class, "url", "http://img.example/uploads/none.gif");
		// The server has no file for none.gif, so once the request is made the ViewScroll must
		// stay with no child.
		waitUntil(() -> requested("/uploads/none.gif"));
		assertEquals(0, ((ViewScroll) ((ViewGroup) missing.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
	}
}
