/*
 * An AbsoluteLayout holding one TouchView that shows the given bitmap, sized to fit the screen and
 * centered in it; a null bitmap leaves the layout empty. The usable height is the display height
 * minus 100 px.
 */
package com.ci123.pregnancywap.image.zoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class ViewScroll extends AbsoluteLayout {

    Context con;

    private int screenW;
    private int screenH;

    private TouchView tv;

    Bitmap bigPicBitmap;

    private int imgW;
    private int imgH;

    public ViewScroll(Context context, Bitmap bmap) {
        super(context);
        this.con = context;

        if(bmap == null) {
            // bitmap为空则不做处理
        } else {
            screenW = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            screenH = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight()-100;


            tv = new TouchView(context, screenW, screenH);
            tv.setImageBitmap(bmap);

            imgW = bmap.getWidth();
            imgH = bmap.getHeight();

            // Each side is clamped to the screen: on a 720 by 1180 area a 400 by 300 bitmap keeps
            // its size at x 160, y 440, while a 1000 wide one gets width 720 at x 0 and is
            // stretched by FIT_XY.
            int layout_w = (imgW > screenW) ? screenW : imgW;
            int layout_h = (imgH > screenH) ? screenH : imgH;

            if(layout_w == screenW || layout_h == screenH) {
                tv.setScaleType(ImageView.ScaleType.FIT_XY);
            }


            tv.setLayoutParams(new AbsoluteLayout.LayoutParams(layout_w, layout_h,
                    (layout_w == screenW) ? 0 : (screenW-layout_w)/2, (layout_h == screenH) ? 0 : (screenH-layout_h)/2));

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            this.addView(tv);
        }

    }

}
