package com.dallanix.fbase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It answers RESULT_OK, so that ListFiles relaunches its list with the
 * settings as they are now.
 */
public class BasePreferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.base_preferences);
		setResult(RESULT_OK);
	}
}
