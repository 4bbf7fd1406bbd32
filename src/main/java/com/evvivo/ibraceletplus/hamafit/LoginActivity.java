/*
 * Checks the typed e-mail address on the UI thread, sends a JSON login command from a worker
 * thread, and passes the raw reply back through a Handler so the UI thread can parse it. When
 * error_code is 200, the reply body's passport, username and userid are stored as running data in
 * the local SQLite helper, and the premier main screen replaces this one. Any other code, or any
 * parse failure, ends in a toast. The click handler copies the username and password into fields
 * before the thread starts, because login() reads those fields on the worker.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** Sign-in: sends the member login and keeps the passport, username and userid the other screens read. */
public class LoginActivity extends Activity {
	private String TAG = "Login activity";
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private EditText etUsername;
	private EditText etPassword;
	protected String username;
	protected String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Opens the same database file and schema version the other screens use, so running data
		// written here is what they read.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);

		etUsername = findViewById(R.id.etName);
		etPassword = findViewById(R.id.etPassword);
		// Prefills the username saved by the last successful login, or an empty string on first
		// use.
		etUsername.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", ""));
		findViewById(R.id.llLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored in fields because the worker thread's login() reads these fields rather
				// than the views.
				username = etUsername.getText().toString();
				password = etPassword.getText().toString();
				// Only a blank or whitespace-only name counts as missing; the pattern check below
				// runs on the untrimmed text, so surrounding spaces make it fail.
				if (username.trim().equals("")) {
					etUsername.setError(getResources().getString(R.string.app_login_username_missed));
				} else if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
					etUsername.setError(getResources().getString(R.string.app_login_username_format_invalid));
				} else {
					// Each accepted tap starts its own thread and sends its own request.
					new Thread(loginRunnable).start();
				}
			}
		});
		findViewById(R.id.tvForgetPwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class));
			}
		});
	}

	/**
	 * Wraps login()'s reply, which is empty on failure, in a Message so handleMessage runs on the
	 * looper of the thread that built the handler: the UI thread that created this activity.
	 */
	Runnable loginRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bd = new Bundle();
			bd.putString("result", login());
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Builds the envelope: action_cmd, a seq_id from the current millisecond time, API version,
	 * source, and a nested body with the URL-encoded username, the password and the VID. Returns
	 * the response body as text, or an empty string if any step throws.
	 */
	private String login() {
		HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
		JSONObject json = new JSONObject();
		try {
			json.put("action_cmd", "login");
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version", SysUtils.getApiVersion());
			json.put("source", "origin");
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("username", URLEncoder.encode(username, "utf-8"));
			jsonBody.put("password", password);
			jsonBody.put("vid", SysUtils.getVID());
			json.put("body", jsonBody);
			httpPost.setEntity(new StringEntity(json.toString()));
			HttpClient mHttpClient = new DefaultHttpClient();
			HttpResponse mHttpResponse = mHttpClient.execute(httpPost);
			return EntityUtils.toString(mHttpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			// This generic message is kept whenever the code is neither 41002 nor 41003, or the
			// reply cannot be parsed; an empty reply makes the JSONObject constructor throw.
			int error = R.string.app_login_error;
			try {
				JSONObject jsonObj = new JSONObject(result);
				// error_code is read as a string and converted, so a non-numeric code throws and
				// lands on the generic error.
				switch (Integer.valueOf(jsonObj.getString("error_code"))) {
					case 200:
						JSONObject body = jsonObj.getJSONObject("body");
						// Written before the next screen starts so it can read them;
						// RunningActivity.saveRecord later reads userid from here.
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "passport", body.getString("passport"));
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", body.getString("username"));
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", body.getString("userid"));
						startActivity(new Intent(LoginActivity.this, PremierMainActivity.class));
						// Returning here skips the error toast below.
						finish();
						return true;
					case 41002:
						error = R.string.error_41002;
						break;
					case 41003:
						error = R.string.app_getback_pwd_error_account_is_not_exists;
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
			return true;
		}
	});
}
