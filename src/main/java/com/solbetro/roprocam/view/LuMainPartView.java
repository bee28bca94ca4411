package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One part of the main menu: its picture is the background, with a title below. A tap is handed
 * to the customClickListener with this view.
 */
public class LuMainPartView extends LinearLayout {

    public interface customClickListener {
        void onClick(View v);
    }

    private TextView title;

    public LuMainPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        title = new TextView(context);
        addView(title);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setCustomClickListener(final customClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(LuMainPartView.this);
            }
        });
    }
}
