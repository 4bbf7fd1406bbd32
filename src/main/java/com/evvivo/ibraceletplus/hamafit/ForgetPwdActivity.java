/*
 * Screen where the user enters an email address to request password recovery. A click validates
 * the address and starts a background thread that posts a JSON command to the member server. The
 * raw response string comes back in a Message to a main-thread Handler, which reads error_code and
 * shows a toast. On success the Handler stores the username and returns to LoginActivity. The
 * operating flag is set for the life of a request and cleared on every handler path; pressing back
 * during a request cancels it instead of leaving.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity {
	private String TAG = "Register activity"; 
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private LinearLayout llForgetPwd;
	protected String username;
	/**
	 * True from the click that starts a request until the handler handles its result or back
	 * cancels it, so only one request runs at a time.
	 */
	private boolean operating = false;
	protected Thread operateThread = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		init();
	}
	
	private void init() {
		initDb();
		
  		LinearLayout llBack = findViewById(R.id.llBack);
  		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});
  		
  		llForgetPwd = findViewById(R.id.llForgetPwd);
  		llForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etUsername = findViewById(R.id.etName);
				etUsername.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				username = etUsername.getText().toString();
				// Blank or whitespace-only input gets an inline error before any network work
				// starts.
				if (username == null || username.trim().equals("")) {
					etUsername.setError(getResources().getString(R.string.app_login_username_missed));
				} else {
					String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
					if (!username.matches(emailPattern)) {
						etUsername.setError(getResources().getString(R.string.app_login_username_format_invalid));
					} else if (!operating) {
						operating = true;
						operateThread = new Thread(operateRunnable);
						operateThread.start();
					}
				}
			}
		});
	}
	
	Runnable operateRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread because the HTTP call blocks; an empty string stands for
			// any failure.
			String returnValue = forgetPwd(username);//找回密码
			Message msg = new Message();
			Bundle bd = new Bundle();
			bd.putString("result", returnValue);
			msg.setData(bd);
			// The handler was created with the activity on the main thread, so handleMessage runs
			// there and may touch views.
			handler.sendMessage(msg);
		}
	};
	private String forgetPwd(String username){
		HttpPost httpPost = new HttpPost("https://api.vendor.example:8081/ronaldo-member");
		// The envelope carries the command name, a seq_id taken from the current time in
		// milliseconds, the API version and a source; per-request fields go under body.
		JSONObject json = new JSONObject();
		try {
			json.put("action_cmd", "getback_password");
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version", SysUtils.getApiVersion());
			json.put("source", "origin");

			JSONObject jsonBody=new JSONObject();
			// The username and language are URL-encoded before going into the JSON, so an at sign
			// is sent as %40.
			jsonBody.put("username", URLEncoder.encode(username,"utf-8"));
			jsonBody.put("vid", SysUtils.getVID());
			jsonBody.put("lang", URLEncoder.encode(getResources().getString(R.string.app_lang),"utf-8"));
			json.put("body", jsonBody);
			
			Log.w(TAG, "ble forget password request : " + json.toString());
			httpPost.setEntity(new StringEntity(json.toString()));
			HttpClient mHttpClient = new DefaultHttpClient();
			HttpResponse mHttpResponse = mHttpClient.execute(httpPost);			
			// The body is returned as text whatever the HTTP status, and the handler judges
			// success only by error_code.
			return EntityUtils.toString(mHttpResponse.getEntity());
		} catch (UnsupportedEncodingException e){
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
		// Every caught exception ends up as this empty string, which the handler reports as a
		// generic failure.
		return "";
	}
	
	Handler handler = new Handler(new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			String result = b.getString("result");
			Log.i(TAG, "result:" + result);
			if (result!=null && result.length() != 0) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// The cast requires error_code to arrive as a JSON string such as "200". Any
					// other type or a missing key throws and is caught below with no toast.
					int returnError = Integer.valueOf((String)jsonObj.get("error_code"));
					Log.w(TAG, "ble forget password result : " + returnError);
					switch(returnError){
						case 200:{
							// Saves the entered address under the key username through the helper
							// before returning to login.
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
							Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_success, Toast.LENGTH_LONG).show();							
							backToLogin();
							break;
						}
						// 41003 is reported with the account-does-not-exist message; every other
						// code gets the generic error.
						case 41003:
							Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error_account_is_not_exists, Toast.LENGTH_LONG).show();	
							break;
						default:
							Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path that parsed a result, exceptions included, so a new
					// request can be started.
					operating = false;
					operateThread = null;
				}
			}else {
				// Also covers a null result; only the generic error toast is shown.
				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();			
				operating = false;
				operateThread = null;
			}
			return true;
		}
	});
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// The event is still passed to super afterwards, whichever branch runs.
			resetLoginState();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	private void resetLoginState(){
		// Cancelling clears the flag and drops the thread reference. If the thread still finishes,
		// its message is handled like any other.
		if (operating){
			operating = false;
			operateThread.interrupt();
			operateThread = null;
		}else{
			backToLogin();
		}
	}

	private void backToLogin() {
		Intent intent = new Intent(
				ForgetPwdActivity.this, LoginActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing LoginActivity in the task and removes the
		// activities above it; this screen then finishes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ForgetPwdActivity.this.finish();
	}	
	
	private void initDb() {
		// Opens the shared database file at schema version 14, the same name and version
		// KeepAliveService uses.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
	}
}
