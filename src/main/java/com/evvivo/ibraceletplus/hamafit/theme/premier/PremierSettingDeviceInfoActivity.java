/*
 * Lists nearby wrist bands found by a Bluetooth LE scan, lets the user pick one to connect to, and
 * shows the currently connected band with buttons to make it signal itself or to disconnect it.
 * Pull-to-refresh starts and stops the scan, and scan results, connection states and auth results
 * arrive as broadcasts to one receiver. KCT-SDK bands connect through KCTBluetoothManager, whose
 * listener callbacks are mapped onto the same state codes as the broadcasts. Other bands go
 * through the inherited disconnect and reconnect calls. Once a band reports it is connected, a
 * background thread posts the device to a remote auth service at most once per day, and the reply
 * is handled back on the main thread.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleDeviceItems;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.ComparatorBleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.IConnectListener;
import com.kct.command.BLEBluetoothManager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierSettingDeviceInfoActivity extends BleFragmentActivity {

	private String TAG = "PremierSettingDeviceInfoFragment";

	private PtrClassicFrameLayout mPtrFrame;
	private listDeviceViewAdapter nearbyListAdapter = null;

	/**
	 * Bound devices keyed in a map, loaded once in onCreate; scan results and the connected row
	 * look up nicknames in it by MAC, case-insensitively.
	 */
	private BleDeviceItems items;

	/**
	 * The connected list holds at most one item, the device shown in llConnected, while the nearby
	 * list backs the adapter; selecting a row moves its item from the nearby list to the connected
	 * one.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList;
	private List<BleDeviceItem> BleDeviceNearbyItemList;

	/**
	 * scanning follows whether a scan is running: updateData toggles on it and scanDevices keeps
	 * it in sync. calling is true while the find-band signal is active, so callBand starts and
	 * stops it only once each.
	 */
	protected boolean scanning = false;
	protected boolean calling = false;
	/**
	 * Only abortSearchingBand is posted on scanningBandHandle, so clearing all its callbacks
	 * cancels the pending scan timeout; searchingBandHandle drives the call-button animation.
	 */
	protected Handler scanningBandHandle = new Handler();
	private Thread mScanningThread;
	private Handler searchingBandHandle = new Handler();

	/**
	 * Four animation frames that searchingBand cycles through while the band is being called.
	 */
	private int[] searching_band_icon_set = { R.drawable.searchband, R.drawable.searchband01,
			R.drawable.searchband02, R.drawable.searchband03 };

	private BleDeviceItem curDeviceItem = null;

	private ImageView btCallBand;
	private ImageView btDisconnect;

	ListView listView;
	LinearLayout llConnected;
	TextView tvConnectedName;
	TextView tvConnectedAddress;

	private Thread authDeviceThread;
	private PremierMainActivity mainActivity;

	// set it to false to disable encrypt, true to enable encrypt.
	private static final boolean encryptIfSupported = false;
	private static final boolean boundAuthIfSupported = false;

	private ProgressDialog progressDialog;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Shows the next frame every 200 ms with the index going 0, 1, 2, 3, 0 and so on; the index
	 * lives in this Runnable, so after a stop the animation resumes at the frame it left off on.
	 * It reposts itself until searchingBandHandle's callbacks are removed.
	 */
	Runnable searchingBand = new Runnable() {
		private int iconIndex = 0;

		@Override
		public void run() {
			btCallBand.setImageResource(searching_band_icon_set[iconIndex]);
			if (iconIndex < searching_band_icon_set.length - 1)
				iconIndex++;
			else
				iconIndex = 0;
			searchingBandHandle.postDelayed(this, 200);
		}
	};

	/**
	 * Fires 15 s after a scan starts in updateData, ending the scan and collapsing the
	 * pull-to-refresh header.
	 */
	Runnable abortSearchingBand = new Runnable() {
		@Override
		public void run() {
			scanDevices(false);
			mPtrFrame.refreshComplete();
		}
	};

	private Handler callBandHandler = new Handler();
	/**
	 * Posted 3 s after each press of the call button, so the find-band signal stops by itself; if
	 * it was already stopped, callBand(false) does nothing.
	 */
	Runnable callBandRunnable = new Runnable() {
		@Override
		public void run() {
			callBand(false);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_device_premier_ptr);

		// The helper must be set before the bound devices and the current device are read from it
		// further down.
		initDb();
		progressDialog = new ProgressDialog(this);

		bStopService = false;
        mainActivity = new PremierMainActivity();

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Google 6.0 (Android 6.0) needs to enable GPS location information, or can't search bluetooth devices
		if(!SysUtils.gpsIsOpen(PremierSettingDeviceInfoActivity.this) && SysUtils.checkAndroid6()){
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.android_6_needs_location_message)
					.setNeutralButton(R.string.android_6_needs_location_DENY, null)
					.setPositiveButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							}
							catch(ActivityNotFoundException ex) {
								intent.setAction(Settings.ACTION_SETTINGS);
								try {
									startActivity(intent);
								}
								catch (Exception e) {
								}
							}
						}
					}).show();
		}

        // Registered here and removed in onDestroy; its state callbacks are translated into
        // onNotifyBleState codes.
        KCTBluetoothManager.getInstance().registerListener(iConnectListener);
        items = IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper);

		curDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String current_device_address = curDeviceItem.getBleDeviceAddress();

		// Both lists must exist before init(), which fills the connected list; the adapter wraps
		// the nearby list by reference, so later changes show after notifyDataSetChanged.
		BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();

		BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();

		ListView nearbyListView = findViewById(R.id.nearby_device_listView);
		nearbyListAdapter = new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
		nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);

		nearbyListView.setAdapter(nearbyListAdapter);
		nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					//Start to bind, reset auth info
					resetAuthInfo();

					// Stops the call-button animation before switching devices.
					searchingBandHandle.removeCallbacksAndMessages(null);

					// The MAC comes from the ViewHolder that getView attached to the row as its
					// tag.
					ViewHolder vh = (ViewHolder) view.getTag();
					String mac = vh.mac;

					scanDevices(false);

					// A device already shown as connected is first put back among the nearby
					// devices, so the search below can pick it again and it stays selectable once
					// another device replaces it.
					if(BleDeviceConnectedItemList.size() == 1){
						BleDeviceItem deviceItem = BleDeviceConnectedItemList.get(0);
						BleDeviceNearbyItemList.add(deviceItem);
					}
					BleDeviceItem deviceToConnect = null;
					// Matches by MAC, ignoring case; removing through the iterator keeps the loop
					// valid while the match moves to the connected list.
					Iterator<BleDeviceItem> item_iter = BleDeviceNearbyItemList.iterator();
					while (item_iter.hasNext()) {
						BleDeviceItem device = item_iter.next();
						if(!device.getBleDeviceAddress().equalsIgnoreCase(mac))
							continue;

						BleDeviceConnectedItemList.clear();
						BleDeviceConnectedItemList.add(device);
						item_iter.remove();
						deviceToConnect = device;
						break;
					}

					// When no row matches, the scan has already stopped and the lists may hold the
					// device moved back above.
					if(deviceToConnect == null) {
						Log.w("BLE service","connect item is null");
						return;
					}

					// The progress dialog shown here is dismissed when onNotifyBleState gets code
					// 2, 3, 4 or 5.
					callBand(false);
					progressDialog.show();

					// The device type stored with the record and the type assigned to
					// curDeviceType follow the name only; curDeviceType is the same inherited
					// field that callBand reads to choose its command format.
					if (SdkUtil.isKCTDeviceName(deviceToConnect.getBleDeviceName())) {
						IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, deviceToConnect.getBleDeviceName(),
								deviceToConnect.getBleDeviceAddress(), "Kct");
						BluetoothLeDevice btLeDevice= deviceToConnect.getDevice();
						// the band link's reconnect connects with these
						getSharedPreferences("bluetooth", MODE_PRIVATE).edit().putInt("deviceType", btLeDevice.getDeviceType())
								.putBoolean("shouldPairBeforeConnectGatt", btLeDevice.shouldPairBeforeConnectGatt()).apply();
						KCTBluetoothManager.getInstance().connect(btLeDevice.getDevice(), btLeDevice.getDeviceType(), btLeDevice.shouldPairBeforeConnectGatt(), encryptIfSupported, boundAuthIfSupported);
						curDeviceType = "Kct";
					} else {
						IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, deviceToConnect.getBleDeviceName(), deviceToConnect.getBleDeviceAddress(), "xMan");
						disconnect(false);
						reconnectBleDevice(deviceToConnect.getBleDeviceAddress());
						curDeviceType = "xMan";
					}

					nearbyListAdapter.notifyDataSetChanged();

					if (llConnected != null) {
						llConnected.setVisibility(View.VISIBLE);
						String name = deviceToConnect.getBleDeviceName();
						// A name without a dot gets the last two MAC bytes appended, e.g. name
						// Band with MAC AA:BB:CC:DD:EE:FF gives parts[4]=EE and parts[5]=FF, so
						// Band.EEFF.
						if(!deviceToConnect.getBleDeviceName().contains("."))
						{
							String macParts[] = deviceToConnect.getBleDeviceAddress().split(":");
							name = name + "." + macParts[4] + macParts[5];
						}
						tvConnectedName.setText(name);
						tvConnectedAddress.setText(deviceToConnect.getBleDeviceAddress());
					}


					// Closes the refresh header too, because the selection may have been made
					// while a pull-to-refresh scan was running.
					scanDevices(false);
					mPtrFrame.refreshComplete();

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BLE service", "ble connect ble device: excption");
				}
			}

		});

		init();

		// Assigned after init(); abortSearchingBand uses it, but it is first posted through
		// autoRefresh, which runs later.
		mPtrFrame = findViewById(R.id.rotate_header_grid_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override

			public void onRefreshBegin(final PtrFrameLayout frame) {
				updateData();
			}

			@Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed when the list is empty, or when it is scrolled to the top
                // with the first row flush against the top edge.
                return nearbyListView.getChildCount()<=0 ||
                        (nearbyListView.getFirstVisiblePosition() == 0 &&
                                nearbyListView.getChildAt(0).getTop() == 0);
            }
		});
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		// Refreshing automatically 100 ms after creation runs onRefreshBegin and so updateData,
		// which starts a scan as soon as the screen opens.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);
		setupViews(mPtrFrame);
	}

	/**
	 * Empty hook for subclasses, called last in onCreate with the configured refresh frame.
	 */
	protected void setupViews(PtrClassicFrameLayout ptrFrame) {

	}

	/**
	 * Toggles the scan: starting clears old results and arms the 15 s timeout; stopping removes
	 * that timeout. The new scanning value is then handed to scanDevices.
	 */
	protected void updateData() {
		if(!scanning) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			scanning = true;
			scanningBandHandle.postDelayed(abortSearchingBand, 15000);
		}
		else {
			scanning = false;
			scanningBandHandle.removeCallbacksAndMessages(null);
		}

		scanDevices(scanning);
	}

	private void initDb() {
		this.iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
	}

	/**
	 * Handles every action registered in init(); the action string decides the branch.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("INTEXFITRIST.BLESTATECHANGED_BROADCAST")) {
				int ble_state = intent.getIntExtra("state", 0);
				onNotifyBleState(ble_state);
			}
			else if(action.equals("INTEXFITRIST.SCANDEVICEDATA_BROADCAST")) {
				String deviceName = intent.getStringExtra("device_name");
				String mac = intent.getStringExtra("device_mac_address");
				int rssi = intent.getIntExtra("device_rssi", 0);
				final BluetoothLeDevice btLeDevice = intent.getParcelableExtra("kctDevice");
				// Results without a name are dropped, and so are names containing OTA.
				if(deviceName == null)
					return;

				deviceName = deviceName.trim();
				if(deviceName.indexOf("OTA")!=-1)
					return;

				boolean exist = false;
				// No break here, so if several bound entries share the MAC the last nickname found
				// wins.
				Iterator iter = items.getAllItems().entrySet().iterator();
				String nickname = "";
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					BleDeviceItem boundDevice = (BleDeviceItem)entry.getValue();
					if(boundDevice.getBleDeviceAddress().equalsIgnoreCase(mac)){
						nickname = boundDevice.getNickname();
					}
				}

				// A device already listed, whether nearby or connected, only has its RSSI updated,
				// and the row shows the new value at the next notifyDataSetChanged.
				Iterator<BleDeviceItem> item_iter = BleDeviceNearbyItemList.iterator();
				while (item_iter.hasNext()) {
					BleDeviceItem item = item_iter.next();
					if((item.getBleDeviceAddress()).equalsIgnoreCase(mac)) {
						item.setRssi(rssi);
						exist = true;
						break;
					}
				}

				item_iter = BleDeviceConnectedItemList.iterator();
				while (item_iter.hasNext()) {
					BleDeviceItem item = item_iter.next();
					if((item.getBleDeviceAddress()).equalsIgnoreCase(mac)) {
						item.setRssi(rssi);
						exist = true;
						break;
					}
				}

				// A new device is shown under its nickname when one exists and under the scanned
				// name otherwise. Its type is always recorded as xMan; onItemClick later chooses
				// the connect path from the name.
				if(!exist) {
					BleDeviceItem deviceItem;
					if(nickname.length() > 0)
						deviceItem = new BleDeviceItem(nickname, mac, nickname, "", rssi, "xMan", btLeDevice);
					else
						deviceItem = new BleDeviceItem(deviceName, mac, nickname, "", rssi, "xMan", btLeDevice);
					BleDeviceNearbyItemList.add(deviceItem);

					// Re-sorting after every insert keeps the list in ComparatorBleDeviceItem
					// order.
					Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
					nearbyListAdapter.notifyDataSetChanged();
				}
			}
			else if (action.equals("com.evvivo.ibraceletplus.hamafit.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				Resources res = getResources();
				final String state_string = res.getString(R.string.state_ble_stack_error);
			}
			else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE")) {
				// A missing error_code extra is read as 200.
				int error_code = intent.getIntExtra("error_code", 200);
				onNotifyAuthDevice(error_code);
			}
			else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
				onNotifyUpdatedBindedDevice();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unregisters the receiver that init() registered, stops scanning, cancels the pending
		// auto-stop and then stops any call before releasing the SDK listener.
		this.unregisterReceiver(receiver);
		scanDevices(false);
		callBandHandler.removeCallbacks(callBandRunnable);
		callBand(false);

		KCTBluetoothManager.getInstance().unregisterListener(iConnectListener);
		super.onDestroy();
	}

	/**
	 * Starts or stops the inherited LE scan and keeps the scanning flag in step. Starting clears
	 * the nearby list; stopping interrupts any scanning thread and cancels the 15 s timeout.
	 */
	private void scanDevices(boolean scanning) {
		scanLeDevice(scanning);

		if(scanning) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			this.scanning = true;
		}
		else {
			this.scanning = false;
			if(this.mScanningThread != null){
				mScanningThread.interrupt();
				mScanningThread = null;
			}
			scanningBandHandle.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Starts or stops making the connected band signal itself. The calling flag means a start
	 * while already calling, or a stop while idle, does nothing. The animation runs alongside the
	 * command.
	 */
	private void callBand(boolean bStart) {

		byte[] content = new byte[4];

		// Non-KCT bands get a four-byte request: the start form ends in 0x01 0x01 and the stop
		// form in 0xA1 0xA1.
		content[0] = (byte)0xF3;
		content[1] = 0x01;
		content[2] = 0x01;
		if (!calling) {
			if (bStart) {
				calling = true;
				searchingBandHandle.postDelayed(searchingBand, 200);
				// KCT bands take an SDK packet, and device types 1 and 2 each have their own
				// builder.
				if (SdkUtil.isKCTDevice(BleFragmentActivity.curDeviceType)) {
					byte[] callBytes = null;
					if(KCTBluetoothManager.getInstance().getDeviceType() == 1)
						callBytes = BLEBluetoothManager.BLE_COMMAND_a2d_findDevice_pack();
					else if(KCTBluetoothManager.getInstance().getDeviceType() == 2)//MTK
						callBytes = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFindDevice_pack((byte)1);
					KCTBluetoothManager.getInstance().sendCommand_a2d(callBytes);
				}
				else {
					content[2] = 0x01;
					content[3] = 0x01;
					sendBleReq(content);
				}
			}
		}
		else {
			// A stop sends the stop bytes only to non-KCT bands; for KCT bands only the flag and
			// the animation are reset.
			if (!bStart) {
				if (!SdkUtil.isKCTDevice(BleFragmentActivity.curDeviceType)) {
					content[2] = (byte)0xA1;
					content[3] = (byte)0xA1;
					sendBleReq(content);
				}
				calling = false;
				searchingBandHandle.removeCallbacksAndMessages(null);
				btCallBand.setImageResource(R.drawable.searchband);
			}
		}
	}

	private void init(){
		Log.i(TAG, "init");
		llConnected = findViewById(R.id.llConnected);
		tvConnectedName = findViewById(R.id.tvConnectedName);
		tvConnectedAddress = findViewById(R.id.tvConnectedMac);

		btCallBand = findViewById(R.id.btCallBand);
		btDisconnect = findViewById(R.id.btDisconnect);

		// Each press toggles the call, then schedules the 3 s auto-stop.
		btCallBand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBand(!calling);
				callBandHandler.postDelayed(callBandRunnable, 3000);
			}
		});

		btDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchingBandHandle.removeCallbacksAndMessages(null);

				// The current device is read before its record is deleted, because its name
				// decides how it is disconnected.
				BleDeviceItem curDevItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				IBraceletplusSQLiteHelper.deleteDeviceInfoData(PremierMainActivity.iBraceletplusHelper, "");
				if (SdkUtil.isKCTDeviceName(curDevItem.getBleDeviceName())) {
					KCTBluetoothManager.getInstance().disConnect_a2d();
				} else {
					disconnect(true);
				}

				BleDeviceConnectedItemList.clear();
				llConnected.setVisibility(View.INVISIBLE);
				// setDeviceInfo is inherited and is given empty values here.
				setDeviceInfo("", "");

				callBand(false);
			}
		});
		// The connected row is filled and the present BLE state applied before the receiver is
		// registered, so broadcasts sent before this point are not received.
		getConnectedListData();
		int ble_state = getBleState();
		onNotifyBleState(ble_state);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("INTEXFITRIST.SCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("com.evvivo.ibraceletplus.hamafit.bluetooth.le.ACTION_GATT_STACK_ERROR");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE");
		intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, intentFilter);
	}

	protected void onNotifyUpdatedBindedDevice() {
		Log.i(TAG, "onNotifyUpdatedBindedDevice");
		getConnectedListData();
	}

	/**
	 * Applies a state code from a broadcast or the SDK listener to the call button and the
	 * progress dialog. Code 2 also starts the auth check. Codes 1 and 0 disable the call button
	 * and stop any call.
	 */
	public void onNotifyBleState(int ble_state) {

		Resources res = getResources();
		String state_string = res.getString(R.string.state_disconnected);

		switch (ble_state) {
			case 1: // connecting
				callBand(false);
				state_string = res.getString(R.string.state_connecting);
				btCallBand.setImageResource(R.drawable.searchband_disable);
				btCallBand.setClickable(false);
				break;
			case 2: // connected
				state_string = res.getString(R.string.state_connected);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				startAuthDeviceThread();
				progressDialog.dismiss();
				break;
			case 3: // connected completed
				state_string = res.getString(R.string.state_connected_completed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;
			case 4: // connecting failed
				callBand(false);
				state_string = res.getString(R.string.state_connected_failed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;
			case 5: // send data failed
				state_string = res.getString(R.string.state_send_data_failed);
				btCallBand.setImageResource(R.drawable.searchband);
				btCallBand.setClickable(true);
				progressDialog.dismiss();
				break;
			case 0: // disconnected
				callBand(false);
				searchingBandHandle.removeCallbacksAndMessages(null);
				state_string = res.getString(R.string.state_disconnected);
				btCallBand.setImageResource(R.drawable.searchband_disable);
				btCallBand.setClickable(false);
				break;
			// Any other code hides the connected panel, and the dialog text stays the disconnected
			// string.
			default:
				llConnected.setVisibility(View.INVISIBLE);
				break;
		}

		progressDialog.setMessage(state_string);
	}

	/**
	 * Rebuilds the connected list from the saved current device and fills the connected panel. It
	 * returns true when a device address is saved and false, hiding the panel, when none is.
	 */
	public boolean getConnectedListData() {
		Log.i(TAG, "getConnectedListData");
		BleDeviceConnectedItemList.clear();
		BleDeviceItem connectedBle = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
		String current_device_name = null;
		String current_device_address = null;
		if(connectedBle.getBleDeviceAddress() != null){
			current_device_name = connectedBle.getBleDeviceName();
			current_device_address = connectedBle.getBleDeviceAddress();

			String nick_name = "";
			// Unlike the scan receiver, this lookup stops at the first bound device whose MAC
			// matches.
			Iterator iter = items.getAllItems().entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				BleDeviceItem boundDevice = (BleDeviceItem)entry.getValue();
				if(boundDevice.getBleDeviceAddress().equalsIgnoreCase(current_device_address)){
					nick_name = boundDevice.getNickname();
					break;
				}
			}

			if(nick_name.length() > 0) {
				connectedBle.setBleDeviceName(nick_name);
				current_device_name = nick_name;
			}

			BleDeviceConnectedItemList.add(connectedBle);
			if(llConnected != null){
				llConnected.setVisibility(View.VISIBLE);
				String name = current_device_name;
				if(!current_device_name.contains("."))
				{
					String macParts[] = current_device_address.split(":");
					name = name + "." + macParts[4] + macParts[5];
				}
				tvConnectedName.setText(name);
				tvConnectedAddress.setText(current_device_address);
			}

			return true;
		}

		if(llConnected != null)
			llConnected.setVisibility(View.INVISIBLE);

		return false;
	}

	/**
	 * Renders nearby devices; the type field is only stored and read back, and the selection
	 * callbacks are empty.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {

		private LayoutInflater layoutInflater;
		private List<BleDeviceItem> itemList;
		Context local_context;
		private int type;
		final private static int DEVICE_NEARBY = 0;

		public listDeviceViewAdapter(Context context,List<BleDeviceItem> itemlist) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = itemlist;
		}

		int count = 0;
		float xDown = 0,yDown=0,xUp=0,yUp=0;
		protected AnimationDrawable adCallBand;

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the device item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BleDeviceItem item = itemList.get(position);
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// a fresh ViewHolder.
			convertView = layoutInflater.inflate(
							R.layout.fragment_device_listitem_text, null);
			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);
			holder.name = convertView.findViewById(R.id.ItemTitle);
			holder.address = convertView.findViewById(R.id.ItemDate);
			holder.rssi = convertView.findViewById(R.id.ItemRssi);
			holder.signal = convertView.findViewById(R.id.ivSignal);
			ImageView btConnect = convertView.findViewById(R.id.btConnect);
			btConnect.setTag(holder);

			// A non-empty nickname is shown in place of the device name, but the dot test for the
			// MAC suffix always looks at the device name.
			if (item.getNickname() != null && !item.getNickname().isEmpty()) {
				String name = item.getNickname();
				if (!item.getBleDeviceName().contains(".")) {
					String macParts[] = item.getBleDeviceAddress().split(":");
					name = name + "." + macParts[4] + macParts[5];
				}
				holder.name.setText(name);
			} else {
				String name = item.getBleDeviceName();
				if (!item.getBleDeviceName().contains(".")) {
					String macParts[] = item.getBleDeviceAddress().split(":");
					name = name + "." + macParts[4] + macParts[5];
				}
				holder.name.setText(name);
			}
			holder.address.setText(item.getBleDeviceAddress());

			int rssi = item.getRssi();
			holder.rssi.setText(String.valueOf(rssi));

			// RSSI bands, e.g. -60 shows rssi1, -70 rssi2 and -90 rssi3; -95 fails the last test
			// and shows the no-signal icon.
			if(rssi > -65) {
				holder.signal.setImageResource(R.drawable.rssi1);
			} else if(rssi > -80) {
				holder.signal.setImageResource(R.drawable.rssi2);
			} else if(rssi > -95) {
				holder.signal.setImageResource(R.drawable.rssi3);
			} else {
				holder.signal.setImageResource(R.drawable.icon_device_signal0);
			}

			// onItemClick reads this MAC back from the tag to find the device to connect.
			holder.mac = item.getBleDeviceAddress();
			return convertView;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Row holder stored as the view tag; mac is what click handling needs, and the views are the
	 * ones getView fills.
	 */
	private class ViewHolder {
		String mac;
		TextView name;
		TextView address;
		TextView rssi;
		ImageView signal;
	}

	/**
	 * Time of the last auth request in ms; 0 means none yet, so the next connection always
	 * triggers a request.
	 */
	private long last_auth_timestamp = 0;

	/**
	 * Called before binding a newly selected device, so its connection triggers a fresh request
	 * instead of reusing the stored flag.
	 */
	public void resetAuthInfo(){
		last_auth_timestamp = 0;
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gear_Auth_Flag");
	}

	/**
	 * Runs when the band reports it is connected. Within a day of the last request it reuses the
	 * stored auth flag; otherwise it starts a background request and records the time.
	 */
	public void startAuthDeviceThread() {
		long time_now = System.currentTimeMillis();
		long diffTime = time_now - last_auth_timestamp;
		// 1000 * 60 * 60 * 24 = 86,400,000 ms; with the timestamp at 0 the difference always
		// exceeds this.
		final long DAY_MS = (1000 * 60 * 60 * 24);//one day

		if(diffTime < DAY_MS){
			// The flag is stored as a string and parsed here, with 0 when it is absent.
			int authFlag = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
			doAuthFlagAction(authFlag);
			return;
		}
		authDeviceThread = new Thread(authRunnable);
		authDeviceThread.start();
		last_auth_timestamp = time_now;
	}

	/**
	 * Runs on authDeviceThread, because the HTTP request must not block the main thread; the reply
	 * is handed to authHandler. When no device address is saved, no message is sent.
	 */
	Runnable authRunnable = new Runnable() {
		@Override
		public void run() {

			Message message = new Message();
			Bundle bundle = new Bundle();
			String authResult = null;

			BleDeviceItem connectedBle = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String current_device_name;
			String current_device_address;
			if(connectedBle.getBleDeviceAddress() != null){
				current_device_name = connectedBle.getBleDeviceName();
				current_device_address = connectedBle.getBleDeviceAddress();
				authResult = auth(current_device_name, current_device_address);

				// Filling the bundle after setData still works, because the message holds the same
				// Bundle object.
				message.setData(bundle);
				bundle.putString("result", authResult);
				bundle.putString("mac", current_device_address);

				authHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Posts a gear_auth JSON request for the device and returns the response body. Any exception
	 * is logged and yields an empty string.
	 */
	private String auth(String device_name, String mac_id) {

		String result = "";

		HttpPost httppost = new HttpPost("https://api.gearcenter.example:8081/ronaldo-gearcenter");
		try{
			JSONObject reqJson = new JSONObject();

			reqJson.put("action_cmd", "gear_auth");
			// The current time in ms doubles as the request sequence id.
			reqJson.put("seq_id", String.valueOf(System.currentTimeMillis()));
			reqJson.put("version", SysUtils.getApiVersion());
			reqJson.put("source", "origin");

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

			JSONObject bodyJson = new JSONObject();
			bodyJson.put("tid", passport);
			bodyJson.put("mac_id", mac_id);
			bodyJson.put("device_name",Uri.encode(device_name,"utf-8"));
			bodyJson.put("vid", SysUtils.getVID());

			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// nation comes from the SIM country ISO code in upper case, separate from nation_code.
			String countryCode = tm.getSimCountryIso().toUpperCase();
			bodyJson.put("nation_code",  SysUtils.get_nation_code(this));
			bodyJson.put("nation", countryCode);
			bodyJson.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "UTF-8"));
			bodyJson.put("sys_lang", language);
			bodyJson.put("phone_id", SysUtils.getPhoneId(this));
			bodyJson.put("phone_name", SysUtils.getPhoneName());
			bodyJson.put("phone_os", SysUtils.getPhoneOS(this));
			bodyJson.put("app_version", SysUtils.getAppVersion(this));

			reqJson.put("body", bodyJson);

			// the body carries the passport token, so only the command is logged
			Log.i(TAG,"auth request:"+reqJson.optString("action_cmd"));
			httppost.setEntity(new StringEntity(reqJson.toString()));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httppost);
			// The body is read as a string and parsed in authHandler.
			result = EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Empty hook that receives the auth error code through this activity's own broadcast.
	 */
	protected void onNotifyAuthDevice(int error_code) {
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread. It parses the
	 * reply, rebroadcasts its error_code and passes the JSON to process_authflag; an empty or
	 * malformed reply throws, is logged, and nothing is broadcast.
	 */
	Handler authHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				String result = msg.getData().getString("result");
				Log.i(TAG, "auth result:" + result);
				JSONObject resultJson = new JSONObject(result);
				Object retObj = resultJson.get("error_code");
				// error_code is expected as a JSON string, which is cast and then parsed into an
				// int.
				int error_code = Integer.valueOf((String)retObj);
				Log.w(TAG,"ble auth result : "+error_code);

				// This broadcast also reaches this activity's receiver, which forwards it to
				// onNotifyAuthDevice.
				Intent intent = new Intent("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE");
				intent.putExtra("error_code", error_code);
				sendBroadcast(intent);

				process_authflag(resultJson);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	/**
	 * Maps KCT SDK states onto onNotifyBleState codes: 2, 5, 7, 8 and 9 mean connecting (1); 3
	 * means connected (2); 4, 6 and 10 mean failed (4), with a toast. Other states are ignored.
	 */
	private IConnectListener iConnectListener = new IConnectListener() {
		private int mState;
		@Override
		public void onConnectState(int sdkType, int state) {
			mState = state;
			Log.e("[DeviceScanActivity]", "state = "+state);
			switch (state) {
				case 2:
					onNotifyBleState(1);
					break;
				case 3:
					onNotifyBleState(2);
					break;
				case 4:
					onNotifyBleState(4);
					Toast.makeText(PremierSettingDeviceInfoActivity.this, "connect failure", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					onNotifyBleState(1);
					Log.i(TAG,"waiting device accept...");
					break;
				case 6:
					onNotifyBleState(4);
					Toast.makeText(PremierSettingDeviceInfoActivity.this, "device rejected", Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Log.i(TAG,"paring...");
					onNotifyBleState(1);
					break;
				case 8:
					Log.i(TAG,"paring...");
					onNotifyBleState(1);
					break;
				case 9:
					Log.i(TAG,"connecting...");
					onNotifyBleState(1);
					break;
				case 10:
					onNotifyBleState(4);
					Toast.makeText(PremierSettingDeviceInfoActivity.this, "pair failure", Toast.LENGTH_SHORT).show();
					break;
			}

		}

		@Override
		public void onConnectDevice(BluetoothDevice bluetoothDevice) {

		}

		@Override
		public void onScanDevice(BluetoothLeDevice bluetoothLeDevice){
		}

		@Override
		public void onCommand_d2a(byte[] rcvBytes){
		}
		
	};

}
