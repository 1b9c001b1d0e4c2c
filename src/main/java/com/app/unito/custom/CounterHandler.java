/*
 * The class wires itself to the two views as soon as it is built. A click calls increment or
 * decrement once. A long click sets autoIncrement or autoDecrement and posts repeatRunnable on the
 * main-thread handler, which steps and reposts itself while its flag is set. The touch listener on
 * each view clears both flags and removes the pending post when the finger lifts. currentNumber
 * and the two flags are the only state shared between these paths, and all of them run on the main
 * thread.
 */
package com.app.unito.custom;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Steps a number up or down from two views: a click moves one step, a long press repeats the step
 * every counterDelay ms until the finger is lifted. The number stays within minRange..maxRange, or
 * wraps around when isCycle is set. Every change is reported to the listener.
 */
public class CounterHandler {

    /**
     * Bound to the main looper so repeated steps, and the listener calls they make, run on the UI
     * thread just like the click callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View incrementalView;
    private final View decrementalView;
    private final long minRange;
    private final long maxRange;
    private final boolean isCycle;
    private final long counterDelay;
    private final long counterStep;
    private final CounterListener listener;
    /**
     * Changed only by increment and decrement, so it always holds the last value reported to the
     * listener.
     */
    private long currentNumber;
    private boolean autoIncrement;
    private boolean autoDecrement;

    /**
     * Increment wins if both flags are set. Once both are false, a post that still runs returns
     * without reposting, so the chain ends even if removeCallbacks missed it.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoIncrement) {
                increment();
            } else if (autoDecrement) {
                decrement();
            } else {
                return;
            }
            // Reposts with counterDelay between steps. With the default 100 ms, holding for one
            // second after the long press gives about ten steps.
            handler.postDelayed(this, counterDelay);
        }
    };

    private CounterHandler(Builder builder) {
        incrementalView = builder.incrementalView;
        decrementalView = builder.decrementalView;
        minRange = builder.minRange;
        maxRange = builder.maxRange;
        isCycle = builder.isCycle;
        counterDelay = builder.counterDelay;
        counterStep = builder.counterStep;
        listener = builder.listener;
        // startNumber is not clamped to the range. The first step brings it back, e.g. start 50,
        // maxRange 10, step 1: increment gives 51 > 10, so 10.
        currentNumber = builder.startNumber;
        initViews();
    }

    private void initViews() {
        if (incrementalView != null) {
            incrementalView.setOnClickListener(v -> increment());
            // Returning true consumes the long press, so no extra click step fires when the finger
            // lifts afterwards.
            incrementalView.setOnLongClickListener(v -> {
                autoIncrement = true;
                handler.post(repeatRunnable);
                return true;
            });
            // Both views share the same flags, so releasing either view stops whichever repeat is
            // running.
            incrementalView.setOnTouchListener(this::stopOnRelease);
        }
        if (decrementalView != null) {
            decrementalView.setOnClickListener(v -> decrement());
            decrementalView.setOnLongClickListener(v -> {
                autoDecrement = true;
                handler.post(repeatRunnable);
                return true;
            });
            decrementalView.setOnTouchListener(this::stopOnRelease);
        }
    }

    /**
     * Ends a long-press repeat when the finger is lifted; returns false so the view still handles
     * the click and long click itself.
     */
    private boolean stopOnRelease(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (autoIncrement || autoDecrement) {
                autoIncrement = false;
                autoDecrement = false;
                handler.removeCallbacks(repeatRunnable);
            }
        }
        return false;
    }

    private void increment() {
        long number = currentNumber + counterStep;
        // Overshoot does not carry over the remainder. With minRange 0, maxRange 10, step 3 and
        // current 9, the sum 12 becomes 10, or 0 when cycling.
        if (number > maxRange) {
            number = isCycle ? minRange : maxRange;
        }
        // At a bound without cycling the value no longer changes, so further steps, including a
        // held repeat, report nothing.
        if (number != currentNumber) {
            currentNumber = number;
            if (listener != null) {
                listener.onIncrement(incrementalView, number);
                listener.logGenerate("increment " + number);
            }
        }
    }

    private void decrement() {
        long number = currentNumber - counterStep;
        // With minRange 0, maxRange 10, step 3 and current 1, the result -2 becomes 0, or 10 when
        // cycling.
        if (number < minRange) {
            number = isCycle ? maxRange : minRange;
        }
        if (number != currentNumber) {
            currentNumber = number;
            if (listener != null) {
                listener.onDecrement(decrementalView, number);
                listener.logGenerate("decrement " + number);
            }
        }
    }

    /**
     * Receives the new number after each step; the view is the one that was pressed.
     */
    public interface CounterListener {
        void onIncrement(View view, long number);

        void onDecrement(View view, long number);

        void logGenerate(String message);
    }

    public static final class Builder {
        private View incrementalView;
        private View decrementalView;
        /**
         * These defaults span the whole long range, so without minRange and maxRange no clamping
         * takes place in practice.
         */
        private long minRange = Long.MIN_VALUE;
        private long maxRange = Long.MAX_VALUE;
        private boolean isCycle;
        private long startNumber;
        private long counterDelay = 100;
        private long counterStep = 1;
        private CounterListener listener;

        public Builder() {
        }

        public Builder incrementalView(View view) {
            incrementalView = view;
            return this;
        }

        public Builder decrementalView(View view) {
            decrementalView = view;
            return this;
        }

        public Builder minRange(int minRange) {
            this.minRange = minRange;
            return this;
        }

        public Builder maxRange(int maxRange) {
            this.maxRange = maxRange;
            return this;
        }

        public Builder isCycle(boolean isCycle) {
            this.isCycle = isCycle;
            return this;
        }

        public Builder startNumber(long startNumber) {
            this.startNumber = startNumber;
            return this;
        }

        public Builder counterDelay(long counterDelay) {
            this.counterDelay = counterDelay;
            return this;
        }

        public Builder counterStep(long counterStep) {
            this.counterStep = counterStep;
            return this;
        }

        public Builder listener(CounterListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Wires the two views; the listener is not called until a view is pressed.
         */
        public CounterHandler build() {
            // The constructor sets the click, long-click and touch listeners at once, replacing
            // any listeners already set on these two views.
            return new CounterHandler(this);
        }
    }
}
