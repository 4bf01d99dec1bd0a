package com.ci123.pregnancywap.ppt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.ci123.pregnancywap.partquan.PartQuan;

/** The brand circle's ad gallery: one fling moves exactly one picture, and the dots with it. */
public class QuanGallery extends Gallery {

	public QuanGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e2.getX() > e1.getX()) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			PartQuan.showDot(1);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			PartQuan.showDot(2);
		}
		return true;
	}
}
