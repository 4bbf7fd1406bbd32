/*
 * Main screen of the premier theme: it hosts four tab fragments, follows band connection and
 * firmware broadcasts, and runs the account's server calls. Each server call uses one pattern: a
 * Runnable on a new thread builds a JSON POST and returns the response body, or an empty string on
 * any exception. The Runnable passes that body in a Bundle under "result" to a main-thread
 * Handler, which parses it and writes the running data store reached through iBraceletplusHelper.
 * Stored keys such as passport, userid, Gear_Auth_Flag, auto_sync_state and the per-band firmware
 * entries link the steps across calls. The receiver registered in initView drives automatic sync,
 * firmware checks and Google Fit uploads, and history missing on the phone is pulled back by a
 * recursive key-range download that starts once the profile is fetched.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.NLService;
import com.evvivo.ibraceletplus.hamafit.OtaActivity;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.SyncDataActivity;
import com.evvivo.ibraceletplus.hamafit.kct.ReadServiceVersion;
import com.evvivo.ibraceletplus.hamafit.utils.Constants;
import com.evvivo.ibraceletplus.hamafit.utils.DownloadInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.LoadingDialog;
import com.evvivo.ibraceletplus.hamafit.utils.ScreenShot;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.evvivo.ibraceletplus.hamafit.utils.UploadHealthData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.keeprapid.serverdataload.ServerDataDownload;
import com.keeprapid.serverdataload.ServerDataLoad;
import com.keeprapid.serverdataload.ServerDataUpload;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.imid.view.StepRoundView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tab changes through onCheckedChanged, Google API client connection events through the
 * ConnectionCallbacks and OnConnectionFailedListener methods, and live sensor samples through
 * onDataPoint.
 */
public class PremierMainActivity extends BleFragmentActivity implements CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnDataPointListener {
    /**
     * Request code for the system Bluetooth-enable screen that initIsSynchronous opens. It has the
     * same value, 1, as REQUEST_OAUTH, so its result arrives in onActivityResult's REQUEST_OAUTH
     * branch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Static double-press latch for exit(): the first call sets it and mHandler clears it 2000 ms
     * later, so only a second call inside that window really closes the app.
     */
    private static boolean isExit = false;
    /**
     * Static gate for the Google Fit branches of the receiver. onCreate loads it from the stored
     * "Enable_google_fit" value, OpenGoogleFit forces it false, and only onConnected sets it true
     * again, so step and heart broadcasts are dropped until the client is connected.
     */
    public static boolean google_fit_enable = false;
    private FragmentManager fragmentManager;
    private RadioButton rd_home;
    private RadioButton rd_sport;
    private RadioButton rd_chart;
    private RadioButton rd_setting;
    private AlertDialog alertDialog;
    private String TAG = "PremierMainActivity";
    private Thread authDeviceThread;
    private Thread getUserInfoThread;
    private Thread addUserInfoThread;
    private Thread updateUserInfoThread;
    private Thread getDeviceInfoThread;
    protected Thread logoutThread;
    /**
     * Wall-clock milliseconds of the last network auth started by startAuthDeviceThread. The value
     * 0, set at start and by resetAuthInfo, makes the next call go to the server.
     */
    private long last_auth_timestamp = 0;
    private AlertDialog showingDialog = null;
    private Fragment mContent;
    private long curStartSyncHistoryDatetime;
    private long expiredSyncHistoryDataHours;
    private Integer mCurMenuItem;

    /**
     * Runs forceLogoutRunnable 3000 ms after exit() starts saving the profile, so the process ends
     * even when the profile update never answers.
     */
    private Handler forceLogoutHandler = new Handler();

    ImageView share_image;
    ImageView sync_image;
    private static final int REQUEST_OAUTH = 1;
    /**
     * Built only in OpenGoogleFit, so it stays null when Google Fit was never enabled;
     * UpLoadGooglefitHeart and onActivityResult check for null before using it.
     */
    private GoogleApiClient mApiClient;
    private StepRoundView stepRoundView;
    private LinearLayout main_title_ll;

    /**
     * Downloads a URL fully into memory with a 5000 ms connect timeout. The bytes are returned
     * only for HTTP 200 and null for any other status, and connection errors propagate to the
     * caller, which is connectNet.
     */
    public byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return readStream(inStream);
        }
        return null;
    }

    /**
     * Returns the open response stream only for HTTP 200 and null otherwise. The stream is left
     * open for the caller, which passes it straight to BitmapFactory.decodeStream.
     */
    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both the
     * input and the buffer, so the caller must not reuse the stream it passed in.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any file already at that path. An
     * IOException is thrown to the caller, and saveFileRunnable turns it into its failure message.
     */
    public void saveFile(Bitmap bm, String filename) throws IOException {
        File myCaptureFile = new File(filename);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
    }

    protected String imgUrl;
    protected String curAvatarFilename;
    protected Bitmap mBitmap;
    protected String mSaveMessage;

    /**
     * Last worker step of the avatar chain. It saves mBitmap to curAvatarFilename, both set by
     * connectNet, and then always messages messageHandler so the outcome is logged and the screen
     * refreshed on the main thread.
     */
    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                saveFile(mBitmap, curAvatarFilename);
                mSaveMessage = "图片保存成功！";
            } catch (IOException e) {
                mSaveMessage = "图片保存失败！";
                e.printStackTrace();
            }
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    };

    /**
     * Main-thread end of the avatar chain. It logs the save message and calls
     * updateSlideListFragment, which has an empty body here but is public, so a subclass can
     * refresh its views there.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d(TAG, mSaveMessage);
            updateSlideListFragment();
            return true;
        }
    });

    /**
     * First step of the avatar chain; imgUrl must be set before the thread starts, as
     * getUserInfoHandler does. Nothing is fetched when createSDCardDir returns an empty path, and
     * the file always goes to headimg.jpg in that folder, replacing the previous avatar.
     */
    private Runnable connectNet = new Runnable() {
        public void run() {
            try {
                String path = SysUtils.createSDCardDir("/hamafit/imgs");
                if (path.length() != 0) {
                    curAvatarFilename = path + "/headimg.jpg";

                    byte[] data = getImage(imgUrl);
                    if (data != null) {
                        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    // mBitmap is overwritten by this second request, so the saved image is
                    // whatever this stream decodes to, whatever the byte request above produced.
                    mBitmap = BitmapFactory.decodeStream(getImageStream(imgUrl));
                    // The empty message hands control to connectHandler on the main thread, which
                    // decides whether a bitmap exists to save.
                    connectHandler.sendEmptyMessage(0);
                    Log.d(TAG, "set image ...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Main-thread middle step of the avatar chain. It starts saveFileRunnable on a fresh thread
     * only when a bitmap was decoded, so a failed download leaves the old headimg.jpg in place.
     */
    private Handler connectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d(TAG, "display image");
            if (mBitmap != null) {
                new Thread(saveFileRunnable).start();
            }
            return true;
        }
    });

    /**
     * Handles the member_info reply. The code expects error_code as a JSON string and parses it to
     * an int. 200 merges the server profile into local data, 41004 shows the expired-token dialog,
     * and every other code goes to process_authflag. Any parse failure, including the empty string
     * returned after a network error, is caught and printed.
     */
    Handler getUserInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "getUserInfo result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "getUserInfo result : " + error_code);
                switch (error_code) {
                    case 200:
                        if (!json.getJSONObject("body").isNull("userinfo")) {
                            JSONArray jArray = json.getJSONObject("body").getJSONArray("userinfo");
                            logContentI(TAG, "get userinfo length :" + jArray.length());
                            // An empty userinfo array means the server has no profile for this
                            // passport, so one is created from the local values through
                            // addUserInfo.
                            if (jArray.length() == 0) {
                                addUserInfoThread = new Thread(addUserInfoRunnable);
                                addUserInfoThread.start();
                            } else {
                                // Only the first record is used; any further entries in the array
                                // are ignored.
                                JSONObject jObject = (JSONObject) jArray.get(0);
                                if (!jObject.isNull("timestamp")) {
                                    long timestamp = Long.valueOf(jObject.getString("timestamp"));
                                    long local_sql_timestamp = Long.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "timestamp", "0"));
                                    // Newest timestamp wins. If local is 120 and server 100, break
                                    // leaves the switch at once, so uid, name, body data and
                                    // avatar from the server are all skipped and the local profile
                                    // stays as it is. Equal values, for example 100 and 100,
                                    // accept the server record.
                                    if (local_sql_timestamp > timestamp) {
                                        break;
                                    }
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "timestamp", String.valueOf(timestamp));
                                }
                                // userid must be stored before getSyncKeyByServer runs, because
                                // that method reads it back and returns early when it is empty.
                                if (!jObject.isNull("uid")) {
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "userid", jObject.getString("uid"));
                                    getSyncKeyByServer();
                                }
                
                                if (!jObject.isNull("name")) {
                                    // Names travel URL-encoded in UTF-8, matching the URLEncoder
                                    // calls in addUserInfo and updateUserInfo, so the decode here
                                    // restores the typed text.
                                    String nickname = URLDecoder.decode(jObject.getString("name"), "utf-8");
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "nickname", nickname);
                                }
                                if (!jObject.isNull("gender")) {
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "Gender", jObject.getString("gender"));
                                }
                                if (!jObject.isNull("height")) {
                                    String height = jObject.getString("height");
                                    // The parse only checks the value. A numeric string such as
                                    // "172.5" is stored as received, while an unparsable one such
                                    // as "abc" is replaced by 170. Weight and stride below follow
                                    // the same rule with 65 and 70.
                                    try {
                                        Float.parseFloat(jObject.getString("height"));
                                    } catch (Exception e) {
                                        height = "170";
                                    }
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "Height", height);
                                }
                                if (!jObject.isNull("weight")) {
                                    String weight = jObject.getString("weight");
                                    try {
                                        Float.parseFloat(jObject.getString("weight"));
                                    } catch (Exception e) {
                                        weight = "65";
                                    }
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "Weight", weight);
                                }
                                if (!jObject.isNull("stride")) {
                                    String stride = jObject.getString("stride");
                                    try {
                                        Float.parseFloat(jObject.getString("stride"));
                                    } catch (Exception e) {
                                        stride = "70";
                                    }
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "StepStride", stride);
                                }
                                if (!jObject.isNull("birth")) {
                                    PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "Birthday", jObject.getString("birth"));
                                }
                                // headimg takes priority: img_url is used only when headimg is
                                // null. When both exist, only the second block runs, so exactly
                                // one download thread starts for a record.
                                if(!jObject.isNull("img_url") && jObject.isNull("headimg")){
                                    imgUrl = jObject.getString("img_url");
                                    new Thread(connectNet).start();
                                }
                                if(!jObject.isNull("headimg")){
                                    imgUrl = jObject.getString("headimg");
                                    new Thread(connectNet).start();
                                }
                            }
                        }
                        break;
                    case 41004:
                        TokenOverduePrompt();
                        break;
                    default:
                        process_authflag(json);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Sends the update made by updateJPushId on the calling worker thread and forwards the raw
     * body to updateIDHandler under the "result" key.
     */
    Runnable JPushRegistrationIDRunnable = new Runnable() {
        @Override
        public void run() {
            String result = updateJPushId();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            updateIDHandler.sendMessage(msg);
        }
    };

    /**
     * Only logs the error code of the update; nothing is stored and no error is acted on.
     */
    Handler updateIDHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "updateIDHandler result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "updateIDHandler result : " + error_code);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Worker side of the profile fetch started by startGetUserInfoThread; the body, or an empty
     * string on failure, goes to getUserInfoHandler.
     */
    Runnable getUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String result = getUserInfo();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            getUserInfoHandler.sendMessage(msg);
        }
    };

    /**
     * Handles the member_device_info reply. On 200 each deviceinfo entry is inserted into the
     * bound-device table, with absent fields stored as empty strings and the alias Uri-decoded.
     * The update broadcast is sent once after all inserts and only when at least one device came
     * back. Other codes go to process_authflag.
     */
    Handler getDeviceInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "getDeviceInfo result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "getDeviceInfo result : " + error_code);
                switch (error_code) {
                    case 200:
                        if (!json.getJSONObject("body").isNull("deviceinfo")) {
                            JSONArray jArray = json.getJSONObject("body").getJSONArray("deviceinfo");
                            logContentI(TAG, "get deviceinfo length :" + jArray.length());
                            if (jArray.length() != 0) {
                                for (int childIdx = 0; childIdx < jArray.length(); childIdx++) {
                                    JSONObject jObject = (JSONObject) jArray.get(childIdx);
                                    String device_name = "";
                                    String mac_id = "";
                                    String alias = "";
                                    String timestamp = "";
                                    if (!jObject.isNull("device_name")) {
                                        device_name = jObject.getString("device_name");
                                    }
                                    if (!jObject.isNull("mac_id")) {
                                        mac_id = jObject.getString("mac_id");
                                    }
                                    if (!jObject.isNull("alias")) {
                                        alias = Uri.decode(jObject.getString("alias"));
                                    }
                                    if (!jObject.isNull("timestamp")) {
                                        timestamp = jObject.getString("timestamp");
                                    }
                                    iBraceletplusHelper.insertBindedDeviceInfoData(iBraceletplusHelper, device_name, mac_id, alias, timestamp);
                                }
                                 Intent intent = new Intent("INTEXFITRIST.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
                                 sendBroadcast(intent);
                            }
                        }
                        break;
                    default:
                        process_authflag(json);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Worker side of startGetDeviceInfoThread; the result goes to getDeviceInfoHandler.
     */
    Runnable getDeviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String result = getDeviceInfo();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            getDeviceInfoHandler.sendMessage(msg);
        }
    };

    /**
     * Handles the user_add reply. 200 needs no action, since addUserInfo already stored the new
     * userid and timestamp before sending, and those local values stay even when the server
     * rejects the call.
     */
    Handler addUserInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "addUserInfo result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "addUserInfo result : " + error_code);
                switch (error_code) {
                    case 200:
                        break;
                    default:
                        process_authflag(json);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Worker side of profile creation, started only from getUserInfoHandler when the server
     * returned an empty userinfo list.
     */
    Runnable addUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String result = addUserInfo();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            addUserInfoHandler.sendMessage(msg);
        }
    };

    /**
     * Last step of a save-then-exit. On 200 it clears update_userinfo_state so the next exit does
     * not upload again, and then any parsed reply ends the process. An unparsable reply, such as
     * the empty string after a network error, throws before System.exit, and the
     * forceLogoutRunnable posted by exit() then ends the process 3 seconds after the exit began.
     */
    Handler updateUserInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "updateUserInfo result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "updateUserInfo result : " + error_code);
                switch (error_code) {
                    case 200:
                        PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "update_userinfo_state", String.valueOf(false));
                        break;
                    default:
                        process_authflag(json);
                        break;
                }
                // ble_disconnect_mode is stored before finishService is called;
                // forceLogoutRunnable and the direct exit branch keep the same order.
                PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
                PremierMainActivity.this.finishService();
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Worker side of the profile update; only exit() starts it, together with the 3-second forced
     * exit.
     */
    Runnable updateUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String result = updateUserInfo();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            updateUserInfoHandler.sendMessage(msg);
        }
    };

    /**
     * Handles the logout reply. The finally block wipes the local account and broadcasts
     * ACTION_APP_LOGOUT even when the call failed or the reply could not be parsed, so logout
     * always succeeds locally.
     */
    Handler logoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "logout result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "ble logout result : " + error_code);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                resetLocalUserInfo();
                Intent intent = new Intent("INTEXFITRIST.ACTION_APP_LOGOUT");
                PremierMainActivity.this.sendBroadcast(intent);
            }
            return true;
        }
    });

    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            String result = logout();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            logoutHandler.sendMessage(msg);
        }
    };

    /**
     * Handles the gear_auth reply. The raw error_code is broadcast first so listeners get it, and
     * then process_authflag runs. The "mac" value packed by authRunnable is not read here.
     */
    Handler authHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "auth result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                int error_code = Integer.valueOf((String) json.get("error_code"));
                logContentW(TAG, "ble auth result : " + error_code);
                Intent intent = new Intent(
                        "INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE");
                intent.putExtra("error_code", error_code);
                PremierMainActivity.this.sendBroadcast(intent);
                process_authflag(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Sends the auth request for the bound band. With no stored band address nothing is sent and
     * authHandler is never called, although startAuthDeviceThread has already moved
     * last_auth_timestamp.
     */
    Runnable authRunnable = new Runnable() {
        @Override
        public void run() {
            BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
            if (bleItem.getBleDeviceAddress() != null) {
                String bleName = bleItem.getBleDeviceName();
                String bleAddress = bleItem.getBleDeviceAddress();
                String result = auth(bleName, bleAddress);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("result", result);
                data.putString("mac", bleAddress);
                msg.setData(data);
                authHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Stores weather_key from the gps_upload reply when the body has one. An empty or malformed
     * reply raises JSONException, which is caught, and the stored key stays unchanged.
     */
    Handler gpsUploadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            logContentI(TAG, "gps_upload result:" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                JSONObject jObject = json.getJSONObject("body");
                if (jObject.has("weather_key")) {
                    String weather_key = String.valueOf(jObject.get("weather_key"));
                    iBraceletplusHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "weather_key", weather_key);
                    logContentI("gps_result=", " weather_key=" + weather_key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

    });

    /**
     * Uploads the last stored coordinates. The stored default "0.0" stands for unknown, so the
     * upload is skipped when either value is exactly 0.0, and then gpsUploadHandler is not called.
     */
    Runnable gpsUploadRunnable = new Runnable() {
        @Override
        public void run() {
            Double latitude = Double.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "latitude", "0.0"));
            Double longitude = Double.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "longitude", "0.0"));
            if (latitude != 0.0 && longitude != 0.0) {
                String latituderesult = String.valueOf(latitude);
                String longituderesult = String.valueOf(longitude);
                // Arguments go longitude first, matching the parameter order of gps_upload.
                String result = gps_upload(longituderesult, latituderesult);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("result", result);
                msg.setData(data);
                gpsUploadHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Only informs the user about the expired token; OK dismisses the dialog, and no local data is
     * cleared here.
     */
    protected void TokenOverduePrompt() {
        new AlertDialog.Builder(this).setTitle(R.string.premier_slide_menu_message).setMessage(R.string.error_41004).setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    /**
     * Same request envelope as the other member calls: action_cmd, seq_id taken from the current
     * millisecond clock, API version, and a body with tid set to the stored passport and vid. It
     * adds phone_id, returns the raw reply body, and returns an empty string for any exception so
     * the handler's parse fails quietly.
     */
    private String updateJPushId() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "jpush_update");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            jsonBody.put("vid", SysUtils.getVID());
            jsonBody.put("phone_id", SysUtils.getPhoneId(this));
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "updateJPushId request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the member_info request for the stored passport; its reply is read by
     * getUserInfoHandler.
     */
    private String getUserInfo() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "member_info");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            jsonBody.put("vid", SysUtils.getVID());
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "getUserInfo request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the member_device_info request. Here "source" is added at the top level after the
     * body, while add, update, logout and auth put it before the body.
     */
    private String getDeviceInfo() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "member_device_info");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            jsonBody.put("vid", SysUtils.getVID());
            jsonParam.put("body", jsonBody);
            jsonParam.put("source", "origin");
            logContentI(TAG, "getDeviceInfo request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes the account keys and the cached avatar file, then refreshes the menu. Keys not
     * listed, such as DID, Gear_Auth_Flag, the bound band and the download keys, are kept.
     */
    @Override
    public void resetLocalUserInfo() {
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "passport");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "userid");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "username");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "nickname");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "Gender");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "Height");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "Weight");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "StepStride");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "Birthday");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "timestamp");
        String path = SysUtils.createSDCardDir("/hamafit/imgs");
        if (path.length() != 0) {
            SysUtils.deleteFile(path + "/headimg.jpg");
        }
        updateSlideListFragment();
    }

    /**
     * Creates the server profile from local data. A new uid is generated and stored locally before
     * sending, so it is kept even when the request fails. Missing values fall back to gender 1,
     * height 170, weight 65, stride 70 and a fixed birthday.
     */
    private String addUserInfo() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "user_add");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            jsonParam.put("source", "origin");
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            String uid = SysUtils.createUID();
            PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "userid", uid);
            jsonBody.put("uid", uid);
            jsonBody.put("vid", SysUtils.getVID());
            String nicknameString = URLEncoder.encode(PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "nickname", ""), "utf-8");
            jsonBody.put("name", nicknameString);
            // A non-numeric stored Gender makes Integer.valueOf throw. The generic catch then
            // returns an empty string and nothing is sent, although userid was already replaced
            // above.
            jsonBody.put("gender", Integer.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Gender", "1")).intValue());
            jsonBody.put("height", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Height", "170"));
            jsonBody.put("weight", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Weight", "65"));
            jsonBody.put("stride", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "StepStride", "70"));
            String birth = PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Birthday", "1980-01-01");
            jsonBody.put("birth", birth);
            // The timestamp is whole UTC seconds, so 5,500 ms gives "5". Saving it locally as well
            // makes the next getUserInfoHandler see equal times and accept this same record.
            Calendar s = Calendar.getInstance(TimeZone.getTimeZone("GMT0"));
            String timestamp = String.valueOf(s.getTimeInMillis() / 1000);
            PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "timestamp", timestamp);
            jsonBody.put("timestamp", timestamp);
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "addUserInfo request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same body as addUserInfo but reusing the stored userid. It also refreshes the local
     * timestamp, so a later profile fetch does not treat the server copy as newer.
     */
    private String updateUserInfo() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "user_update");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            jsonParam.put("source", "origin");
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            jsonBody.put("uid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "userid", ""));
            jsonBody.put("vid", SysUtils.getVID());
            String nickname = URLEncoder.encode(PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "nickname", ""), "utf-8");
            jsonBody.put("name", nickname);
            jsonBody.put("gender", Integer.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Gender", "1")).intValue());
            jsonBody.put("height", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Height", "170"));
            jsonBody.put("weight", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Weight", "65"));
            jsonBody.put("stride", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "StepStride", "70"));
            String birth = PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "Birthday", "1980-01-01");
            jsonBody.put("birth", birth);
            Calendar s = Calendar.getInstance(TimeZone.getTimeZone("GMT0"));
            String timestamp = String.valueOf(s.getTimeInMillis() / 1000);
            PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "timestamp", timestamp);
            jsonBody.put("timestamp", timestamp);
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "updateUserInfo request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The logout request also carries phone, app, language and SIM country details, plus the bound
     * band's name. The band name is an empty string when no band address is stored, and it is
     * Uri-encoded before sending.
     */
    private String logout() {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "logout");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            jsonParam.put("source", "origin");
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", PremierMainActivity.iBraceletplusHelper.getRunningData(
                    PremierMainActivity.iBraceletplusHelper, "passport", ""));
            jsonBody.put("vid", SysUtils.getVID());
            jsonBody.put("phone_id", SysUtils.getPhoneId(this));
            jsonBody.put("phone_name", SysUtils.getPhoneName());
            jsonBody.put("phone_os", SysUtils.getPhoneOS(this));
            jsonBody.put("app_version", SysUtils.getAppVersion(this));
            jsonBody.put("phone_type", android.os.Build.MODEL);
            String sysLanguage = getResources().getConfiguration().locale.getLanguage();
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String country = tm.getSimCountryIso().toUpperCase();
            jsonBody.put("nation_code", SysUtils.get_nation_code(this));
            jsonBody.put("nation", country);
            jsonBody.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
            jsonBody.put("sys_lang", sysLanguage);
            String deviceName = "";
            BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
            if (bleItem.getBleDeviceAddress() != null) {
                deviceName = bleItem.getBleDeviceName();
            }
            jsonBody.put("device_name", Uri.encode(deviceName, "utf-8"));
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "updateUserInfo request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Licence check for the band at the gear-center endpoint. Its body has the passport, band mac
     * and Uri-encoded name, plus the same phone, language and country details as logout. The reply
     * reaches authHandler.
     */
    private String auth(String deviceName, String address) {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-gearcenter");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "gear_auth");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            jsonParam.put("source", "origin");
            String passport = PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper,
                    "passport", "");
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", passport);
            jsonBody.put("mac_id", address);
            jsonBody.put("device_name", Uri.encode(deviceName, "utf-8"));
            jsonBody.put("vid", SysUtils.getVID());
            String sysLanguage = getResources().getConfiguration().locale.getLanguage();
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String country = tm.getSimCountryIso().toUpperCase();
            jsonBody.put("nation_code", SysUtils.get_nation_code(this));
            jsonBody.put("nation", country);
            jsonBody.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
            jsonBody.put("sys_lang", sysLanguage);
            jsonBody.put("phone_id", SysUtils.getPhoneId(this));
            jsonBody.put("phone_name", SysUtils.getPhoneName());
            jsonBody.put("phone_os", SysUtils.getPhoneOS(this));
            jsonBody.put("app_version", SysUtils.getAppVersion(this));
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "auth request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            String ret = EntityUtils.toString(resEntity);
            return ret;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the coordinates as strings under "long" and "lat" with the phone details to the data
     * endpoint; a weather_key in the reply is read by gpsUploadHandler.
     */
    private String gps_upload(String longitude, String latitude) {
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-dc");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "gps_upload");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            jsonParam.put("source", "origin");
            String passport = PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper,
                    "passport", "");
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", passport);
            jsonBody.put("vid", SysUtils.getVID());
            jsonBody.put("long", longitude);
            jsonBody.put("lat", latitude);
            jsonBody.put("phone_id", SysUtils.getPhoneId(this));
            jsonBody.put("phone_name", SysUtils.getPhoneName());
            jsonBody.put("phone_os", SysUtils.getPhoneOS(this));
            jsonBody.put("app_version", SysUtils.getAppVersion(this));
            jsonParam.put("body", jsonBody);
            logContentI(TAG, "gps_upload request:" + jsonParam.optString("action_cmd"));
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("NewApi")
    private class GZSlideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {}
    }

    public void updateSlideListFragment() {}

    /**
     * Setup order: reset the firmware-check flag, load the band type, ask for location if needed,
     * and start the profile and GPS requests. Then initView registers the receiver, and the
     * notification listener, Google Fit, the debug dialog and the permission request follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_premier);
        // P_RUNNING_FLAG is cleared on every creation so that the first device-version broadcast
        // after launch can run its server firmware check. The AUTO_DETECT branch of the receiver
        // sets the flag to "running" and so stops further checks until the next creation.
        PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "P_RUNNING_FLAG", "");
        BleDeviceItem bleItem = PremierMainActivity.iBraceletplusHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
        if (bleItem.getBleDeviceAddress() != null) {
            // curDeviceType must be known before any broadcast reaches the isKCTDevice branches;
            // onResume loads it again each time.
            BleFragmentActivity.curDeviceType = bleItem.getType();
        }
        // The prompt appears only when location is off and SysUtils.checkAndroid6 is true. If the
        // location settings screen cannot be opened, the general settings screen is tried, and a
        // failure there is only printed.
        if (SysUtils.gpsIsOpen(this) == false) {
            if (SysUtils.checkAndroid6()) {
                new AlertDialog.Builder(this).setMessage(R.string.android_6_needs_location_message)
                        .setNegativeButton(R.string.android_6_needs_location_DENY, null)
                        .setPositiveButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myLocIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                myLocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(myLocIntent);
                                } catch (ActivityNotFoundException ex) {
                                    myLocIntent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        startActivity(myLocIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).show();
            }
        }
        // The profile fetch starts only when a passport is stored. The GPS upload thread always
        // starts and skips the upload itself when no coordinates are stored.
        startGetUserInfoThread();
        startGpsUploadThread();

        initView();
        // The listener component is cycled only when the system already lists this package as an
        // enabled notification listener.
        if (isEnabledNotificationListener()) {
            toggleNotificationListenerService();
        }
        // P_EXIT_APP is false while the main screen is alive; only the direct branch of exit()
        // sets it true.
        iBraceletplusHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));

        google_fit_enable = Boolean.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "Enable_google_fit", "false"));
        if (google_fit_enable) {
            OpenGoogleFit();
        }

        // Hidden debug picker, active only when Constants.bDebug is set. Choosing "W7__" stores
        // "WDB_W7__V001" as the band firmware, under "device_fw_" followed by the macid field.
        // That field is empty until getdeviceVersion has first run.
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Constants.bDebug) {
                    return;
                }
                final String[] firmwares = new String[] { "W4S_", "W6__", "W6A_", "W6S_", "W6SA", "W6SB", "W7__", "W7A_", "W7B_", "W7C_", "W7S_", "W7SA", "W8__", "W8A_", "W8B_", "W8C_",
                        "W8S_", "W8SA", "W9__", "W9A_", "W9B_", "W10_", "W10A", "W10B", "W11_", "W11A", "W11B", };
                new AlertDialog.Builder(PremierMainActivity.this).setItems(firmwares, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String firmware = "WDB_" + firmwares[which] + "V001";
                        iBraceletplusHelper.addRunningData(iBraceletplusHelper, "device_fw_" + macid, firmware);
                    }
                }).show();
            }
        });

        // Runs last, after the views and receiver exist.
        checkAllPermission();
    }

    /**
     * Requests the missing runtime permissions on API 23 and later. The first time, when the
     * stored flag defaults to true, every missing permission is requested and the flag is then
     * stored false. After that only permissions for which the system would show a rationale are
     * asked again, so one denied with "don't ask again" is left alone.
     */
    private void checkAllPermission() {
        final String[] need_permissions = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean flag = Boolean.parseBoolean(iBraceletplusHelper.getRunningData(null, "Manifest.permission", String.valueOf(true)));
            List<String> permissions = new ArrayList<>();

            for (int i = 0; i < need_permissions.length; i++) {
                boolean isgranted = PackageManager.PERMISSION_GRANTED == checkSelfPermission(need_permissions[i]);
                boolean shouldShow = shouldShowRequestPermissionRationale(need_permissions[i]);
                if (!isgranted && (flag || (!flag && shouldShow))) {
                    permissions.add(need_permissions[i]);
                }
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
                iBraceletplusHelper.addRunningData(null, "Manifest.permission", String.valueOf(false));
            }

        }
    }

    /**
     * Opens WizardActivity only while the "isFirstWizard" preference is still true. The flag is
     * written false after every call, so only the first resume ever starts the wizard.
     */
    private void initWizard() {
        SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
        boolean isFirst = preferences.getBoolean("isFirstWizard", true);
        if (isFirst) {
            Intent intent = new Intent(PremierMainActivity.this, WizardActivity.class);
            startActivity(intent);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstWizard", false);
        editor.commit();
    }

    /**
     * Turns the notification listener component off and then on again, with DONT_KILL_APP so the
     * running process survives the change.
     */
    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Parses the secure setting, a ":"-separated list of flattened component names. It returns
     * true as soon as one entry's package matches this app's package, so any listener from this
     * package counts, and an empty or missing setting gives false.
     */
    private boolean isEnabledNotificationListener() {
        ComponentName cn = new ComponentName(this, NLService.class);
        String name = cn.getPackageName();
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        String[] names = null;
        if (flat != null && flat.length() > 0) {
            names = flat.split(":");
        }
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                final ComponentName componentName = ComponentName.unflattenFromString(names[i]);
                if (componentName != null) {
                    if (TextUtils.equals(name, componentName.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the profile fetch only when a passport is stored; without one no thread runs and
     * getUserInfoHandler is never called.
     */
    public void startGetUserInfoThread() {
        String passport = PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "passport", "");
        if (passport.length() != 0) {
            getUserInfoThread = new Thread(getUserInfoRunnable);
            getUserInfoThread.start();
        }
    }

    /**
     * Starts the update send on a new thread without checking the passport.
     */
    private void startJPushRegistrationID() {
        new Thread(JPushRegistrationIDRunnable).start();
    }

    /**
     * Clears the bound-device table before anything else, even with no passport. The table is
     * refilled only from a successful 200 reply in getDeviceInfoHandler.
     */
    public void startGetDeviceInfoThread() {
        PremierMainActivity.iBraceletplusHelper.deleteBindedDeviceInfoData(PremierMainActivity.iBraceletplusHelper);
        String passport = PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "passport", "");
        if (passport.length() != 0) {
            getDeviceInfoThread = new Thread(getDeviceInfoRunnable);
            getDeviceInfoThread.start();
        }
    }

    /**
     * Starts the logout request with no passport check; logoutHandler wipes local data however the
     * request ends.
     */
    public void startLogoutThread() {
        logoutThread = new Thread(logoutRunnable);
        logoutThread.start();
    }

    /**
     * Clears the cached licence result and the timestamp, so the next startAuthDeviceThread asks
     * the server again.
     */
    public void resetAuthInfo() {
        last_auth_timestamp = 0;
        iBraceletplusHelper.delRunningData(iBraceletplusHelper, "Gear_Auth_Flag");
    }

    /**
     * Asks the server at most once every 24 hours, which is 86,400,000 ms. If the last auth was 1
     * hour ago, the cached Gear_Auth_Flag (default 0) is handed to doAuthFlagAction; at 25 hours a
     * new request starts. The time is recorded when the thread starts, not when the reply comes.
     */
    public void startAuthDeviceThread() {
        long now = System.currentTimeMillis();
        if ((now - last_auth_timestamp) < 1000 * 60 * 60 * 24) {
            Integer auth_flag = Integer.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
            doAuthFlagAction(auth_flag);
        } else {
            authDeviceThread = new Thread(authRunnable);
            authDeviceThread.start();
            last_auth_timestamp = now;
        }
    }

    /**
     * Holds the most recent GPS upload worker; each call to startGpsUploadThread replaces it.
     */
    private Thread gpsUploadThread = null;

    public void startGpsUploadThread() {
        gpsUploadThread = new Thread(gpsUploadRunnable);
        gpsUploadThread.start();
    }

    /**
     * Does nothing when the target is already current. Otherwise it hides the old fragment and
     * adds the new one the first time or shows it later, so fragments switched this way keep their
     * state. mContent starts null, so the first call always commits.
     */
    public void switchContent(final Fragment from, final Fragment to) {
        if (mContent != to) {
            mContent = to;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.content_pane, to).commit();
            } else
                transaction.hide(from).show(to).commit();
        }
    }
    
    /**
     * Returns true without adding items, so the activity shows no options menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private boolean isOnshow = true;

    /**
     * With an empty back stack, Back sends the app to the home screen instead of finishing the
     * activity. Returning false there skips the default Back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK) {
              if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                backHome();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Moves the task behind the home screen and marks P_EXIT_APP false, so the app keeps running
     * rather than exiting.
     */
    public void backHome() {
        PremierMainActivity.iBraceletplusHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }
    
    /**
     * Two presses within 2000 ms are needed. On the second press, when logged in with unsaved
     * profile changes, a progress dialog shows, a forced exit is scheduled after 3 s, and the
     * profile upload starts; whichever finishes first ends the process. Otherwise the exit happens
     * at once.
     */
    public void exit() {
        if (isExit == false) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_exit_confirm), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            String passport = PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "passport", "");
            boolean update_userinfo_state = Boolean.valueOf(PremierMainActivity.iBraceletplusHelper.getRunningData(PremierMainActivity.iBraceletplusHelper,
                    "update_userinfo_state", String.valueOf(false)));
            if ((passport.length() > 0) && update_userinfo_state) {
                operatingDialog = new LoadingDialog(this);
                operatingDialog.setTips(getResources().getString(R.string.action_saving_userinfo_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
                forceLogoutHandler.postDelayed(forceLogoutRunnable, 3000);
                updateUserInfoThread = new Thread(updateUserInfoRunnable);
                updateUserInfoThread.start();
            } else {
                PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "P_EXIT_APP", String.valueOf(true));
                PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
                this.finishService();
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * Clears the double-press latch 2000 ms after the first exit() call.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            isExit = false;
            return true;
        }
    });

    protected LoadingDialog operatingDialog;

    /**
     * Fallback exit scheduled by exit(): it closes the dialog, marks ble_disconnect_mode, stops
     * the service and kills the process even when updateUserInfoHandler never got a usable reply.
     */
    Runnable forceLogoutRunnable = new Runnable() {
        @Override
        public void run() {
            operatingDialog.hide();
            operatingDialog.dismiss();
            PremierMainActivity.iBraceletplusHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
            PremierMainActivity.this.finishService();
            finish();
            System.exit(0);
        }
    };

    /**
     * Looks up the stored firmware string of the bound band under "device_fw_" plus its address
     * without colons. It also sets the macid field used by the debug picker, and returns an empty
     * string when nothing is stored, which initIsSynchronous treats as not ready.
     */
    public String getdeviceVersion() {
        macid = "";
        BleDeviceItem bleItem = PremierMainActivity.iBraceletplusHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
        if (bleItem.getBleDeviceAddress() != null) {
            macid = bleItem.getBleDeviceAddress().replaceAll(":", "");
        }
        return iBraceletplusHelper.getRunningData(iBraceletplusHelper, "device_fw_" + macid, "");
    }

    private String macid = "";
    /**
     * Last connection state read by the sync button; states 0 and 1 count as disconnected.
     */
    private int bleConnectState = 0;

    private long lastReadTimeMillis = 0;
    private String curDate;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Wires the four tabs, the share and sync buttons, and the home fragment, then registers
     * receiver_main. The receiver must be unregistered in onDestroy, so initView has to run
     * exactly once per creation.
     */
    private void initView() {
        main_title_ll = findViewById(R.id.main_title_ll);
        rd_home = findViewById(R.id.radio_main);
        rd_sport = findViewById(R.id.radio_sport);
        rd_chart = findViewById(R.id.radio_chart);
        rd_setting = findViewById(R.id.radio_setting);
        rd_home.setOnCheckedChangeListener(this);
        rd_sport.setOnCheckedChangeListener(this);
        rd_chart.setOnCheckedChangeListener(this);
        rd_setting.setOnCheckedChangeListener(this);

        fragmentManager = getSupportFragmentManager();
        share_image = findViewById(R.id.share_image);
        share_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenShot.share(PremierMainActivity.this, "");
            }
        });

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        curDate = df.format(new Date());
        sync_image = findViewById(R.id.sync_image);
        sync_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync button checks in order: a non-zero licence flag shows the licence
                // error, and connection state 0 or 1 shows the disconnected message. Otherwise
                // SyncDataActivity opens with request code 6, and the sync starts through
                // syn_historyStep for KCT bands or syncHistoryDataManual(true) for the rest.
                Integer auth_flag = Integer.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
                if (auth_flag != 0) {
                    new AlertDialog.Builder(PremierMainActivity.this).setMessage(R.string.app_auth_error_499).setPositiveButton(R.string.action_ok, null).show();
                    return;
                } else {
                    bleConnectState = getBleState();
                    if (bleConnectState == 0 || bleConnectState == 1) {
                        new AlertDialog.Builder(PremierMainActivity.this).setMessage(R.string.app_device_disconnected).setPositiveButton(R.string.action_ok, null).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(PremierMainActivity.this, SyncDataActivity.class);
                        startActivityForResult(intent, 6);
                        if (SdkUtil.isKCTDevice(BleFragmentActivity.curDeviceType)) {
                            syn_historyStep();
                        } else {
                            syncHistoryDataManual(true);
                        }
                    }
                }
            }
        });

        // Home is the first tab shown, through replace on ll_main, the same container the tab
        // switch uses.
        PremierMainFragment mPremierMainFragment = new PremierMainFragment();
        fragmentManager.beginTransaction().replace(R.id.ll_main, mPremierMainFragment).commit();
        setFragment(mPremierMainFragment);
        setmCurFragmentName("PremierMainFragment");
        // Draws the sync icon for the current state before the receiver starts reporting changes.
        onNotifyBleState(getBleState());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
        intentFilter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_AUTO_DETECT");
        intentFilter.addAction("hamafit.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit");
        intentFilter.addAction("hamafit.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit");
        intentFilter.addAction("himove_NOTIFY_OFF_LINE_DATA");
        intentFilter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
        intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        intentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
        registerReceiver(receiver_main, intentFilter);
    }

    /**
     * Starts a history step sync through the KCT Bluetooth service held by the application object.
     */
    private void syn_historyStep() {
        CrashApplication.getmKCTBluetoothService().syn_historyStep();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_main);
        super.onDestroy();
    }

    /**
     * States 0 and 1 count as disconnected; every other value counts as connected, including 3 to
     * 5, which onNotifyBleState draws with the disconnected icon.
     */
    public static boolean isBleStateConnected() {
        int curBleState = getBleState();
        return curBleState == 1 || curBleState == 0 ? false : true;
    }

    /**
     * Auto-sync gate, run on resume, on the home tab and on each device-version broadcast. It
     * stops when the screen is paused, Bluetooth is off, the band is not connected, no band name
     * or firmware is stored, or initialization is not done. It then either starts a sync or, when
     * no sync is due, checks for firmware.
     */
    private void initIsSynchronous() {
        if (!isOnshow) {
            return;
        }
        // With Bluetooth off it only asks the user to turn it on and returns; the next resume or
        // broadcast tries again.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        if (!isBleStateConnected()) {
            return;
        }

        String device_fw =  getdeviceVersion();
        BleDeviceItem bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleDeviceItem.getBleDeviceName() == null)
        {
            return;
        }

        if (device_fw.length() == 0) {
            return;
        }

        // The stored "ifit.initializationCommand" flag must read true before any automatic sync or
        // firmware check runs.
        boolean bInitializationCommand = Boolean.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "ifit.initializationCommand", String.valueOf(false)));
        if (!bInitializationCommand) {
            return;
        }

        logContentI(TAG, "isNeedAutoSync");
        // A sync is due once per day per user and band (isNeedAutoSync), or when more than 4 hours
        // have passed since the last automatic sync (isLongTimeToSync).
        if (isNeedAutoSync() || isLongTimeToSync())
        {
            // as the sync button: no sync while the server refuses the band's licence
            if (Integer.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0))) != 0) {
                return;
            }
            // Same launch as the sync button: SyncDataActivity with request code 6, then the sync
            // path chosen by band type.
            Intent intent = new Intent();
            intent.setClass(this, SyncDataActivity.class);
            startActivityForResult(intent, 6);
            if (SdkUtil.isKCTDevice(curDeviceType)) {
                    syn_historyStep();
            } else {
                syncHistoryDataManual(true);
            }

            // Saving today's state makes isNeedAutoSync false until the date, user or band
            // changes, and the time saved below restarts the 4-hour window.
            String auto_sync_state = getCurAutoSyncState();
            iBraceletplusHelper.addRunningData(iBraceletplusHelper, "auto_sync_state", auto_sync_state);

            String userid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
            String macidString = "";
            BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
            if (bleItem.getBleDeviceAddress() != null) {
                macidString = bleItem.getBleDeviceAddress().replaceAll(":", "");
            }
            // For user "42" the key becomes "User_42_Mac_<band address without
            // colons>_Last_auto_sync_time"; isLongTimeToSync builds the same key to read it back.
            String last_auto_sync_time_key = String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", userid, macidString);
            iBraceletplusHelper.addRunningData(iBraceletplusHelper, last_auto_sync_time_key, String.valueOf(System.currentTimeMillis()));
        } else
        {
            // The firmware check runs only when no sync started. The version must be longer than 8
            // characters, and its first 8 form the project code; for "WDB_W7__V001" that is
            // "WDB_W7__".
            if (device_fw != null && device_fw.length() > 8) {
                if (isNeedGetServiceFwVersion()) {
                    startGetFirmwareUpgradeInfoThread(device_fw.substring(0, 8));
                }
            }
        }

    }

    /**
     * True when more than 4 hours, 14,400,000 ms, have passed since the stored auto-sync time. A
     * missing key reads as 0, so it is true on first use, and a sync 3 hours ago gives false.
     */
    private boolean isLongTimeToSync() {
        BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
        String userid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
        String macidString = "";
        if (bleItem.getBleDeviceAddress() != null) {
            macidString = bleItem.getBleDeviceAddress().replaceAll(":", "");
        }

        long interval_hours = 4;
        long now = System.currentTimeMillis();
        long last_auto_sync_time = Long.parseLong(iBraceletplusHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", userid, macidString), "0"));

        return (now - last_auto_sync_time) > 1000 * 60 * 60 * interval_hours ? true : false;
    }

    /**
     * True when today's state string differs, ignoring case, from the value stored by the
     * receiver's CurrentPage branch, so the server version is fetched at most once per day per
     * user and band.
     */
    private boolean isNeedGetServiceFwVersion() {

        String auto_sync_ServiceFwversion_state = getCurGetServiceVersionState();
        String auto_sync_ServiceFwversion_state_cache = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", "");

        return auto_sync_ServiceFwversion_state.equalsIgnoreCase(auto_sync_ServiceFwversion_state_cache) ? false : true;

    }

    /**
     * Builds "<yyyy-MM-dd>_<userid>_<band address without colons>_1"; sync_times is always 1. The
     * text equals getCurAutoSyncState but is stored under a different key, so the firmware check
     * and auto-sync reset each day independently.
     */
    private String getCurGetServiceVersionState() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String date = format.format(new Date());
        String sync_times = "1";
        String userid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
        HashMap<Integer, BleDeviceItem> bindDevices = iBraceletplusHelper.getBindedDevices(iBraceletplusHelper).getAllItems();
        Set<Entry<Integer, BleDeviceItem>> set = bindDevices.entrySet();
        Iterator<Entry<Integer, BleDeviceItem>> iterator = set.iterator();
        String macidString = "";

        BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleItem.getBleDeviceAddress() != null) {
            macidString = bleItem.getBleDeviceAddress().replaceAll(":", "");
        }

        return String.format("%1$s_%2$s_%3$s_%4$d", date, userid, macidString, Integer.valueOf(sync_times));

    }

    /**
     * Fetches the server firmware info only while SysUtils.isNeedUpdateFw is true. The flag is set
     * by connection state 0 and cleared once a newer version has been offered.
     */
    protected void startGetFirmwareUpgradeInfoThread(String projectCode) {
        if (SysUtils.isNeedUpdateFw) {
            new Thread(new firmwareUpgradeRunnable(projectCode)).start();
        }
    }

    /**
     * Reads updateInfo.versionCode and fwUrl from the reply and rebroadcasts them with errorCode 0
     * as the CurrentPage action, which this activity's own receiver handles. A reply without those
     * fields sends nothing.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String ret = bundle.getString("result");
            try {
                JSONObject json = new JSONObject(ret);
                JSONObject jObject = json.getJSONObject("updateInfo");
                String firmwarever = (String) jObject.get("versionCode");
                String url = (String) jObject.get("fwUrl");
                Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
                intent.putExtra("errorCode", 0);
                intent.putExtra("firmwareVer", firmwarever);
                intent.putExtra("url", url);
                PremierMainActivity.this.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Carries the project code into the worker thread and forwards the raw reply to
     * firmwareUpgradeHandler.
     */
    class firmwareUpgradeRunnable implements Runnable {
        String projectCode;

        firmwareUpgradeRunnable(String projectCode) {
            this.projectCode = projectCode;
        }

        @Override
        public void run() {
            String result = firmwareUpgrade(projectCode);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    }

    /**
     * The request URL comes from the fw_upgrade_xml string resource formatted with the project
     * code. The POST carries the single form field method=bracelet.firmwareupgrade, and any
     * exception returns an empty string.
     */
    private String firmwareUpgrade(String projectCode) {
        try {
            String fw_upgrade_xml = String.format(getString(R.string.fw_upgrade_xml), projectCode);
            HttpPost httpPost = new HttpPost(fw_upgrade_xml);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            return EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True when today's auto-sync state differs from the stored "auto_sync_state", which is
     * written only when initIsSynchronous starts a sync.
     */
    private boolean isNeedAutoSync() {

        String auto_sync_state = getCurAutoSyncState();
        String auto_sync_state_cache = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "auto_sync_state", "");

        return auto_sync_state.equalsIgnoreCase(auto_sync_state_cache) ? false : true;

    }

    /**
     * Same format as getCurGetServiceVersionState, so a change of date, user or band makes a new
     * sync due.
     */
    private String getCurAutoSyncState() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String date = format.format(new Date());
        String sync_times = "1";
        String userid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
        HashMap<Integer, BleDeviceItem> bindDevices = iBraceletplusHelper.getBindedDevices(iBraceletplusHelper).getAllItems();
        Set<Entry<Integer, BleDeviceItem>> set = bindDevices.entrySet();
        Iterator<Entry<Integer, BleDeviceItem>> iterator = set.iterator();
        String macidString = "";
        BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleItem.getBleDeviceAddress() != null) {
            macidString = bleItem.getBleDeviceAddress().replaceAll(":", "");
        }

        return String.format("%1$s_%2$s_%3$s_%4$d", date, userid, macidString, Integer.valueOf(sync_times));
    }

    /**
     * Only state 2 shows the active sync icon; 0, 1, 3, 4 and 5 show the disconnected one. State 0
     * also re-arms SysUtils.isNeedUpdateFw, so the firmware offer can appear again after the band
     * reconnects.
     */
    private void onNotifyBleState(int bleState) {
        switch (bleState) {
            case 2: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync));
                break;
            }
            case 1: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
                break;
            }
            case 0: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
                SysUtils.isNeedUpdateFw = true;
                break;
            }
            case 3: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
                break;
            }
            case 4: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
                break;
            }
            case 5: {
                sync_image.setBackground(getResources().getDrawable(R.drawable.main_sync_disconnect));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Main-thread dispatcher for the actions registered in initView. Band state updates the icon;
     * a device version triggers auto-sync and the firmware check; Google Fit actions upload;
     * offline data uploads health rows; sync end rechecks firmware; the two server-version actions
     * decide on the OTA dialogs.
     */
    BroadcastReceiver receiver_main = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("INTEXFITRIST.BLESTATECHANGED_BROADCAST")) {
                // A missing "state" extra reads as 0, which shows the disconnected icon and
                // re-arms the firmware check.
                int ble_state = intent.getIntExtra("state", 0);
                onNotifyBleState(ble_state);
            } else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                // initIsSynchronous runs on every version broadcast, before the P_RUNNING_FLAG
                // check below.
                initIsSynchronous();

                // Once the AUTO_DETECT branch has stored "running", later version broadcasts skip
                // the server check until onCreate clears the flag again.
                String runningFlag = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "P_RUNNING_FLAG", "");
                if (!runningFlag.isEmpty())
                {
                    return;
                }

                // KCT bands ask the server through ReadServiceVersion, whose answer comes back as
                // the AUTO_DETECT action; other bands use the first 8 characters of the trimmed
                // version as project code.
                if (SdkUtil.isKCTDevice(curDeviceType)) {
                    String firmwareString = intent.getStringExtra("deviceVersion");
                    int braceletType = intent.getIntExtra("braceletType", 0);
                    int platformCode = intent.getIntExtra("platformCode", 0);
                    String intent_action = "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_AUTO_DETECT";
                    new ReadServiceVersion(PremierMainActivity.this, firmwareString, braceletType, platformCode, intent_action).execute();
                } else {
                    String versionStringFromBle = intent.getStringExtra("deviceVersion").trim();
                    String projectCode = versionStringFromBle.substring(0, 8);
                    startGetFirmwareUpgradeInfoThread(projectCode);
                }

            } else if (action.equals("hamafit.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit")) {
                // Dropped while Google Fit is not connected; exceptions are only logged, so a
                // failed upload never reaches the receiver's caller.
                if (!google_fit_enable) {
                    return;
                }
                try {
                    int step = intent.getIntExtra("step", 0);
                    long timemillis = intent.getLongExtra("timemillis", 0);
                    UpLoadGooglefitStep(step, timemillis);

                } catch (Exception e) {
                    logContentI("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit Exception ");
                }
            } else if (action.equals("hamafit.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit")) {
                if (!google_fit_enable) {
                    return;
                }
                try {
                    int bpm = intent.getIntExtra("bpm", 0);
                    long timemillis = intent.getLongExtra("timemillis", 0);
                    UpLoadGooglefitHeart(bpm, timemillis);
                } catch (Exception e) {
                    logContentI("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit Exception ");
                }

            } else if (action.equals("himove_NOTIFY_OFF_LINE_DATA")) {
                // Band offline data triggers an upload of the health rows not yet sent.
                uploadDataToServer();
            } else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
                // After a sync ends, whether normally or by cancel below, the firmware check runs
                // if the band is still connected, the version is longer than 8 characters and
                // today's check has not been done.
                String device_fw = getdeviceVersion();
                logContentI("mytest", "ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");

                if (PremierMainActivity.isBleStateConnected())
                {
                    if (device_fw != null && device_fw.length() > 8) {
                        if (isNeedGetServiceFwVersion()) {
                            startGetFirmwareUpgradeInfoThread(device_fw.substring(0, 8));
                        }
                    }
                }
            } else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
                String device_fw = getdeviceVersion();

                if (PremierMainActivity.isBleStateConnected())
                {
                    if (device_fw != null && device_fw.length() > 8) {
                        if (isNeedGetServiceFwVersion()) {
                            startGetFirmwareUpgradeInfoThread(device_fw.substring(0, 8));
                        }
                    }
                }
            } else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_AUTO_DETECT")) {
                // The flag is stored first, so every later version broadcast in this run of the
                // activity skips the server check.
                int error_code = intent.getIntExtra("errorCode", 0);
                String firmware = intent.getStringExtra("firmwareVer");
                String intent_running_flag = "running";
                PremierMainActivity.iBraceletplusHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "P_RUNNING_FLAG", intent_running_flag);

                if (SdkUtil.isKCTDevice(curDeviceType)) {
                    String deviceFw = intent.getStringExtra("deviceFw");
                    int platformCode = intent.getIntExtra("platformCode", 0);
                    int braceletType = intent.getIntExtra("braceletType", 0);
                    // KCT bands only: any non-empty server version that differs from the band's
                    // version, ignoring case, brings up the forced OTA dialog. Cancel just closes
                    // it, and OK opens OtaActivity.
                    if (firmware.length() != 0 && !deviceFw.equalsIgnoreCase(firmware)) {
                        new AlertDialog.Builder(PremierMainActivity.this).setTitle(R.string.app_info).setMessage(R.string.Force_OTA)
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(PremierMainActivity.this, OtaActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
                    }
                }
            } else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")) {
                // Closes any earlier update dialog so only one is visible.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                String device_fw = getdeviceVersion();
                int error_code = intent.getIntExtra("errorCode", 0);
                String firmware = intent.getStringExtra("firmwareVer");

                // Saving today's state makes isNeedGetServiceFwVersion false for the rest of the
                // day, even when no newer version is found.
                String auto_sync_ServiceFwversion_state = getCurGetServiceVersionState();
                iBraceletplusHelper.addRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", auto_sync_ServiceFwversion_state);

                BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
                String macidString = "";
                if (bleItem.getBleDeviceAddress() != null) {
                    macidString = bleItem.getBleDeviceAddress().replaceAll(":", "");
                }
                // The server version is kept per band under "P_ServiceFwVersion_" plus the address
                // without colons.
                String device_fw_url_key = String.format("P_ServiceFwVersion_%1$s", macidString);
                iBraceletplusHelper.addRunningData(iBraceletplusHelper, device_fw_url_key, firmware);

                // Each character from index 9 on becomes its decimal char code. For "WDB_W7__V001"
                // the tail "001" gives "484849", and "V002" gives "484850", so two versions of the
                // same format compare as numbers.
                String versionString = "";
                char[] letters = firmware.toCharArray();
                for (int i = 9; i < letters.length; i++) {
                    versionString += String.valueOf((int) letters[i]);
                }

                String urlString = intent.getStringExtra("url");

                String deviceVersionString = "";
                char[] letters_device = device_fw.toCharArray();
                for (int i = 9; i < letters_device.length; i++) {
                    deviceVersionString += String.valueOf((int) letters_device[i]);
                }

                // A tail that does not parse, such as an empty one from a string of 9 or fewer
                // characters, leaves the version at 0.
                int server_version = 0;
                try {
                    server_version = Integer.valueOf(versionString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int device_version = 0;
                try {
                    device_version = Integer.valueOf(deviceVersionString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The dialog appears only for errorCode 0 and a strictly newer server version. It
                // clears SysUtils.isNeedUpdateFw, so no further fetch runs until connection state
                // 0 sets it again.
                if (error_code == 0) {
                    if (server_version > device_version) {
                        SysUtils.isNeedUpdateFw = false;
                        alertDialog = new AlertDialog.Builder(PremierMainActivity.this).setMessage(R.string.ota_title)
                                .setTitle(String.format(PremierMainActivity.this.getResources().getString(R.string.action_new_firmware_message_fmt), firmware))
                                .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(PremierMainActivity.this, OtaActivity.class);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.action_cancel, null).show();
                    }
                }

            }
        }
    };

    /**
     * Only the newly checked button acts. Each tab builds a new fragment and replaces ll_main, so
     * the old tab's state is discarded, and the tab colors, icons and header widgets are reset.
     * Choosing Home also reruns initIsSynchronous.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.radio_main// 主页
                :
                    PremierMainFragment mPremierMainFragment = new PremierMainFragment();
                    fragmentManager.beginTransaction().replace(R.id.ll_main, mPremierMainFragment).commit();
                    setFragment(mPremierMainFragment);
                    setmCurFragmentName("PremierMainFragment");
                    rd_home.setTextColor(getResources().getColor(R.color.text_blue));
                    rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home_press, 0, 0);
                    rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
                    rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
                    rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
                    sync_image.setVisibility(View.VISIBLE);
                    share_image.setVisibility(View.VISIBLE);
                    main_title_ll.setVisibility(View.VISIBLE);
                    initIsSynchronous();
                    break;
                case R.id.radio_chart// 趋向图
                :
                    PremierRecordFragment mPremierRecordFragment = new PremierRecordFragment();
                    fragmentManager.beginTransaction().replace(R.id.ll_main, mPremierRecordFragment).commit();
                    setFragment(mPremierRecordFragment);
                    setmCurFragmentName("PremierRecordFragment");
                    rd_home.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
                    rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
                    rd_chart.setTextColor(getResources().getColor(R.color.text_blue));
                    rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data_press, 0, 0);
                    rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
                    sync_image.setVisibility(View.INVISIBLE);
                    share_image.setVisibility(View.VISIBLE);
                    main_title_ll.setVisibility(View.GONE);
                    break;
                case R.id.radio_sport// 运动
                :
                    PremierSportFragment mPremierSportFragment = new PremierSportFragment();
                    fragmentManager.beginTransaction().replace(R.id.ll_main, mPremierSportFragment).commit();
                    setFragment(mPremierSportFragment);
                    setmCurFragmentName("PremierSportFragment");
                    rd_home.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
                    rd_sport.setTextColor(getResources().getColor(R.color.text_blue));
                    rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport_press, 0, 0);
                    rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
                    rd_setting.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set, 0, 0);
                    sync_image.setVisibility(View.INVISIBLE);
                    share_image.setVisibility(View.INVISIBLE);
                    main_title_ll.setVisibility(View.VISIBLE);
                    break;
                case R.id.radio_setting:
                    PremierSettingFragment mPremierSettingFragment = new PremierSettingFragment();
                    fragmentManager.beginTransaction().replace(R.id.ll_main, mPremierSettingFragment).commit();
                    setFragment(mPremierSettingFragment);
                    // Stored with a lowercase first letter, unlike the other tab names, so any
                    // code comparing the current fragment name must use this exact text.
                    setmCurFragmentName("premierSettingFragment");
                    rd_home.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_home.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_home, 0, 0);
                    rd_sport.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_sport.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_sport, 0, 0);
                    rd_chart.setTextColor(getResources().getColor(R.color.text_grey));
                    rd_chart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_data, 0, 0);
                    rd_setting.setTextColor(getResources().getColor(R.color.text_blue));
                    rd_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_set_press, 0, 0);
                    sync_image.setVisibility(View.INVISIBLE);
                    share_image.setVisibility(View.INVISIBLE);
                    main_title_ll.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private Handler handlerkey;
    /**
     * Offset text in the "Z" format, set by getSyncKeyByServer and written with every fitness row
     * that DownloadingData restores.
     */
    private String timezone;

    /**
     * Reads the server's latest data keys and queues downloads for ranges missing locally. Both
     * local keys are read before the worker starts, and handlerkey, created on the calling main
     * thread, brings the reply back there. Nothing happens without a stored userid.
     */
    private void getSyncKeyByServer() {
        SimpleDateFormat simpledateFormat = new SimpleDateFormat("Z", Locale.getDefault());
        timezone = simpledateFormat.format(new Date());
        String uid = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        if (uid.length() == 0) {
            return;
        }

        final int downkey = iBraceletplusHelper.getServerDataDownKey(iBraceletplusHelper, uid, "server_data_key");
        final int downkey_body = iBraceletplusHelper.getServerDataDownKey(iBraceletplusHelper, uid, "server_data_key_bodyfunction");
        handlerkey = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sync_key = gettargetkeyByServer();
                logContentI("test", "sync_key = " + sync_key);
                handlerkey.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is a "|"-separated list of "type_key" pairs, for example
                        // "100_25|101_7". Type 100 is fitness data and 101 is body data; an empty
                        // reply splits into one empty entry that matches neither type.
                        String[] syncKeys = sync_key.split("\\|");
                        for (int i = 0; i < syncKeys.length; i++) {
                            String keyType = syncKeys[i].split("_")[0];
                            if (keyType.equals("100")) {
                                int targetkey = Integer.parseInt(syncKeys[i].split("_")[1]);
                                // With a local key of 10 and a target of 25, a task for 10 to 25
                                // is queued and the local key moves to 25. A target not above the
                                // local key adds no task, but earlier unfinished tasks are still
                                // resumed below.
                                if (downkey < targetkey) {
                                    iBraceletplusHelper.insertDownloadTask(uid, downkey, targetkey);
                                    iBraceletplusHelper.insertServerDataKey(BleFragmentActivity.iBraceletplusHelper, uid, targetkey);
                                }

                                ArrayList<DownloadInfoItem> mdownloaditemlist = iBraceletplusHelper.getDownloadData(uid);
                                if (mdownloaditemlist.size() != 0) {
                                    startDownloadAlltask(mdownloaditemlist);
                                    logContentI("test", "startDownloadAlltask = ");
                                }
                            }

                            if (keyType.equals("101")) {
                                int targetkey = Integer.parseInt(syncKeys[i].split("_")[1]);
                                if (downkey_body < targetkey) {
                                    iBraceletplusHelper.insertDownloadTask_body(uid, downkey_body, targetkey);
                                    iBraceletplusHelper.insertServerDataKey_body(BleFragmentActivity.iBraceletplusHelper, uid, targetkey);
                                }

                                ArrayList<DownloadInfoItem> mdownloaditemlist = iBraceletplusHelper.getDownloadData_body(uid);
                                if (mdownloaditemlist.size() != 0) {
                                    startDownloadAlltask_body(mdownloaditemlist);
                                    logContentI("test", "startDownloadAlltask = ");
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Starts one download chain per pending task; each chain continues itself through
     * afterDownload.
     */
    private void startDownloadAlltask(ArrayList<DownloadInfoItem> downList) {
        for (int i = 0; i < downList.size(); i++) {
            DownloadingData(downList.get(i).getId(), downList.get(i).getCurrentkey(), downList.get(i).getTargetkey());
        }
    }

    private void startDownloadAlltask_body(ArrayList<DownloadInfoItem> downList) {
        for (int i = 0; i < downList.size(); i++) {
            DownloadingData_body(downList.get(i).getId(), downList.get(i).getCurrentkey(), downList.get(i).getTargetkey());
        }
    }

    /**
     * Downloads one batch of fitness history for a task. Each call creates its own
     * ServerDataDownload, and afterDownload calls this method again with the new key until the
     * goal is reached.
     */
    private void DownloadingData(final int task_id, final int currentkey, final int goal) {
        final String uid = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        if (uid.length() == 0) {
            return;
        }
        ServerDataLoad.setLog(true); // 显示日志
        ServerDataDownload mServerDataDownload = new ServerDataDownload(this);
        mServerDataDownload.setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {

            @Override
            public void beforeDownload() {}

            @SuppressLint("SimpleDateFormat")
            @Override
            public boolean onDownload(final JSONArray jArray) {
                logContentI("test", "onDownload-length=" + jArray.length());
                logContentI("test", "onDownload==" + jArray.toString());
                final String id = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                // Rows are written on a separate thread and onDownload returns true at once, so
                // inserts can still be running when the next batch is requested.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jData = jArray.getJSONObject(i);
                                int step = jData.getInt("step");
                                int heartrate = jData.getInt("heartrate");
                                int distance = jData.getInt("distance");
                                int calories = jData.getInt("calories");
                                int mode = SysUtils.getLocalId(jData.getInt("mode"));
                                String datetime = jData.getString("datetime");
                                String mac_id = jData.getString("mac_id");
                                // The "T" between date and time is replaced by a space before
                                // storing, the reverse of what upload() does when sending.
                                datetime = datetime.replace("T", " ");
                                long timestamp = jData.getInt("timestamp");
                                iBraceletplusHelper.addSportHistoryData(BleFragmentActivity.iBraceletplusHelper, id, mac_id, step, distance, calories, heartrate, timezone, timestamp, mode, datetime, BleFragmentActivity.curDeviceType);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            }

            // The task's stored key moves to the key the server reached. For a goal of 25 and a
            // reply key of 18, it saves 18 and requests 18 to 25; at 25 the chain stops.
            @Override
            public void afterDownload(int currentkey) {
                logContentI("test", "progress = " + currentkey + "   goal=" + goal);
                iBraceletplusHelper.updateDownloadTask(uid, task_id, currentkey);
                if (currentkey < goal) {
                    DownloadingData(task_id, currentkey, goal);
                }
            }
        });

        SetDownloadParam(mServerDataDownload, currentkey, goal, uid);
    }

    /**
     * Fills the fitness download request. A missing DID is created once from the phone id plus the
     * current milliseconds and stored, so the download and upload requests all send the same
     * value.
     */
    @SuppressLint("SimpleDateFormat")
    private void SetDownloadParam(ServerDataDownload mdown, int currentkey, int goal, String uid) {
        String dateString = new SimpleDateFormat("Z").format(new Date());
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            String tid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "passport", "");
            String did = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "DID", "");
            if (did.length() <= 0) {
                long times = System.currentTimeMillis();
                did = SysUtils.getPhoneId(this) + times;
                iBraceletplusHelper.addRunningData(iBraceletplusHelper, "DID", did);
            }
            jsonParam.put("tid", tid);
            jsonParam.put("vid", SysUtils.getVID());
            jsonParam.put("uid", uid);
            jsonParam.put("did", did);
            jsonParam.put("timezone", dateString);
            jsonParam.put("data_type", "fitness");
            jsonParam.put("sync_key", currentkey);
            jsonParam.put("target_key", goal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mdown.setDownloadParam(jsonParam);
        mdown.downloadFitness();
    }

    /**
     * Body-data counterpart of DownloadingData, with its own task table and a recursion that also
     * stops at the goal.
     */
    private void DownloadingData_body(final int task_id, final int currentkey, final int goal) {
        final String uid = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        if (uid.length() == 0) {
            return;
        }
        ServerDataLoad.setLog(true); // 显示日志
        ServerDataDownload mServerDataDownload = new ServerDataDownload(this);
        mServerDataDownload.setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {

            @Override
            public void beforeDownload() {}

            @SuppressLint("SimpleDateFormat")
            @Override
            public boolean onDownload(final JSONArray jArray) {
                logContentI("test", "onDownload-length=" + jArray.length());
                logContentI("test", "onDownload==" + jArray.toString());
                final String id = PremierMainActivity.iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jData = jArray.getJSONObject(i);
                                int type = jData.getInt("type");
                                int intvalue = 0;
                                // Type 1 values are cut to whole numbers and type 14 values are
                                // stored times ten, so 36.5 becomes 365; upload() divides by 10
                                // again. Any other type is stored as 0.
                                if (type == 1) {
                                    intvalue = (int) jData.getDouble("value");
                                } else if (type == 14) {
                                    intvalue = (int) (jData.getDouble("value") * 10);
                                }
                                String mac_id = jData.getString("mac_id");
                                long value_time = jData.getInt("timestamp");
                                iBraceletplusHelper.insertHealthDataHistoryInfoByDeviceUpload(BleFragmentActivity.iBraceletplusHelper, intvalue, (float) 0.0, value_time, type, id, mac_id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            }

            @Override
            public void afterDownload(int currentkey) {
                logContentI("test", "progress = " + currentkey + "   goal=" + goal);
                iBraceletplusHelper.updateDownloadTask_body(uid, task_id, currentkey);
                if (currentkey < goal) {
                    DownloadingData_body(task_id, currentkey, goal);
                }
            }
        });

        SetDownloadParam_body(mServerDataDownload, currentkey, goal, uid);
    }

    /**
     * Same request as SetDownloadParam with data_type "bodyfunction", and it calls downloadBody
     * instead of downloadFitness.
     */
    @SuppressLint("SimpleDateFormat")
    private void SetDownloadParam_body(ServerDataDownload mdown, int currentkey, int goal, String uid) {
        String dateString = new SimpleDateFormat("Z").format(new Date());
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            String tid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "passport", "");
            String did = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "DID", "");
            if (did.length() <= 0) {
                long times = System.currentTimeMillis();
                did = SysUtils.getPhoneId(this) + times;
                iBraceletplusHelper.addRunningData(iBraceletplusHelper, "DID", did);
            }
            jsonParam.put("tid", tid);
            jsonParam.put("vid", SysUtils.getVID());
            jsonParam.put("uid", uid);
            jsonParam.put("did", did);
            jsonParam.put("timezone", dateString);
            jsonParam.put("data_type", "bodyfunction");
            jsonParam.put("sync_key", currentkey);
            jsonParam.put("target_key", goal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mdown.setDownloadParam(jsonParam);
        mdown.downloadBody();
    }

    /**
     * Runs the query_synckey request and returns body.sync_key only for error code 200; any other
     * code or exception returns an empty string, which getSyncKeyByServer handles as no keys.
     */
    protected String gettargetkeyByServer() {
        String passport = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "passport", "");
        HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            jsonParam.put("action_cmd", "query_synckey");
            jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonParam.put("version", SysUtils.getApiVersion());
            org.json.JSONObject jsonBody = new org.json.JSONObject();
            jsonBody.put("tid", passport);
            jsonBody.put("vid", SysUtils.getVID());
            jsonParam.put("body", jsonBody);
            httpPost.setEntity(new StringEntity(jsonParam.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            String ret = EntityUtils.toString(resEntity);
            JSONObject json = new JSONObject(ret);
            int error_code = Integer.valueOf((String) json.get("error_code"));
            switch (error_code) {
                case 200:
                    return (String) json.getJSONObject("body").get("sync_key");
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

//---------------------Google fit --------------------------------
    public void UpLoadGooglefitHeart(final float bpm, final long timemillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSet dataSet = DataSet.create(new DataSource.Builder().setAppPackageName(PremierMainActivity.this.getApplicationContext().getPackageName()).setStreamName("Googlefit - heart rate").setDataType(DataType.TYPE_HEART_RATE_BPM).setType(DataSource.TYPE_RAW).build());

                DataPoint dataPoint = dataSet.createDataPoint();
                dataPoint.setTimestamp(timemillis / (1000 * 60), TimeUnit.MINUTES);
                dataPoint.getValue(Field.FIELD_BPM).setFloat(bpm);
                dataSet.add(dataPoint);
                if (mApiClient == null) {
                    return;
                }
                com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(mApiClient, dataSet).await(1, TimeUnit.MINUTES);

                if (!insertStatus.isSuccess()) {
                    logContentI("GoogleFit", "There was a problem inserting the heartdataSet.");
                }
                logContentI("GoogleFit", "heartdataSet insert was successful!");
            }
        }).start();

    }

    /**
     * Sends steps, distance and calories as three separate raw data sets, each covering a 9-minute
     * window of 540,000 ms from timemillis. No null check is needed on mApiClient here because the
     * receiver calls this only while google_fit_enable is true, which onConnected sets after the
     * client is built.
     */
    public void UpLoadGooglefitStep(final int steps, final long timemillis) {

        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Create a data source

                    DataSet dataSet = DataSet.create(new DataSource.Builder().setAppPackageName(PremierMainActivity.this.getApplicationContext().getPackageName()).setStreamName("Googlefit - step count").setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build());
                    DataPoint stepPoint = dataSet.createDataPoint();
                    stepPoint.setTimeInterval(timemillis, timemillis + 9 * 60 * 1000, TimeUnit.MILLISECONDS);
                    stepPoint.getValue(Field.FIELD_STEPS).setInt(steps);
                    dataSet.add(stepPoint);
                    com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(mApiClient, dataSet).await(1, TimeUnit.MINUTES);

                    if (!insertStatus.isSuccess()) {
                        logContentI("GoogleFit", "There was a problem inserting the dataset.");
                    }
                    logContentI("GoogleFit", "step insert was successful!" + steps);

                    DataSet distanceSet = DataSet.create(new DataSource.Builder().setAppPackageName(PremierMainActivity.this.getApplicationContext().getPackageName()).setStreamName("Googlefit - distance count").setDataType(DataType.AGGREGATE_DISTANCE_DELTA).setType(DataSource.TYPE_RAW).build());
                    DataPoint distancePoint = distanceSet.createDataPoint();
                    distancePoint.setTimeInterval(timemillis, timemillis + 9 * 60 * 1000, TimeUnit.MILLISECONDS);
                    // Distance and calories are derived from the step count alone; the calorie
                    // figure is divided by 1000 before storing, so 2500 becomes 2.5.
                    int distance = BleFragmentActivity.calcDistance(steps);
                    distancePoint.getValue(Field.FIELD_DISTANCE).setFloat(distance);
                    distanceSet.add(distancePoint);
                    com.google.android.gms.common.api.Status distanceStatus = Fitness.HistoryApi.insertData(mApiClient, distanceSet).await(1, TimeUnit.MINUTES);

                    if (!distanceStatus.isSuccess()) {
                        logContentI("GoogleFit", "There was a problem inserting the distanceSet.");
                    }
                    logContentI("GoogleFit", "distance insert was successful!" + distance);

                    DataSet calorieSet = DataSet.create(new DataSource.Builder().setAppPackageName(PremierMainActivity.this.getApplicationContext().getPackageName()).setStreamName("Googlefit - cal count").setDataType(DataType.AGGREGATE_CALORIES_EXPENDED).setType(DataSource.TYPE_RAW).build());
                    DataPoint caloriePoint = calorieSet.createDataPoint();
                    caloriePoint.setTimeInterval(timemillis, timemillis + 9 * 60 * 1000, TimeUnit.MILLISECONDS);
                    float cal = BleFragmentActivity.calcCalorie2(steps);
                    caloriePoint.getValue(Field.FIELD_CALORIES).setFloat(cal / 1000);
                    calorieSet.add(caloriePoint);
                    com.google.android.gms.common.api.Status calorieStatus = Fitness.HistoryApi.insertData(mApiClient, calorieSet).await(1, TimeUnit.MINUTES);

                    if (!calorieStatus.isSuccess()) {
                        logContentI("GoogleFit", "There was a problem inserting the calSet.");
                    }
                    logContentI("GoogleFit", "cal insert was successful!" + cal / 1000);
                }
            }).start();
        } catch (Exception e) {
            logContentI("GoogleFit", "Data insert Exception!" + e);
        }
    }

    /**
     * Builds the client with sensor, history and recording APIs and write scopes for activity,
     * body and location, then connects. google_fit_enable stays false until onConnected reports
     * success.
     */
    public void OpenGoogleFit() {
        logContentE("GoogleFit", "OpenGoogleFit");
        google_fit_enable = false;
        mApiClient = new GoogleApiClient.Builder(this).addApi(Fitness.SENSORS_API).addApi(Fitness.HISTORY_API).addApi(Fitness.RECORDING_API).addScope(new Scope(Scopes.FITNESS_ACTIVITY_WRITE))
                .addScope(new Scope(Scopes.FITNESS_BODY_WRITE)).addScope(new Scope(Scopes.FITNESS_LOCATION_WRITE)).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mApiClient.connect();
    }

    /**
     * True while the account-picker resolution screen is open, so repeated connection failures do
     * not open it again.
     */
    private boolean authInProgress = false;

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // 打开授权页面，用于用户选择使用谷歌fit的帐号。
        if (!authInProgress) {
            try {
                authInProgress = true;
                result.startResolutionForResult(this, REQUEST_OAUTH);
            } catch (IntentSender.SendIntentException e) {
                authInProgress = false;
                logContentE("GoogleFit", "startResolutionForResult failed: " + e);
            }
        } else {
            logContentE("GoogleFit", "authInProgress");
        }
    }

    /**
     * Every resume reloads the band type, marks the screen as shown and runs initIsSynchronous
     * after 1000 ms. If the screen is paused before then, the delayed run returns at its first
     * check.
     */
    @Override
    public void onResume() {
        super.onResume();
        initWizard();
        curDeviceType = iBraceletplusHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getType();
        logContentI("isOnshow", "onResume");
        isOnshow = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initIsSynchronous();
            }
        }, 1000);
    }

    /**
     * Clearing isOnshow stops automatic syncs started by broadcasts or delayed runs while the
     * screen is not visible.
     */
    @Override
    protected void onPause() {
        isOnshow = false;
        logContentI("isOnshow", "onPause");
        super.onPause();
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        logContentE("GoogleFit", "onConnected");
        google_fit_enable = true;
    }

    // 监听设备上的传感器，当传感器出现数据变化时，调用 onDataPoint(DataPoint)
    private void registerFitnessDataListener(DataSource dataSource, DataType dataType) {
        SensorRequest request = new SensorRequest.Builder().setDataSource(dataSource).setDataType(dataType).setSamplingRate(3, TimeUnit.SECONDS).build();
        PendingResult<Status> regResult = Fitness.SensorsApi.add(mApiClient, request, this);
        regResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logContentE("GoogleFit", "SensorApi successfully added");
                }
            }
        });
    }

    // 监听到当有数据点加入时，执行 onDataPoint(DataPoint)
    @Override
    public void onDataPoint(final DataPoint dataPoint) {
        for (final Field field : dataPoint.getDataType().getFields()) {
            final Value value = dataPoint.getValue(field);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Field: " + field.getName() + " Value: " + value, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * After the account-picker screen, RESULT_OK reconnects the Google Fit client unless it is
     * already connected or connecting; every exit from that screen clears authInProgress. Any
     * other request code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_OAUTH) { // 如果权限验证成功，尝试重新连接
            authInProgress = false;
            if (resultCode == RESULT_OK) {
                if (mApiClient == null) {
                    return;
                }
                // Make sure the app is not already connected or attempting to
                // connect
                if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
                    mApiClient.connect();
                }
            } else if (resultCode == RESULT_CANCELED) {
                logContentE("GoogleFit", "RESULT_CANCELED");
            }
        } else {
            logContentE("GoogleFit", "requestCode NOT request_oauth");
        }
    }

    /**
     * Sends health rows not yet uploaded for the current user and band. It returns early without a
     * userid or when there is nothing pending; rows are looked up by the band address without
     * colons.
     */
    private void uploadDataToServer() {
        String id = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
        String macidString = "";
        BleDeviceItem bleItem = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleItem.getBleDeviceAddress() != null) {
            macidString = bleItem.getBleDeviceAddress().replace(":", "");
        }
        if ("".equals(id))
            return;
        ArrayList<UploadHealthData> arrayList = iBraceletplusHelper.getNoUploadHealthData(id, macidString);
        if (arrayList == null || arrayList.size() <= 0)
            return;
        logContentI("test", "getNoUploadHealthData arrayList.size() > 0=" + arrayList.size());
        upload(PremierMainActivity.this, macidString, id, arrayList);
    }

    /**
     * Builds the bodyfunction upload. Each row's local date text becomes "T"-joined datetime and
     * whole epoch seconds, and type 14 values are divided by 10, so 365 is sent as 36.5. A date
     * that cannot be parsed stops the loop, but the request is still sent with the rows built so
     * far.
     */
    @SuppressLint("SimpleDateFormat")
    private void upload(Context context, final String macidString, final String uid, final ArrayList<UploadHealthData> arrayList) {
        ServerDataUpload mServerDataUpload = new ServerDataUpload(context);
        mServerDataUpload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {

            @Override
            public void beforeUpload() {}

            @Override
            public void afterUpload(int code, JSONObject joBody) {
                logContentI("test", "code=" + code);
                logContentI("test", "HealthData joBody=" + joBody.toString());
            }

            // The server confirms the sent row ids. Each is marked uploaded in
            // health_data_history, and the returned key is stored as the body data key, so later
            // downloads start after this upload.
            @Override
            public void onUpload(List<String> upload_list, int key) {
                for (int i = 0; i < upload_list.size(); i++) {
                    iBraceletplusHelper.updateSportHistoryId(BleFragmentActivity.iBraceletplusHelper, "health_data_history", Integer.valueOf(upload_list.get(i)), 1);
                }

                logContentI("test", "key=" + key);
                iBraceletplusHelper.insertServerDataKey_body(BleFragmentActivity.iBraceletplusHelper, uid, key);
            }

        });

        org.json.JSONObject jsonParam = new org.json.JSONObject();
        try {
            String tid = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "passport", "");
            String did = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "DID", "");
            if (did.length() <= 0) {
                long times = System.currentTimeMillis();
                did = SysUtils.getPhoneId(this) + times;
                iBraceletplusHelper.addRunningData(iBraceletplusHelper, "DID", did);
            }
            jsonParam.put("tid", tid);
            jsonParam.put("vid", SysUtils.getVID());
            jsonParam.put("uid", uid);
            jsonParam.put("did", did);
            String dateString = new SimpleDateFormat("Z").format(new Date());
            jsonParam.put("timezone", dateString);
            jsonParam.put("data_type", "bodyfunction");
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray jsonDataList = new JSONArray();
            for (int i = 0; i < arrayList.size(); i++) {
                org.json.JSONObject jsonData = new org.json.JSONObject();
                UploadHealthData parData = new UploadHealthData();
                parData = arrayList.get(i);
                jsonData.put("id", "" + parData.getId());
                jsonData.put("mac_id", macidString);
                jsonData.put("timezone", dateString);
                jsonData.put("datetime", parData.getAdddate().replace(" ", "T"));
                long timestamp = myFmt.parse(parData.getAdddate()).getTime() / 1000;
                jsonData.put("timestamp", timestamp);
                int type = parData.getType();
                jsonData.put("type", type + "");
                switch (type) {
                    case 1:
                        jsonData.put("value", parData.getValue() + "");
                        break;
                    case 14:
                        jsonData.put("value", parData.getValue() / 10.0f + "");
                        break;
                }
                jsonDataList.put(jsonData);
            }
            jsonParam.put("datalist", jsonDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            logContentI("test", "ParseException=" + e);
            e.printStackTrace();
        }
        mServerDataUpload.setUploadParam(jsonParam);
        mServerDataUpload.uploadBody();
    }

    private void logContentD(String tag, String logmessage) {
        Log.d(tag, logmessage);
    }

    /**
     * Always logs to logcat. It also writes to /hamafit/log/app.log when CommonAttributes.SAVE_LOG
     * is 1, skipping the file only when both read and write storage permissions are denied;
     * logContentW and logContentE below follow the same rule.
     */
    private void logContentI(String tag, String logmessage) {
        Log.i(tag, logmessage);
        if (CommonAttributes.SAVE_LOG == 1) // is save log
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {//sdk23.需要检查写日志的权限
                return;
            }
            SysUtils.writeTxtToFile("[info]" + tag + ":" + logmessage, "/hamafit/log/", "app.log");
        }
    }

    private void logContentW(String tag, String logmessage) {
        Log.w(tag, logmessage);
        if (CommonAttributes.SAVE_LOG == 1) // is save log
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {//sdk23.需要检查写日志的权限
                return;
            }
            SysUtils.writeTxtToFile("[warn]" + tag + ":" + logmessage, "/hamafit/log/", "app.log");
        }
    }

    private void logContentE(String tag, String logmessage) {
        Log.e(tag, logmessage);
        if (CommonAttributes.SAVE_LOG == 1) // is save log
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {//sdk23.需要检查写日志的权限
                return;
            }
            SysUtils.writeTxtToFile("[error]" + tag + ":" + logmessage, "/hamafit/log/", "app.log");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    private void panelOpened() {

    };
}
