package com.app.unito.common;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports how long the view was held, in milliseconds.
 */
public abstract class TouchTimer implements View.OnTouchListener {

    private long touchStartTime;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // elapsedRealtime ignores wall-clock changes and keeps counting through sleep, so
                // the held time cannot jump.
                touchStartTime = SystemClock.elapsedRealtime();
                onTouchStarted();
                break;
            case MotionEvent.ACTION_UP:
            // A cancel is reported like a release, with the time held until then.
            case MotionEvent.ACTION_CANCEL:
                onTouchEnded(SystemClock.elapsedRealtime() - touchStartTime);
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what delivers the matching ACTION_UP.
        return true;
    }

    protected abstract void onTouchStarted();

    protected abstract void onTouchEnded(long timeMilliSecond);
}
