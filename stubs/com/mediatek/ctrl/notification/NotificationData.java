// Stand-in for MediaTek's notification SDK (it sends phone notifications to an MTK band, a
// device): one notification, as NotificationController sends it.
package com.mediatek.ctrl.notification;

import java.util.Arrays;

/**
 * The setters only store values, and toString is the only reader, listing every field with the
 * arrays printed through Arrays.toString.
 */
public class NotificationData {
    private String[] textList;
    private String packageName;
    private String tickerText;
    private String groupKey;
    private String appID;
    private String tag;
    private long when;
    private int msgId;
    private String[] actionsList;

    public void setTextList(String[] textList) {
        this.textList = textList;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setActionsList(String[] actionsList) {
        this.actionsList = actionsList;
    }

    @Override
    public String toString() {
        return "NotificationData[" + packageName + " #" + msgId + " app " + appID + " tag " + tag + " group " + groupKey
                + " at " + when + ": " + tickerText + " " + Arrays.toString(textList) + " actions "
                + Arrays.toString(actionsList) + "]";
    }
}
