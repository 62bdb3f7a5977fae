/*
 * Shows a support screen with two actions built in onCreateView: opening a support page on the
 * partner's web host, and composing a support email. The email is pre-filled with app, OS and
 * device details, the partner name, the username and a hash of the stored username.
 * updateViewColors tints three views with the primary colour once the view exists.
 */
package com.torsalia.urbani.gui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class SupportFragment extends BaseFragment
{
	private final String PLATFORM_NAME_ANDROID = "Android";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_support, container, false);
		setupActionBar(rootView);

		rootView.findViewById(R.id.go_to_support).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String partnerUrl = preferences.getPartnerUrl();

				// With no partner URL stored, the click does nothing.
				if (!TextUtils.isEmpty(partnerUrl))
				{
					try
					{
						URL url = new URL(partnerUrl);

						String baseUrl = url.getProtocol() + "://" + url.getHost();
						baseUrl += getString(R.string.support_link_fixed);

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(baseUrl));

						try
						{
							// Starting the intent throws ActivityNotFoundException when no
							// installed app handles the link, which is caught here.
							activity.startActivity(i);
						}
						catch(ActivityNotFoundException e)
						{
							//no installed app can open the link
							e.printStackTrace();
						}
					}
					catch(MalformedURLException mue)
					{
						// A stored partner URL that cannot be parsed shows a notification and is
						// logged instead of opening anything.
						navigator.showNotification(getString(R.string.unsupported_URL));
						Logger.e(mue);
					}
				}
			}
		});

		rootView.findViewById(R.id.email_support).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = "mailto:" + getString(R.string.password_reset_help_email);
				Intent i = new Intent(Intent.ACTION_SENDTO);
				String manufacturer = Build.MANUFACTURER;
				// Upper-cased only when non-empty; an empty value is used as is.
				if(!TextUtils.isEmpty(manufacturer))
					manufacturer = manufacturer.toUpperCase();
				// Subject joins app name, a fixed build label, the platform name, OS release,
				// manufacturer and model, separated by commas.
				String subject = getString(R.string.app_name) + " v.10.18.1245-dev" + ", "+ PLATFORM_NAME_ANDROID + " " + Build.VERSION.RELEASE + ", "+ manufacturer + " " + Build.MODEL;
				String msgText = "";
				if(!TextUtils.isEmpty(preferences.getPartnerName()))
					msgText = getString(R.string.partner) + ": "+ preferences.getPartnerName();
				Profile profile = realmHelper.getProfile();
				if(profile != null && profile.isValid())
				{
					if(!TextUtils.isEmpty(msgText))
						msgText += "\n";
					msgText += getString(R.string.username) + ": " + profile.getUsername();
				}

				// Adds a SHA-256 hash of the stored username rather than the name itself, on its
				// own line.
				msgText += "\n" + getString(R.string.support_tag_user_hash) + ": " + StringUtils.toSha256Str(preferences.getUsername());
				if(!TextUtils.isEmpty(msgText))
					msgText += "\n--------------------\n\n";
				// The divider and placeholder prompt follow the details, so the user types below
				// them.
				msgText += getString(R.string.your_message_here);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
				i.putExtra(Intent.EXTRA_TEXT, msgText);
				i.setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(i, getString(R.string.send_email_title)));
			}
		});

		return rootView;
	}

	@Override
	protected boolean needsDrawer()
	{
		return true;
	}

	@Override
	public void updateViewColors()
	{
		super.updateViewColors();
		View rootView = getView();
		// getView is null before the view is created or after it is destroyed, so tinting is
		// skipped then.
		if(rootView != null)
		{
			ViewUtils.setPrimaryColor(rootView.findViewById(R.id.go_to_support));
			ViewUtils.setPrimaryColor(rootView.findViewById(R.id.email_support));
			ViewUtils.setPrimaryColor(rootView.findViewById(R.id.my_care_guide));
		}
	}
}
