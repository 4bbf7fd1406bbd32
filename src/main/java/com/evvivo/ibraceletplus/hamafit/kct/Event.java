/*
 * Groups immutable payload classes by feature in nested classes. Each payload is built once with
 * all its values in the constructor and exposes them as public final fields. Because EventBus
 * delivers an event to subscribers by its class, each reply kind gets its own class. That is why
 * the custom dial status replies are separate subclasses even though they share one field.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

/**
 * EventBus events that KCTBluetoothService posts for band replies that carry structured values.
 */
public class Event {

    /** Body temperature monitoring configuration reported by the band. */
    public static class BodyTemperatureMonitoringConf {
        /**
         * Whether the band offers the feature at all, kept separate from whether monitoring is
         * switched on.
         */
        public final boolean supported;
        public final boolean enable;
        /**
         * The monitoring window's start and end times of day, each as an hour and a minute.
         */
        public final int startHour;
        public final int startMin;
        public final int endHour;
        public final int endMin;
        public final int interval;

        public BodyTemperatureMonitoringConf(boolean supported, boolean enable, int startHour, int startMin,
                                             int endHour, int endMin, int interval) {
            this.supported = supported;
            this.enable = enable;
            this.startHour = startHour;
            this.startMin = startMin;
            this.endHour = endHour;
            this.endMin = endMin;
            this.interval = interval;
        }
    }

    public static class DFU {
        /** Answer to the flash erase that precedes a firmware upgrade; null when the band sent none. */
        public static class EraseFlashBeforeFirmwareUpgradeForBKResponse {
            public final Boolean success;

            public EraseFlashBeforeFirmwareUpgradeForBKResponse(Boolean success) {
                this.success = success;
            }
        }
    }

    public static class CustomClockDial {
        /**
         * The dial features the band supports, plus the id of the dial it shows now.
         */
        public static class InquireCurrentStatusResponse {
            public final boolean supportCustom;
            public final boolean supportSwitchDial;
            public final boolean supportSetBackground;
            public final int currentDialId;

            public InquireCurrentStatusResponse(boolean supportCustom, boolean supportSwitchDial,
                                                boolean supportSetBackground, int currentDialId) {
                this.supportCustom = supportCustom;
                this.supportSwitchDial = supportSwitchDial;
                this.supportSetBackground = supportSetBackground;
                this.currentDialId = currentDialId;
            }
        }

        public static class InquireCurrentListResponse {
            /**
             * Three room counts: custom, preset, and custom already used. The two arrays carry the
             * band's preset and custom lists as received.
             */
            public final int numberOfCustomDialRoom;
            public final int numberOfPresetDialRoom;
            public final int numberOfUsedCustomDialRoom;
            /**
             * The arrays are kept by reference, not copied, so later changes to them are visible
             * to every subscriber.
             */
            public final int[] presetList;
            public final int[] customList;

            public InquireCurrentListResponse(int numberOfCustomDialRoom, int numberOfPresetDialRoom,
                                              int numberOfUsedCustomDialRoom, int[] presetList, int[] customList) {
                this.numberOfCustomDialRoom = numberOfCustomDialRoom;
                this.numberOfPresetDialRoom = numberOfPresetDialRoom;
                this.numberOfUsedCustomDialRoom = numberOfUsedCustomDialRoom;
                this.presetList = presetList;
                this.customList = customList;
            }
        }

        public static class InquireCompatInfoResponse {
            public final int magic;
            public final int supportVersion;
            public final int lcdWidth;
            public final int lcdHeight;
            public final int colorMode;
            /**
             * A long, unlike the other fields, so values beyond the int range fit.
             */
            public final long freeSpace;

            public InquireCompatInfoResponse(int magic, int supportVersion, int lcdWidth, int lcdHeight,
                                             int colorMode, long freeSpace) {
                this.magic = magic;
                this.supportVersion = supportVersion;
                this.lcdWidth = lcdWidth;
                this.lcdHeight = lcdHeight;
                this.colorMode = colorMode;
                this.freeSpace = freeSpace;
            }
        }

        /** Base of the four replies that carry only a status. */
        public static class StatusResponse {
            /**
             * The band's status code, passed through unchanged.
             */
            public final int status;

            public StatusResponse(int status) {
                this.status = status;
            }
        }

        /**
         * A distinct subclass lets a subscriber take just this reply by its parameter type, though
         * all four carry only status.
         */
        public static class SwitchToResponse extends StatusResponse {
            public SwitchToResponse(int status) {
                super(status);
            }
        }

        public static class DeleteResponse extends StatusResponse {
            public DeleteResponse(int status) {
                super(status);
            }
        }

        public static class RequireSetBackgroundResponse extends StatusResponse {
            public RequireSetBackgroundResponse(int status) {
                super(status);
            }
        }

        public static class RequirePushDialResponse extends StatusResponse {
            public RequirePushDialResponse(int status) {
                super(status);
            }
        }
    }

    public static class FlashCommand {
        public static class RequireWriteResponse {
            public final int packSum;
            public final int packIndex;
            public final boolean success;
            /**
             * A long, so offsets beyond the int range fit.
             */
            public final long offset;
            public final int cmprsMode;
            public final int cmprsBlockSize;

            public RequireWriteResponse(int packSum, int packIndex, boolean success, long offset,
                                        int cmprsMode, int cmprsBlockSize) {
                this.packSum = packSum;
                this.packIndex = packIndex;
                this.success = success;
                this.offset = offset;
                this.cmprsMode = cmprsMode;
                this.cmprsBlockSize = cmprsBlockSize;
            }
        }

        /**
         * Carries the same packSum, packIndex and success as RequireWriteResponse, without offset
         * or compression fields.
         */
        public static class WriteResponse {
            public final int packSum;
            public final int packIndex;
            public final boolean success;

            public WriteResponse(int packSum, int packIndex, boolean success) {
                this.packSum = packSum;
                this.packIndex = packIndex;
                this.success = success;
            }
        }

        public static class InquireDataVersionResponse {
            public final int flashType;
            public final int version;

            public InquireDataVersionResponse(int flashType, int version) {
                this.flashType = flashType;
                this.version = version;
            }
        }
    }
}
