/*
 * Reuses the whole profile-entry screen of the parent and changes only its title text, once the
 * parent's onCreate has run.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.R;

/**
 * First-run wizard, started once by PremierMainActivity: the profile entry of
 * PremierSettingUserInfoActivity under a welcome title.
 */
public class WizardActivity extends PremierSettingUserInfoActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.wizard_title);
	}
}
