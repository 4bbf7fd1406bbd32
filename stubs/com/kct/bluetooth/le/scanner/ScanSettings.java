// Stand-in for the band vendor's SDK (the band is a device): scan settings. The stand-in's scan
// reports the same bands whatever they say.
package com.kct.bluetooth.le.scanner;

public final class ScanSettings {
    private final boolean legacy;
    private final int scanMode;

    private ScanSettings(boolean legacy, int scanMode) {
        this.legacy = legacy;
        this.scanMode = scanMode;
    }

    @Override
    public String toString() {
        return "ScanSettings[legacy=" + legacy + ", scanMode=" + scanMode + "]";
    }

    public static final class Builder {
        private boolean legacy = true;
        private int scanMode;

        public Builder setLegacy(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(legacy, scanMode);
        }
    }
}
