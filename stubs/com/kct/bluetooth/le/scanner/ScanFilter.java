// Stand-in for the band vendor's SDK (the band is a device): a scan filter on the band's address.
package com.kct.bluetooth.le.scanner;

public final class ScanFilter {
    private final String deviceAddress;

    private ScanFilter(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /** The address to match, or null for any band. */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    public static final class Builder {
        private String deviceAddress;

        public Builder setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(deviceAddress);
        }
    }
}
