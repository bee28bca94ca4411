package com.solbetro.roprocam.view;

import android.content.Context;
import android.widget.Toast;

public class xToast {

    /** A short toast; call show() on it. */
    public static Toast makeText(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
