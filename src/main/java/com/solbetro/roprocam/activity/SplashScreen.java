/*
 * Shows a splash layout for 1.5 seconds, then opens MainMenuActivity and finishes. During creation
 * it can start writing logcat to a file, and it records the current Wi-Fi network id in
 * Utils.connectId. A delayed message to UiHandler drives the switch to the menu.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.util.Utils;

import java.io.File;
import java.io.IOException;

public class SplashScreen extends Activity {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the activity is brought to the front of an existing task, it closes at once, so no
        // second timer starts and the screen already behind it stays.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        context = this;
        if (Utils.isLogcatMode) {
            String path = "";
            // When getExternalFilesDir returns null, the path stays empty and the log name becomes
            // /appLog.txt.
            File f = getExternalFilesDir("Log");
            // 获得log文件目录
            if (f != null) {
                path = f.getPath();
            }

            if (f != null && !f.exists()) {
                f.mkdir();
            }

            String logFileName = path + "/" + "appLog.txt";

            try {
                Log.i("splash", "打开本地Log: " + logFileName);
                // The log buffer is cleared first, so the file starts with this session's output;
                // the second process keeps writing to the file.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + logFileName);
            } catch (IOException ioException) {
                Log.e("splash", "Error: 打开本地 Log 失败。");
            }
        }

        getWindow().setFormat(PixelFormat.RGBA_8888); // 设置窗口像素格式
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        int width = Utils.getScreenWidth(context);
        int height = Utils.getScreenHeight(context);
        Log.d("splash", "width = " + width + " height = " + height + "scale = " + (double) width / height);

        setContentView(R.layout.splashscreen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        getPackageManager();
        handler = new UiHandler();

        // A failure while reading Wi-Fi state is only printed; Utils.connectId is left unchanged
        // and the splash continues.
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo != null) {
                Utils.connectId = wifiInfo.getNetworkId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 1 is the only message UiHandler handles; onDestroy removes it if the activity
        // closes first.
        handler.sendEmptyMessageDelayed(1, 1500);
    }

    @Override
    protected void onDestroy() {
        // Leaving within the 1.5 s must not open the main menu afterwards.
        if (handler != null) {
            handler.removeMessages(1);
        }
        super.onDestroy();
    }

    private UiHandler handler;

    /**
     * Created in onCreate on the main thread, so it handles the delayed message on the main
     * looper.
     */
    class UiHandler extends Handler {

        public UiHandler() {
        }

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(SplashScreen.this, MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }
}
