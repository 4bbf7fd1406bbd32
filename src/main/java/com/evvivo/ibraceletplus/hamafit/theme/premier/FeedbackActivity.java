/*
 * Collects feedback text, posts it as a JSON request from a background thread, and reports the
 * outcome on the main thread. The click handler stores the trimmed text in content and starts
 * operateRunnable. The runnable calls sendFeedback, puts its string result into a Message bundle
 * under "result" and hands it to handler. The handler's callback judges success from the reply's
 * error_code and shows a toast. Only a success closes the screen, so after a failure the text
 * stays in place for another try.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the typed feedback to the member server ("feedback" with the passport as tid) on a worker
 * thread and says whether it went.
 */
public class FeedbackActivity extends BleFragmentActivity {
	private static final String TAG = "FeedbackActivity";
	private EditText etFeedback;
	protected String content;
	protected Thread operateThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_feedback);

		LinearLayout back = findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etFeedback = findViewById(R.id.et_feedback);
		findViewById(R.id.send_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content = etFeedback.getText().toString().trim();
				// Input made only of whitespace trims to empty and is rejected here, without any
				// request being sent.
				if (content.length() == 0) {
					etFeedback.setError(getString(R.string.feedback_missed));
				} else {
					operateThread = new Thread(operateRunnable);
					operateThread.start();
				}
			}
		});
	}

	Runnable operateRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bd = new Bundle();
			// sendFeedback does network I/O, which Android does not allow on the main thread, so
			// it runs on this worker thread; only the result string crosses back.
			bd.putString("result", sendFeedback(content));
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	};

	private String sendFeedback(String content) {
		HttpPost httpPost = new HttpPost("https://api.fitcloud.example:8081/ronaldo-member");
		try {
			// The envelope holds action_cmd, a seq_id taken from the current time in milliseconds,
			// the API version and source, with the user data in the nested body object.
			JSONObject json = new JSONObject();
			json.put("action_cmd", "feedback");
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version", SysUtils.getApiVersion());
			json.put("source", "origin");
			JSONObject jsonBody = new JSONObject();
			// tid is the stored passport, or an empty string when none is stored.
			jsonBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			jsonBody.put("vid", SysUtils.getVID());
			jsonBody.put("content", content);
			json.put("body", jsonBody);
			httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			// Returns the raw response body whatever the HTTP status; success is decided later
			// from the JSON, not from the status code.
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			Log.w(TAG, "feedback request failed", e);
		}
		// Any exception, whether in building the JSON, connecting or reading, ends here with an
		// empty string, which the handler treats as not sent.
		return "";
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and call finish().
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			operateThread = null;
			boolean sent = false;
			try {
				// Counts as sent only for a non-empty reply whose JSON error_code reads "200"
				// (optString turns a number 200 into that text). A missing field gives "", and a
				// reply that is not JSON throws into the catch, so sent stays false.
				sent = result != null && result.length() != 0
						&& "200".equals(new JSONObject(result).optString("error_code"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(FeedbackActivity.this, sent ? R.string.feedback_success : R.string.feedback_error,
					Toast.LENGTH_LONG).show();
			if (sent) {
				finish();
			}
			return true;
		}
	});
}
