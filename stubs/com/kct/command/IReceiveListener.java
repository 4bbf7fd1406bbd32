// Stand-in for the band vendor's SDK (the band is a device): receives the replies that
// KCTBluetoothCommand decodes from the band's bytes.
package com.kct.command;

public interface IReceiveListener {
    void onReceive(int requestCode, boolean isOK, Object... obj);
}
