// Stand-in for the SpeedView library's image needle, written from this app's calls.
package com.github.anastr.speedviewlib.components.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A needle drawn from an image that points up from the gauge centre before it is turned. */
public class ImageIndicator {

    private final Drawable drawable;

    public ImageIndicator(Context context, Drawable drawable) {
        this.drawable = drawable;
    }

    /** Draws the image from the centre (cx, cy) out to radius, turned to angle (degrees, 0 = right, clockwise). */
    public void draw(Canvas canvas, float cx, float cy, float radius, float angle) {
        int width = drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                ? (int) (radius * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight())
                : (int) (radius / 8);
        drawable.setBounds((int) cx - width / 2, (int) (cy - radius), (int) cx + width / 2 + 1, (int) cy);
        canvas.save();
        canvas.rotate(angle + 90, cx, cy);
        drawable.draw(canvas);
        canvas.restore();
    }
}
