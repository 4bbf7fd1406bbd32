/*
 * Replacement for the cloud sync library's downloader (not the maker's code): on a worker thread, asks the
 * vendor server's /ronaldo-dc (action data_download) for the next page of records after sync_key, up to
 * target_key, hands the page to onDownload and, if taken, the new key to afterDownload (the caller asks again
 * while that key is below its target). A failed request calls neither, so the caller's task stays to resume.
 */
package com.keeprapid.serverdataload;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

public class ServerDataDownload {
    public interface OnDownloadListener {
        void beforeDownload();

        boolean onDownload(JSONArray page);

        void afterDownload(int currentKey);
    }

    private OnDownloadListener onDownloadListener;
    private JSONObject downloadParam;

    public ServerDataDownload(Context context) {}

    public void setOnDownloadListener(OnDownloadListener listener) {
        onDownloadListener = listener;
    }

    public void setDownloadParam(JSONObject param) {
        downloadParam = param;
    }

    public void downloadFitness() {
        download("fitness");
    }

    public void downloadBody() {
        download("bodyfunction");
    }

    private void download(final String dataType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onDownloadListener.beforeDownload();
                try {
                    JSONObject param = new JSONObject(downloadParam.toString());
                    param.put("data_type", dataType);
                    JSONObject reply = ServerDataLoad.post("data_download", param);
                    if (!"200".equals(reply.getString("error_code"))) {
                        Log.w("ServerDataDownload", "download refused: " + reply);
                        return;
                    }
                    JSONObject body = reply.getJSONObject("body");
                    int key = body.getInt("sync_key");
                    if (key > param.optInt("sync_key") && onDownloadListener.onDownload(body.getJSONArray("datalist"))) {
                        onDownloadListener.afterDownload(key);
                    }
                } catch (Exception e) {
                    Log.w("ServerDataDownload", "download failed", e);
                }
            }
        }).start();
    }
}
