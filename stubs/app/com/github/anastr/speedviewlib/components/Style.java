// Stand-in for the SpeedView library's section style, written from this app's calls.
package com.github.anastr.speedviewlib.components;

import android.graphics.Paint;

/** How the ends of a gauge section are drawn. */
public enum Style {
    BUTT(Paint.Cap.BUTT);

    public final Paint.Cap cap;

    Style(Paint.Cap cap) {
        this.cap = cap;
    }
}
