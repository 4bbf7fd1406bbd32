package com.evvivo.ibraceletplus.hamafit.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The only change to the Nordic DFU base service is where its notification points.
 */
public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		/*
		 * NotificationActivity is the target, not OtaActivity: it opens
		 * OtaActivity only when it is the root of its task and then finishes
		 * immediately.
		 */
		return NotificationActivity.class;
	}
}
