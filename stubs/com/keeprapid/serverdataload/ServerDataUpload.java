/*
 * Replacement for the cloud sync library's uploader (not the maker's code): posts the records of the upload
 * parameters to the vendor server's /ronaldo-dc (action data_upload) on a worker thread, then hands the ids the
 * server took and its new sync key to onUpload, and the reply's code and body to afterUpload.
 */
package com.keeprapid.serverdataload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

public class ServerDataUpload {
    public interface OnUploadListener {
        void beforeUpload();

        void afterUpload(int code, JSONObject body);

        void onUpload(List<String> ids, int key);
    }

    private OnUploadListener onUploadListener;
    private JSONObject uploadParam;

    public ServerDataUpload(Context context) {}

    public void setOnUploadListener(OnUploadListener listener) {
        onUploadListener = listener;
    }

    public void setUploadParam(JSONObject param) {
        uploadParam = param;
    }

    public void uploadBody() {
        upload("bodyfunction");
    }

    private void upload(final String dataType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onUploadListener.beforeUpload();
                int code = 0;
                JSONObject body = new JSONObject();
                try {
                    JSONObject param = new JSONObject(uploadParam.toString());
                    param.put("data_type", dataType);
                    JSONObject reply = ServerDataLoad.post("data_upload", param);
                    code = Integer.parseInt(reply.getString("error_code"));
                    body = reply.getJSONObject("body");
                    if (code == 200) {
                        List<String> ids = new ArrayList<String>();
                        JSONArray idList = body.getJSONArray("id_list");
                        for (int i = 0; i < idList.length(); i++) {
                            ids.add(idList.getString(i));
                        }
                        onUploadListener.onUpload(ids, body.getInt("sync_key"));
                    }
                } catch (Exception e) {
                    Log.w("ServerDataUpload", "upload failed", e);
                }
                onUploadListener.afterUpload(code, body);
            }
        }).start();
    }
}
