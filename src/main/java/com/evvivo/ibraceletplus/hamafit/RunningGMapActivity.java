/*
 * Reuses RunningActivity's recording and saving unchanged; only the detail screen opened after
 * stop differs.
 */
package com.evvivo.ibraceletplus.hamafit;

/**
 * The workout screen started where Google Play services are available. No map library is at hand,
 * so it records as RunningActivity does and opens the map variant of the detail.
 */
public class RunningGMapActivity extends RunningActivity {
    @Override
    protected Class<?> getDetailClass() {
        return RunningGMapDetailActivity.class;
    }
}
