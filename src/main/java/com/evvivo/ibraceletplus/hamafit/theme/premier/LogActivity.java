/*
 * Reads every file in the log directory into one text view when the screen opens, each file
 * preceded by a "== name" line.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/** Shows the log files the app writes under /hamafit/log/ (SysUtils.writeTxtToFile). */
public class LogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		StringBuilder text = new StringBuilder();
		// listFiles returns null when the path is missing or is not a directory, which leaves text
		// empty so log_empty is shown.
		File[] files = new File(SysUtils.createSDCardDir("/hamafit/log/")).listFiles();
		if (files != null) {
			// Files are sorted lexicographically by path, so a.log is listed before b.log.
			Arrays.sort(files);
			for (File file : files) {
				// Even an empty file adds its header line, so log_empty appears only when there
				// are no files at all.
				text.append("== ").append(file.getName()).append('\n');
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						text.append(line).append('\n');
					}
				} catch (IOException e) {
					// A read error takes the place of the rest of that file, and the loop goes on
					// to the next file.
					text.append(e).append('\n');
				}
			}
		}
		((TextView) findViewById(R.id.tv_log)).setText(text.length() == 0 ? getString(R.string.log_empty) : text);
	}
}
