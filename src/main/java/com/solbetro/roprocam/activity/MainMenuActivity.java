/*
 * Serves as the home screen with two entries, device settings and firmware update, each of which
 * must first reach the camera over Wi-Fi. A click starts a checkDeviceWiFiThread worker that
 * connects through the LuWiFiDataCenter singleton, stores the device version and type in
 * preferences, and posts a message code to UiHandler. UiHandler then opens the matching screen or
 * the connection guide on the main thread. The first resume of each instance also starts one
 * checkUpdateThread, which compares the stored device version with the server's newest and posts
 * code 6 to prompt. onCreate must run before any click, because the workers and handler use
 * context, uiHandler and loadingDialog set there.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.StringUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.ConnectedFailDialog;
import com.solbetro.roprocam.view.LoadingDialog;
import com.solbetro.roprocam.view.LuMainPartView;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainMenuActivity extends Activity implements View.OnClickListener, LuMainPartView.customClickListener {

    /**
     * Page codes double as Message.what values for UiHandler. Of these, only firmware (3) and
     * setting (4) are handled there, alongside 1 for not connected and 6 for the update prompt.
     */
    public static final int g_connect_page_devfile = 2;
    //用于固件升级标记
    public static final int g_connect_page_firmware = 3;
    //用于设置标记
    public static final int g_connect_page_setting = 4;
    public static final int g_connect_page_liveview = 5;

    private LuMainPartView m_updateView;
    private LuMainPartView m_settingView;

    private ImageView m_webvision_logo;

    /**
     * URL template: checkUpdateThread replaces the xxxFM and xxxLang placeholders with the device
     * model and a numeric language code.
     */
    private String getNewestVersion = "http://firmware.example:8080/DgsServer/push/api/getNewestVersion?firmWareModel=xxxFM&sysLanguage=xxxLang";
    /**
     * Cleared on the first onResume, so the update check runs once per activity instance and not
     * on every return from another screen.
     */
    private boolean m_needCheckUpdate = true;
    private boolean mHasSDCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fujida);
        FileUtil.requesyAllPermissions(this);
        // initLocalDir also runs on each click, so a directory that could not be created here is
        // tried again later.
        initLocalDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        context = this;
        initView();
        // Built on the main thread, so the no-argument constructor binds it to the main looper and
        // worker threads can post to it.
        uiHandler = new UiHandler();
        loadingDialog = new LoadingDialog(context, R.layout.dialog_loading);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (m_needCheckUpdate) {
            m_needCheckUpdate = false;
            new Thread(new checkUpdateThread()).start();
        }
        // Returning from a device screen ends the Wi-Fi session and resets the global device type.
        // The next worker therefore starts from LuDeviceType_none and marks Wi-Fi again only after
        // a successful connect.
        if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
            LuWiFiDataCenter.getInstance().disconnect();
        }
        Utils.g_deviceType = Utils.LuDeviceType_none;
    }


    public void initView() {
        m_updateView = (LuMainPartView) findViewById(R.id.firmwareView);
        m_updateView.setTitle("");

        m_settingView = (LuMainPartView) findViewById(R.id.devSettingView);
        m_settingView.setTitle("");
        m_updateView.setCustomClickListener(this);
        m_settingView.setCustomClickListener(this);

    }

    @Override
    public void onClick(View v) {

        initLocalDir();
        switch (v.getId()) {
            case R.id.devSettingView:
                loadingDialog.showDialog();
                new Thread(new checkDeviceWiFiThread(g_connect_page_setting)).start();
                break;
            case R.id.firmwareView:

                String curSSID = Utils.getValueFromPrefrence(context, Utils.curDeviceSSIDPrefence);
                String curVersion = Utils.getValueFromPrefrence(context, Utils.curDeviceVersionPrefence);
                Log.i("MainMenu", "curSSID:" + curSSID + "，curVersion" + curVersion);

                //已保存上次连接的设备信息时直接跳转选择固件页面
                if (StringUtil.isNotEmpty(curSSID) && StringUtil.isNotEmpty(curVersion)) {
                    startActivity(new Intent(context, DeviceFWUpdate.class));
                } else {
                    // An empty SSID or version means no device is recorded. The loading dialog
                    // stays up while the worker connects and stores the version, and only then
                    // does DeviceFWUpdate open.
                    loadingDialog.showDialog();
                    new Thread(new checkDeviceWiFiThread(g_connect_page_firmware)).start();
                }

                break;
        }
    }


    /**
     * Offers to open the system Wi-Fi settings so the user can join the device network, with a
     * guide image picked by language: Russian, Vietnamese, or English for any other locale.
     */
    public void showNotConnect() {
        ConnectedFailDialog.Builder builder = new ConnectedFailDialog.Builder(context);

        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //根据不同语言选择
        String locale = Locale.getDefault().getLanguage();
        Log.i("MainMenu", "locale:" + locale);
        if (locale.startsWith("ru")) {
            builder.setImgId(R.mipmap.connect_guide_ru);

        } else if (locale.startsWith("vi")) {
            builder.setImgId(R.mipmap.connect_guide_vi);
        } else {
            //默认为英文
            builder.setImgId(R.mipmap.connect_guide_en);

        }

        ConnectedFailDialog notConnectDialog = builder.create();

        Window dialogWindow = notConnectDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

        //设置对话框的大小
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        // Height is the width scaled by 1209/805 in integer arithmetic. For example, a
        // 1080-pixel-wide screen gives width 864 and height 864*1209/805 = 1297.
        lp.height = lp.width * 1209 / 805;
        Log.d("aligmn", "width = " + lp.width + " height = " + lp.height);
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        notConnectDialog.setCanceledOnTouchOutside(true); // 外部点击取消
        notConnectDialog.setCancelable(true); // 可以用“返回键”取消

        notConnectDialog.show();

    }


    /**
     * Runs off the main thread because HttpUtils.submitGetData does network I/O. The stored
     * version must have the form model_version; for example, "M1_2.0" gives model M1 and current
     * version 2.0. With null, an empty value or no underscore, nothing is checked.
     */
    class checkUpdateThread implements Runnable {

        @Override
        public void run() {
            final String version = Utils.getValueFromPrefrence(context, Utils.curDeviceVersionPrefence);
            if (!"".equals(version) && version != null && version.split("_").length >= 2) {
                String model = version.split("_")[0];
                String curVersion = version.split("_")[1];
                String curLanguage = "";
                String locale = Locale.getDefault().getLanguage();
                Log.i("MainMenu", "locale:" + locale);
                if (locale.startsWith("ru")) {
                    curLanguage = "3";
                } else if (locale.startsWith("vi")) {
                    curLanguage = "4";
                } else if (locale.startsWith("zh")) {
                    curLanguage = "1";
                } else {
                    //默认为英文
                    curLanguage = "2";
                }

                // Both placeholders are filled in, and the reply is parsed only when it is
                // non-empty.
                String result = HttpUtils.submitGetData(getNewestVersion.replace("xxxFM", model).replace("xxxLang", curLanguage));
                if (StringUtil.isNotEmpty(result)) {
                    try {
                        JSONObject resultJSON = JSON.parseObject(result);
                        JSONObject data = resultJSON.getJSONObject("data");

                        if (data != null) {
                            String newestVersion = data.getString("versionNumber");
                            // A prompt is posted only when the newest version differs both from
                            // the current device version and from the value stored under
                            // UPLOADVersion. Any parse failure, including a missing versionNumber,
                            // is swallowed and shows nothing.
                            if (!newestVersion.equals(Utils.getValueFromPrefrence(context, "UPLOADVersion")) && !newestVersion.equals(curVersion)) {
                                // 需要提示用户升级
                                uiHandler.sendEmptyMessage(6);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }


    private LoadingDialog loadingDialog;

    /**
     * Connects to the device and posts toPageIndex to UiHandler on success or 1 on failure.
     * Whichever message arrives closes the loading dialog shown before this thread started.
     */
    class checkDeviceWiFiThread extends Thread {
        int toPageIndex = 0;

        public checkDeviceWiFiThread(int toPageIndex) {
            this.toPageIndex = toPageIndex;
        }

        @Override
        public void run() {

            String version = null;
            LuWiFiDataCenter.getInstance().init();
            boolean setupSuc = LuWiFiDataCenter.getInstance().connectDevice(context);
            if (setupSuc) {
                version = LuWiFiDataCenter.getInstance().getVersion();

                // Wi-Fi is set as the device type only when both a version and device info were
                // read. Otherwise g_deviceType keeps its earlier value, normally the
                // LuDeviceType_none set in onResume, and the failure branch runs.
                if (version != null && LuWiFiDataCenter.getInstance().getDeviceInfo() != null) {

                    Utils.g_deviceType = Utils.LuDeviceType_wifi;
                }
            }

            if (Utils.g_deviceType != Utils.LuDeviceType_none) {
                Log.d("main", "ssid is " + LuWiFiDataCenter.getInstance().getDeviceInfo());
                Utils.setValueToPrefrence(context, Utils.curDeviceVersionPrefence, version);
                // supportGPS is stored as "0" for a Wi-Fi device and "1" for any other type; the
                // numeric type is saved in its string form.
                Utils.setValueToPrefrence(context, Utils.supportGPSPrefence, Utils.g_deviceType != Utils.LuDeviceType_wifi ? "1" : "0");
                Utils.setValueToPrefrence(context, Utils.lastDeviceTypePrefence, String.valueOf(Utils.g_deviceType));
                uiHandler.sendEmptyMessage(toPageIndex);
            } else {
                // 显示设置wifi对话框
                uiHandler.sendEmptyMessage(1);

            }
        }

    }

    /**
     * Set in onCreate and shared by the worker threads, dialogs and preference calls.
     */
    private Context context;


    /**
     * 初始化SD 卡目录，包括  APP log  和 升级固件下载路径
     */
    public void initLocalDir() {

        //创建软件log存储目录
        String localPath = Environment.getExternalStorageDirectory() + FileUtil.ROOT_PATH;
        File localPathDir = new File(localPath);
        if (!localPathDir.exists()) {
            boolean rs = localPathDir.mkdirs();
            Log.i("SplashScreen", FileUtil.ROOT_PATH + " mkdirs result:" + rs);
        }

        File logDir = new File(FileUtil.APP_LOG_PATH);
        if (!logDir.exists()) {
            boolean rs = logDir.mkdirs();
            Log.i("SplashScreen", FileUtil.APP_LOG_PATH + " mkdirs result:" + rs);
        }

        File fwUpdateDir = new File(FileUtil.FW_UPDATE_PATH);
        if (!fwUpdateDir.exists()) {
            boolean rs = fwUpdateDir.mkdirs();
            Log.i("SplashScreen", FileUtil.FW_UPDATE_PATH + " mkdirs result:" + rs);

        }
    }

    private UiHandler uiHandler;

    /**
     * Every message first closes the loading dialog. Codes 3 and 4 then open the firmware and
     * settings screens, 6 shows the new-version notice and 1 shows the Wi-Fi guide; any other code
     * only closes the dialog.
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
            loadingDialog.closeDialog();

            switch (msg.what) {
                case g_connect_page_firmware:

                    startActivity(new Intent(context, DeviceFWUpdate.class));
                    break;
                case g_connect_page_setting:
                    //跳转到设置
                    startActivity(new Intent(context, LuRootSettingActivity.class));
                    break;
                case 6:
                    // The single button only dismisses the notice and opens no screen.
                    new AlertDialog.Builder(context)
                            .setMessage(context.getResources().getString(R.string.new_version_up))
                            .setNegativeButton(
                                    context.getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();

                    break;
                case 1:
                    showNotConnect();
                    break;

            }
        }

    }

    /**
     * Path under external storage of the one file that upload() sends.
     */
    private static String uploadFilename = "/DCIM/Camera/SDCarDVVVV.bin";

    /**
     * Posts the file as multipart/form-data to FWupload.cgi at the device IP stored in
     * preferences. Each part is the boundary line, a Content-Disposition header with field name
     * file, an octet-stream Content-Type, a blank line, the raw bytes and a CRLF, and the body
     * ends with the closing boundary. Errors, including a missing file, are printed and not
     * rethrown.
     */
    public void upload() {
        // 上传文件
        List<String> files = new ArrayList<String>();
        // 文件路径
        files.add(Environment.getExternalStorageDirectory().toString() + uploadFilename);
        try {
            String BOUNDARY = "--5MKwmNX2vqLvM8l013GaVS-DW9trkA"; // 边界标识
            URL url = new URL("http://" + Utils.getValueFromPrefrence(context, Utils.deviceIpPrefence) + "/cgi-bin/FWupload.cgi");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both the read and the connect step time out after 5 seconds.
            conn.setReadTimeout(5 * 1000); // 读取超时
            conn.setConnectTimeout(5 * 1000);
            conn.setDoOutput(true);// 允许输出
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.setRequestMethod("POST"); // 设置提交方式
            conn.setRequestProperty("Charsert", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();// 定义最后数据分隔线
            int count = files.size(); // 发送文件数量

            for (int i = 0; i < count; i++) {
                String filename = files.get(i);
                File file = new File(filename);
                StringBuilder split = new StringBuilder();
                split.append("--");
                split.append(BOUNDARY);

                StringBuilder sb = new StringBuilder();
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.write((split + "\r\n" + sb.toString() + "Content-Type:application/octet-stream\r\n\r\n").getBytes());
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                byte[] bufferOut = new byte[2048];
                int bytes = 0;

                // Copies in 2048-byte chunks until read returns -1. For example, a 5000-byte file
                // is sent as writes of 2048, 2048 and 904 bytes.
                while ((bytes = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, bytes);
                    Log.d("@@@@@@@", "trans===" + bytes);
                }
                out.write("\r\n".getBytes());
                in.close();
            }
            out.write(end_data);
            out.flush();
            out.close(); // 关闭流
            // getResponseCode completes the request and waits for the reply; the code is only
            // logged.
            Log.d("@@@@@@@", "#############Response Code ===" + conn.getResponseCode());
        } catch (Exception e) {
            System.out.println("POST FAILED:" + e);
            e.printStackTrace();
        }
    }

}
