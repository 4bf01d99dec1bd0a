/*
 * An ImageView that the user can drag with one finger, pinch with two to grow or shrink, or tap to
 * close the hosting Activity. onTouchEvent keeps a mode (NONE, DRAG, ZOOM) across events: a down
 * starts a drag, a second finger more than 10 px away switches to zoom, and any lift drops back to
 * NONE. Drags call layout directly, zoom steps resize through setFrame in setScale, and ifChange,
 * set by any move, lets only a move-free tap finish the Activity.
 */
package com.ci123.pregnancywap.image.zoom;

import android.app.Activity;
import android.content.Context;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ci123.pregnancywap.R;

public class TouchView extends ImageView {

    /**
     * Cast to Activity on a tap, so the view must be built with an Activity context.
     */
    Context con;
    static final int NONE = 0;

    static final int DRAG = 1;

    static final int ZOOM = 2;

    // 大或者小
    static final int BIGGER = 3;
    static final int SMALLER = 4;

    private int mode = NONE;
    private float beforeLenght;
    private float afterLenght;

    // 缩放比例
    private float scale = 0.02f;
    // 拖动或者缩放后 不能够返回了..
    private boolean ifChange = false;

    // 动画
    private TranslateAnimation trans;

    // 屏幕宽高 fixed后
    private int screenW;
    private int screenH;

    /**
     * Set on each down: start_x is the touch x inside the view and start_y is raw y minus the view
     * top, so the raw position minus these gives the left and top passed to layout; stop_x and
     * stop_y hold the last raw position used.
     */
    private int start_x;
    private int start_y;
    private int stop_x;
    private int stop_y;

    public TouchView(Context context, int w, int h) {
        super(context);
        this.con = context;
        this.setPadding(0, 0, 0, 0);
        this.screenW = w;
        this.screenH = h;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x*x + y*y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                stop_x = (int)event.getRawX();
                stop_y = (int)event.getRawY();
                start_x = (int)event.getX();
                start_y = stop_y-this.getTop();
                if(event.getPointerCount() == 2) {
                    beforeLenght = spacing(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if(spacing(event) > 10f) {
                    mode = ZOOM;
                    beforeLenght = spacing(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(!ifChange) {

                    ((Activity)con).finish();
                    ((Activity)con).overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

                }

                mode = NONE;
                ifChange = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:

                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if(mode == DRAG) {
                    if(Math.abs(stop_x - start_x - this.getLeft()) < 88
                            && Math.abs(stop_y - start_y - this.getTop()) < 85) {
                        // The view is laid out from the stored raw position, which is refreshed
                        // only after layout, so each move places the view where the previous event
                        // had the finger; a step is taken only while it stays under 88 px
                        // horizontally and 85 px vertically from the current left and top.
                        setPosition(stop_x - start_x, stop_y - start_y, stop_x + this.getWidth() - start_x, stop_y - start_y + this.getHeight());
                        stop_x = (int)event.getRawX();
                        stop_y = (int)event.getRawY();
                    }
                } else if(mode == ZOOM) {
                    if(spacing(event) > 10f) {
                        afterLenght = spacing(event);
                        float gapLenght = afterLenght - beforeLenght;
                        if(gapLenght == 0) {
                            break;
                        } else if(Math.abs(gapLenght) > 5f) {
                            if(gapLenght > 0) {
                                this.setScale(scale,BIGGER);
                            } else {
                                this.setScale(scale,SMALLER);
                            }
                            // beforeLenght moves only when a step fires: from 100, a spacing of
                            // 103 does nothing, then 106 gives a gap of 6, one BIGGER step, and
                            // 106 as the new base.
                            beforeLenght = afterLenght;
                        }
                    }
                }
                ifChange = true;
                break;
        }
        return true;
    }

    /**
     * Each step moves every edge by temp times the current size, truncated: at 500 by 400 with
     * 0.02 that is 10 and 8 px per side, giving 520 by 416 or 480 by 384; under 50 px wide the
     * horizontal step truncates to 0.
     */
    private void setScale(float temp, int flag) {
        if(flag == BIGGER) {
            this.setFrame(this.getLeft() - (int)(this.getWidth() * temp), this.getTop() - (int)(this.getHeight() * temp), this.getRight() + (int)(this.getWidth() * temp), this.getBottom() + (int)(this.getHeight() * temp));
        } else if(flag == SMALLER) {
            this.setFrame(this.getLeft() + (int)(this.getWidth() * temp), this.getTop() + (int)(this.getHeight() * temp), this.getRight() - (int)(this.getWidth() * temp), this.getBottom() - (int)(this.getHeight() * temp));
        }

    }

    private void setPosition(int left,int top,int right,int bottom) {
        this.layout(left,top,right,bottom);
    }

}
