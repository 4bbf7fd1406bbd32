/*
 * Screen that pushes one settings command (profile, alarm or idle) to the connected band and shows
 * how it went. On creation it opens the database, registers a broadcast receiver, reads the device
 * type and the "info_type" extra, then calls one of three senders. KCT devices are driven through
 * the service held by CrashApplication; other devices get a "cmd" extra sent to BluetoothLeService
 * with startService. Replies come back as broadcasts that update the status text and reveal the
 * close row. The receiver is registered in init and unregistered in onDestroy.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;

public class SetPersonalInfoActivity extends Activity {
	private TextView tvState;
	private LinearLayout llClose;
	/**
	 * Static, so every instance shares one helper; each call to initDb replaces it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	//作标识，用以区分不同的需求是从哪里进入到该activity
	private int E_INFO_TYPE = 0; //默认为0
	private final static String TAG = "SetPersonalInfoActivity";
	/**
	 * Stays empty until init reads the stored device type; all three senders branch on it.
	 */
	String curDeviceType = "";
    /**
     * Any info_type other than these two constants, including the default 0, means the
     * personal-info command.
     */
    public static final int E_INFO_TYPE_ALARM = 2;
    public static final int E_INFO_TYPE_IDLE = 3;
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These action strings are the ones added to the filter in init, so each broadcast
			// that reaches here matches one of the branches below.
			if (action.equals("INTEXFITRIST.BLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);

				onNotifyBleState(state);
			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
				//更新连接设备表
				Intent updateDeviceParamsIntent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "updateDeviceParams");
				updateDeviceParamsIntent.putExtras(bundle);
				updateDeviceParamsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A success reply first asks the service to refresh the stored device parameters,
				// then reports to the user.
				startService(updateDeviceParamsIntent);

				llClose.setVisibility(View.VISIBLE);
				// Only the success text depends on E_INFO_TYPE; the error text below is the same
				// for all three commands.
				if(E_INFO_TYPE == E_INFO_TYPE_ALARM){
					tvState.setText(getResources().getString(R.string.app_set_Alarm_info_suceess));
				}
				else if(E_INFO_TYPE == E_INFO_TYPE_IDLE){
					tvState.setText(getResources().getString(R.string.app_set_ilde_info_suceess));
				}
				else{
					tvState.setText(getResources().getString(R.string.app_set_personal_info_suceess));
				}
			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
				tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
				llClose.setVisibility(View.VISIBLE);
			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setpersonalinfo);
		init();

		// init has already read info_type and sent the command; this reads the same extra again
		// and gives E_INFO_TYPE the same value.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				// getInt returns 0 when the key is absent, which selects the personal-info
				// command.
				E_INFO_TYPE = bundle.getInt("info_type");
			}
		}

	}

	private void init() {
		initDb();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		// Registered before any command is sent, so a reply that arrives quickly is not missed.
		registerReceiver(receiver, intentFilter);

		tvState = findViewById(R.id.tvState);
		tvState.setText(getResources().getString(R.string.app_history_data_title));

		llClose = findViewById(R.id.llClose);
		// INVISIBLE keeps the row's layout space; it becomes visible only after a success or error
		// broadcast.
		llClose.setVisibility(View.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetPersonalInfoActivity.this.finish();
			}
		});
		//获取当前链接设备信息
		BleDeviceItem item = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// Reads through BleFragmentActivity's helper, not the one initDb just created.
		// curDeviceType must be set here, before the senders below run.
		curDeviceType = item.getType();
		

		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			E_INFO_TYPE = bundle.getInt("info_type");
			// E_INFO_TYPE_IDLE selects the idle command and E_INFO_TYPE_ALARM the alarms. Every
			// other value, including 0 from a missing key, sends the personal-info command, as does
			// a missing extras bundle.
			if(E_INFO_TYPE == E_INFO_TYPE_IDLE){
				setPersonalInfoIdle();
			}
			else if(E_INFO_TYPE == E_INFO_TYPE_ALARM){
				setPersonalInfoAlarm();
			}
			else{
				setPersonalInfo();
			}
		}else{
			setPersonalInfo();
		}
		
	}

	/**
	 * KCT devices sync their clock; other devices get the same "setpersonalinfo" command string
	 * that setPersonalInfo sends.
	 */
	private void setPersonalInfoAlarm() {
		if(SdkUtil.isKCTDevice(curDeviceType)){
			CrashApplication.getmKCTBluetoothService().syn_clock();
		}else{
			Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "setpersonalinfo");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}
	}

	/**
	 * KCT devices sync the sedentary setting; other devices get the "setPersonalInfoIdle" command.
	 */
	private void setPersonalInfoIdle() {
		if(SdkUtil.isKCTDevice(curDeviceType)){
			CrashApplication.getmKCTBluetoothService().syn_sedentary();
		}else{
			Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "setPersonalInfoIdle");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}
		
	}

	private void initDb() {
		// Opens "ibraceletplus.db" at schema version 14 through the app's SQLiteOpenHelper
		// subclass.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null,
				14
		);

	}

	/**
	 * Returns true after asking the service to connect to the stored address, or false when no
	 * address is stored, in which case no intent is sent.
	 */
	private boolean connectDevice() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			String address = bleDeviceItem.getBleDeviceAddress();
			Intent intent = new Intent(this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "connect");
			bundle.putString("address", address);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName result = startService(intent);
			// The ComponentName returned by startService is logged through toString.
			Log.d(TAG, "writeBleCmd result=" + result.toString());
			return true;
		}

		return false;
	}

	/**
	 * KCT devices sync the user profile; other devices get the "setpersonalinfo" command.
	 */
	private void setPersonalInfo() {
		if(SdkUtil.isKCTDevice(curDeviceType)){
			CrashApplication.getmKCTBluetoothService().syn_profile();
		}else{
			Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "setpersonalinfo");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}

	}

	/**
	 * Maps a connection state to status text. Cases 0 to 3 are the standard BluetoothProfile
	 * values; 4 and 5 come from the sender of the broadcast. Any state not listed leaves the text
	 * unchanged.
	 */
	public void onNotifyBleState(int state) {
		Resources resources = getResources();
		switch (state) {
			case BluetoothProfile.STATE_CONNECTING:
			// Connecting and disconnected states fall through to the same break and leave the text
			// as it is.
			case BluetoothProfile.STATE_DISCONNECTED: {
				break;
			}
			case BluetoothProfile.STATE_CONNECTED: {
				if (tvState != null) {
					tvState.setText(resources.getString(R.string.state_connected));
					// This runs on every connect broadcast and sends again what E_INFO_TYPE names.
					// The "connected" text above is overwritten on the same thread before it can
					// be drawn.
					if (E_INFO_TYPE == E_INFO_TYPE_IDLE) setPersonalInfoIdle();
					else if (E_INFO_TYPE == E_INFO_TYPE_ALARM) setPersonalInfoAlarm();
					else setPersonalInfo();
					tvState.setText(resources.getString(R.string.app_set_personal_info_starting));
				}
				break;
			}
			case BluetoothProfile.STATE_DISCONNECTING: {
				if (tvState != null) {
					// Disconnecting shows the completed-connection text.
					tvState.setText(resources.getString(R.string.state_connected_completed));
				}
				break;
			}
			// connect failed
			case 4: {
				if (tvState != null) {
					tvState.setText(resources.getString(R.string.state_connected_failed));
				}
				break;
			}
			// sending data failed
			case 5: {
				if (tvState != null) {
					tvState.setText(resources.getString(R.string.state_send_data_failed));
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init, which runs once per onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
