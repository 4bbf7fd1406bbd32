/*
 * Turns two phone sources into app broadcasts that carry only plain extras. Posted notifications
 * arrive through the listener service. Incoming SMS and call-state changes arrive through the
 * nested receiver. Receivers therefore need nothing from these classes to read the broadcasts.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * Hands each notification the phone posts to the band link as INTEXFITRIST.ACTION_NOTIFY_NLS; the
 * link forwards those whose "nls_<package>" switch is on.
 */
public class NLService extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Either extra may be absent. A missing title becomes an empty string, but a missing text
		// stays null, so receivers must handle a null notification_text.
		CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		Intent intent = new Intent("INTEXFITRIST.ACTION_NOTIFY_NLS");
		intent.putExtra("notification_package", sbn.getPackageName());
		intent.putExtra("notification_user", title == null ? "" : title.toString());
		intent.putExtra("notification_text", text == null ? null : text.toString());
		sendBroadcast(intent);
	}

	/** Hands the phone's incoming calls and SMS to the band link (INTEXFITRIST.NEWCALL_BROADCAST, NEWSMS_BROADCAST). */
	public static class PhoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				String content = "";
				// A long SMS arrives in several parts; their bodies are joined in order into one
				// content string, and the sender is taken from the first part.
				for (SmsMessage message : messages) {
					content += message.getMessageBody();
				}
				Intent sms = new Intent("INTEXFITRIST.NEWSMS_BROADCAST");
				sms.putExtra("number", messages[0].getOriginatingAddress());
				sms.putExtra("content", content);
				context.sendBroadcast(sms);
			} else if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
				// from Android 9 each call state also comes once without the number: that one is left out
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				Intent call = new Intent("INTEXFITRIST.NEWCALL_BROADCAST");
				// The string state is mapped to TelephonyManager's int constants. Anything other
				// than ringing or off-hook, including a missing state, is sent as idle.
				call.putExtra("state", TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
						: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
				call.putExtra("number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
				context.sendBroadcast(call);
			}
		}
	}
}
