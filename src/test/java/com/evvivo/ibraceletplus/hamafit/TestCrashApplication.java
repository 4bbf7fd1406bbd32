/*
 * Replaces CrashApplication's onTerminate with nothing, so its System.exit never runs when
 * Robolectric ends each test.
 */
package com.evvivo.ibraceletplus.hamafit;

/**
 * The app's CrashApplication for Robolectric, which calls onTerminate after every test: the System.exit
 * that CrashApplication does there would end the test JVM.
 */
public class TestCrashApplication extends CrashApplication {
	@Override
	public void onTerminate() {
	}
}
