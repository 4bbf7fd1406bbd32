/*
 * Foreground service that keeps the app process running behind an ongoing notification and
 * periodically pokes BluetoothLeService. onCreate starts a worker thread, creates the notification
 * channel on Android O and later, promotes the service to the foreground and opens the shared
 * database into a static helper. The worker sleeps ten minutes per loop, then sends a connect_test
 * command, until onDestroy clears mProcessCmd and interrupts it. Log helpers mirror messages to a
 * file when CommonAttributes.SAVE_LOG is 1.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

public class KeepAliveService extends Service {
	private static final String TAG = "bt-"+KeepAliveService.class.getSimpleName();
	private static final String TAG_CONTENT = "ble ";
	/**
	 * Static so other classes can reach the database; it is reassigned on every onCreate and is
	 * null before the first one.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private Thread mProcessCmdThread = null;
	private Thread checkNlserviceThread = null;
	/**
	 * Loop flag for the worker, written on the main thread in onDestroy and read by the worker;
	 * the interrupt that follows wakes the worker from sleep.
	 */
	protected boolean mProcessCmd = true;
	protected long lastTimeMillis;

	@Override
    public void onCreate() {
		logContentI(TAG,TAG_CONTENT + "BluetoothLeService-onCreate");
		// The null check keeps this service instance to a single worker thread.
		if (mProcessCmdThread == null) {
			mProcessCmdThread = new Thread(process_cmd_runnable);
			mProcessCmdThread.start();
		}
		// The channel id is the package name and the channel name is the class name; creating a
		// channel whose id already exists on a later onCreate does not add a second channel.
		String CHANNEL_ID = getPackageName();
		String CHANNEL_NAME = getClass().getSimpleName();
		//创建通道并放到通知管理器
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//创建notification channel
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
		//设置点击notification后执行PremierMainActivity
		Intent contentIntent = new Intent(this, PremierMainActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_UPDATE_CURRENT updates an existing PendingIntent with request code 0 instead of
		// creating a new one.
		PendingIntent pi = PendingIntent.getActivity(this,0,contentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		//构建NotificationCompat.Builder对象
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_400)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.app_background_info)).build();

		//设置notification参数
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
		//将服务设置为前台模式
		startForeground(getClass().hashCode(), notification);

		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
		super.onCreate();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		logContentD(TAG,TAG_CONTENT + "BluetoothLeService-onStart");
		// START_STICKY asks the system to recreate the service after killing it, redelivering a
		// null intent.
		return START_STICKY;   
    } 
    
    Runnable process_cmd_runnable = new Runnable () {
        @Override
        public void run() {

			lastTimeMillis = System.currentTimeMillis();

			// 每10分钟向BluetoothLeService发送连接测试指令
			Intent intent = new Intent(KeepAliveService.this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "connect_test");
			intent.putExtras(bundle);
            while (mProcessCmd) {
            	try {
            		// 600000 ms is ten minutes, so the first command goes out only after one full
            		// wait.
            		Thread.sleep(600000);
					// Below Android O nothing is sent and the loop only sleeps.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						startForegroundService(intent);
					}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        }  
    };
    
    @Override
    public void onDestroy() {
        mProcessCmd = false;
        if (mProcessCmdThread != null) {
			mProcessCmdThread.interrupt();
			mProcessCmdThread = null;
		}
        logContentE(TAG, TAG_CONTENT + "Ble Service-onDestroy");
        super.onDestroy();
    } 
    
    public class LocalBinder extends Binder {  
        public KeepAliveService getService() {  
            return KeepAliveService.this;  
        }  
    }  
     
    @Override  
    public IBinder onBind(Intent intent) {  
        // Binding is refused, so clients can only start this service, not bind to it.
        return null;  
    }
    
    private void logContentI(String tag, String content){
		Log.i(tag, content);
		// The log file is written only when SAVE_LOG is 1. Each line gets a level prefix and goes
		// through SysUtils into ble.log under /hamafit/log/.
		if (CommonAttributes.SAVE_LOG == 1){
			SysUtils.writeTxtToFile("【info】"+tag + ":" + content, "/hamafit/log/", "ble.log");
		}
	}
	private void logContentW(String tag, String content){
		Log.w(tag, content);
		if(CommonAttributes.SAVE_LOG==1){
			SysUtils.writeTxtToFile("【warning】" + tag + ":" + content, "/hamafit/log/", "ble.log");
		}
	}
	private void logContentE(String tag, String content){
		Log.e(tag, content);
		if(CommonAttributes.SAVE_LOG==1){
			SysUtils.writeTxtToFile("【error】" + tag + ":" + content, "/hamafit/log/", "ble.log");
		}
	}
	private void logContentD(String tag, String content){
	}
}
