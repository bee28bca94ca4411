/*
 * Runs the firmware update screen for a camera reached over Wi-Fi. It asks an update server for
 * the newest firmware, downloads and unzips it into the local update folder, then pushes the
 * extracted files to the device one at a time. Background threads do the network and device work
 * and post numbered messages to UiHandler, which changes the screen and re-arms the single
 * progress button for each stage: check, download, then upload. The threads and callbacks share
 * the version fields, newFWUpdateUrl, newFWSize, uploadList, curUploadIndex and the
 * downloadIng/downloadBreak flags.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.okhttp.ProgressListener;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.util.StringUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.ConnectedFailDialog;
import com.solbetro.roprocam.view.ConnectedIsDeviceDialog;
import com.solbetro.roprocam.view.ProgressButton;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The three interfaces each deliver upload progress or results, and all of them feed the same
 * upload chain through curUploadIndex and UiHandler.
 */
public class DeviceFWUpdate extends Activity  implements ProgressListener, Callback,LuWiFiDataCenter.LuWiFiDataCenterListener {

	/** The context. */
	private Activity context;
	
	/** The title bar. */
	private TitleBarView titleBar;
	
	/** The handler. */
	private UiHandler handler;
	
	/** The host url. */
	private String hostUrl = "";
	
	/** The pre version code. */
	private TextView preVersionCode, preModel, curVersionCode, newestVersionCode, 
					 newestVersionSize, updateContent, downloadTips, howToConnect;

	/** The download thread. */
	private FwDownloadThread downloadThread;
	
	/** The download progress btn. */
	private ProgressButton downloadProgressBtn;
	
	/** The dialog. */
	public ProgressDialog dialog;
	
	/** The is pause. */
	private Boolean isPause = false;
	
	/** The getnewest version url. */
	private String  FWMODEL = "RS06", FWVERSION = "", getNewestVersion = "http://fw.vendor.example:8080/DgsServer/push/api/getNewestVersion?firmWareModel=xxxFM&sysLanguage=xxxLang",
			newFWUpdateUrl = "";
	
	/** The new FW size. */
	private double newFWSize = 0;
	
	/** The download ing. */
	private boolean downloadIng = false;
	
	/** The download break. */
	private boolean downloadBreak = false;

	private String uploadUri = "http://192.168.1.254/";
	
	/** The upload list. */
	private ArrayList<File> uploadList = new ArrayList<File>();
	
	/** The cur upload index. */
	private int curUploadIndex =0;
	
	/** The upload ing. */
	private boolean uploadIng = false;
	
	/**
	 * Base address for reporting the app user's device model and version after a successful check;
	 * the request path is appended to it.
	 */
	private String pushServerUrl = "http://fw.vendor.example:8080/DgsServer/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before content is set, so this
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_fwupdata);
		// Also builds the views and shows the stored version, because initTitleBar ends by calling
		// initView, which calls updateInterface.
		initTitleBar();
		LuWiFiDataCenter.getInstance().init();
		LuWiFiDataCenter.getInstance().setInterface(this);
		// Created on the main thread, so the no-argument constructor binds it to the main looper
		// and every message is handled there.
		handler = new UiHandler();
		initDialog();
		// The version check starts at once; its result arrives later as message 3, or as 2 or 13
		// when the server gives no answer.
		new Thread(new checkUpdateThread()).start();
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed by returning true, so the menu key does nothing and back is fully
		// handled here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:

			break;
		case KeyEvent.KEYCODE_BACK:
			// While a download runs, leaving needs confirmation; the confirm button sets
			// downloadBreak, which the download loop checks after each chunk before it stops and
			// deletes the partial archive.
			if (downloadIng) {
				Builder builder = new AlertDialog.Builder(context)
						.setMessage(
								context.getResources().getString(
										R.string.firmware_exit_when_download_tip))
						.setNegativeButton(
								context.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										downloadBreak = true;
										finish();
									}
								});
				builder.setPositiveButton(
						context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
	
							}
						});
				builder.show();
			}else{
				finish();
			}
			
			break;

		default:
			break;
		}

		return true;
	}
	
	
	/**
	 * Inits the title bar.
	 */
	public void initTitleBar() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
		titleBar.setTitleText(R.string.root_firmware);
		titleBar.setBtnLeftImage(R.mipmap.back_cicle);
		// 设置view上移，沉浸式状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4以上
			// On 4.4 and later the status bar becomes translucent, so the title bar is pushed down
			// by the status bar height to stay visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
			titleBar.setTitleTopMaging(statusBarHeight);
		}
		titleBar.setBtnLeftOnclickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceFWUpdate.this.onBackPressed();
			}
		});
		initView();
	}

	public void initDialog() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Inits the view.
	 */
	public void initView() {
		preVersionCode = (TextView) findViewById(R.id.preVersionCode);
		// This label shows the stored SSID preference, not a version.
		preVersionCode.setText(Utils.getValueFromPrefrence(context,
				Utils.curDeviceSSIDPrefence));
		preModel = (TextView) findViewById(R.id.preModel);
		curVersionCode = (TextView) findViewById(R.id.curVersionCode);
		newestVersionCode = (TextView) findViewById(R.id.newestVersionCode);
		updateContent = (TextView) findViewById(R.id.updateContent);
		downloadTips = (TextView) findViewById(R.id.downloadTips);
		howToConnect = (TextView) findViewById(R.id.howToConnect);
		newestVersionSize = (TextView) findViewById(R.id.newestVersionSize);

		howToConnect.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		howToConnect.getPaint().setAntiAlias(true);// 抗锯齿
		downloadProgressBtn = (ProgressButton) findViewById(R.id.downloadProgressBtn);
		// Tag 0 means no download thread has been started from the button; the download click
		// handlers check it and set it to 1 so a second tap starts nothing new.
		downloadProgressBtn.setTag(0);
		howToConnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showNotConnect();
			}
		});
		updateInterface();
	}

	/**
	 * Update interface.
	 */
	public void updateInterface() {
		String versionCodeStr = Utils.getValueFromPrefrence(context,
				Utils.curDeviceVersionPrefence);
		// The stored value is split on underscores, with the second part as the version: "X_12"
		// gives "12", and "X_00" gives an empty version. Values with fewer than two parts leave
		// FWMODEL at "RS06" and the labels untouched.
		if (StringUtil.isNotEmpty(versionCodeStr)
				&& versionCodeStr.split("_").length >= 2) {
			// The model shown and later sent to the update server is this fixed name, not the
			// first part of the stored string.
			FWMODEL = "Magna WiFi";
			FWVERSION = versionCodeStr.split("_")[1];
			if (FWVERSION.equals("00")) {
				FWVERSION = "";
			}
			preModel.setText(FWMODEL);
			curVersionCode.setText(FWVERSION);
		}
	}

		
	//when upload complete.
	@Override
	public void wifiFirmwareUploadSucceed() {
		// After the last file the device is told the upload is finished and message 7 shows
		// success; otherwise the index moves on and the next file is sent.
		if(curUploadIndex+1>=uploadList.size()){
			LuWiFiDataCenter.getInstance().sendUploadFinished();
			handler.sendEmptyMessage(7);
		}else{
			curUploadIndex +=1;
			fwUpload();
		}
	}
	
	//when upload progress.
	@Override
	public void wifiFirmwareUploadProgress(long bytesRead, long contentLength, boolean done) {
			// The percent for the current file is scaled into its share of the whole batch. With 3
			// files, curUploadIndex 1 and 50% done, the share is 33.33, so 1*33.33 + 50*0.333
			// gives 50.
			int progress = (int) (bytesRead * 100 / contentLength);
			Log.d("FWUploadThread","currentBytes = "+bytesRead +" totalBytes = "+contentLength+"uploadList.size() = "+uploadList.size()+" scale = "+1f/uploadList.size()+" curUploadIndex = "+curUploadIndex);
			float fileScale = 1f/uploadList.size(); 
			int newProgress = (int) (curUploadIndex*(fileScale*100f) + progress*fileScale);
			Log.i("FWUploadThread", "newProgress:" + newProgress);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = newProgress;
			handler.sendMessage(msg);
	}
	
	//when upload failed.
	@Override
	public void wifiFirmwareUploadFailed(final String err) {

		// Runs on the main thread because it touches dialogs and the button. Message 10 puts the
		// button back into upload mode so the user can try again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadIng = false;
				Builder builder = new AlertDialog.Builder(context)
						.setMessage(
								context.getResources().getString(
										R.string.firmware_upload_failed) + ": "+ err
										)
						.setNegativeButton(
								context.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				builder.show();
				downloadProgressBtn.initState();
				downloadProgressBtn.setFinish(false);
				downloadProgressBtn.setStop(false);
				handler.sendEmptyMessage(10);
				xToast.makeText(context, err).show();
			}
		});

	}
	
	public void initFWUpload(){
		curUploadIndex =0;
		uploadList.clear();
		// Collects the .bin files at the top of the update folder and every plain file one level
		// down in its subfolders; anything nested deeper is skipped.
		File fPath = new File(FileUtil.FW_UPDATE_PATH);
		File[] files = fPath.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				File[] files1 = file.listFiles();
				for (int j = 0; j < files1.length; j++) {
					File file1 = files1[j];
					if(!file1.isDirectory())
						uploadList.add(file1);
				}
			}else {
				if(file.getName().endsWith(".bin"))
					uploadList.add(file);
			}
		}
		// The index and list are reset above, so each call restarts the batch from its first file.
		fwUpload();
	}
	
	public void fwUpload(){
		
		uploadIng = true;
		// With no file left, or an empty list, this reports completion through message 7 right
		// away.
		if(curUploadIndex>=uploadList.size()){
			handler.sendEmptyMessage(7);
			return ;
		}
		final File uploadFile = uploadList.get(curUploadIndex);
		Log.i("FWUploadThread", "path："+ uploadFile.getAbsolutePath());
		// The device transfer runs off the main thread; its outcome comes back through the
		// wifiFirmwareUpload callbacks.
		new Thread(new Runnable() {
			public void run() {
				LuWiFiDataCenter.getInstance().uploadFile(uploadFile.getAbsolutePath());
			}
		}).start();
	}
	
	public void showNotConnect(){
		Log.i("DeviceFw", "showNotConnect");
		ConnectedFailDialog.Builder builder = new ConnectedFailDialog.Builder(
				context);
		
		builder.setConfirmButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");  
						startActivity(wifiSettingsIntent);  
					}
				});
		
		builder.setCancelButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		String localeStr = Locale.getDefault().getLanguage();
		Log.i("MainMenu", "locale:" + localeStr);
		// The guide image is chosen by language prefix, with Russian and Vietnamese images and
		// English for every other language.
		if (localeStr.startsWith("ru")) {
			builder.setImgId(R.mipmap.connect_guide_ru);
		} else if (localeStr.startsWith("vi")) {
			builder.setImgId(R.mipmap.connect_guide_vi);
		} else {
			builder.setImgId(R.mipmap.connect_guide_en);
		}
		
		ConnectedFailDialog dialog = builder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER_VERTICAL);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); // 宽度
		// The dialog is 80% of the screen width, and the height keeps a fixed 1209:805 ratio; a
		// 1080-pixel screen gives 864 by 864*1209/805 = 1297 after integer division.
		lp.height = lp.width * 1209 / 805;
		Log.d("aligmn", "width = " + lp.width + " height = " + lp.height);
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	//when upload progress.
	@Override
	public void onProgress(long bytesRead, long contentLength, boolean done) {
			// Same batch-scaled progress as wifiFirmwareUploadProgress, posted as message 1 to
			// move the button.
			int progress = (int) (bytesRead * 100 / contentLength);
			float fileScale = 1f/uploadList.size(); 
			int newProgress = (int) (curUploadIndex*(fileScale*100f) + progress*fileScale);
			Log.i("FWUploadThread", "newProgress:" + newProgress);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = newProgress;
			handler.sendMessage(msg);
	}
	
	/**
	 * Resets the button and returns to upload mode through message 10, like
	 * wifiFirmwareUploadFailed, but takes its text from the exception.
	 */
	@Override
	public void onFailure(Call call, final IOException e) {
		Log.i("FWUploadThread", "IOException" + e.getLocalizedMessage());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadIng = false;
				Builder builder = new AlertDialog.Builder(context)
						.setMessage(
								context.getResources().getString(
										R.string.firmware_upload_failed) + ": "+ e.getLocalizedMessage()
										)
						.setNegativeButton(
								context.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				builder.show();
				downloadProgressBtn.initState();
				downloadProgressBtn.setFinish(false);
				downloadProgressBtn.setStop(false);
				handler.sendEmptyMessage(10);
				xToast.makeText(context, e.getLocalizedMessage()).show();
			}
		});
	}

	//when upload complete.
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (response != null) {
			// Reading the body as a string consumes it; the text is only logged.
			Log.i("FWUploadThread", "result===" + response.body().string());
			// Advances like wifiFirmwareUploadSucceed but does not send the finished notice to the
			// device.
			if(curUploadIndex+1>=uploadList.size()){
				handler.sendEmptyMessage(7);
			}else{
				curUploadIndex +=1;
				fwUpload();
			}
			
		}
	}
	
	public void showIsDeviceWiFi(){
		ConnectedIsDeviceDialog.Builder builder = new ConnectedIsDeviceDialog.Builder(
				context);
		
		builder.setConfirmButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");  
						startActivity(wifiSettingsIntent);  
					}
				});
		builder.setCancelButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Unlike showNotConnect, the language here comes from the resource configuration rather
		// than the default locale.
		String localeStr = getResources().getConfiguration().locale
		.getLanguage();
		if (localeStr.startsWith("ru")) {
			builder.setImageRerouce(R.mipmap.isdevicewifi_ru);
		} else if (localeStr.startsWith("vi")) {
			builder.setImageRerouce(R.mipmap.isdevicewifi_vi);
		} else {
			builder.setImageRerouce(R.mipmap.isdevicewifi_en);
		}
		ConnectedIsDeviceDialog dialog = builder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); // 宽度
		lp.height = lp.width * 1209 / 805;
		Log.d("aligmn", "width = " + lp.width + " height = " + lp.height);
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	public void didLoadAllParam(Map<String, Integer> result) {
		
	}
	
	/**
	 * Downloads the firmware archive from newFWUpdateUrl into the update folder, unzips it there
	 * and reports progress as message 1. On any failure, or when no URL is known, it probes the
	 * device to choose between message 12 and message 4.
	 */
	public class FwDownloadThread extends Thread {
		/** The progress. */
		private int progress = 0;

		/** The curr pro. */
		private int currPro = 0;

		@Override
		public void run() {

			downloadIng = true;
			// Spaces are encoded as %20 so a URL with spaces can still be requested.
			String url = newFWUpdateUrl.replace(" ", "%20");
			if (!"".equals(url)) {
				InputStream is = null;
				String downloadZipName =  FileUtil.FW_UPDATE_PATH + "newFw.zip";
				try {
					Integer queryStartByte = 0;

					// 链接目标路径，最多尝试三次
					is = HttpUtils.getInptStreamFW(url, queryStartByte);
					// Opening the stream is tried up to three times; a null after the third
					// attempt makes the read below throw, which lands in the catch branch.
					if(is == null){
						is = HttpUtils.getInptStreamFW(url, queryStartByte);
						if(is == null){
							is = HttpUtils.getInptStreamFW(url, queryStartByte);
						}
					}
					// newFWSize comes from the server in kilobytes times 1024, so this is the
					// expected byte count used for the percentage.
					Integer alllength = (int)newFWSize;
					Log.i("DeviceFw", "url:" + url + ",alllength:" + alllength);
					
					// The update folder goes through FileUtil.deleteDir before the archive is
					// written, then is created again if it no longer exists.
					FileUtil.deleteDir(new File(FileUtil.FW_UPDATE_PATH));
					File destDir = new File(FileUtil.FW_UPDATE_PATH);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					File file = new File(downloadZipName);
					file.createNewFile();
					OutputStream output = new FileOutputStream(file);
					byte[] buffer = new byte[1024 * 8];
					int all = 0;
					while (true) {
						int read = is.read(buffer, 0, buffer.length);
						if (read == -1) {
							break;
						}
						all += read;
						output.write(buffer, 0, read);
						// Percent of expected bytes: 1,048,576 bytes read of 2,097,152 gives 50. A
						// message is posted only when the whole percent changes and the last one
						// sent was below 100, which limits handler traffic.
						int thisProgress = (int) (all * 100.00 / alllength);
						if (thisProgress != currPro && currPro < 100) {
							currPro = thisProgress;
							Message msg = Message.obtain();
							msg.what = 1;
							msg.arg1 = currPro;
							handler.sendMessage(msg);

						}
						if (downloadBreak) {
							break;
						}
					}
					output.close();
					is.close();
					if (downloadBreak) {
						// Left during the download: the archive is incomplete, so nothing of it is kept.
						file.delete();
						return;
					}
					// The archive is extracted into the same folder that initFWUpload later scans
					// for files to upload, and only then is 100 posted.
					FileUtil.upZipFile(downloadZipName,
							FileUtil.FW_UPDATE_PATH);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 100;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// When the download fails but the device answers, the stored device version is
					// refreshed and message 12 shows the device-Wi-Fi guide and re-arms the
					// download button; if the device does not answer, message 4 reports a failed
					// download.
					if (LuWiFiDataCenter.getInstance().connectDevice(context)) {
						String DeviceV = LuWiFiDataCenter.getInstance()
								.getVersion();
						if (DeviceV != null) {
							Utils.setValueToPrefrence(context,
									Utils.curDeviceVersionPrefence, DeviceV);
							// =====更新UI
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateInterface();
								}
							});
						}
						handler.sendEmptyMessage(12);
					}else{
						handler.sendEmptyMessage(4);
					}
					
				}

			}else{
				// With no download URL known, the same device probe chooses between message 12 and
				// message 4.
				if (LuWiFiDataCenter.getInstance().connectDevice(context)) {
					String DeviceV = LuWiFiDataCenter.getInstance()
							.getVersion();
					if (DeviceV != null) {
						Utils.setValueToPrefrence(context,
								Utils.curDeviceVersionPrefence, DeviceV);
						// =====更新UI
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateInterface();
							}
						});
					}
					handler.sendEmptyMessage(12);
				} else {
					handler.sendEmptyMessage(4);
				}
			}
			// Not reached on an aborted download, because the break branch returns early.
			downloadIng = false;
		}
	}

	/**
	 * The Class UiHandler.
	 */
	class UiHandler extends Handler {

		/**
		 * Instantiates a new ui handler.
		 */
		public UiHandler() {
			super();

		}

		/**
		 * Instantiates a new ui handler.
		 * 
		 * @param looper
		 *            the looper
		 */
		public UiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 1 progress, 2 check failed, 3 version info, 4 download failed, 5 show
			// spinner, 6 upload failed, 7 upload done, 8 device ready to upload, 9 device not
			// reachable, 10 upload mode, 11 Wi-Fi settings prompt, 12 device reached after a
			// download problem, 13 device reached after a failed check.
			switch (msg.what) {
			case 1:
				Log.i("DeviceFw", "progress:" + msg.arg1);
				downloadProgressBtn.setProgress(msg.arg1);
				break;
			case 2:
				dialog.dismiss();
				try {
					new AlertDialog.Builder(context)
							.setMessage(
									context.getResources()
											.getString(
													R.string.firmware_check_failed))
							.setNegativeButton(
									context.getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					// After a failed check the button simply runs the version check again.
					downloadProgressBtn
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									new Thread(new checkUpdateThread()).start();
								}
							});
				} catch (Exception e) {
				}
				break;
			case 3:
				dialog.dismiss();
				
				// Sent empty by checkUpdateThread when the reply has no data or cannot be parsed,
				// which leads to the not-found branch below.
				Bundle bundle = msg.getData();
				if (bundle != null
						&& StringUtil.isNotEmpty(bundle.getString("newVersion"))) {
					String newVersion = bundle.getString("newVersion");
					String newUpdate = bundle.getString("newUpdate");
					// The archive name is the last path segment of the URL; for a URL ending in
					// "/fw_v2.zip" it is "fw_v2.zip".
					String downloadZipName = newFWUpdateUrl.substring(newFWUpdateUrl.lastIndexOf("/") + 1);
					Log.i("DeviceFw", "downloadZipName:" + downloadZipName);
					boolean download = false;
						File f = new File(FileUtil.FW_UPDATE_PATH);
						File[] files = f.listFiles();
						for (File file : files) {
							String fName = file.getName();
							Log.i("DeviceFw", "fName:" + fName);
							// A local entry counts as the download when its name is a substring of
							// the archive name, so an extracted folder named "fw_v2" also matches
							// "fw_v2.zip".
							if (downloadZipName.contains(fName)) {
								download = true;
								break;
							}
						}
					newestVersionCode.setText(newVersion);
					updateContent.setText(newUpdate);
					if (newFWSize != 0) {
						// Bytes to megabytes with two decimals: 2,097,152 bytes shows as "2.00Mb".
						double newMb = newFWSize / 1048576;
						DecimalFormat df = new DecimalFormat("######0.00");
						newestVersionSize.setText(df.format(newMb) + "Mb");
					}
					// Versions are compared as exact strings, so "12" and "012" count as
					// different.
					if (FWVERSION.equals(newVersion)) {
						downloadTips.setText(getResources().getString(
								R.string.firmware_tip_islatest));
					} else {
						// If the firmware is already on the phone, the download is skipped and the
						// button goes straight to upload mode.
						if (download) {
							handler.sendEmptyMessage(10);
						} else {
							downloadTips
									.setText(getResources()
											.getString(
													R.string.firmware_tip_firmware_not_download));
							downloadProgressBtn.setText(context.getResources()
									.getString(
											R.string.firmware_update_download));
							downloadProgressBtn.setStop(false);
							downloadProgressBtn
									.setOnClickListener(
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													downloadProgressBtn
															.setProgress(0);
													if ((int) downloadProgressBtn
															.getTag() == 0) {
														downloadThread = new FwDownloadThread();
														downloadThread.start();
														downloadProgressBtn
																.setTag(1);
													}
												}
											});
							// When the button reports its finished state, the screen switches to
							// upload mode (10) and then asks the user to move to the device's
							// Wi-Fi (11).
							downloadProgressBtn
									.setOnStateListener(new ProgressButton.OnStateListener() {
										@Override
										public void onFinish() {
											String tip = DeviceFWUpdate.this.getResources().getString(R.string.firmware_tip_firmware_did_download);
											Toast.makeText(DeviceFWUpdate.this,tip, Toast.LENGTH_SHORT).show();
											handler.sendEmptyMessage(10);
											handler.sendEmptyMessage(11);
										}
										@Override
										public void onContinue() {
											isPause = false;
										}
										@Override
										public void onStop() {
											isPause = true;
										}
									});
						}
					}

				} else {
					downloadTips.setText(context.getResources().getString(
							R.string.firmware_not_find_latest_info));
					downloadProgressBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Thread(new checkUpdateThread()).start();
						}
					});
				}

				break;

			case 4:
				Builder builder = new AlertDialog.Builder(context)
						.setMessage(
								context.getResources().getString(
										R.string.firmware_download_failed))
						.setNegativeButton(
								context.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										
									}
								});
				builder.show();
				// Clearing the tag lets the next tap on the download button start a new thread.
				downloadProgressBtn.setTag(0);
				break;
			case 5:
				dialog.show();
				break;
			// Re-arms the button so that a tap restarts the whole upload batch through
			// initFWUpload.
			case 6:
				uploadIng = false;
				Builder builder1 = new AlertDialog.Builder(context)
						.setMessage(
								context.getResources().getString(
										R.string.firmware_upload_failed))
						.setNegativeButton(
								context.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				builder1.show();
				downloadProgressBtn.initState();
				downloadProgressBtn.setFinish(false);
				downloadProgressBtn.setStop(false);
				downloadProgressBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadProgressBtn.setProgress(0);
						initFWUpload();
					}
				});
				break;
			case 7:
				uploadIng = false;
				// The newest version text from the screen is stored under "UPLOADVersion"; the
				// button and the connection link are hidden so nothing more can be started.
				Utils.setValueToPrefrence(context, "UPLOADVersion", newestVersionCode.getText().toString());
				downloadProgressBtn.setVisibility(View.GONE);
				howToConnect.setVisibility(View.GONE);
				downloadTips.setText(getResources().getString(R.string.firmware_upload_succeed));
				break;
			// Sent by checkDeviceThread once the device answers; the button is reset to zero and
			// the upload batch begins.
			case 8:
				dialog.dismiss();
				downloadProgressBtn.initState();
				downloadProgressBtn.setFinish(false);
				downloadProgressBtn.setStop(false);
				downloadProgressBtn.setProgress(0);
				initFWUpload();
				break;
			case 9:
				dialog.dismiss();
				showNotConnect();
				break;
			case 10:
				isPause = true;
				downloadTips.setText(getResources().getString(R.string.firmware_tip_firmware_did_download));
				downloadProgressBtn.setText(context.getResources().getString(R.string.firmware_update_upload));
				// In upload mode a tap first checks the device connection on a background thread
				// and only then starts the upload through message 8.
				downloadProgressBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new checkDeviceThread()).start();
					}
				});
				downloadProgressBtn.setOnStateListener(new ProgressButton.OnStateListener() {
					@Override
					public void onFinish() {
					}
					@Override
					public void onContinue() {
						isPause = false;
					}
					@Override
					public void onStop() {
						isPause = true;
					}
				});
				break;
			case 11:
				String upload = DeviceFWUpdate.this.getResources().getString(R.string.firmware_tip_firmware_did_download);
				new AlertDialog.Builder(context).setMessage(upload)
				.setNegativeButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the system Wi-Fi settings by action string so the user can
								// join the device network before uploading.
								Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");  
								startActivity(wifiSettingsIntent);  
							}
						})
						.setPositiveButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();
				break;
			case 12:
				dialog.dismiss();
				showIsDeviceWiFi();
				// Resets the tag so the download button below can start a new thread.
				downloadProgressBtn.setTag(0);
				downloadProgressBtn.setText(context.getResources().getString(R.string.firmware_update_download));
				downloadProgressBtn.setStop(false);
				downloadProgressBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadProgressBtn.setProgress(0);
						if((int)downloadProgressBtn.getTag()==0){
							downloadThread = new FwDownloadThread();
						downloadThread.start();
						downloadProgressBtn.setTag(1);
						}
					}
				});
				downloadProgressBtn.setOnStateListener(new ProgressButton.OnStateListener() {
					@Override
					public void onFinish() {
						String tip = DeviceFWUpdate.this.getResources().getString(R.string.firmware_tip_firmware_did_download);
						Toast.makeText(DeviceFWUpdate.this, tip, Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(10);
						handler.sendEmptyMessage(11);
					}
					@Override
					public void onContinue() {
						isPause = false;
					}
					@Override
					public void onStop() {
						isPause = true;
					}
				});
				break;
			// After a failed server check with the device reachable, the guide is shown and the
			// button runs the version check again.
			case 13:
				dialog.dismiss();
				showIsDeviceWiFi();
				downloadProgressBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new checkUpdateThread()).start();
					}
				});
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Asks the update server for the newest firmware for FWMODEL and the phone language, stores
	 * the URL and size in fields, and posts message 3 with version and notes. With no reply it
	 * probes the device and posts 13 or 2.
	 */
	class checkUpdateThread implements Runnable {
		@Override
		public void run() {
			// Posting 5 lets the handler show the spinner on the main thread with this message
			// text.
			dialog.setMessage(getResources().getString(R.string.check_update));
			handler.sendEmptyMessage(5);
			String localeStr = Locale.getDefault().getLanguage();
			Log.i("MainMenu", "locale:" + localeStr);
			// The language code sent is 3 for Russian, 4 for Vietnamese, 1 for Chinese and 2 for
			// anything else.
			String sysLanguage = "2";
			if (localeStr.startsWith("ru")) {
				sysLanguage = "3";
			} else if (localeStr.startsWith("vi")) {
				sysLanguage = "4";
			} else if (localeStr.startsWith("zh")) {
				sysLanguage = "1";
			} else {
				sysLanguage = "2";
			}
			String wifiVersionCode = Utils.getValueFromPrefrence(context,
					Utils.curDeviceVersionPrefence);
			String newVersionInfo = HttpUtils
					.submitGetData(getNewestVersion.replace("xxxFM",
							FWMODEL).replace("xxxLang", sysLanguage));
			if (StringUtil.isNotEmpty(newVersionInfo)) {
				try {
					JSONObject returnvalue = JSON.parseObject(newVersionInfo);
					JSONObject newVersionJson = returnvalue.getJSONObject("data");
					if (newVersionJson != null) {
						String newVersion = newVersionJson
								.getString("versionNumber");
						String newUpdate = newVersionJson.getString("updates");
						// These fields are written here before message 3 is posted, so the handler
						// and the later download thread read the values from this reply.
						newFWUpdateUrl = newVersionJson.getString("url");
						// firmWareSize is multiplied by 1024; "2048" gives 2,097,152 bytes. A
						// missing or non-numeric size throws and ends in the empty message 3.
						newFWSize =Double.valueOf(newVersionJson.getString("firmWareSize"))*1024;
						Message msg = Message.obtain();
						msg.what = 3;
						Bundle bundle = new Bundle();
						bundle.putString("newVersion", newVersion);
						bundle.putString("newUpdate", newUpdate);
						msg.setData(bundle);
						handler.sendMessage(msg);
						String pushId = Utils.getValueFromPrefrence(context,Utils.pushIdPrefence);
						// Only a stored version with at least two underscore parts and a stored
						// push id lead to the report of model and version to the push server.
						if(StringUtil.isNotEmpty(wifiVersionCode)&&wifiVersionCode.split("_").length>=2&&StringUtil.isNotEmpty(pushId)){
							String wifiModel = wifiVersionCode.split("_")[0];
							String wifiVersion = wifiVersionCode.split("_")[1];
							String requestUrl = pushServerUrl + "push/api/appUserUpdate";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("id", pushId);
							params.put("firmWareModel", wifiModel);
							params.put("firmWareVersion", wifiVersion);
							 HttpUtils.submitPostData(requestUrl, params, "UTF-8");
						}
					}else{
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
				}
			} else {
				if (LuWiFiDataCenter.getInstance().connectDevice(context)) {
					String DeviceV = LuWiFiDataCenter.getInstance().getVersion();
					if (DeviceV != null) {
						Utils.setValueToPrefrence(context,
								Utils.curDeviceVersionPrefence, DeviceV);
						// =====更新UI
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateInterface();
							}
						});
					}
					handler.sendEmptyMessage(13);
				}else{
					handler.sendEmptyMessage(2);
				}
			}
		}
	}
	
	
	/**
	 * Confirms the device answers before uploading, refreshes the stored device version and screen
	 * labels, then posts 8 to start the upload or 9 to show the connection guide.
	 */
	class checkDeviceThread implements Runnable {
		@Override
		public void run() {
			dialog.setMessage(getResources().getString(R.string.init_wifi_ing));
			handler.sendEmptyMessage(5);
			if (LuWiFiDataCenter.getInstance().connectDevice(context)) {
				String DeviceV = LuWiFiDataCenter.getInstance().getVersion();
				if (DeviceV != null) {
					Utils.setValueToPrefrence(context,
							Utils.curDeviceVersionPrefence, DeviceV);
					// =====更新UI
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateInterface();
						}
					});
				}
				handler.sendEmptyMessage(8);
			}else{
				handler.sendEmptyMessage(9);
			}
		}
	}
}
