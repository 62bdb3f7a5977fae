/*
 * Lets the user request a password reset by email: the form's address is checked by an
 * EmailValidator, sent with the stored partner id through webApi, and the reply comes back as a
 * RestorePasswordResponse event on the main thread. The webApi subscription and the global-layout
 * listener are added in onCreateView and removed in onDestroyView. The validator and the click
 * listeners are set in onResume, so a reset only validates once the fragment has resumed. While a
 * request is pending, showProgress swaps the button for a spinner and locks the field until the
 * response handler clears it.
 */
package com.torsalia.urbani.gui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.EmailValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.bus.RestorePasswordResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class RestorePasswordFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, OnInvalidFieldListener
{
	private View btnBack;
	private View rootView;
	private ProgressBar progressBar;
	private EditText emailField;
	private TextView emailError;
	/**
	 * Filled in onResume only while empty, so later resumes do not add a second EmailValidator for
	 * the same field.
	 */
	private final ArrayList<Validator> validators = new ArrayList<>();
	private String partnerId;
	private Button resetPasswordButton;
	private ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read once at creation and sent with every reset request from this fragment.
		partnerId = preferences.getPartnerId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Paired with unsubscribe in onDestroyView, so response events reach this fragment only
		// while its view exists.
		webApi.subscribe(this);
		rootView = inflater.inflate(R.layout.fragment_restore_password, container, false);
		// Drives onGlobalLayout, which scrolls the form while the keyboard is up; it must be
		// removed before rootView is cleared on destroy.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		btnBack = rootView.findViewById(R.id.back_button);
		TextView restoreText = (TextView) rootView.findViewById(R.id.restore_password_text_with_links);
		resetPasswordButton = (Button) rootView.findViewById(R.id.reset_password_button);
		emailField = (EditText) rootView.findViewById(R.id.email_field);
		emailError = (TextView) rootView.findViewById(R.id.email_error);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_circles);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

		final String emailLinkStr = getString(R.string.password_reset_help_email);
		// The help address is put into the text first, so clickify can find that same substring
		// and turn it into a link that opens an email chooser.
		restoreText.setText(getString(R.string.password_reset_text2, emailLinkStr));
		ViewUtils.clickify(restoreText, emailLinkStr, true, false, new ViewUtils.ClickSpan.OnClickListener() {
			@Override
			public void onClick(View self) {
				String url = "mailto:" + getString(R.string.password_reset_help_email);
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(i, getString(R.string.send_email_title)));
			}
		});
		new EditTextBehaviour(emailField, true, false, R.drawable.empty_field_bg);
		ViewUtils.bindActionOnFieldToButton(emailField, resetPasswordButton);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		View topBarView = ViewUtils.find(view, R.id.topBarView);
		// Below KitKat the bar is left as laid out; otherwise its height and top padding both grow
		// by the status bar height, e.g. a 48 px bar with a 24 px status bar becomes 72 px with 24
		// px more top padding.
		if (topBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
			layoutParams.height += getStatusBarHeight();
			topBarView.setLayoutParams(layoutParams);
			topBarView.setPadding(topBarView.getPaddingLeft(), topBarView.getPaddingTop() + getStatusBarHeight(), topBarView.getPaddingRight(), topBarView.getPaddingBottom());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (validators.isEmpty())
			validators.add(new EmailValidator(emailField, emailError, this, R.string.email_error));
		// Listeners are attached on each resume and cleared in onDestroyView.
		btnBack.setOnClickListener(this);
		resetPasswordButton.setOnClickListener(this);
		emailField.setOnClickListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		rootView = null;
		Validator.dispose(validators);
		webApi.unsubscribe(this);
		btnBack.setOnClickListener(null);
		resetPasswordButton.setOnClickListener(null);
		emailField.setOnClickListener(null);
	}

	@Override
	public void onClick(View view)
	{
		// emailField is also registered as a click target but has no case here, so clicking it
		// does nothing in this switch.
		switch(view.getId())
		{
			case R.id.back_button:
				ViewUtils.hideKeyboard(getActivity());
				navigator.goBackOrToLogin();
				break;
			case R.id.reset_password_button:
				performPasswordReset();
				break;
		}
	}

	public void performPasswordReset()
	{
		ViewUtils.hideKeyboard(getActivity());
		// Clears any earlier error before a new attempt, so a stale message does not stay on
		// screen.
		navigator.removeNotification();
		// Without a connection nothing is validated or sent; with one, a failed validation reports
		// through onFieldInvalid and no request is made.
		if (Application.hasInetConnection())
		{
			boolean isValid = Validator.validate(validators);
			if (isValid)
			{
				// Progress starts before the request and is turned off only in onEventMainThread,
				// whatever the status.
				showProgress(true);
				String email = emailField.getText().toString();
				webApi.requestPasswordRestore(email, partnerId);
			}
		}
		else
			navigator.showInetNotification();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RestorePasswordResponse response)
	{
		showProgress(false);

		FragmentManager fm = getFragmentManager();
		// Only HTTP 200 counts as success, popping this screen and navigating with gotoPlane;
		// every other status shows the server's error.
		if (response.statusCode == HttpURLConnection.HTTP_OK)
		{
			navigator.popStack().gotoPlane();
		}
		else
		{
			// The flag is true only for 503 or a status of 0, e.g. a 500 response passes false.
			navigator
					.showErrorNotification(response.errorResponse, response.statusCode == HttpURLConnection.HTTP_UNAVAILABLE || response.statusCode == 0);
		}
	}

	@Override
	public void showProgress(boolean isProgressShown)
	{
		resetPasswordButton.setVisibility(isProgressShown ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(isProgressShown ? View.VISIBLE : View.GONE);

		emailField.setEnabled(!isProgressShown);
		// Disabled and dimmed to 75% alpha so the address cannot be edited while the request is in
		// flight.
		emailField.setAlpha(isProgressShown ? 0.75f : 1f);
	}

	@Override
	public void onGlobalLayout()
	{
		// Runs on every layout pass; when the keyboard accepts text, the scroll is posted so it
		// runs after the current layout, moving to the bottom of the scroll view's first child.
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr.isAcceptingText())
			Application.getUiHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight());
				}
			});

	}

	@Override
	public boolean onFieldInvalid(String error)
	{
		navigator.showNotification(error);
		return true;
	}

	@Override
	public void onFieldValid()
	{
		// A null manager means the fragment is detached, in which case the notification is left
		// alone.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
			navigator.removeNotification();
	}

	@Override
	protected boolean needsDrawer()
	{
		return false;
	}

	/**
	 * Repeats the whole reset path, including the connection check and validation.
	 */
	@Override
	public void onEventMainThread(RetryEvent event)
	{
		navigator.removeNotification();
		performPasswordReset();
	}

	@Override
	public void updateViewColors()
	{
		super.updateViewColors();
		View rootView = getView();
		ViewUtils.setPrimaryColor(ViewUtils.find(rootView, R.id.scroller));
		//try to change the logo
		String partnerLogoUrl = preferences.getPartnerBannerUrl();
		// The banner URL is preferred; the logo URL is used only when the banner is empty and
		// isBlackwell() is true, and banner_default is passed as the fallback image.
		if (TextUtils.isEmpty(partnerLogoUrl) && isBlackwell())
			partnerLogoUrl = preferences.getPartnerLogoUrl();
		ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
		ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);
		ViewUtils.setButtonPrimaryColor(btnBack, true);
		ViewUtils.setButtonWhitePrimaryColor(resetPasswordButton);
	}
}
