package com.solbetro.roprocam.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog showing the layout it is given while work goes on.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int layoutId) {
        super(context);
        setContentView(layoutId);
        setCancelable(false);
    }

    public void showDialog() {
        if (!isShowing()) {
            show();
        }
    }

    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
