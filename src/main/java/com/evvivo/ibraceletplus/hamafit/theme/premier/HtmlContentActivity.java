/*
 * Sets the title bar from the "title_name" extra and loads the bundled user_manual.html into the
 * WebView only when that title equals the user_manual string; any other title leaves the WebView
 * blank.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.R;

/** Shows the page that the "title_name" extra names (the user manual), shipped in the app's assets. */
public class HtmlContentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_html_content);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String titleName = getIntent().getStringExtra("title_name");
		((TextView) findViewById(R.id.tv_title)).setText(titleName);
		WebView webView = findViewById(R.id.webview);
		// The comparison uses the string for the current locale, so a caller must pass
		// getString(R.string.user_manual) rather than a fixed text for the page to load.
		if (getString(R.string.user_manual).equals(titleName)) {
			webView.loadUrl("file:///android_asset/user_manual.html");
		}
	}
}
