package com.evvivo.ibraceletplus.hamafit;

/**
 * The record detail opened where Google Play services are available. No map library is at hand,
 * so it shows the record as RunningDetailActivity does.
 */
public class RunningGMapDetailActivity extends RunningDetailActivity {
}
