/*
 * Runs the payment step of a visit wizard. It collects the card holder, billing address, card,
 * coupon and insurance details, writes most edits through realmHelper into the stored Payment or
 * Visit, and decides whether the visit needs a card charge or starts free. onCreate loads the
 * Profile, Visit and Payment, onCreateView binds the views and restores saved values, and onResume
 * builds the validator lists that the watchers and buttons check; onDestroyView tears them down
 * again. Coupon and insurance changes ask the server for a new copay amount, and the reply
 * reshapes the form through applyCopayAmount. Pay, free-start and cancel replies come back as bus
 * events to the onEventMainThread overloads, which fetch the visit and then move the wizard on.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.ButtonWithFont;
import com.torsalia.urbani.gui.view.ButtonWithFontNoCapitalization;
import com.torsalia.urbani.gui.view.CheckBoxWithFont;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.CopayAmount;
import com.torsalia.urbani.model.json.CopayAmountData;
import com.torsalia.urbani.model.json.CountriesList;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.InsuranceData;
import com.torsalia.urbani.model.json.InsurancePlansList;
import com.torsalia.urbani.model.json.PaymentData;
import com.torsalia.urbani.model.json.PaymentFreeData;
import com.torsalia.urbani.model.json.SetVisitDataAttempt;
import com.torsalia.urbani.model.json.StatesList;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Payment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.presenter.DatePresenter;
import com.torsalia.urbani.presenter.StatePresenter;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.IntentUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.utils.WordUtils;
import com.torsalia.urbani.validator.CVVValidator;
import com.torsalia.urbani.validator.CouponValidator;
import com.torsalia.urbani.validator.CreditCardNumberValidator;
import com.torsalia.urbani.validator.DayInputValidator;
import com.torsalia.urbani.validator.ExpirationMonthYearValidation;
import com.torsalia.urbani.validator.ExpirationYearMonthValidator;
import com.torsalia.urbani.validator.ExpirationYearValidator;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.MonthInputValidator;
import com.torsalia.urbani.validator.MonthValidator;
import com.torsalia.urbani.validator.OnDateChangedListener;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.ValidatorInput;
import com.torsalia.urbani.validator.YearInputValidator;
import com.torsalia.urbani.validator.ZipCodeValidator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.CopayAmountResponse;
import com.torsalia.urbani.web.bus.FreePayResponse;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.torsalia.urbani.web.bus.PaymentResponse;
import com.torsalia.urbani.web.bus.SetVisitResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * Subscribed to the webApi bus from onCreateView until onDestroyView. It also listens to its own
 * buttons and pickers, to validator callbacks, to date changes and to the coupon yes/no radio
 * group.
 */
public final class CreditCardFragment extends BaseFragment implements View.OnClickListener,
        OnInvalidFieldListener, OnDateChangedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Returned by getSaveName as this fragment's save key.
     */
    public static final String CREDIT_CARD_FRAGMENT = "CreditCardFragment";
    private FrameLayout progressbar;

    private CouponValidator couponValidator;
    private MonthValidator monthValidator;
    private CreditCardNumberValidator creditCardNumberValidator;
    private ZipCodeValidator zipValidator;
    private FullnessValidator stateValidator;
    /**
     * Validators for the card and billing form, rebuilt in onResume for each new view;
     * setZipParams appends the ZIP validator lazily. Brief validation of this list decides whether
     * the pay button is enabled.
     */
    private final ArrayList<Validator> visitValidators = new ArrayList<>();
    /**
     * Validators for the insurance holder fields. All of them apply when the holder is spouse or
     * other; a self holder is checked with insuranceMemberValidator alone.
     */
    private final ArrayList<ValidatorInput> insuranceValidators = new ArrayList<>();

    private EditTextWithFont
            firstNameEditText,
            lastNameEditText,
            street1EditText,
            street2EditText,
            cityEditText,
            zipEditText,
            couponCode,
            fieldCountry,
            fieldState,
            fieldCardType,
            creditCardNumberEditText,
            creditCardCodeEditText,
            expirationDateYearEditText,
            expirationDateMonthEditText,
            insurancePlan;
    private EditText
            insuranceMemberId,
            etHolderFirstName,
            etHolderLastName,
            etHolderBirthMonth,
            etHolderBirthDay,
            etHolderBirthYear;
    private ButtonWithFontNoCapitalization payButton;
    private CheckBoxWithFont addressCheckBox;
    private TextViewWithFont copayAmount;
    private TextViewWithFont addressCheckBoxText;
    private View rootView;
    private Button cancelButton;
    private Button btnRecalculateCost;

    private TextView zipCodeError;
    /**
     * Chooses what a RetryEvent repeats: true after the pay button, false after cancel.
     */
    private boolean isPayVisit;
    /**
     * Starts true so the first onResume builds validators and attaches watchers. onDestroyView
     * sets it again, so this happens once for each new view.
     */
    private boolean viewWasDestroyed = true;
    /**
     * Set while the profile address is copied into the form, so the address watchers do not
     * uncheck the use-profile box through checkPaymentReady.
     */
    private boolean doNotChangeCheckedState;

    private Payment payment;
    private Visit visit;
    private Profile profile;
    private View couponCodeContainer;
    private View vCreditCardInfo;
    private Button btnAddCoupon;
    private RadioGroup rgCoupon;
    private TextView tvPromptedAmount;
    /**
     * Kept as fields so onDestroyView can detach these two watchers from their views.
     */
    ChangeWatcher changeWatcherCoupon;
    ChangeWatcher changeWatcherMonth;
    private RadioGroup rbgInsuranceHolder;
    /**
     * Lowered around code-driven checks of the coupon yes button, so onCheckedChanged skips its
     * branch that reveals coupon entry.
     */
    private boolean canSetCoupon = true;
    /**
     * Guards updateCouponCode against overlapping copay requests. Only the CopayAmountResponse
     * handler or the offline branch clears it.
     */
    private boolean isRequestSent;
    /**
     * Set by any insurance field edit and cleared by a successful copay reply. When a plan is
     * chosen, coupon edits enable recalculation only while this is true.
     */
    private boolean isInsuranceChanged;

    //region {Override Methods}

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    //endregion

    //region {Lifecycle Methods}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Realm objects are read once here and shared by every handler. onDestroy drops them,
        // which is why later callbacks null-check visit and payment.
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();
        payment = realmHelper.getPayment();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subscribes before any request can be sent, so copay, pay and visit replies reach the
        // onEventMainThread handlers; onDestroyView unsubscribes.
        webApi.subscribe(this);
        rootView = inflater.inflate(R.layout.fragment_payment_info, container, false);

        TextViewWithFont cardNameHint = (TextViewWithFont) rootView.findViewById(R.id.card_name_hint);
        TextViewWithFont cardLastNameHint = (TextViewWithFont) rootView.findViewById(R.id.card_last_name_hint);
        TextViewWithFont textViewHint = (TextViewWithFont) rootView.findViewById(R.id.field_cvv_hint);
        // Appends an asterisk to mark CVV and expiration as required; the same marker is added to
        // the insurance hints further down.
        textViewHint.setText(textViewHint.getText() + "*");
        textViewHint = (TextViewWithFont) rootView.findViewById(R.id.expiration_date_hint);
        textViewHint.setText(textViewHint.getText() + "*");

        progressbar = (FrameLayout) ViewUtils.find(rootView, R.id.progressbar);

        fieldState = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_state);
        // TYPE_NULL keeps the keyboard away. The field behaves as a button: a click opens a
        // picker, and the picker result sets the text.
        fieldState.setInputType(InputType.TYPE_NULL);//disable input

        fieldCountry = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_country);
        fieldCountry.setInputType(InputType.TYPE_NULL);//disable input

        TextView fieldStateHint = (TextView) ViewUtils.find(rootView, R.id.field_state_hint);
        TextView fieldCountryHint = (TextView) ViewUtils.find(rootView, R.id.field_country_hint);

        fieldCardType = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_credit_card_type);
        fieldCardType.setInputType(InputType.TYPE_NULL);//disable input
        TextView fieldCardTypeHint = (TextView) ViewUtils
                .find(rootView, R.id.field_credit_card_type_hint);

        cancelButton = (Button) ViewUtils.find(rootView, R.id.cancel_btn);
        ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
        payButton = (ButtonWithFontNoCapitalization) ViewUtils.find(rootView, R.id.pay_and_start);
        btnRecalculateCost = (Button) ViewUtils.find(rootView, R.id.btnRecalculateCost);
        copayAmount = (TextViewWithFont) ViewUtils.find(rootView, R.id.field_copay_amount);
        addressCheckBox = (CheckBoxWithFont) ViewUtils.find(rootView, R.id.address_checkbox);
        addressCheckBoxText = (TextViewWithFont) ViewUtils.find(rootView, R.id.address_checkbox_text);

        firstNameEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_first_name);
        lastNameEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_last_name);

        street1EditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.street_one);
        TextView street1Hint = (TextView) ViewUtils.find(rootView, R.id.street_one_hint);

        street2EditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.street_two);

        cityEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.city);
        TextView cityHint = (TextView) ViewUtils.find(rootView, R.id.city_hint);

        zipEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_zip_code);
        TextView zipCodeHint = (TextView) ViewUtils.find(rootView, R.id.field_zip_code_hint);
        zipCodeError = (TextView) ViewUtils.find(rootView, R.id.field_zip_code_error);

        creditCardNumberEditText = (EditTextWithFont) ViewUtils
                .find(rootView, R.id.field_card_number);
        TextView creditCardNumberHint = (TextView) ViewUtils
                .find(rootView, R.id.field_card_number_hint);

        creditCardCodeEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_cvv);

        expirationDateYearEditText = (EditTextWithFont) ViewUtils
                .find(rootView, R.id.field_year_number);
        expirationDateMonthEditText = (EditTextWithFont) ViewUtils
                .find(rootView, R.id.field_month_number);
        couponCode = (EditTextWithFont) ViewUtils.find(rootView, R.id.credit_card_coupon_code);
        TextView couponFieldHint = (TextView) ViewUtils.find(rootView, R.id.coupon_field_hint);

        tvPromptedAmount = (TextView) ViewUtils.find(rootView, R.id.tvPromptedAmount);

        insurancePlan = (EditTextWithFont) ViewUtils.find(rootView, R.id.insurancePlan);
        insurancePlan.setInputType(InputType.TYPE_NULL);
        // Defaults to the none label. Throughout the class, "no insurance" is detected by
        // comparing this text with that label, so a stored plan replaces it only when non-empty.
        insurancePlan.setText(R.string.none);
        insuranceMemberId = (EditText) ViewUtils.find(rootView, R.id.insuranceMemberId);
        etHolderFirstName = (EditText) ViewUtils.find(rootView, R.id.etHolderFirstName);
        etHolderLastName = (EditText) ViewUtils.find(rootView, R.id.etHolderLastName);
        etHolderBirthMonth = (EditText) ViewUtils.find(rootView, R.id.etHolderBirthMonth);
        etHolderBirthDay = (EditText) ViewUtils.find(rootView, R.id.etHolderBirthDay);
        etHolderBirthYear = (EditText) ViewUtils.find(rootView, R.id.etHolderBirthYear);
        TextInputLayout vInsuranceMemberContainer
                = (TextInputLayout) ViewUtils.find(rootView, R.id.vInsuranceMemberContainer);
        TextInputLayout vHolderFirstNameContainer
                = (TextInputLayout) ViewUtils.find(rootView, R.id.vHolderFirstNameContainer);
        TextInputLayout vHolderLastNameContainer
                = (TextInputLayout) ViewUtils.find(rootView, R.id.vHolderLastNameContainer);
        TextView birthDateTitle = (TextView) ViewUtils.find(rootView, R.id.birthDateTitle);
        vInsuranceMemberContainer.setHint(vInsuranceMemberContainer.getHint() + "*");
        vHolderFirstNameContainer.setHint(vHolderFirstNameContainer.getHint() + "*");
        vHolderLastNameContainer.setHint(vHolderLastNameContainer.getHint() + "*");
        birthDateTitle.setText(birthDateTitle.getText() + "*");
        rbgInsuranceHolder = (RadioGroup) ViewUtils.find(rootView, R.id.rbgInsuranceHolder);

        String insPlan = visit.getInsurancePlan();
        if (!TextUtils.isEmpty(insPlan)) {
            insurancePlan.setText(insPlan);
        }
        String insFirstName = visit.getInsuranceFirstName();
        if (!TextUtils.isEmpty(insFirstName)) {
            etHolderFirstName.setText(insFirstName);
        }
        String insLastName = visit.getInsuranceLastName();
        if (!TextUtils.isEmpty(insLastName)) {
            etHolderLastName.setText(insLastName);
        }
        // Splits the stored birth date into the day, month and year fields through DatePresenter.
        Date dateOfBirth = visit.getInsuranceBirthdate();
        if (dateOfBirth != null) {
            etHolderBirthDay.setText(DatePresenter.day(dateOfBirth.getTime()));
            etHolderBirthMonth.setText(DatePresenter.month(dateOfBirth.getTime()));
            etHolderBirthYear.setText(DatePresenter.year(dateOfBirth.getTime()));
        }
        // Restores the holder choice by matching the stored text, ignoring case, against each
        // radio button's label. The first match is checked; an unmatched value leaves the group as
        // laid out.
        String insuranceHolder = visit.getInsuranceHolder();
        if (!TextUtils.isEmpty(insuranceHolder)) {
            for (int i = 0; i < rbgInsuranceHolder.getChildCount(); i++) {
                View child = rbgInsuranceHolder.getChildAt(i);
                if (child instanceof RadioButton) {
                    String text = ((RadioButton) child).getText().toString();
                    if (insuranceHolder.equalsIgnoreCase(text)) {
                        rbgInsuranceHolder.check(child.getId());
                        break;
                    }
                }
            }
        }
        // Registered after the restore above, so restoring the choice neither writes back to Realm
        // nor reads insuranceMemberValidator, which stays null until onResume. Self hides the
        // other-holder section and needs only the member id; spouse or other shows it and needs
        // every insurance validator.
        rbgInsuranceHolder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View otherInsuranceHolder = ViewUtils.find(rootView, R.id.otherInsuranceHolder);
                if (checkedId == R.id.rbSelf) {
                    otherInsuranceHolder.setVisibility(View.GONE);
                    btnRecalculateCost.setEnabled(insuranceMemberValidator.isValid()
                            && couponValidator.isValid());
                } else {
                    btnRecalculateCost.setEnabled(ValidatorInput
                            .validateBriefly(insuranceValidators) && couponValidator.isValid());
                    otherInsuranceHolder.setVisibility(View.VISIBLE);
                }
                // The holder label chosen by getInsuranceHolder is stored on the Visit only while
                // it is still valid.
                if (realmHelper != null && visit != null && visit.isValid()) {
                    realmHelper.updateInsuranceHolder(visit, getInsuranceHolder(checkedId));
                }
            }
        });
        // Pairs each field with its separate hint label through ViewUtils.
        ViewUtils.bindTextToHint(street1EditText, street1Hint, true);
        ViewUtils.bindTextToHint(cityEditText, cityHint, true);
        ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);
        ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, true);
        ViewUtils.bindTextToHint(zipEditText, zipCodeHint, true);
        ViewUtils.bindTextToHint(fieldCardType, fieldCardTypeHint, true);
        ViewUtils.bindTextToHint(creditCardNumberEditText, creditCardNumberHint, true);
        ViewUtils.bindTextToHint(firstNameEditText, cardNameHint, true);
        ViewUtils.bindTextToHint(lastNameEditText, cardLastNameHint, true);
        ViewUtils.bindTextToHint(couponCode, couponFieldHint, true);

        fieldState.setOnClickListener(this);
        fieldCountry.setOnClickListener(this);
        fieldCardType.setOnClickListener(this);
        insurancePlan.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addressCheckBoxText.setOnClickListener(this);

        visit.isInsuranceEnabled();
        couponCodeContainer = ViewUtils.find(rootView, R.id.couponCodeContainer);
        vCreditCardInfo = ViewUtils.find(rootView, R.id.vCreditCardInfo);
        rgCoupon = (RadioGroup) ViewUtils.find(rootView, R.id.field_coupon);
        btnAddCoupon = (Button) ViewUtils.find(rootView, R.id.button_add_coupon);
        // The coupon hint gets the same required marker as the other fields.
        couponCode.setHint(getString(R.string.coupon) + "*");
        btnAddCoupon.setOnClickListener(this);
        // Leaving a non-empty coupon field applies the coupon. If a copay request is already
        // pending, the isRequestSent guard in updateCouponCode drops the call.
        couponCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String coupon = String.valueOf(couponCode.getText());
                if (!hasFocus && !TextUtils.isEmpty(coupon)) {
                    updateCouponCode(String.valueOf(coupon));
                }
            }
        });

        // Go, Done or Enter applies the coupon only while the button still reads add coupon, that
        // is, before a coupon is accepted, and only if the coupon validator passes. Returning
        // false leaves the key event unconsumed.
        couponCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && getString(R.string.add_coupon)
                        .equalsIgnoreCase(btnAddCoupon.getText().toString())) {
                    if (Validator.validate(couponValidator)) {
                        updateCouponCode(String.valueOf(couponCode.getText()));
                    }
                }
                return false;
            }
        });

        // Any coupon edit turns the add/remove button back to add and drops the check mark, so an
        // accepted coupon has to be applied again. With no plan, a valid coupon alone enables
        // recalculation; with a plan, the insurance fields must also pass and an insurance edit
        // must have happened since the last copay reply.
        changeWatcherCoupon = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.equals(insurancePlan.getText(), getString(R.string.none))) {
                    btnRecalculateCost.setEnabled(couponValidator.isValid());
                } else {
                    int checkedRadioButtonId = rbgInsuranceHolder.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == R.id.rbSelf) {
                        btnRecalculateCost.setEnabled(insuranceMemberValidator.isValid()
                                && couponValidator.isValid() && isInsuranceChanged);
                    } else {
                        btnRecalculateCost.setEnabled(ValidatorInput
                                .validateBriefly(insuranceValidators) && couponValidator.isValid()
                                && isInsuranceChanged);
                    }
                }
                btnAddCoupon.setText(R.string.add_coupon);
                couponCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        };

        // Once the month holds two characters, for example "07", focus jumps to the year field;
        // every month edit also refreshes the pay button.
        changeWatcherMonth = new ChangeWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() == 2) {
                    expirationDateYearEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        };

        setupActionBar(rootView);

        float coPay = visit.getCoPayAmount();
        String couponCodeStr = visit.getCouponCode();
        // A stored coupon means one was applied earlier. The radio is set to yes, and a synthetic
        // 200 copay reply carrying the stored amount goes to the normal handler, so the form shows
        // the accepted-coupon state without a network call. Without a coupon, only the amount text
        // is set.
        if (!TextUtils.isEmpty(couponCodeStr)) {
            couponCode.setText(couponCodeStr);
            canSetCoupon = false;
            rgCoupon.check(R.id.coupon_yes);
            canSetCoupon = true;
            couponCodeContainer.setVisibility(View.VISIBLE);
            CopayAmount copayAmount = new CopayAmount();
            copayAmount.setCopayAmount(coPay);
            CopayAmountResponse copayAmountResponse = new CopayAmountResponse(200,
                    copayAmount, null, null);
            onEventMainThread(copayAmountResponse);
        } else {
            setCopayTextAmount(coPay);
        }
        // Attached after the coupon restore above, so checking yes there runs neither the removal
        // nor the reveal logic of onCheckedChanged.
        rgCoupon.setOnCheckedChangeListener(this);
        btnBack.setOnClickListener(this);
        payButton.setOnClickListener(this);
        btnRecalculateCost.setOnClickListener(this);
        // Adds the text watchers before the payment restore below, so restoring fires them and
        // writes the same values back to the Payment.
        setupFocusChangeListeners(rootView);

        addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Copies the profile address into the form and locks those fields.
                // doNotChangeCheckedState stays set during the copies so the street, city and ZIP
                // watchers do not uncheck the box. State and country are saved directly because
                // their watchers do not save them, and the ZIP rules then follow the new country.
                if (isChecked) {
                    doNotChangeCheckedState = true;
                    street1EditText.setText(profile.getAddress1());
                    street2EditText.setText(profile.getAddress2());
                    cityEditText.setText(profile.getCity());
                    fieldState.setText(StatePresenter.getStateLongOrAsIs(profile.getStateInfo()));
                    fieldCountry.setText(profile.getCountry());
                    zipEditText.setText(profile.getZipCode());

                    street1EditText.setEnabled(false);
                    street2EditText.setEnabled(false);
                    cityEditText.setEnabled(false);
                    fieldState.setEnabled(false);
                    fieldCountry.setEnabled(false);
                    zipEditText.setEnabled(false);
                    doNotChangeCheckedState = false;
                    realmHelper.updatePaymentState(payment,
                            StatePresenter.getStateLongOrAsIs(profile.getStateInfo()));
                    realmHelper.updatePaymentCountry(payment, profile.getCountry());
                    setZipParams();
                } else {
                    street1EditText.setEnabled(true);
                    street2EditText.setEnabled(true);
                    cityEditText.setEnabled(true);
                    fieldState.setEnabled(true);
                    fieldCountry.setEnabled(true);
                    zipEditText.setEnabled(true);
                }
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentUseProfile(payment, isChecked);
                }
            }
        });

        // Fills the form from the stored Payment only on a fresh creation, not when restoring from
        // saved state. The checkbox is set last because the address watchers fired by these
        // setText calls uncheck it through checkPaymentReady. CVV and expiration are not filled
        // here.
        if (savedInstanceState == null && payment != null && payment.isValid()) {

            firstNameEditText.setText(payment.getFirstName());
            lastNameEditText.setText(payment.getLastName());
            String address1 = payment.getAddress1();
            street1EditText.setText(address1);
            street2EditText.setText(payment.getAddress2());
            String city = payment.getCity();
            cityEditText.setText(city);
            String zipCode = payment.getZipCode();
            zipEditText.setText(zipCode);
            fieldState.setText(StatePresenter.getStateLongOrAsIs(payment.getState()));
            fieldCountry.setText(payment.getCountry());
            fieldCardType.setText(payment.getCardType());
            String cardNumber = payment.getCardNumber();
            creditCardNumberEditText.setText(cardNumber);
            addressCheckBox.setChecked(payment.isUseProfileAddress());

            setZipParams();
        }

        return rootView;
    }

    /**
     * Checks only the insurance member id, and is also the first entry in insuranceValidators. It
     * is null until the first onResume.
     */
    private FullnessInputValidator insuranceMemberValidator;

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a new view, not on every resume, so validators and watchers are not
        // added twice.
        if (viewWasDestroyed) {
            viewWasDestroyed = false;

            // The coupon and month watchers are attached here rather than in onCreateView, so the
            // coupon text restored there does not reset the accepted-coupon state.
            couponCode.addTextChangedListener(changeWatcherCoupon);
            expirationDateMonthEditText.addTextChangedListener(changeWatcherMonth);

            // Card-form validators: a fullness check for each field, then format checks for card
            // number, CVV and expiration. Each reports through onFieldInvalid and onFieldValid to
            // its error label.
            Validator validator = new FullnessValidator(firstNameEditText,
                    (TextView) ViewUtils.find(rootView, R.id.field_first_name_error), this,
                    R.string.first_name, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(lastNameEditText,
                    (TextView) ViewUtils.find(rootView, R.id.field_last_name_error), this,
                    R.string.last_name, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(street1EditText,
                    (TextView) ViewUtils.find(rootView, R.id.street_one_error), this,
                    R.string.card_street1, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(cityEditText,
                    (TextView) ViewUtils.find(rootView, R.id.city_error), this,
                    R.string.city, R.string.profile_field_error);
            visitValidators.add(validator);

            stateValidator = new FullnessValidator(fieldState,
                    (TextView) ViewUtils.find(rootView, R.id.field_state_error), this,
                    R.string.state, R.string.profile_field_error);
            visitValidators.add(stateValidator);

            validator = new FullnessValidator(fieldCountry,
                    (TextView) ViewUtils.find(rootView, R.id.field_country_error), this,
                    R.string.country, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(fieldCardType,
                    (TextView) ViewUtils.find(rootView, R.id.field_credit_card_type_error), this,
                    R.string.card_type, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(creditCardNumberEditText,
                    (TextView) ViewUtils.find(rootView, R.id.field_card_number_error), this,
                    R.string.card_number, R.string.profile_field_error);
            visitValidators.add(validator);

            // Checks the number against the selected card type, with one message for Visa and one
            // for other types. It is kept in a field so that picking a new card type can re-check
            // it.
            creditCardNumberValidator = new CreditCardNumberValidator(
                    creditCardNumberEditText, fieldCardType,
                    (TextView) ViewUtils.find(rootView, R.id.field_card_number_error), this,
                    R.string.card_visa_error, R.string.card_other_error);
            visitValidators.add(creditCardNumberValidator);

            validator = new FullnessValidator(creditCardCodeEditText,
                    (TextView) ViewUtils.find(rootView, R.id.field_cvv_error), this,
                    R.string.card_code, R.string.profile_field_error);
            visitValidators.add(validator);

            // Like the number check, the CVV rule depends on the card type field.
            validator = new CVVValidator(creditCardCodeEditText, fieldCardType,
                    (TextView) ViewUtils.find(rootView, R.id.field_cvv_error), this,
                    R.string.card_cvv_error);
            visitValidators.add(validator);

            // Month and year share one expiration error label; their fullness, range and the two
            // combined month-year checks all write to it.
            validator = new FullnessValidator(expirationDateYearEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error), this,
                    R.string.card_date, R.string.profile_field_error);
            visitValidators.add(validator);

            validator = new FullnessValidator(expirationDateMonthEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error), this,
                    R.string.card_date, R.string.profile_field_error);
            visitValidators.add(validator);

            monthValidator = new MonthValidator(expirationDateMonthEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error), this,
                    R.string.profile_month_error);
            visitValidators.add(monthValidator);

            validator = new ExpirationYearValidator(expirationDateYearEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error), this,
                    R.string.card_year_error);
            visitValidators.add(validator);

            validator = new ExpirationYearMonthValidator(expirationDateMonthEditText,
                    expirationDateYearEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error), this,
                    R.string.card_expiration_error);
            visitValidators.add(validator);

            validator = new ExpirationMonthYearValidation(expirationDateMonthEditText,
                    expirationDateYearEditText,
                    (TextView) ViewUtils.find(rootView, R.id.credit_card_expiration_date_error),
                    this, R.string.card_expiration_error);
            visitValidators.add(validator);

            // The coupon validator also receives the yes/no radio group. Because it sits in
            // visitValidators, an invalid coupon blocks the pay button; it is also checked alone
            // when enabling recalculation.
            couponValidator = new CouponValidator(couponCode,
                    (TextView) ViewUtils.find(rootView, R.id.field_coupon_error), this,
                    R.string.coupon, R.string.profile_field_error, rgCoupon);
            visitValidators.add(couponValidator);
            // Insurance validators are not in visitValidators, so insurance errors only affect the
            // recalculate button. The three birth date validators share one container for their
            // messages.
            insuranceMemberValidator = new FullnessInputValidator(insuranceMemberId,
                    (TextInputLayout) ViewUtils.find(rootView, R.id.vInsuranceMemberContainer),
                    this, R.string.card_memberID, R.string.profile_field_error);

            insuranceValidators.add(insuranceMemberValidator);
            insuranceValidators.add(new FullnessInputValidator(etHolderFirstName,
                    (TextInputLayout) ViewUtils.find(rootView, R.id.vHolderFirstNameContainer),
                    this, R.string.first_name, R.string.profile_field_error));
            insuranceValidators.add(new FullnessInputValidator(etHolderLastName,
                    (TextInputLayout) ViewUtils.find(rootView, R.id.vHolderLastNameContainer),
                    this, R.string.last_name, R.string.profile_field_error));
            TextInputLayout vHolderBirthContainer = (TextInputLayout)
                    ViewUtils.find(rootView, R.id.vHolderBirthContainer);
            insuranceValidators.add(new MonthInputValidator(etHolderBirthMonth,
                    vHolderBirthContainer,
                    this, R.string.profile_month_error));
            insuranceValidators.add(new DayInputValidator(etHolderBirthDay, vHolderBirthContainer,
                    this, R.string.profile_day_error));
            insuranceValidators.add(new YearInputValidator(etHolderBirthYear, vHolderBirthContainer,
                    this, R.string.profile_year_error));

            // When no copay is due, the pay button is left to applyCopayAmount, which enables it
            // outright.
            if (visit.getCoPayAmount() > 0F) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
            // Creates the ZIP validator now if no earlier call did, so it joins the freshly built
            // visitValidators.
            setZipParams();
        }
    }

    /**
     * Adds text watchers only. Each card and address field writes through to the stored Payment
     * and refreshes the pay button. Each insurance field writes to the Visit, refreshes the
     * recalculate button and sets isInsuranceChanged.
     */
    void setupFocusChangeListeners(View rootView) {

        firstNameEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The Realm write and the pay button refresh happen only while the Payment exists
                // and is valid; otherwise the edit is not saved.
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentFirstName(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        lastNameEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentLastName(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        street1EditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A manual address edit unchecks the use-profile-address box unless the profile
                // copy itself is running.
                checkPaymentReady();
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentAddress1(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        street2EditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentAddress2(payment, s.toString());
                }
            }
        });
        // State, card type, insurance plan, CVV and year are not saved by their watchers; they
        // only refresh the pay button. State and card type are saved in onActivityResult.
        fieldState.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        });
        cityEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                checkPaymentReady();
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentCity(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        zipEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                checkPaymentReady();
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentZipCode(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        creditCardNumberEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (realmHelper != null && payment != null && payment.isValid()) {
                    realmHelper.updatePaymentCardNumber(payment, s.toString());
                    payButton.setEnabled(Validator.validateBriefly(visitValidators));
                }
            }
        });
        fieldCardType.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        });

        insurancePlan.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        });
        creditCardCodeEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        });
        expirationDateYearEditText.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                payButton.setEnabled(Validator.validateBriefly(visitValidators));
            }
        });
        // A self holder needs just the member id, other holders need every insurance validator,
        // and in both cases the coupon must be valid too.
        insuranceMemberId.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int checkedRadioButtonId = rbgInsuranceHolder.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.rbSelf) {
                    btnRecalculateCost.setEnabled(insuranceMemberValidator.isValid()
                            && couponValidator.isValid());
                } else {
                    btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators)
                            && couponValidator.isValid());
                }
                if (realmHelper != null && visit != null && visit.isValid()) {
                    realmHelper.updateInsuranceMemberId(visit, s.toString());
                }
                isInsuranceChanged = true;
            }
        });
        // The name and birth watchers check only insuranceValidators, without the coupon validator
        // that the member id watcher also requires.
        etHolderFirstName.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators));

                if (realmHelper != null && visit != null && visit.isValid()) {
                    realmHelper.updateInsuranceFirstName(visit, s.toString());
                }
                isInsuranceChanged = true;
            }
        });
        etHolderLastName.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators));

                if (realmHelper != null && visit != null && visit.isValid()) {
                    realmHelper.updateInsuranceLastName(visit, s.toString());
                }
                isInsuranceChanged = true;
            }
        });
        etHolderBirthDay.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators));

                if (realmHelper != null && visit != null && visit.isValid()) {
                    // Rebuilds the birth date from all three fields on each keystroke. The value
                    // stored for partial input is whatever ViewUtils.getDate returns.
                    Date date = ViewUtils.getDate(etHolderBirthMonth, etHolderBirthDay, etHolderBirthYear);
                    realmHelper.updateInsuranceBirthdate(visit, date);
                }
                isInsuranceChanged = true;
            }
        });
        etHolderBirthMonth.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators));

                if (realmHelper != null && visit != null && visit.isValid()) {
                    Date date = ViewUtils.getDate(etHolderBirthMonth, etHolderBirthDay, etHolderBirthYear);
                    realmHelper.updateInsuranceBirthdate(visit, date);
                }
                isInsuranceChanged = true;
            }
        });
        etHolderBirthYear.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators));

                if (realmHelper != null && visit != null && visit.isValid()) {
                    Date date = ViewUtils.getDate(etHolderBirthMonth, etHolderBirthDay, etHolderBirthYear);
                    realmHelper.updateInsuranceBirthdate(visit, date);
                }
                isInsuranceChanged = true;
            }
        });
    }

    /**
     * Unchecks the use-profile box on any street, city or ZIP change, except while
     * doNotChangeCheckedState marks the profile copy.
     */
    private void checkPaymentReady() {
        if (!doNotChangeCheckedState) {
            addressCheckBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Each picker first clears any shown notification through onFieldValid, then fetches its
        // list and opens a picker screen. The card type picker needs no fetch and receives the
        // current type.
        switch (v.getId()) {
            case R.id.field_state:
                onFieldValid();
                getStatesAndGo();
                break;
            case R.id.insurancePlan:
                onFieldValid();
                getInsurancePlansAndGo();
                break;
            case R.id.field_country:
                onFieldValid();
                getCountriesAndGo();
                break;
            case R.id.field_credit_card_type:
                onFieldValid();
                IntentUtils.dispatchPickCreditCardTypeIntent(this,
                        fieldCardType.getText().toString());
                break;
            case R.id.cancel_btn:
                isPayVisit = false;
                performCancelVisit();
                break;
            case R.id.btnBack:
                // With yes selected, a non-empty coupon and recalculation disabled (the state a
                // successful copay reply leaves), the coupon is removed on the server before
                // leaving, and removeCouponCode calls goBack itself. Offline, only the connection
                // notice shows.
                if (rgCoupon.getCheckedRadioButtonId() == R.id.coupon_yes && !btnRecalculateCost
                        .isEnabled() && !TextUtils.isEmpty(couponCode.getText())) {
                    if (Application.hasInetConnection()) {
                        removeCouponCode(true, true);
                    } else {
                        navigator.showInetNotification();
                    }
                } else {
                    goBack();
                }
                break;
            case R.id.pay_and_start:
                isPayVisit = true;
                gotoNextPage();
                break;
            // Sends the coupon only when yes is selected, otherwise an empty code;
            // updateCouponCode adds the insurance data in both cases.
            case R.id.btnRecalculateCost:
                String coupon = "";
                if (rgCoupon.getCheckedRadioButtonId() == R.id.coupon_yes) {
                    coupon = couponCode.getText().toString();
                }
                updateCouponCode(coupon);
                break;
            case R.id.address_checkbox_text:
                addressCheckBox.setChecked(!addressCheckBox.isChecked());
                break;
            case R.id.button_add_coupon:
                // The button label doubles as state. Add applies a validated coupon; any other
                // label removes it while keeping the coupon entry visible.
                if (getString(R.string.add_coupon).equalsIgnoreCase(btnAddCoupon.getText()
                        .toString())) {
                    if (Validator.validate(couponValidator)) {
                        updateCouponCode(String.valueOf(couponCode.getText()));
                    }
                } else {
                    removeCouponCode(true);
                }
                break;
        }
    }

    /**
     * Fetches the states for the country currently shown and opens the state picker with the
     * current country and state passed in. An empty or failed list shows an error instead.
     * Progress shown by getStates is hidden on any reply.
     */
    private void getStatesAndGo() {
        getStates(new BaseResponseHandler<StatesList>(webApi.gson, StatesList.class) {
            @Override
            public void onResponse(int statusCode, StatesList statesList,
                    ErrorResponse errorResponse, Throwable throwable) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && statesList != null
                        && statesList.getStatesList() != null && !statesList.getStatesList()
                        .isEmpty()) {

                    String state = fieldState.getText().toString();
                    String country = fieldCountry.getText().toString();
                    IntentUtils.dispatchPickStateIntent(CreditCardFragment.this, statesList.getStatesList(),
                            country, state);
                } else {
                    // The second argument is true when the status is 503 or 0.
                    navigator.showErrorNotification(errorResponse,
                            statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Same pattern as the state picker, with the current plan text passed to the insurance picker.
     */
    private void getInsurancePlansAndGo() {
        getInsurancePlans(new BaseResponseHandler<InsurancePlansList>(webApi.gson, InsurancePlansList.class) {
            @Override
            public void onResponse(int statusCode, InsurancePlansList insurancesList,
                    ErrorResponse errorResponse, Throwable throwable) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && insurancesList != null
                        && insurancesList.getInsurancesList() != null
                        && !insurancesList.getInsurancesList().isEmpty()) {

                    String insurance = insurancePlan.getText().toString();
                    IntentUtils.dispatchPickInsuranceIntent(CreditCardFragment.this,
                            insurancesList.getInsurancesList(), insurance);
                } else {
                    navigator.showErrorNotification(errorResponse,
                            statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Same pattern again for countries, passing the current country text.
     */
    private void getCountriesAndGo() {
        getCountries(new BaseResponseHandler<CountriesList>(webApi.gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList countriesList,
                    ErrorResponse errorResponse, Throwable throwable) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && countriesList != null
                        && countriesList.getCountriesList() != null && !countriesList
                        .getCountriesList().isEmpty()) {

                    String country = fieldCountry.getText().toString();
                    IntentUtils.dispatchPickCountryIntent(CreditCardFragment.this,
                            countriesList.getCountriesList(), country);
                } else {
                    navigator.showErrorNotification(errorResponse,
                            statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    private void getCountries(BaseResponseHandler<CountriesList> responseHandler) {

        // Shows progress only when a request is actually sent. Offline it shows the connection
        // notice, and the handler never runs.
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestCountriesList(profile.getUsername(), responseHandler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    private void getStates(BaseResponseHandler<StatesList> responseHandler) {

        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestStatesList(fieldCountry.getText().toString(), profile.getUsername(),
                    responseHandler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    private void getInsurancePlans(BaseResponseHandler<InsurancePlansList> responseHandler) {

        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            // The insurance list is requested for the visit's service line and the stored partner
            // id.
            webApi.requestInsuranceList(visit.getServiceLine(), preferences.getPartnerId(),
                    profile.getSsoToken(), responseHandler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Asks the server to remove this visit by intake id; the answer arrives as a SetVisitResponse
     * event. A RetryEvent repeats this call while isPayVisit is false.
     */
    public void performCancelVisit() {
        if (Application.hasInetConnection()) {
            showProgress(true);
            // Disables the cancel button while the request is running.
            cancelButton.setEnabled(false);

            VisitData visitData = new VisitData();
            visitData.setOperation("remove");
            visitData.setIntakeId(visit.getIntakeId());

            String username = profile.getUsername();
            String password = profile.getPassword();
            String id = preferences.getPartnerId();
            String ssoToken = profile.getSsoToken();

            webApi.requestSetVisit(username, password, id, ssoToken, visitData);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    @Override
    public void onDestroyView() {
        // Reverses onResume. The flag makes the next onResume rebuild validators, clearing
        // zipValidator makes setZipParams create one for the new list, and nulling couponCode
        // tells a pending removeCouponCode reply that the view is gone.
        viewWasDestroyed = true;
        Validator.dispose(visitValidators);
        insuranceValidators.clear();
        zipValidator = null;
        webApi.unsubscribe(this);
        couponCode.removeTextChangedListener(changeWatcherCoupon);
        expirationDateMonthEditText.removeTextChangedListener(changeWatcherMonth);
        changeWatcherCoupon = null;
        changeWatcherMonth = null;
        couponCode = null;
        showProgress(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Releases the Realm objects; handlers that may still run check them for null and validity
        // first.
        profile = null;
        visit = null;
        payment = null;

        super.onDestroy();
    }

    //endregion

    //region {Option Menu Methods}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the side bar instead of navigating up.
                navigator.openSideBar();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //endregion

    //region {Navigation Methods}

    private void gotoNextPage() {

        ViewUtils.hideKeyboard(activity);

        boolean isNetworkEnabled = Application.hasInetConnection();

        // Built once for either path; the insurance data is null when the plan field shows none.
        final InsuranceData insuranceData = getInsuranceData();

        final PaymentFreeData paymentFreeData = new PaymentFreeData(
                visit.getServiceLine(), preferences.getUserId(), profile.getUsername(),
                Application.getAppInstallId(), profile.getPassword(),
                profile.getSsoToken(), preferences.getPartnerId(), visit.getIntakeId(),
                visit.getCouponCode(), insuranceData);

        if (visit.getCoPayAmount() > 0F) { // payment data required
            // Full validation shows the errors and blocks the request when any card or address
            // field fails.
            if (Validator.validate(visitValidators)) {

                if (isNetworkEnabled) {
                    // An unparsable month or year is logged and sent as 0. A parsed year is offset
                    // by 2000, so "27" becomes 2027.
                    int month = 0;
                    try {
                        month = Integer.parseInt(expirationDateMonthEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        Logger.d("Illegal month format");
                    }

                    int year = 0;
                    try {
                        year = Integer.parseInt(expirationDateYearEditText.getText()
                                .toString()) + 2000;
                    } catch (NumberFormatException e) {
                        Logger.d("Illegal year format");
                    }

                    PaymentData paymentData = new PaymentData(
                            firstNameEditText.getText().toString(),
                            lastNameEditText.getText().toString(),
                            street1EditText.getText().toString(),
                            street2EditText.getText().toString(),
                            cityEditText.getText().toString(),
                            fieldState.getText().toString(), fieldCountry.getText().toString(),
                            zipEditText.getText().toString(), fieldCardType.getText().toString(),
                            creditCardNumberEditText.getText().toString(),
                            creditCardCodeEditText.getText().toString(), month, year,
                            paymentFreeData);
                    showProgress(true);
                    // The reply arrives as a PaymentResponse event; on success that handler
                    // fetches the visit again.
                    webApi.requestPay(paymentData);
                } else {
                    navigator.showInetNotification();
                }
            }
        } else {
            if (isNetworkEnabled) {
                showProgress(true);
                // With nothing to pay, the current coupon text is stored on the Visit and a free
                // start is requested; the reply arrives as a FreePayResponse event.
                realmHelper.updateVisitCouponCode(visit, couponCode.getText().toString());
                webApi.requestPayFree(paymentFreeData);
            } else {
                navigator.showInetNotification();
            }
        }
    }

    @Override
    protected void goBack() {
        // Hides the keyboard, then lets the navigator pick the previous step or the visit summary.
        ViewUtils.hideKeyboard(activity);
        navigator.goBackOrToVisitSummary();
    }

    //endregion

    //region {Activity Result Methods}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful picker results that carry data are handled. Each stores the picked text
        // in its field and, while the Realm object is valid, in the Visit or Payment.
        if (resultCode == Activity.RESULT_OK && data != null) {

            switch (requestCode) {

                case IntentUtils.REQUEST_INSURANCE:
                    String insurance = data
                            .getStringExtra("CURRENT_INSURANCE_PLAN_EXTRA");
                    if (!TextUtils.isEmpty(insurance)) {
                        insurancePlan.setText(insurance);
                        if (realmHelper != null && visit != null && visit.isValid()) {
                            realmHelper.updateInsurancePlan(visit, insurance);
                        }
                        View insuranceInfoSection = ViewUtils.find(rootView, R.id.insuranceInfoSection);
                        // Choosing none hides the insurance section, and also hides recalculation
                        // when no coupon is used. A real plan shows the section and enables
                        // recalculation by the same self/other rule as the holder radio group.
                        if (TextUtils.equals(insurance, getString(R.string.none))) {
                            insuranceInfoSection.setVisibility(View.GONE);
                            if (rgCoupon.getCheckedRadioButtonId() == R.id.coupon_no) {
                                btnRecalculateCost.setVisibility(View.GONE);
                            }
                        } else {
                            if (rbgInsuranceHolder.getCheckedRadioButtonId() == R.id.rbSelf) {
                                btnRecalculateCost.setEnabled(insuranceMemberValidator.isValid()
                                        && couponValidator.isValid());
                            } else {
                                btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators)
                                        && couponValidator.isValid());
                            }
                            btnRecalculateCost.setVisibility(View.VISIBLE);
                            insuranceInfoSection.setVisibility(View.VISIBLE);
                        }
                        // The pay button is refreshed for any picked plan.
                        payButton.setEnabled(Validator.validateBriefly(visitValidators));
                    }
                    break;
                case IntentUtils.REQUEST_COUNTRY:
                    String country = data.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");

                    // Applies only a country that differs from the current one. If the picker
                    // reports more than one state, the state is cleared for a new pick; otherwise
                    // the country name fills the state, as for a country reported with 0 or 1
                    // states or with no count extra.
                    if (!TextUtils.isEmpty(country) && !country
                            .equalsIgnoreCase(fieldCountry.getText().toString())) {

                        int statesCount = data
                                .getIntExtra("CURRENT_COUNTRY_STATES_NUM_EXTRA", 0);

                        fieldCountry.setText(country);
                        if (statesCount > 1) {
                            fieldState.setText("");
                        } else {
                            fieldState.setText(country);
                        }
                        if (realmHelper != null && payment != null && payment.isValid()) {
                            realmHelper.updatePaymentCountry(payment, country);
                        }

                        // Validates the state at once so an emptied state shows its error, then
                        // switches the ZIP rules to the new country.
                        Validator.validate(stateValidator);

                        setZipParams();
                    }
                    break;
                case IntentUtils.REQUEST_STATE:
                    final String stateInfo = data.getStringExtra("STATE_INFO_EXTRA");
                    if (!TextUtils.isEmpty(stateInfo)) {
                        fieldState.setText(stateInfo);
                        if (realmHelper != null && payment != null && payment.isValid()) {
                            realmHelper.updatePaymentState(payment, stateInfo);
                        }
                    }
                    break;
                case IntentUtils.REQUEST_CARD:
                    String cardInfo = data.getStringExtra("CC_TYPE_INFO_EXTRA");
                    if (!TextUtils.isEmpty(cardInfo)) {
                        fieldCardType.setText(cardInfo);
                        if (realmHelper != null && payment != null && payment.isValid()) {
                            realmHelper.updatePaymentCardType(payment, cardInfo);
                        }

                        // refresh cc number and cvv
                        creditCardNumberEditText.setText(creditCardNumberEditText.getText());
                        creditCardCodeEditText.setText(creditCardCodeEditText.getText());
                        Validator.validate(creditCardNumberValidator);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    private void setZipParams() {

        // Caps ZIP input at 10 characters, enough for a US ZIP+4 such as 12345-6789. US addresses
        // get the phone keypad; others get a text keyboard.
        zipEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        zipEditText.setInputType(isUsCountry() ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);

        // Creates the validator once per view and adds it to visitValidators; later calls only
        // switch its US rules.
        if (zipValidator == null) {
            zipValidator = new ZipCodeValidator(zipEditText, zipCodeError, this, isUsCountry(), true);
            visitValidators.add(zipValidator);
        } else {
            zipValidator.setUsCountry(isUsCountry());
        }
    }

    private boolean isUsCountry() {

        String country = fieldCountry.getText().toString();

        // Ignores case but matches only the code or the full name; any other spelling counts as
        // non-US.
        return country.equalsIgnoreCase("US")
                || country.equalsIgnoreCase("United States");
    }

    //region {BaseFragment Override}

    @Override
    public void showProgress(boolean show) {

        // Hides the keyboard on both show and hide. While progress shows, the call banner is
        // disabled and focus moves to the progress bar.
        ViewUtils.hideKeyboard(activity);

        if (navigator != null) {
            navigator.disableCallBanner(show);
        }

        if (progressbar != null) {
            progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                progressbar.requestFocus();
            }
        }
    }

    //endregion

    //region {Event Methods}

    @SuppressWarnings("unused")
    public void onEventMainThread(FreePayResponse response) {

        getFragmentManager();

        int statusCode = response.statusCode;
        // On success, fetches the visit again with the coupon stored on it, and GetVisitResponse
        // moves the wizard on. A 404 clears the stored visit and payment and returns to the start
        // screen; other failures hide progress and show the error.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            Visit visit = realmHelper.getVisit();
            String couponCode = visit != null ? visit.getCouponCode() : null;
            webApi.requestGetVisit(profile.getUsername(), profile.getPassword(),
                    preferences.getPartnerId(), profile.getSsoToken(), couponCode);
        } else {
            showProgress(false);
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                realmHelper.clearVisitAndPaymentData();
                navigator.showStartFragment();
                navigator.showErrorNotification(response.errorResponse);
            } else {
                navigator.showErrorNotification(response.errorResponse,
                        statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PaymentResponse response) {

        getFragmentManager();

        int statusCode = response.statusCode;
        // Handled exactly like a free-start reply.
        if (statusCode == HttpURLConnection.HTTP_OK) {

            Visit visit = realmHelper.getVisit();
            String couponCode = visit != null ? visit.getCouponCode() : null;
            webApi.requestGetVisit(profile.getUsername(), profile.getPassword(),
                    preferences.getPartnerId(), profile.getSsoToken(), couponCode);

        } else {
            showProgress(false);
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                realmHelper.clearVisitAndPaymentData();
                navigator.showStartFragment();
                navigator.showErrorNotification(response.errorResponse);
            } else {
                navigator.showErrorNotification(response.errorResponse,
                        statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CopayAmountResponse response) {
        final CopayAmount copayAmount = response.data;
        int statusCode = response.statusCode;
        // On success, applies the new amount, and with coupon yes selected marks the coupon as
        // accepted: check mark, remove label, field locked. Recalculation is then disabled until
        // the next insurance edit.
        if (statusCode == HttpURLConnection.HTTP_OK) {

            applyCopayAmount(copayAmount.getCopayAmount());
            if (rgCoupon.getCheckedRadioButtonId() == R.id.coupon_yes) {
                couponCode.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_mark,0);
                btnAddCoupon.setText(R.string.remove_coupon);
                couponCode.setEnabled(false);
            }
            isInsuranceChanged = false;
            btnRecalculateCost.setEnabled(isInsuranceChanged);
        } else {
            navigator.showErrorNotification(response.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }

        // Re-enables the add/remove button, which updateCouponCode disabled, only when the coupon
        // field has text. Progress and isRequestSent are reset whatever the status.
        if (!TextUtils.isEmpty(couponCode.getText())) {
            btnAddCoupon.setEnabled(true);
        }
        showProgress(false);
        isRequestSent = false;
    }

    /**
     * Saves the amount and the current coupon text, shows the amount, then picks one of two modes.
     * A positive amount shows the card form with the pay label, and pay is enabled only if the
     * card fields pass brief validation. Zero hides the card form, labels the button start visit
     * and enables it.
     */
    private void applyCopayAmount(float copayAmount) {
        if (visit != null && visit.isValid()) {
            realmHelper.updateVisitCoPayAmount(visit, copayAmount);
            realmHelper.updateVisitCouponCode(visit, couponCode.getText().toString());
        }
        setCopayTextAmount(copayAmount);
        if (copayAmount > 0F) { // payment info is needed
            refreshNextButtons(Validator.validateBriefly(visitValidators));
            vCreditCardInfo.setVisibility(View.VISIBLE);
            payButton.setText(getString(R.string.card_pay_button));
        } else {
            if (rgCoupon.getCheckedRadioButtonId() == R.id.coupon_yes) {
                couponCodeContainer.setVisibility(View.VISIBLE);
            }
            vCreditCardInfo.setVisibility(View.GONE);
            payButton.setText(WordUtils.capitalizeFully(getString(R.string.card_start_visit_button)));
            refreshNextButtons(true);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GetVisitResponse response) {
        VisitData visitData = response.data;
        int statusCode = response.statusCode;
        showProgress(false);
        if (statusCode == HttpURLConnection.HTTP_OK) {

            // A 200 without a body clears the stored data but still opens the visit wizard. With a
            // body, the intake id, copay, status and transaction id are copied onto the Visit.
            if (visitData == null) {
                realmHelper.clearVisitAndPaymentData();
            } else {
                realmHelper.updateVisitIntakeCoPayStatus(visit, visitData.getIntakeId(),
                        visitData.getCoPayAmount(), visitData.getStatus(),
                        visitData.getTransactionId());
            }

            navigator.gotoVisitWizard(true);
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            realmHelper.clearVisitAndPaymentData();
            navigator.showStartFragment();
            navigator.showErrorNotification(response.errorResponse);
        } else {
            navigator.showErrorNotification(response.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
        // Whatever the outcome, the add-coupon button is enabled and the card number and CVV
        // fields are made focusable.
        btnAddCoupon.setEnabled(true);
        creditCardCodeEditText.setFocusable(true);
        creditCardNumberEditText.setFocusable(true);
        creditCardCodeEditText.setFocusableInTouchMode(true);
        creditCardNumberEditText.setFocusableInTouchMode(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SetVisitResponse response) {
        showProgress(false);

        getFragmentManager();

        int statusCode = response.statusCode;
        // Handles the reply to the cancel request. A 200 without a body clears the data and goes
        // to start, a body updates the Visit and reopens the wizard, and a 404 clears the data,
        // goes to start and shows the error.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            SetVisitDataAttempt visitData = response.data;

            if (visitData == null) {
                realmHelper.clearVisitAndPaymentData();
                navigator.showStartFragment();
            } else {
                realmHelper.updateVisitIntakeCoPayStatus(visit,
                        visitData.getIntakeId(), visitData.getCoPayAmount(),
                        visitData.getStatus(), visitData.getTransactionId());
                navigator.gotoVisitWizard(true);
            }
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            realmHelper.clearVisitAndPaymentData();
            navigator.showStartFragment();
            navigator.showErrorNotification(response.errorResponse);
        } else {
            navigator.showErrorNotification(response.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
    }

    @Override
    public boolean onFieldInvalid(String message) {
        // A validator failure surfaces as a navigator notification; the method returns true in
        // every case.
        navigator.showNotification(message);
        return true;
    }

    @Override
    public void onFieldValid() {

        // Removes the notification only while getFragmentManager returns a manager.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            navigator.removeNotification();
        }
    }

    @Override
    public void onEventMainThread(RetryEvent ignored) {
        navigator.removeNotification();
        // Retries whichever request was last chosen, as recorded in isPayVisit.
        if (isPayVisit) {
            gotoNextPage();
        } else {
            performCancelVisit();
        }
    }
    //endregion

    private void setCopayTextAmount(float amount) {
        // The amount text is always set. The prompt line appears only for a positive amount; 0
        // hides it.
        String payAmount = StringUtils.moneyString(amount);
        copayAmount.setText(payAmount);
        if (amount > 0F) {
            tvPromptedAmount.setText(getString(R.string.card_title_amount, payAmount));
            tvPromptedAmount.setVisibility(View.VISIBLE);
        } else {
            tvPromptedAmount.setVisibility(View.GONE);
        }
    }

    //region {Private Methods}
    private void refreshNextButtons(boolean needEnable) {
        Logger.d("refreshNextButtons needEnable = " + needEnable);
        ViewUtils.hideKeyboard(activity);
        payButton.setEnabled(needEnable);
    }

    /**
     * Requests the copay with an empty coupon code through its own handler rather than the bus.
     * The outcome depends on the caller: from back, it stores the amount, clears the coupon and
     * leaves; if couponCode is null, it only updates the Visit; otherwise it resets the coupon
     * part of the form. isJustClearCoupon keeps the coupon entry open after the remove button,
     * while the no radio hides it and shows the card form.
     */
    private void removeCouponCode(final boolean isJustClearCoupon, final boolean isFromBack) {
        showProgress(true);
        btnAddCoupon.setEnabled(false);
        webApi.requestCopayAmount(profile.getSsoToken(), preferences.getPartnerId(),
                profile.getUsername(), profile.getPassword(), profile.getUserId(),
                visit.getServiceLine(), "",
                new SessionResponseHandler<CopayAmount>(webApi, CopayAmount.class) {
            @Override
            public void onResponse(int statusCode, CopayAmount data, ErrorResponse errorResponse, Throwable throwable) {
                // The SessionResponseHandler logic runs before the fragment's own handling.
                super.onResponse(statusCode, data, errorResponse, throwable);
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (isFromBack) {
                        realmHelper.updateVisitCoPayAmount(visit, data.getCopayAmount());
                        realmHelper.updateVisitCouponCode(visit, "");
                        goBack();
                    } else if (couponCode == null) {
                        if (visit != null && visit.isValid()) {
                            realmHelper.updateVisitCoPayAmount(visit, data.getCopayAmount());
                            realmHelper.updateVisitCouponCode(visit, "");
                        }
                    } else {
                        // applyCopayAmount stores the coupon text still in the field, so the
                        // coupon is cleared on the Visit afterwards. Its card form visibility is
                        // overridden just below.
                        applyCopayAmount(data.getCopayAmount());
                        couponCode.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        btnAddCoupon.setText(R.string.add_coupon);
                        if (!isJustClearCoupon) {
                            couponCodeContainer.setVisibility(View.GONE);
                            vCreditCardInfo.setVisibility(View.VISIBLE);
                        } else {
                            vCreditCardInfo.setVisibility(View.GONE);
                        }
                        realmHelper.updateVisitCouponCode(visit, "");
                        couponCode.setText("");
                        couponCode.setEnabled(true);
                        // With no plan chosen, the recalculate button is hidden once the coupon is
                        // gone.
                        if (TextUtils.equals(insurancePlan.getText(), getString(R.string.none))) {
                            btnRecalculateCost.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // If removal from the no radio fails, the radio is put back to yes;
                    // canSetCoupon is lowered so that check skips the reveal branch of
                    // onCheckedChanged.
                    if (!isJustClearCoupon) {
                        canSetCoupon = false;
                        rgCoupon.check(R.id.coupon_yes);
                        canSetCoupon = true;
                    }
                    navigator.showErrorNotification(errorResponse,
                            statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                    btnAddCoupon.setEnabled(true);
                }
            }
        });
    }

    private void removeCouponCode(boolean isJustClearCoupon) {
        // Shorthand for a removal that does not come from the back button.
        removeCouponCode(isJustClearCoupon, false);
    }

    private InsuranceData getInsuranceData() {
        InsuranceData insuranceData = null;
        // If the plan field shows the none label, null is returned and callers send no insurance
        // data.
        if (!TextUtils.equals(insurancePlan.getText(), getString(R.string.none))) {
            insuranceData = new InsuranceData();
            insuranceData.setMemberId(String.valueOf(insuranceMemberId.getText()));
            insuranceData.setFirstName(String.valueOf(etHolderFirstName.getText()));
            insuranceData.setLastName(String.valueOf(etHolderLastName.getText()));
            insuranceData.setInsurancePlan(String.valueOf(insurancePlan.getText()));
            insuranceData.setSelectedInsuranceHolder(getInsuranceHolder(rbgInsuranceHolder.getCheckedRadioButtonId()));
            Date birthDate = ViewUtils.getDate(etHolderBirthMonth, etHolderBirthDay, etHolderBirthYear);
            insuranceData.setBirthdate(birthDate);
        }
        return insuranceData;
    }

    private String getInsuranceHolder(int selectedId) {
        String insuranceHolder;
        // Any id other than other or spouse, including -1 when nothing is checked, maps to the
        // self label.
        switch (selectedId) {
            case R.id.rbOther:
                insuranceHolder = getString(R.string.card_insurance_other);
                break;
            case R.id.rbSpouse:
                insuranceHolder = getString(R.string.card_insurance_spouse);
                break;
            default:
                insuranceHolder = getString(R.string.card_insurance_self);
                break;
        }
        return insuranceHolder;
    }

    private void updateCouponCode(String coupon) {
        ViewUtils.hideKeyboard(activity);
        // The flag is set before progress is shown, so re-entrant calls, for example from the
        // coupon focus listener, are dropped until the CopayAmountResponse handler clears it.
        // Offline, it is cleared at once.
        if (!isRequestSent) {
            isRequestSent = true;
            if (Application.hasInetConnection()) {
                CopayAmountData copayAmountData = new CopayAmountData();
                copayAmountData.setServiceLine(visit.getServiceLine());
                copayAmountData.setCouponCode(coupon);
                final InsuranceData insuranceData = getInsuranceData();
                if (insuranceData != null) {
                    copayAmountData.setInsuranceModel(insuranceData);
                }
                btnAddCoupon.setEnabled(false);
                // The pay and add buttons stay disabled until the reply, which arrives as a
                // CopayAmountResponse event.
                refreshNextButtons(false);
                showProgress(true);
                webApi.requestCopayAmount(profile.getSsoToken(), preferences.getPartnerId(),
                        profile.getUsername(), profile.getPassword(),
                        profile.getUserId(), copayAmountData);
            } else {
                isRequestSent = false;
                navigator.showInetNotification();
            }
        }
    }
    //endregion

    @Override
    public String getSaveName() {
        return CREDIT_CARD_FRAGMENT;
    }

    //region {Interface Methods}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the coupon radio group uses this listener; the insurance holder group has its own.
        switch (checkedId) {
            case R.id.coupon_no:
                // Choosing no recomputes recalculation for the insurance fields alone and removes
                // the coupon through removeCouponCode(false). Offline, the radio is put back to
                // yes, which calls this method again for yes.
                if (Application.hasInetConnection()) {
                    if (!TextUtils.equals(insurancePlan.getText(), getString(R.string.none))) {
                        if (rbgInsuranceHolder.getCheckedRadioButtonId() == R.id.rbSelf) {
                            btnRecalculateCost.setEnabled(insuranceMemberValidator.isValid());
                        } else {
                            btnRecalculateCost.setEnabled(ValidatorInput
                                    .validateBriefly(insuranceValidators));
                        }
                    }
                    removeCouponCode(false);
                } else {
                    rgCoupon.check(R.id.coupon_yes);
                    navigator.showInetNotification();
                }
                break;
            case R.id.coupon_yes:
                // Yes reveals the coupon entry and the recalculate button and hides the card form
                // until a copay reply decides whether it is needed.
                if (canSetCoupon) {
                    couponCodeContainer.setVisibility(View.VISIBLE);
                    btnRecalculateCost.setEnabled(couponValidator.isValid());
                    btnRecalculateCost.setVisibility(View.VISIBLE);
                    vCreditCardInfo.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onSexChanged() {}

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // Reapplies the theme colors to inputs, radio buttons, buttons and the amount container,
        // looking views up from the current view.
        View rootView = getView();
        View rbYes = ViewUtils.find(rootView, R.id.coupon_yes);
        View rbNo = ViewUtils.find(rootView, R.id.coupon_no);
        View rbSelf = ViewUtils.find(rootView, R.id.rbSelf);
        View rbSpouse = ViewUtils.find(rootView, R.id.rbSpouse);
        View rbOther = ViewUtils.find(rootView, R.id.rbOther);
        View vAmountContainer = ViewUtils.find(rootView, R.id.vAmountContainer);
        ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);

        ViewUtils.setPrimaryColor(insuranceMemberId);
        ViewUtils.setPrimaryColor(etHolderFirstName);
        ViewUtils.setPrimaryColor(etHolderLastName);
        ViewUtils.setPrimaryColor(etHolderBirthMonth);
        ViewUtils.setPrimaryColor(etHolderBirthDay);
        ViewUtils.setPrimaryColor(etHolderBirthYear);
        ViewUtils.setPrimaryColor(couponCode);
        ViewUtils.setPrimaryColor(firstNameEditText);
        ViewUtils.setPrimaryColor(lastNameEditText);
        ViewUtils.setPrimaryColor(fieldCardType);
        ViewUtils.setPrimaryColor(creditCardNumberEditText);
        ViewUtils.setPrimaryColor(creditCardCodeEditText);
        ViewUtils.setPrimaryColor(expirationDateMonthEditText);
        ViewUtils.setPrimaryColor(street1EditText);
        ViewUtils.setPrimaryColor(street2EditText);
        ViewUtils.setPrimaryColor(insurancePlan);
        ViewUtils.setPrimaryColor(fieldCountry);
        ViewUtils.setPrimaryColor(fieldState);
        ViewUtils.setPrimaryColor(cityEditText);
        ViewUtils.setPrimaryColor(zipEditText);
        ViewUtils.setCheckBoxPrimaryColor(addressCheckBox);
        ViewUtils.setRadioButtonPrimaryColor(rbYes);
        ViewUtils.setRadioButtonPrimaryColor(rbNo);
        ViewUtils.setRadioButtonPrimaryColor(rbSelf);
        ViewUtils.setRadioButtonPrimaryColor(rbSpouse);
        ViewUtils.setRadioButtonPrimaryColor(rbOther);
        ViewUtils.setButtonPrimaryColor(btnAddCoupon, false);
        ViewUtils.setButtonPrimaryColor(cancelButton, false);
        ViewUtils.setButtonPrimaryColor(btnRecalculateCost, false);
        ViewUtils.setButtonFullPrimaryColor(btnBack);
        ViewUtils.setButtonAccentColor(payButton, true);
        ViewUtils.setPrimaryColor(vAmountContainer);
    }

    @Override
    public void onDateChanged(EditText editText) {
        // A reported date change counts as an insurance edit, with the coupon still required to be
        // valid for recalculation.
        btnRecalculateCost.setEnabled(ValidatorInput.validateBriefly(insuranceValidators)
                && couponValidator.isValid());
        isInsuranceChanged = true;
    }
    //endregion
}
