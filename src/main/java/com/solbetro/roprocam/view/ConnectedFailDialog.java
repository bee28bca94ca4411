/*
 * Builds the not-connected dialog. The Builder collects a picture resource plus each button's text
 * and listener; create makes the dialog, and fill inflates the layout and binds those values. fill
 * is generic and protected so that a subclass builder can fill its own dialog type, as
 * ConnectedIsDeviceDialog.Builder does. The setters only store values, which are read during fill,
 * so they must be called before create.
 */
package com.solbetro.roprocam.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.dkhs.magnawifi.R;

/**
 * Tells the user that the phone is not on the camera's WiFi: a guide picture with confirm and
 * cancel buttons.
 */
public class ConnectedFailDialog extends Dialog {

    public ConnectedFailDialog(Context context) {
        super(context);
    }

    public static class Builder {

        /**
         * Protected so that subclass builders can construct their dialogs with the same context.
         */
        protected final Context context;
        private int imgId;
        /**
         * String resource ids, 0 until the matching setter is called.
         */
        private int confirmText, cancelText;
        private DialogInterface.OnClickListener confirmListener, cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setImgId(int imgId) {
            this.imgId = imgId;
        }

        public void setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
            confirmText = textId;
            confirmListener = listener;
        }

        public void setCancelButton(int textId, DialogInterface.OnClickListener listener) {
            cancelText = textId;
            cancelListener = listener;
        }

        public ConnectedFailDialog create() {
            return fill(new ConnectedFailDialog(context));
        }

        /** Puts the picture and the buttons into the dialog. */
        protected <T extends Dialog> T fill(final T dialog) {
            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_connect);
            ((ImageView) dialog.findViewById(R.id.guideImage)).setImageResource(imgId);
            bind(dialog, (Button) dialog.findViewById(R.id.confirmBtn), confirmText, confirmListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) dialog.findViewById(R.id.cancelBtn), cancelText, cancelListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * A click does not dismiss the dialog here; the listener gets the dialog and decides. Each
         * button needs its text and listener set before create.
         */
        private void bind(final Dialog dialog, Button button, int textId, final DialogInterface.OnClickListener listener, final int which) {
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // which is BUTTON_POSITIVE for confirm and BUTTON_NEGATIVE for cancel, so one
                    // listener can serve both buttons.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
