/*
 * Application subclass that, when the process starts, stores itself as a static singleton and
 * initialises the KCT Bluetooth SDK. It then binds KCTBluetoothService and keeps the bound
 * instance in a static field. It also registers a parser that turns the update server's JSON into
 * a Version. Both static getters return null until onCreate has run, and the service getter stays
 * null until the asynchronous connection arrives.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.github.yoojia.anyversion.AnyVersion;
import com.github.yoojia.anyversion.Version;
import com.github.yoojia.anyversion.VersionParser;
import com.kct.bluetooth.KCTBluetoothManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashApplication extends Application {
	private static CrashApplication instance;

	public static CrashApplication getInstance() {
		return instance;
	}

	private static KCTBluetoothService mKCTBluetoothService;

	public static KCTBluetoothService getmKCTBluetoothService() {
		return mKCTBluetoothService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("CrashApplication", "onCreate");
		// This must be set before initBlueTooth, which uses instance as the Context for
		// bindService.
		instance = this;
		//KCT蓝牙sdk加载
		KCTBluetoothManager.getInstance().init(this);
		initBlueTooth();
		/**
		 * 设置App版本控制，参数httpUrl为返回的json数据。
		 */
		AnyVersion.init(this, new VersionParser() {
			@Override
			public Version onParse(String httpUrl) {
				try {
					JSONObject json = new JSONObject(httpUrl);
					// 用于比较的版本号
					int code = json.getInt("code");
					// 弹出窗显示的应用名称
					String title = CrashApplication.this.getResources().getString(R.string.app_name);
					// 描述文字
					String note = json.getString("note");
					// 下载地址
					String url = json.getString("url");
					return new Version(title, note, url, code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If the JSON is malformed or a key is missing, the parser falls back to an empty
				// Version with code 0.
				return new Version("", "", "", 0);
			}
		});
	}

	public int n = 1;

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("CrashApplication", "onTerminate");
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * 蓝牙初始化  KCT
	 */
	public static void initBlueTooth() {
		Intent gattServiceIntent = new Intent(instance, KCTBluetoothService.class);
		// BIND_AUTO_CREATE creates the service if needed; the bound instance arrives later through
		// mServiceConnection, not here.
		instance.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

	}
	public static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			try {
				// The cast assumes the service runs in this process. If initialize throws, the
				// field stays set and the failure is only printed.
				mKCTBluetoothService = ((KCTBluetoothService.LocalBinder) service).getService();
				mKCTBluetoothService.initialize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared when the service connection is lost, so getmKCTBluetoothService then returns
			// null.
			mKCTBluetoothService = null;
		}
	};
}
