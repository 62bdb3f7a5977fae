/*
 * Shows a screen with two back controls and a partner image. onCreateView wires both controls to
 * onClick, onViewCreated grows the top bar by the status bar height on KitKat and later, and
 * updateViewColors chooses the image URL. Either back control hides the keyboard and asks the
 * navigator to go back or to the login screen.
 */
package com.torsalia.urbani.gui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

public final class PlaneFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot false, the container only supplies layout params, and the fragment
        // framework attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_plane, container, false);
        final View btnBack = rootView.findViewById(R.id.back_button);
        final View backButton2 = rootView.findViewById(R.id.back_button2);
        btnBack.setOnClickListener(this);
        backButton2.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View topBarView = ViewUtils.find(view, R.id.topBarView);
        // Height and top padding grow by the same status bar height, so the bar's content keeps
        // its place below the status bar. For example, a 56 px bar with a 24 px status bar becomes
        // 80 px tall with 24 px more top padding. This is skipped below KitKat or when the layout
        // has no top bar.
        if (topBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
            layoutParams.height += getStatusBarHeight();
            topBarView.setLayoutParams(layoutParams);
            topBarView.setPadding(topBarView.getPaddingLeft(),
                    topBarView.getPaddingTop() + getStatusBarHeight(),
                    topBarView.getPaddingRight(),
                    topBarView.getPaddingBottom());
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        switch (id) {
            // Both back ids take the same path.
            case R.id.back_button:
            case R.id.back_button2:
                ViewUtils.hideKeyboard(getActivity());
                navigator.goBackOrToLogin();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        final View rootView = getView();

        String partnerLogoUrl = preferences.getPartnerBannerUrl();
        // The partner banner URL is preferred. The logo URL replaces it only when the banner URL
        // is empty and isBlackwell() is true.
        if (TextUtils.isEmpty(partnerLogoUrl) && isBlackwell()) {
            partnerLogoUrl = preferences.getPartnerLogoUrl();
        }

        final ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);
    }

}
