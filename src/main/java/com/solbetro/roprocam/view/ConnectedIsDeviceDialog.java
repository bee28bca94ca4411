package com.solbetro.roprocam.view;

import android.content.Context;

/**
 * Tells the user that the phone is on the camera's WiFi, which does not reach the internet; the
 * same dialog as ConnectedFailDialog with its own picture.
 */
public class ConnectedIsDeviceDialog extends ConnectedFailDialog {

    public ConnectedIsDeviceDialog(Context context) {
        super(context);
    }

    public static class Builder extends ConnectedFailDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public void setImageRerouce(int imgId) {
            setImgId(imgId);
        }

        @Override
        public ConnectedIsDeviceDialog create() {
            return fill(new ConnectedIsDeviceDialog(context));
        }
    }
}
