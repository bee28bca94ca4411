/*
 * Draws progress as a green rectangle under the button's text. setProgress stores the value and
 * reports onFinish the first time the value reaches 100. The finish flag stays set until initState
 * or setFinish(false). setStop reports only changes. The listener is optional.
 */
package com.solbetro.roprocam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that fills from the left as its progress (0 to 100) grows. It tells its
 * OnStateListener once when the progress reaches 100, and when it is stopped or continued.
 */
public class ProgressButton extends Button {

    public interface OnStateListener {
        void onFinish();

        void onStop();

        void onContinue();
    }

    private final Paint fill = new Paint();
    private int progress;
    private boolean finish;
    private boolean stop;
    private OnStateListener listener;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#B0BEC5"));
        setTextColor(Color.BLACK);
        fill.setColor(Color.parseColor("#4CAF50"));
    }

    public void setOnStateListener(OnStateListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Values above 100 are cut down, so 130 is stored as 100.
        this.progress = Math.min(progress, 100);
        invalidate();
        // The finish flag latches, so later calls at 100 do not call onFinish again.
        if (this.progress >= 100 && !finish) {
            finish = true;
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * false lets the next reach of 100 call onFinish again; true stops onFinish without any
     * drawing.
     */
    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public void setStop(boolean stop) {
        // Setting the same value again returns early, so the listener hears only real changes.
        if (this.stop == stop) {
            return;
        }
        this.stop = stop;
        if (listener != null) {
            if (stop) {
                listener.onStop();
            } else {
                listener.onContinue();
            }
        }
    }

    /** Back to no progress, neither finished nor stopped. */
    public void initState() {
        // Resets silently, with no listener call.
        progress = 0;
        finish = false;
        stop = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width scales with progress: a 400 px wide button at 25 gets a 100 px rectangle,
        // drawn before super.onDraw so the text lies on top.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), fill);
        super.onDraw(canvas);
    }
}
