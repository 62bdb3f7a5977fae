/*
 * Collects an activation code, checks it against the partner list from the web API, and on a match
 * saves that partner's settings and moves to login. onCreateView wires the views, the validator
 * and a text watcher. onResume attaches the listeners and rebuilds the validator list, and
 * onDestroyView detaches them and drops the validator and watcher. checkCode sends the request and
 * records the submitted code in activationCodeChecked. onEventMainThread later compares that code
 * with each returned partner id.
 */
package com.torsalia.urbani.gui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.StartWithUrlSchemeEvent;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.ActivationCodeValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.bus.PartnersListResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ActivationFragment extends BaseFragment implements OnInvalidFieldListener, View.OnClickListener {
	/**
	 * Only the presence of a non-null string under this key matters; its value is never read, so
	 * even "false" shows the back button.
	 */
	public static final String HASBACKBUTTON = "HASBACKBUTTON";

	/**
	 * Rebuilt in onResume with the single activation code validator, and shared by the text
	 * watcher (brief check) and checkCode (full check); clearing first keeps repeated resumes from
	 * adding it twice.
	 */
	private final ArrayList<Validator> validators = new ArrayList<>();
	private ActivationCodeValidator activationCodeValidator;
	private ChangeWatcher changeWatcher;

	private Button submitButton;
	private EditText activationCode;
	private TextView activationCodeError;
	private Button btnBack;

	/**
	 * Snapshot taken at submit time, so edits made while the request runs do not change what the
	 * response is matched against.
	 */
	private String activationCodeChecked;
	private boolean hasBackButton;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		hasBackButton = args != null && args.getString(HASBACKBUTTON) != null;
		// Subscribing here lets the partners-list response reach onEventMainThread; the matching
		// unsubscribe is in onDestroyView.
		webApi.subscribe(this);

		View rootView = inflater.inflate(R.layout.fragment_activation, container, false);

		setupActionBar(rootView);

		activationCode = ViewUtils.find(rootView, R.id.activation_code);
		//noinspection UnusedDeclaration
		new EditTextBehaviour(activationCode,true, false,
				R.drawable.profile_field_bg, R.drawable.profile_field_bg);
		// Each edit clears any visible notification and re-enables submit only while the brief
		// validation passes.
		changeWatcher = new ChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				navigator.removeNotification();
				enableSubmit(Validator.validateBriefly(validators));
			}
		};

		activationCodeError = ViewUtils.find(rootView, R.id.activation_code_error);
		activationCodeValidator = new ActivationCodeValidator(activationCode, activationCodeError, this, R.string.acivation_code_validation_error);
		btnBack = ViewUtils.find(rootView, R.id.btnBack);
		submitButton = ViewUtils.find(rootView, R.id.btnSubmit);
		TextView activationPageTextByScheme = ViewUtils.find(rootView, R.id.activation_page_by_scheme);
		activationPageTextByScheme.setText(StringUtils.html(activationPageTextByScheme.getText().toString()));
		ViewUtils.bindActionOnFieldToButton(activationCode, submitButton);
		// Starts disabled, so nothing can be submitted until an edit makes the field pass the
		// brief check.
		enableSubmit(false);

		return rootView;
	}

	@Override
	protected boolean needsDrawer() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
		btnBack.setVisibility(hasBackButton ? View.VISIBLE : View.INVISIBLE);
		if (hasBackButton) {
			btnBack.setOnClickListener(this);
		}
		validators.clear();
		validators.add(activationCodeValidator);
		submitButton.setOnClickListener(this);
		activationCode.addTextChangedListener(changeWatcher);
	}

	@Override
	public void onDestroyView() {
		ViewUtils.hideKeyboard(getActivity());

		webApi.unsubscribe(this);

		Validator.dispose(validators);
		// Nulled so a response that arrives after the view is gone skips the markInvalid call
		// guarded below.
		activationCodeValidator = null;

		btnBack.setOnClickListener(null);
		submitButton.setOnClickListener(null);
		activationCode.removeTextChangedListener(changeWatcher);

		changeWatcher = null;
		super.onDestroyView();
	}

	@Override
	public boolean onFieldInvalid(String text) {
		return false;
	}

	@Override
	public void onFieldValid() {
		// ignore it
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSubmit:
				checkCode();
				break;
			case R.id.btnBack:
				navigator.goBack();
		}
	}

	private void checkCode() {
		ViewUtils.hideKeyboard(getActivity());
		navigator.removeNotification();

		// Without a connection nothing is validated or sent; only the connectivity notice is
		// shown.
		if (Application.hasInetConnection()) {
			boolean isValid = Validator.validate(validators);

			if (isValid) {
				activationCodeChecked = activationCode.getText().toString();
				showGlobalProgress(true);

				// With no stored profile both credentials stay null and the request carries only
				// the code.
				String username = null;
				String password = null;

				Profile profile = realmHelper.getProfile();
				if (profile != null) {
					username = profile.getUsername();
					password = profile.getPassword();
				}

				webApi.requestPartnersList(username, password,  activationCodeChecked);
			}
		} else {
			navigator.showInetNotification();
		}
	}

	public void onEventMainThread(PartnersListResponse partnersListResponse) {
		Logger.d("Sam %s", partnersListResponse);

		showGlobalProgress(false);

		Partner[] partners = partnersListResponse.data;
		// Success needs HTTP 200 and a non-null partner array; a 200 with null data also falls
		// through to the error notification.
		if (partnersListResponse.statusCode == HttpURLConnection.HTTP_OK && partners != null) {
			Partner foundPartner = null;
			for (Partner partner : partners) {
				Logger.d("Sam %s===%s", partner.getId(), activationCodeChecked);
				// Case-insensitive: entering "abc12" matches id "ABC12", and the partner's own
				// spelling is what gets stored; the first match wins because of the break.
				if (activationCodeChecked.equalsIgnoreCase(partner.getId())) {
					preferences.setPartnerId(partner.getId());
					preferences.setPartnerName(partner.getName());
					preferences.setPartnerUrl(partner.getAppUrl());
					preferences.setPartnerLogoUrl(partner.getIconUrl());
					preferences.setPartnerBannerUrl(partner.getImageBannerUrl());
					preferences.savePartnerConfig(partner.getPartnerConfig());
					preferences.setPartnerConfigHash(partner.getConfigHash());
					preferences.saveCurrentPartner();
					foundPartner = partner;
					break;
				}
			}

			if (foundPartner != null) {
				// A pending URL-scheme event is kept only when it names the partner just
				// activated; for any other partner it is removed before going to login.
				StartWithUrlSchemeEvent stickyEvent = eventBus.getStickyEvent(StartWithUrlSchemeEvent.class);
				if (stickyEvent != null && stickyEvent.urlScheme != null) {
					if (!TextUtils.equals(stickyEvent.getPartnerId(activity), foundPartner.getId())) {
						eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
					}
				}
				navigator.gotoLogin(false);
			} else {
				// Reached when no partner id matches; the field is flagged with the same message
				// as a format error.
				if (activationCodeValidator != null) {
					activationCodeValidator.markInvalid(R.string.acivation_code_validation_error);
				}
			}

		} else {
			navigator.showErrorNotification(partnersListResponse.errorResponse, false);
		}
	}

	private void enableSubmit(boolean enable) {
		submitButton.setEnabled(enable);
	}

	@Override
	public void updateViewColors() {
		// Replaces the base coloring entirely, so the toolbar and progress bar recoloring in the
		// parent is not applied here.
		ViewUtils.setButtonFullPrimaryColor(btnBack, ContextCompat.getColor(activity, R.color.blue));
	}
}
