/*
 * Runs the watch firmware update screen, from checking the version through downloading the file to
 * flashing it over Bluetooth LE with the Nordic DFU library. A tap on the firmware button asks the
 * watch for its version, and a broadcast carrying the reply starts a server lookup, either through
 * ReadServiceVersion for KCT devices or through an HTTP POST on a worker thread. Download and
 * upgrade broadcasts then drive a shared progress dialog, a scan for a device advertising a DFU
 * name, and startOtaService. Progress from the DFU library arrives as local broadcasts.
 * Running-data rows such as otaState let onCreate resume an interrupted update through
 * IsShowOtaDetection.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.kct.KCTDownloadFile;
import com.evvivo.ibraceletplus.hamafit.kct.ReadServiceVersion;
import com.evvivo.ibraceletplus.hamafit.ota.DfuService;
import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.hamafit.utils.DownloadFile;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {
	/**
	 * Shared database helper, created in initDb; the static methods of IBraceletplusSQLiteHelper
	 * take it to read device info and running data.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";

    /** The URI to the log file. */
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
	
	private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";
	
	private Button but_sle_firmware;
	private TextView tv_fw, tv_msg,tv_hw;
	private TextView tv_usable_fw;
	private SharedPreferences share = null;
	
	/**
	 * Set to 1 only in onActivityResult when the bundled asset file names a newer version than the
	 * stored one.
	 */
	private int otabut = 0;
	private String filename;
	
	private AlertDialog dialog;
	/*
		 * 上锁，保证只有一个在更新
		 */
		public long lastTime;
		/**
		 * Advertised Bluetooth names treated as a watch in update mode; all values are "1" and
		 * only the keys are checked, by getOtaName.
		 */
		public static HashMap<String, String> otaNameMap = new HashMap<String, String>();
		/**
		 * Project code to DFU address mode; getProjectCodeTypeOta returns 2 for unknown keys, and
		 * value 2 makes startOtaService derive a new address.
		 */
		public static HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap<String, Integer>();
		public static HashMap<String, String> projectCodeTypeOtaFileTypeMap = new HashMap<String, String>();
		public static HashMap<String, Integer> projectCodeTypeOtaFileTypeValueMap = new HashMap<String, Integer>();
		private String TAG = OtaActivity.class.getSimpleName();
		private Handler mHandler = new Handler();
		
		protected int deviceVersion = 0;
		protected String fwVer;
		protected String newServerFwVer;
		protected String hwVer;
		protected String fwProjectCode;
		
		private LocalBroadcastManager broadcastManager;
		
		/**
		 * Set by the PROGRESS_COMPLETED case in updateProgressBar; while false, scan timeouts and
		 * DFU errors may start another scan.
		 */
		protected boolean bOtaSuccess = false;
		/**
		 * Retry counter shared by the scan-timeout and DFU-error paths; both retry only while it
		 * is below 10, so at most ten rescans follow one start broadcast.
		 */
		protected int otaTryTimes = 0;
		/**
		 * Gate so that only a firmware-version reply requested from this screen's button is
		 * handled, and only once per tap.
		 */
		private boolean bCheckFw = false;
		
		/**
		 * True while scanning for a device in update mode; scan results are ignored unless it is
		 * set.
		 */
		protected boolean bStartOtaScaning = false;
		
		/**
		 * True from download success or DFU start until completion; while set, back and the back
		 * row ask for confirmation before leaving.
		 */
		private Boolean startUpgradeFirmwareBool = false;
		
		private ProgressBar mProgressBar;

		/**
		 * Address handed to the DFU library, which may differ from the stored device address; it
		 * is saved as otaMac_1.
		 */
		private String EnterOtaMac = "";
		private LinearLayout llBack;
		
		/**
		 * One dialog shared by the download, upgrade and resume paths; the receiver branches and
		 * updateProgressBar that touch it expect one of those paths to have created it already.
		 */
		private static ProgressDialog progressDialog;
		/**
		 * Stays 0 until 500 ms after the first PROGRESS_DISCONNECTING; DFU error messages are
		 * shown only once it is 1.
		 */
		private int startcount;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ota);
		
		// The database must exist before IsShowOtaDetection reads running data, and init registers
		// both receivers before a resumed update can send broadcasts.
		initOtaNameMap();
		bStopService = false;
		initDb();
		initProjectCodeTypeOtaMap();
		initProjectCodeTypeOtaFileTypeMap();
		initProjectCodeTypeOtaFileTypeValueMap();
		
		init();
		
		IsShowOtaDetection();
	}

	/**
	 * Fills the static name table; repeated onCreate calls simply overwrite the same keys.
	 */
	private void initOtaNameMap() {
		otaNameMap.put("w4s_ota", "1");
		otaNameMap.put("W6_OTA", "1");
		otaNameMap.put("W6_A_OTA", "1");
		otaNameMap.put("W6_B_OTA", "1");
		otaNameMap.put("W6S_OTA", "1");
		otaNameMap.put("W6S_A_OTA", "1");
		otaNameMap.put("W6S_B_OTA", "1");
		otaNameMap.put("W7_OTA", "1");
		otaNameMap.put("W7S_OTA", "1");
		otaNameMap.put("W7S_A_OTA", "1");
		otaNameMap.put("W8_OTA", "1");
		otaNameMap.put("W8S_OTA", "1");
		otaNameMap.put("W8S_A_OTA", "1");
		otaNameMap.put("DfuTarg", "1");
	}

	
	/**
	 * 判断扫描到的设备名是否为ota设备名
	 */
	protected boolean getOtaName(String name) {
		// Also records the matched name in CommonAttributes.NORDIC_OTA_NAME, which startOtaService
		// later writes to preferences and running data.
		if (otaNameMap.containsKey(name)) {
			CommonAttributes.NORDIC_OTA_NAME = name;
			return true;
		}
		return false;
	}
		
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null,
				14);
	}

	private void scanDevices(boolean enable) {
		scanLeDevice(enable);
	}
	
	/**
	 * Copies the stream into the file in 8192-byte chunks until read returns -1, then closes both
	 * streams.
	 */
	private void inputstreamtofile(InputStream ins, File file)
			throws IOException {
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
	}

	// ota升级时收到广播的回调
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		// Registered in init for the scan, firmware-version, server-version, download and upgrade
		// broadcasts, and dispatches on the action string. Each branch moves the update one step
		// forward, so the order of broadcasts decides the flow.
		@SuppressLint("StringFormatInvalid") 
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Scan results matter only while bStartOtaScaning is set; the first result whose name
			// is in otaNameMap ends the scan.
			if (action.equals("INTEXFITRIST.SCANDEVICEDATA_BROADCAST")) {
				String deviceName = intent.getStringExtra("device_name");
				if (deviceName == null) {
					return;
				}
				//新的nordic ota升级蓝牙名
				if (bStartOtaScaning) {
					// The flag is cleared before startOtaService so that a second advertisement
					// from the same device cannot start a second DFU run.
					if (getOtaName(deviceName)) {
						scanDevices(false);
						bStartOtaScaning = false;

						// share is reloaded before startOtaService writes the DFU preferences into
						// it.
						share = getSharedPreferences("walknote", MODE_PRIVATE);	
						startOtaService(newServerFwVer);
					}
				}
			}else if (action
					.equals("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
				// 扫描超时仍未检测到ota手表蓝牙
				if ((bOtaSuccess == false) && (otaTryTimes < 10)) {
					// Runs on the UI thread: it counts the retry, sets the scan flag again and
					// restarts the scan (stop, then start). For example, after ten timeouts
					// otaTryTimes is 10 and the else branch stops further scanning.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");

							otaTryTimes++;

							Log.i(TAG,
									String.format(
											"retry [%1$d] startOtaService",
											otaTryTimes));

							bStartOtaScaning = true;
							scanDevices(false);
							scanDevices(true);
						}
					});
				} else {
					bStartOtaScaning = false;
				}

			}else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
				// 获取当前手表的软件版本号成功
				if (bCheckFw == false) {
					return;
				}
				// Cleared at once, so a duplicate version broadcast returns at the check above.
				bCheckFw = false;
				
				// The hardware version is kept as sent, trimmed when present, and both versions
				// are shown before the server lookup starts.
				fwVer = intent.getStringExtra("fwVer").trim();
				if (intent.getStringExtra("hwVer") == null) {
					hwVer = intent.getStringExtra("hwVer");
				} else {
					hwVer = intent.getStringExtra("hwVer").trim();
				}
				
				tv_fw.setText(getResources().getString(R.string.firmware_version)
						+ "\n" + fwVer);
				tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n"
						+ hwVer);
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					int braceletType = intent.getIntExtra("braceletType", 0);
					int platformCode = intent.getIntExtra("platformCode", 0);
					
					// 立即向服务器发起固件更新请求
					new ReadServiceVersion(OtaActivity.this, fwVer, braceletType, platformCode, "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION").execute();
				}else {
					// 立即向服务器发起固件更新请求
					fwProjectCode = fwVer.substring(0, 8);
					// The first eight characters of fwVer become fwProjectCode. That code also
					// selects the file extension and DFU options in startOtaService, and
					// firmwareUpgrade rewrites it before building the request URL.
					startGetFirmwareUpgradeInfoThread(fwProjectCode);
				}						
				
			}else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				// 从服务器获得升级信息成功
				int errorCode = intent.getIntExtra("errorCode", 0);
				// newServerFwVer is stored before the time check, so even a broadcast dropped by
				// the check updates it.
				newServerFwVer = intent.getStringExtra("firmwareVer");
			    
				long currentTime = System.currentTimeMillis();
				// Drops a broadcast that arrives within 3000 ms of the last accepted one. For
				// example, an accepted broadcast at 10000 ms drops one at 12500 ms (difference
				// 2500) and accepts one at 13000 ms. lastTime starts at 0, so the first broadcast
				// always passes.
				if ((currentTime - lastTime) < 3000) {// 3s内只接收一次广播消息
					return;
				}
				lastTime = currentTime;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"P_RUNNING_FLAG", "running");
				
				if(SdkUtil.isKCTDevice(curDeviceType)){
					String deviceFw = intent.getStringExtra("deviceFw");
					int platformCode = intent.getIntExtra("platformCode", 0);
					int braceletType = intent.getIntExtra("braceletType", 0);
					// KCT devices compare version strings ignoring case: a match only reports that
					// the firmware is current, and any difference starts KCTDownloadFile with a
					// 0–100 horizontal progress dialog.
					if (deviceFw.equalsIgnoreCase(newServerFwVer)) {// 已经是最新版本的话，则提示用户

						AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
						builder.setTitle(R.string.app_info).setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), newServerFwVer))
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
							}
							}).show();
					}else{// 显示有最新固件更新了
						
						new KCTDownloadFile(OtaActivity.this, newServerFwVer, platformCode).execute();
						
						progressDialog = new ProgressDialog(OtaActivity.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
						progressDialog.setTitle(R.string.upgrade_new_firmware_version);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgress(0);
						progressDialog.setMax(100);
						progressDialog.show();
					}
				} else {
					// Non-KCT path: the server version is saved per device under a key built from
					// the stored address with its colons removed, then compared numerically with
					// the watch version.
					BleDeviceItem device = IBraceletplusSQLiteHelper
							.getBleDeviceInfo(iBraceletplusHelper);
					// 将最新的服务器版本号保存到本地数据库
					String deviceAddress = device.getBleDeviceAddress() != null ? device
							.getBleDeviceAddress().replaceAll(":", "") : "";
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper,
							String.format("P_ServiceFwVersion_%1$s",
									deviceAddress), newServerFwVer);
					// Both versions skip their first nine characters (the length of the literal)
					// and join the decimal codes of the remaining characters. For example, a tail
					// "12" becomes "49"+"50" = "4950". A string of nine characters or fewer, or
					// joined digits beyond the int range, makes valueOf throw, and the value stays
					// 0.
					char[] version = newServerFwVer.toCharArray();
					String newServerVersion = "";
					for(int i= "CZJKW4S_[".length(); i<version.length; i++){
						newServerVersion += String.valueOf((int) version[i]);
					}
					
					String url = intent.getStringExtra("url");
					char[] current = fwVer.toCharArray();
					String currentVersion = "";
					for(int i= "CZJKW4S_[".length(); i<current.length; i++){
						currentVersion += String.valueOf((int) current[i]);
					}
					
					int newVer = 0, curVer = 0;
					try {
						newVer = Integer.valueOf(newServerVersion);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						curVer = Integer.valueOf(currentVersion);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					/**
					 * 判断是否有新版本，有则提示升级
					 */
					if (errorCode == 0 && newVer > curVer) {// 返回0，有新版本，提示升级
						// Offered only when errorCode is 0 and the joined server number is greater
						// than the device number; firmwareUpgradeHandler always sends errorCode 0.
						View layout = getLayoutInflater().inflate(R.layout.dialog_ota_powertip, null);// 获取自定义布局
						TextView tv_low = layout.findViewById(R.id.tv_low);
						TextView tv_content = layout.findViewById(R.id.tv_content);
						tv_content.setText(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), newServerFwVer));
						Button bt_cancle = layout.findViewById(R.id.bt_cancle);
						bt_cancle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (dialog != null) {
									dialog.hide();
								}
							}
						});

						final String url1 = url;
						Button bt_comfirm = layout.findViewById(R.id.bt_comfirm);
						bt_comfirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An empty directory path ends the tap without downloading.
								// Otherwise the file is saved as <dir>/<server
								// version><extension>, the same name startOtaService later looks
								// for under the external storage root.
								String str = SysUtils.createSDCardDir("/hamafit/firmware");
								if (str.length() == 0) {
									return;
								}
								// 下载文件，保存在手机的外部存储中
								String SdCardPath = str + "/" + newServerFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);
								new DownloadFile(OtaActivity.this, url1, SdCardPath).execute();
								
								progressDialog = new ProgressDialog(OtaActivity.this);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
								progressDialog.setTitle(R.string.upgrade_new_firmware_version);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setProgress(0);
								progressDialog.setMax(100);
								progressDialog.show();
							}
						});

						
						// The battery level is read per device address with default "2". For
						// example, a stored "1" shows the low-battery note and disables confirm,
						// while no stored value gives 2 and leaves confirm enabled. A non-numeric
						// value makes valueOf throw here.
						String batteryLevel = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("DEVICE_POWER_MAC_%1$s", deviceAddress), String.valueOf(2));
						int power_level = Integer.valueOf(batteryLevel);
						Log.i("mytest", "电量："+batteryLevel+","+power_level);
						if (power_level <= 1) {// 电量不高于1格则不能升级
							tv_low.setVisibility(View.VISIBLE);
							bt_comfirm.setEnabled(false);
						}else{
							tv_low.setVisibility(View.GONE);
							bt_comfirm.setEnabled(true);
						}
						// Any earlier prompt is dismissed first, so the field always holds the one
						// visible prompt; cancel only hides it.
						if (dialog != null) {
							dialog.dismiss();
						}
						dialog = new AlertDialog.Builder(OtaActivity.this).create();
						dialog.setView(layout);
						dialog.show();

					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
						builder.setTitle(R.string.app_info).setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), fwVer))
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
							}
							}).show();
					}
				}
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")){
				// The file is ready: KCT devices start their update through the KCT Bluetooth
				// service, and others send the "startUpgradeFirmware" command to
				// BluetoothLeService, which is expected to answer with the START_UPGRADE
				// broadcasts.
				if(SdkUtil.isKCTDevice(curDeviceType)){
					CrashApplication.getmKCTBluetoothService().startOta();
				}else{
					Intent otaIntent = new Intent(OtaActivity.this, BluetoothLeService.class);  
					Bundle bundle = new Bundle();  
					bundle.putString("cmd", "startUpgradeFirmware");  
					otaIntent.putExtras(bundle);  
					otaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					OtaActivity.this.startService(otaIntent);
				}
					
				// From here the dialog can no longer be cancelled. The key listener returns false,
				// so each key event shows the toast and is then handled as normal.
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				startUpgradeFirmwareBool = true;
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						Toast.makeText(OtaActivity.this, getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
	              	   return false;
					}
				});
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")){
				// Download failure closes the progress dialog; the flow stops until the user taps
				// the button again.
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")){
				// Begins the DFU phase: success and retry state are reset, and a fresh scan looks
				// for the watch under one of its update-mode names.
				String message = intent.getStringExtra("message");
				progressDialog.setMessage(message);
				
				bOtaSuccess = false;
				otaTryTimes = 0;
				bStartOtaScaning = true;
				scanDevices(false);
				scanDevices(true);
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")){
				// Only percent is applied to the dialog; byteRate and elapsedTime are read but not
				// shown.
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")){
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				// After success or error the dialog is closed, and KCT devices are told through
				// onReconnectFail.
				progressDialog.dismiss();
				if(SdkUtil.isKCTDevice(curDeviceType)){
					CrashApplication.getmKCTBluetoothService().onReconnectFail();
				}
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")){
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				// errStr, elapsedTime and byteRate are combined by generateDisplayMsg, but the
				// dialog is dismissed straight after the message is set.
				String str = intent.getStringExtra("errStr");

				progressDialog.setProgress(percent);
				progressDialog.setMessage(generateDisplayMsg(str, elapsedTime, byteRate));
				progressDialog.dismiss();
				if(SdkUtil.isKCTDevice(curDeviceType)){
					CrashApplication.getmKCTBluetoothService().onReconnectFail();
				}
			}
		}
				
	}; 
	
	// ota广播的回调
	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		// Receives DFU library broadcasts through LocalBroadcastManager, filtered by
		// makeDfuUpdateIntentFilter. EXTRA_DATA carries either a percentage or one of
		// DfuBaseService's PROGRESS_ status constants, and updateProgressBar tells them apart.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Missing part extras default to 1 of 1, so a single-part image reports part 1 of 1.
			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
				updateProgressBar(progress, currentPart, totalParts, false);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				// The error code goes through the same switch with error set, so known status
				// codes still reach their cases and any other code reaches the error message in
				// the default case.
				updateProgressBar(error, 0, 0, true);

				// Uses the same retry limit as the scan timeout: the scan restarts until ten
				// attempts have been made or the update has succeeded.
				if ((bOtaSuccess == false) && (otaTryTimes < 10)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");

							otaTryTimes++;

							Log.i(TAG,
									String.format(
											"retry [%1$d] startOtaService",
											otaTryTimes));
							bStartOtaScaning = true;
							scanDevices(false);
							scanDevices(true);
						}
					});
				} else {
					bStartOtaScaning = false;
				}
				// The DFU notification is cancelled 200 ms later, after the library has had its
				// chance to post it.
				new Handler().postDelayed(new Runnable() {
		            public void run() {
						NotificationManager  manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel(DfuBaseService.NOTIFICATION_ID);
					}
				}, 200);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
				final String message = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
				Log.i(TAG,"log log :\n" + message);
			}
		}
	};

	/**
	 * Registers the app-wide receiver for update broadcasts and the local receiver for DFU
	 * broadcasts, and binds the views; onDestroy unregisters both.
	 */
	private void init() {
		/*
		 * 注册广播
		 */
		IntentFilter filterupdate = new IntentFilter();
		filterupdate.addAction("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
		filterupdate.addAction("INTEXFITRIST.SCANDEVICEDATA_BROADCAST");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		filterupdate.addAction("walknote.service.ota.updateiii");
		filterupdate.addAction("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		filterupdate.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		// On Android 13 and later the receiver is registered as not exported, so broadcasts from
		// other apps cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mUpdateReceiver, filterupdate, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mUpdateReceiver, filterupdate);
		}

		share = super.getSharedPreferences("walknote", MODE_PRIVATE);
		llBack = findViewById(R.id.llBack);
		llBack.setOnClickListener(this);
		tv_fw = findViewById(R.id.tv_fw);
		tv_msg = findViewById(R.id.tv_msg);
		tv_hw = findViewById(R.id.tv_hw);
		but_sle_firmware = findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		tv_usable_fw = findViewById(R.id.tv_usable_fw);

		mProgressBar = findViewById(R.id.progressbar_file);
		
		share.getString("fw", "");
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");

		// 注册OTA状态声明
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// DFU broadcasts are local, so this receiver needs the LocalBroadcastManager instance and
		// not the Context registration used above.
		broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
	}

	/**
	 * Dismisses the prompt, unregisters both receivers from their own managers and stops any scan
	 * before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
		unregisterReceiver(mUpdateReceiver);
		scanDevices(false);
		super.onDestroy();
	}

	/**
	 * The firmware button needs a stored device address and a BLE state other than 0 or 1;
	 * otherwise it only shows an info dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.but_sle_firmware:
			int currDeviceState = getBleState();
			if (IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null || (currDeviceState == 0 || currDeviceState == 1)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
				builder.setTitle(R.string.app_info).setMessage(getResources().getString(R.string.app_device_error_not_available))
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
					}
					}).show();
			}else{
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					CrashApplication.getmKCTBluetoothService().syn_firmware();
				}else{
					readDeviceInfo();
				}
				// The flag can be set after the request because the reply comes back as a
				// broadcast handled later on the main thread.
				bCheckFw = true;
			}
			break;
			
		case R.id.llBack:
			// During an upgrade, leaving needs confirmation, and confirming writes otaState 0 so
			// the next onCreate does not resume the update.
			if (startUpgradeFirmwareBool) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
				builder.setTitle(R.string.app_info).setMessage(getResources().getString(R.string.ota_update_back))
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState", String.valueOf(0));
						finish();
					}
				}).show();
				return;
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles the hardware back key the same way as the back row.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (startUpgradeFirmwareBool) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
				builder.setTitle(R.string.app_info).setMessage(getResources().getString(R.string.ota_update_back))
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState", String.valueOf(0));
						finish();
					}
				}).show();
				// Returning false without calling super keeps the activity open while the confirm
				// dialog is shown.
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// 启动ota服务
	public void startOtaService(String newVersion) {
		// Starts a Nordic DFU run with the downloaded file, which must already exist at <external
		// storage>/hamafit/firmware/<version><extension>; if it is missing the method returns
		// without any message. The earlier app-specific path is replaced by this one.
		String SdCardPath = getExternalFilesDir("").getAbsolutePath();
		
		SdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		SdCardPath += "/hamafit/firmware" + "/"
				+ newVersion
				+ getProjectCodeTypeOtaFileType(fwProjectCode);
				
		File hexFileInSD = new File(SdCardPath);
		if (!(hexFileInSD.exists())) {
			return;
		}
		
		// The device name, file name, type "4" and size are committed to the walknote preferences
		// before the run starts.
		SharedPreferences.Editor editor = share.edit();
		editor.putString(PREFS_DEVICE_NAME, CommonAttributes.NORDIC_OTA_NAME);
		editor.putString(PREFS_FILE_NAME, hexFileInSD.getName());
		editor.putString(PREFS_FILE_TYPE, "4");
		editor.putString(PREFS_FILE_SIZE, hexFileInSD.length() + "");
		editor.commit();
				
		BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String otaDeviceAddress = device.getBleDeviceAddress();
		if (otaDeviceAddress == null) {
			return;
		}
		// Project-code type 2 switches DFU to an address derived by SysUtils.calcNewDeviceAddress
		// with argument 1. With only the entries this class adds, every code maps to 2, so this
		// branch always runs.
		int nProjectCodeTypeOta = getProjectCodeTypeOta(fwProjectCode);
		if (nProjectCodeTypeOta == 2) {
			otaDeviceAddress = SysUtils.calcNewDeviceAddress(
					device.getBleDeviceAddress(), 1);
		}
		EnterOtaMac = otaDeviceAddress;
		
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"newServerFwVer", newVersion);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"fwProjectCode", fwProjectCode);
		
		// The run has no foreground service and no notification, does not keep the bond, and the
		// address is upper-cased.
		DfuServiceInitiator starter = new DfuServiceInitiator(otaDeviceAddress.toUpperCase())
				.setForeground(false)
				.setDisableNotification(true)
				.setKeepBond(false);
				
		// File-type value 0 sends the path as a zip package; any other value is passed to
		// setBinOrHex as the type with no init file. With only this class's entries the value is
		// always 0.
		int projectCodeTypeOtaFileType = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);
		starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		if (projectCodeTypeOtaFileType == 0) {
			starter.setZip(null, SdCardPath);
		}
		else {
			starter.setBinOrHex(projectCodeTypeOtaFileType, null, SdCardPath).setInitFile(null, null);
		}

		starter.start(this, DfuService.class);
		
		// The running-data rows below (otaState 1, device name and address, DFU address, DFU name)
		// are what IsShowOtaDetection needs to resume after a restart.
		startUpgradeFirmwareBool = true;
		
		BleDeviceItem bleDevice = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"otaState", String.valueOf(1));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"otaDeviceName", String.valueOf(bleDevice.getBleDeviceName()));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"otaMac", String.valueOf(bleDevice.getBleDeviceAddress()));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"otaMac_1", String.valueOf(EnterOtaMac));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"otaName", String.valueOf(CommonAttributes.NORDIC_OTA_NAME));
	}

	/**
	 * Each table below has one entry, keyed "W4S_", and each getter's default equals that entry's
	 * value.
	 */
	private void initProjectCodeTypeOtaMap() {
		projectCodeTypeOtaMap.put("W4S_", 2);
	}

	protected int getProjectCodeTypeOta(String key) {
		if (projectCodeTypeOtaMap.containsKey(key)) {
			return projectCodeTypeOtaMap.get(key);
		}
		return 2;
	}

	private void initProjectCodeTypeOtaFileTypeMap() {
		projectCodeTypeOtaFileTypeMap.put("W4S_", ".zip");
	}

	/**
	 * Extension appended to the version when naming the firmware file, both when downloading and
	 * when starting DFU; ".zip" by default.
	 */
	protected String getProjectCodeTypeOtaFileType(String key) {
		if (projectCodeTypeOtaFileTypeMap.containsKey(key)) {
			return projectCodeTypeOtaFileTypeMap.get(key);
		}
		return ".zip";
	}

	private void initProjectCodeTypeOtaFileTypeValueMap() {
		projectCodeTypeOtaFileTypeValueMap.put("W4S_", 0);// 0:zip
	}

	/**
	 * 0 selects setZip in startOtaService; any other value is treated as a bin/hex type.
	 */
	protected int getProjectCodeTypeOtaFileTypeValue(String key) {
		if (projectCodeTypeOtaFileTypeValueMap.containsKey(key)) {
			return projectCodeTypeOtaFileTypeValueMap.get(key);
		}
		return 0;
	}
	
	/**
	 * Only result code 11 is handled: the stored "fw" is shown, and the first file in the "fw"
	 * asset folder is checked as a candidate update.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 11) {
			String fw = share.getString("fw", "");
			tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fw);
			String strings[] = null;
			try {
				strings = this.getResources().getAssets().list("fw");
			} catch (IOException e) {
				return;
			}
			
			if (strings != null && strings.length > 0) {
				filename = strings[0];
				// File name up to its last dot against the stored version, compared as strings.
				// For example, "B2.hex" against "B1" gives a positive result and offers an update.
				// The version shown below is cut at the first dot instead.
				int comparison = filename.substring(0,filename.lastIndexOf(".")).compareTo(fw);
				if (comparison > 0) {
					otabut = 1;
					but_sle_firmware.setText(getResources().getString(R.string.butt_update));
				} else {
					but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
					but_sle_firmware.setEnabled(false);
					sendBroadcast(new Intent("walknot.disconnection"));
				}
				tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version) + "\n"+ strings[0].substring(0, strings[0].indexOf(".")));
			} else {
					tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
			}
		}

	}
	
	/**
	 * The three DFU library actions handled by mDfuUpdateReceiver.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
		return intentFilter;
	}
	
	/**
	 * 显示升级进度状态
	 */
	private void updateProgressBar(int progress, int currentPart, int totalParts, boolean error) {
		
		// Status constants come first. Any other value is a percentage when error is false and an
		// error code when it is true.
		switch (progress) {
		case DfuBaseService.PROGRESS_CONNECTING:// 连接中
			progressDialog.setMessage(getResources().getString(R.string.connecting_device));
			break;
		case DfuBaseService.PROGRESS_STARTING:
			break;
		case DfuBaseService.PROGRESS_VALIDATING:
			break;
		// Only the first disconnect starts the 500 ms timer that enables failure messages, so
		// errors right after the start stay silent.
		case DfuBaseService.PROGRESS_DISCONNECTING:
			Log.i(TAG, "startcount------"+startcount);
			if (startcount == 0) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						startcount = 1;
					}
				}, 500);
			}
			break;
		// Completion marks success, clears otaState, reconnects to the stored address, closes the
		// dialog and finishes the activity, then cancels the DFU notification 200 ms later.
		case DfuBaseService.PROGRESS_COMPLETED:// 升级完成
			progressDialog.setProgress(100);
			progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
			bOtaSuccess = true;
			startUpgradeFirmwareBool = false;
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState", String.valueOf(0));
        	String mac = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
        	reconnectBleDevice(mac);
        	progressDialog.dismiss();
        	finish();
        	if(SdkUtil.isKCTDevice(curDeviceType)){
				CrashApplication.getmKCTBluetoothService().onReconnectFail();
			}
        	new Handler().postDelayed(new Runnable() {
	            public void run() {
					NotificationManager  manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        		manager.cancel(DfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
			break;
		// An abort only cancels the notification after 200 ms and tells KCT devices through
		// onReconnectFail; the dialog is left as it is.
		case DfuBaseService.PROGRESS_ABORTED:
            new Handler().postDelayed(new Runnable() {
            public void run() {
            	NotificationManager  manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        		manager.cancel(DfuBaseService.NOTIFICATION_ID);
			    if(SdkUtil.isKCTDevice(curDeviceType)){
			    	CrashApplication.getmKCTBluetoothService().onReconnectFail();
			    }
            }
            }, 200);
			break;
		default:
			// Errors change the message only once startcount is 1; progress values update the bar
			// and the progress text.
			if (error) {
				Log.i(TAG, "error:"+startcount+"--"+progress);
				if (startcount == 1) {
					progressDialog.setIndeterminate(false);
					progressDialog.setMessage(getResources().getString(R.string.ota_faile));
                }
			}else{
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
				progressDialog.setProgress(progress);
			}
			break;
		}
	}

	/**
	 * Builds three lines: the error text, the seconds and the byte rate. For example, ("err", 12,
	 * 300) gives "err\n12 s\n300 Bps".
	 */
	private static String generateDisplayMsg(String err, int elapsedTime,
			int byteRate) {

		StringBuilder s = new StringBuilder();
		s.append(err);
		s.append("\n");
		s.append(elapsedTime);
		s.append(" ");
		s.append("s");
		s.append("\n");
		s.append(byteRate);
		s.append(" ");
		s.append("Bps");

		return new String(s);
	}
	
	/**
	 * Blocking HTTP POST of method=bracelet.firmwareupgrade to a URL made from the fw_upgrade_xml
	 * resource and the project code. It returns the response body, or "" after any exception, so
	 * it must run off the main thread.
	 */
	private String firmwareUpgrade(String projectCode){
		try {
			// "W6S_" becomes "W6S2" and "W6__" becomes "W6_2" before the URL is built, e.g.
			// "W6S_1234" gives "W6S21234"; only the first matching pattern is applied.
			if(projectCode.contains("W6S_")){
				projectCode = projectCode.replace("W6S_", "W6S2");
			}else if(projectCode.contains("W6__")){
				projectCode = projectCode.replace("W6__", "W6_2");
			}
			String url = String.format(getString(R.string.fw_upgrade_xml), projectCode);
            HttpPost post = new HttpPost(url);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("method","bracelet.firmwareupgrade"));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
            post.setEntity(entity);
            HttpResponse response = new DefaultHttpClient().execute(post);
            return EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Created with the activity on the main thread, so the worker's message is handled there. It
	 * reads updateInfo.versionCode and fwUrl and broadcasts them as the server-version action.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");
			
			Log.i(TAG, "upgrade result:"+result);
            try {
            	// An empty or malformed result throws inside this try block, so nothing is
            	// broadcast and the flow stops silently.
            	JSONObject json = new JSONObject(result).getJSONObject("updateInfo");
            	String versionCode = (String) json.get("versionCode");
            	String fwUrl = (String) json.get("fwUrl");
            	// errorCode is always 0 here, which the non-KCT comparison treats as "update may
            	// be available".
            	int errorCode = 0;
            	// 向界面发送服务器固件版本信息
            	Log.w(TAG, "ble auth result : " + errorCode);
            	Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
            	intent.putExtra("errorCode", errorCode);
            	intent.putExtra("firmwareVer", versionCode);
            	intent.putExtra("url", fwUrl);
            	sendBroadcast(intent);
            } catch (JSONException e) {
        		e.printStackTrace();
            }catch (Exception e) {
        		e.printStackTrace();
            }
            
            return true;
		}
	});
	
	/**
	 * 向服务器请求最新固件升级信息
	 */
	public void startGetFirmwareUpgradeInfoThread(String projectCode) {
		// Without a network only a message dialog is shown; otherwise a new thread runs
		// firmwareUpgrade for the code.
		if(SysUtils.isNetworkAvailable(this)){
			new Thread(new firmwareUpgradeRunnable(projectCode)).start();
		}else{
			new AlertDialog.Builder(this).setMessage(R.string.network_unAvailable).setPositiveButton(R.string.action_ok, null).show();
		}
	}
	
	/**
	 * Worker that runs firmwareUpgrade and posts the body, under key "result", to
	 * firmwareUpgradeHandler.
	 */
	class firmwareUpgradeRunnable implements Runnable{
		
		String projectCode;

		firmwareUpgradeRunnable(String projectCode){
			this.projectCode = projectCode;
		}
		@Override
		public void run() {
			String result = firmwareUpgrade(projectCode);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 检查是否需要继续未完成的ota升级
	 */
	private void IsShowOtaDetection() {
		// The DFU name is restored from running data first, falling back to its current value,
		// because startOtaService stores it again.
		int currDeviceState = getBleState();
		CommonAttributes.NORDIC_OTA_NAME = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"otaName", String.valueOf(CommonAttributes.NORDIC_OTA_NAME));
		// With a BLE state other than 0 or 1, any pending update is discarded by writing otaState
		// 0.
		if (currDeviceState != 0 && currDeviceState != 1) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState", String.valueOf(0));
		}else {
			// otaState "1" means a run was started and never completed or cancelled. A resume also
			// needs a saved server version, and a saved address if the device record is gone.
			if (Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0))) == 1) {
				newServerFwVer = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "newServerFwVer", "");
				if (newServerFwVer.length() == 0) {
					return;
				}
				// A missing device record is recreated from the saved name and address so that
				// startOtaService can read an address.
				if (IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null) {
					String deviceName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaDeviceName", "");
					String mac = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaMac", "");
					if (mac.length() == 0) {
						return;
					}
					IBraceletplusSQLiteHelper.insertDeviceInfoData(
							PremierMainActivity.iBraceletplusHelper, deviceName,
							mac, "xMan");
				}
				// fwProjectCode must be restored before startOtaService, because it picks the file
				// extension, the DFU address mode and the file type.
				fwProjectCode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"fwProjectCode", "");
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
				progressDialog.setTitle(R.string.upgrade_new_firmware_version);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						// Only back is intercepted: its ACTION_DOWN is consumed, and ACTION_UP
						// opens the confirm dialog, which on OK clears otaState, closes the dialog
						// and finishes.
						if (keyCode != KeyEvent.KEYCODE_BACK) return false;
						if (event.getAction() != KeyEvent.ACTION_UP) return true;
						AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
						builder.setTitle(R.string.app_info).setMessage(getResources().getString(R.string.ota_update_back))
						.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {
								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState", String.valueOf(0));
								progressDialog.dismiss();
								finish();
							}
						}).show();
						return true;
					}
				});
				progressDialog.show();
				// Restarts DFU directly with the saved version, without the scan step.
				startOtaService(newServerFwVer);
			}
		}
	}
}
