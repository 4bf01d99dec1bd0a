/*
 * Static helpers that rotate a view about its own center: a one-shot turn between two angles, an
 * endless spin, and cancelling the view's current animation.
 */
package com.ci123.pregnancywap.partquan;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 圆圈动画
 */
public class CircleAnimation {
    public static void startCWAnimation(View animateView, float start, float end) {
        if (animateView != null) {
            final RotateAnimation rotateAnimation;
            rotateAnimation = new RotateAnimation(start, end, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            // Keeps the view drawn at the end angle after the rotation finishes instead of
            // snapping back.
            rotateAnimation.setFillAfter(true);
            animateView.startAnimation(rotateAnimation);
        }
    }

    public static void startRotateAnimation(View animateView) {
        if (animateView != null) {
            RotateAnimation animation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            // -1 is Animation.INFINITE, so with 1000 ms per turn and linear pacing the view spins
            // one turn per second until cancelled.
            animation.setRepeatCount(-1);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            animateView.startAnimation(animation);
        }
    }

    public static void stopRotateAnmiation(View animatedView) {
        // A null view or a view with no animation throws here, and the catch turns that into a
        // no-op.
        try {
            Animation animation = animatedView.getAnimation();
            animation.cancel();
        } catch (Exception e) {
        }
    }
}
