/*
 * Pairs a string name with an untyped payload so one event class can carry many kinds of message.
 * A subscriber has to check the name before casting getObject to the matching type.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

/**
 * An EventBus message that KCTBluetoothService posts: a name ("connect_state", "receive_data",
 * "noti_info", "rsp_info", "ota") and the object that goes with it.
 */
public class MessageEvent {
    private final String message;
    private final Object object;

    /**
     * Events built with only a name carry a null object.
     */
    public MessageEvent(String message) {
        this(message, null);
    }

    public MessageEvent(String message, Object object) {
        this.message = message;
        this.object = object;
    }

    public String getMessage() {
        return message;
    }

    public Object getObject() {
        return object;
    }

    /** The band's firmware version, type and platform code, posted when the band reports them. */
    public static class FirmwareInfo {
        public final String version;
        public final int braceletType;
        public final int platformCode;

        public FirmwareInfo(String version, int braceletType, int platformCode) {
            this.version = version;
            this.braceletType = braceletType;
            this.platformCode = platformCode;
        }
    }
}
