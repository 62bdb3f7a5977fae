package com.torsalia.urbani.activity;

import android.os.Bundle;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardListFragment;

/**
 * Picker host started for a result by IntentUtils. CreditCardListFragment reads this
 * activity's intent and returns the chosen card type with setResult before finishing it.
 */
public final class CreditCardListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity keeps no saved state, so the picker is placed on every creation.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_fragment_container, new CreditCardListFragment())
				.commit();
	}
}
