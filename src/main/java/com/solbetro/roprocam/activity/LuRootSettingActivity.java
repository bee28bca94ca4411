/*
 * Fills the camera settings screen. It sets up the title bar with a back button and registers this
 * activity as the data center's listener. It then loads the parameters on a worker thread, because
 * loadAllParam blocks while it waits for the camera's answer. The result comes back through
 * didLoadAllParam on that worker thread, and rows are added on the UI thread. The firmware upload
 * callbacks are empty because this screen uploads nothing.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.util.Map;

/**
 * The camera's settings, one row "name: value" each, as the camera connected from the main menu
 * gives them.
 */
public class LuRootSettingActivity extends Activity implements LuWiFiDataCenter.LuWiFiDataCenterListener {

    private LinearLayout settingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_setting);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
        titleBar.setTitleText(R.string.root_setting);
        titleBar.setBtnLeftImage(R.mipmap.back_cicle);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        settingList = (LinearLayout) findViewById(R.id.settingList);
        // This must run before the thread starts so that didLoadAllParam reaches this activity; it
        // replaces whichever listener the singleton held before.
        LuWiFiDataCenter.getInstance().setInterface(this);
        // loadAllParam sends PARAMS and can wait up to five seconds for the answer, so running it
        // on the UI thread would freeze the screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LuWiFiDataCenter.getInstance().loadAllParam();
            }
        }).start();
    }

    @Override
    public void didLoadAllParam(final Map<String, Integer> result) {
        // The callback runs on the worker thread that called loadAllParam, and views may only be
        // changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The map keeps the camera's order, so "PARAMS resolution=2;volume=5" gives the
                // rows "resolution: 2" then "volume: 5"; an empty map, when the camera did not
                // answer, adds no rows.
                for (Map.Entry<String, Integer> param : result.entrySet()) {
                    TextView row = new TextView(LuRootSettingActivity.this);
                    row.setText(param.getKey() + ": " + param.getValue());
                    row.setPadding(0, 16, 0, 16);
                    settingList.addView(row);
                }
            }
        });
    }

    @Override
    public void wifiFirmwareUploadSucceed() {
    }

    @Override
    public void wifiFirmwareUploadProgress(long bytesRead, long contentLength, boolean done) {
    }

    @Override
    public void wifiFirmwareUploadFailed(String err) {
    }
}
