package com.torsalia.urbani.activity;

import android.os.Bundle;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.LanguagesFragment;

/**
 * Picker host started for a result by IntentUtils. LanguagesFragment reads this
 * activity's intent and returns the chosen language with setResult before finishing it.
 */
public final class LanguageListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity keeps no saved state, so the picker is placed on every creation.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_fragment_container, new LanguagesFragment())
				.commit();
	}
}
