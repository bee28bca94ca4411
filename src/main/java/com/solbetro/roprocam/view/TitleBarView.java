package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dkhs.magnawifi.R;

/**
 * A screen's title bar: a left (back) button, the title and a right button.
 */
public class TitleBarView extends LinearLayout {

    private ImageButton btnLeft;
    private TextView titleText;
    private Button btnRight;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        btnLeft = (ImageButton) findViewById(R.id.titleLeft);
        titleText = (TextView) findViewById(R.id.titleText);
        btnRight = (Button) findViewById(R.id.titleRight);
    }

    /** The visibility of the left button, the title and the right button. */
    public void setCommonTitle(int leftVisibility, int titleVisibility, int rightVisibility) {
        btnLeft.setVisibility(leftVisibility);
        titleText.setVisibility(titleVisibility);
        btnRight.setVisibility(rightVisibility);
    }

    public void setTitleText(int resId) {
        titleText.setText(resId);
    }

    public void setBtnLeftImage(int resId) {
        btnLeft.setImageResource(resId);
    }

    public void setBtnLeftOnclickListener(View.OnClickListener listener) {
        btnLeft.setOnClickListener(listener);
    }

    /** Moves the bar down by the given margin, below a translucent status bar. */
    public void setTitleTopMaging(int topMargin) {
        setPadding(getPaddingLeft(), topMargin, getPaddingRight(), getPaddingBottom());
    }
}
