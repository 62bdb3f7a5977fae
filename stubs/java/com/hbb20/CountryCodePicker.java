// Stand-in for ccp's CountryCodePicker (com.hbb20:ccp; the served 2.6.0/2.7.3 lack calls this app makes): numbers go through libphonenumber.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the selected country as flag and calling code ("🇺🇸 +1"; US until told otherwise) and
 * reads the carrier part of the number from a registered text field. A tap lists the countries
 * to choose from. The full number is the country code plus the carrier number, in E.164 as
 * libphonenumber formats it.
 */
public class CountryCodePicker extends LinearLayout {

    public interface PhoneNumberValidityChangeListener {
        void onValidityChanged(boolean isValidNumber);
    }

    private static final String DEFAULT_REGION = "US";

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final TextView codeView;
    private String region = DEFAULT_REGION;
    private boolean flagShown = true;
    private TextView carrierNumberView;
    private PhoneNumberValidityChangeListener validityListener;
    private Boolean reportedValidity;

    private final TextWatcher carrierNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            reportValidity();
        }
    };

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        codeView = new TextView(context);
        addView(codeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });
        showRegion();
    }

    public void registerCarrierNumberEditText(TextView carrierNumberView) {
        if (this.carrierNumberView != null) {
            this.carrierNumberView.removeTextChangedListener(carrierNumberWatcher);
        }
        this.carrierNumberView = carrierNumberView;
        carrierNumberView.addTextChangedListener(carrierNumberWatcher);
    }

    /**
     * Splits a full number into country and carrier number: the leading digits are taken as the
     * calling code. The country is selected and the carrier number goes into the registered
     * field. A number whose leading digits are no calling code goes into the field whole.
     */
    public void setFullNumber(String fullNumber) {
        String digits = fullNumber == null ? "" : PhoneNumberUtil.normalizeDigitsOnly(fullNumber);
        String carrierNumber = digits;
        if (!digits.isEmpty()) {
            try {
                Phonenumber.PhoneNumber number = phoneUtil.parse("+" + digits, null);
                String numberRegion = phoneUtil.getRegionCodeForNumber(number);
                if (numberRegion == null) {
                    numberRegion = phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
                }
                if (phoneUtil.getSupportedRegions().contains(numberRegion)) {
                    // Validity is reported once the field holds the new carrier number.
                    region = numberRegion;
                    showRegion();
                    carrierNumber = phoneUtil.getNationalSignificantNumber(number);
                }
            } catch (NumberParseException e) {
                // No calling code in front: the selected country stays.
            }
        }
        if (carrierNumberView != null) {
            carrierNumberView.setText(carrierNumber);
        }
    }

    public String getFullNumberWithPlus() {
        String carrierNumber = carrierNumberView != null ? carrierNumberView.getText().toString() : "";
        try {
            return phoneUtil.format(phoneUtil.parse(carrierNumber, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return "+" + phoneUtil.getCountryCodeForRegion(region) + PhoneNumberUtil.normalizeDigitsOnly(carrierNumber);
        }
    }

    /** The full number, or "" while the carrier number holds no digit. */
    public String getFullNumberWithPlusOrEmpty() {
        if (carrierNumberView == null || PhoneNumberUtil.normalizeDigitsOnly(carrierNumberView.getText()).isEmpty()) {
            return "";
        }
        return getFullNumberWithPlus();
    }

    public boolean isValidFullNumber() {
        if (carrierNumberView == null) {
            return false;
        }
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(carrierNumberView.getText().toString(), region));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public void showFlag(boolean show) {
        flagShown = show;
        showRegion();
    }

    /** The listener hears the current validity at once (with a field registered), then every change. */
    public void setPhoneNumberValidityChangeListener(PhoneNumberValidityChangeListener listener) {
        validityListener = listener;
        reportedValidity = null;
        if (carrierNumberView != null) {
            reportValidity();
        }
    }

    private void reportValidity() {
        if (validityListener == null) {
            return;
        }
        boolean valid = isValidFullNumber();
        if (reportedValidity == null || reportedValidity != valid) {
            reportedValidity = valid;
            validityListener.onValidityChanged(valid);
        }
    }

    private void setRegion(String region) {
        this.region = region;
        showRegion();
        reportValidity();
    }

    private void showRegion() {
        String code = "+" + phoneUtil.getCountryCodeForRegion(region);
        codeView.setText(flagShown ? flag(region) + " " + code : code);
    }

    private static String flag(String region) {
        StringBuilder flag = new StringBuilder();
        for (int i = 0; i < region.length(); i++) {
            flag.appendCodePoint(0x1F1E6 + region.charAt(i) - 'A');
        }
        return flag.toString();
    }

    private static String countryName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    private void showCountryList() {
        final List<String> regions = new ArrayList<>(phoneUtil.getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return countryName(a).compareToIgnoreCase(countryName(b));
            }
        });
        CharSequence[] items = new CharSequence[regions.size()];
        for (int i = 0; i < items.length; i++) {
            String r = regions.get(i);
            items[i] = flag(r) + " " + countryName(r) + " +" + phoneUtil.getCountryCodeForRegion(r);
        }
        new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRegion(regions.get(which));
                    }
                })
                .show();
    }
}
