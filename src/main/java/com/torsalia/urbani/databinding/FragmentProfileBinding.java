/*
 * Declares the typed binding for the fragment_profile layout: one public final reference for each
 * listed view, plus a bindable Profile variable. A concrete subclass passes the views to the
 * protected constructor and implements setProfile, while this class provides the getter and the
 * static factories. The inflate overloads inflate the layout through DataBindingUtil and cast the
 * result, and the bind overloads wrap a view that was already inflated from that layout. Overloads
 * without a DataBindingComponent pass DataBindingUtil.getDefaultComponent() instead, so the two
 * forms differ only in which component reaches the binding.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.realm.Profile;

/**
 * Abstract because setProfile has no body here; callers obtain a concrete instance through inflate
 * or bind, since the constructor is protected.
 */
public abstract class FragmentProfileBinding extends ViewDataBinding {
    // views
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont addPhotoHint;
    @NonNull
    public final android.widget.ImageView addPhotoIcon;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont birthdayError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont birthdayHint;
    /**
     * bottomBarPhotoDisable, preferencesSection, removePhoto and takePhotoActions are
     * LinearLayouts, so children can be added to or hidden within them directly.
     */
    @NonNull
    public final android.widget.LinearLayout bottomBarPhotoDisable;
    /**
     * bottomBarShadow is typed as a plain View, so only View methods are available on it without a
     * cast.
     */
    @NonNull
    public final android.view.View bottomBarShadow;
    @NonNull
    public final com.torsalia.urbani.gui.view.ButtonWithFont btnConfirmProf;
    /**
     * ccpCellPhone and ccpHomePhone are CountryCodePicker views from the hbb20 library, next to
     * the phone inputs fieldCellPhone and fieldHomePhone.
     */
    @NonNull
    public final com.hbb20.CountryCodePicker ccpCellPhone;
    @NonNull
    public final com.hbb20.CountryCodePicker ccpHomePhone;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont choosePhoto;
    /**
     * Most text inputs come with a matching Error and Hint text view, for example fieldAddress1
     * with fieldAddress1Error and fieldAddress1Hint; fieldAddress2 has neither, and the two phone
     * inputs have only an Error view.
     */
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldAddress1;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldAddress1Error;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldAddress1Hint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldAddress2;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldCellPhone;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldCellPhoneError;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldCity;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldCityError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldCityHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldCountry;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldCountryError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldCountryHint;
    /**
     * fieldDayNumber, fieldMonthNumber and fieldYearField have no Error or Hint fields of their
     * own; birthdayError and birthdayHint are the only fields with that prefix.
     */
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldDayNumber;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldEmail;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldEmailError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldEmailHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldFirstName;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldFirstNameError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldFirstNameHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldHomePhone;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldHomePhoneError;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldLanguage;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldLanguageError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldLanguageHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldLastName;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldLastNameError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldLastNameHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldMonthNumber;
    /**
     * fieldSex is a RadioGroup, while sexMale and sexFemale below are RadioButtonWithFont views
     * and sexError and sexHint are text views.
     */
    @NonNull
    public final android.widget.RadioGroup fieldSex;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldState;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldStateError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldStateHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldYearField;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont fieldZipCode;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldZipCodeError;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont fieldZipCodeHint;
    /**
     * fotoContainer is a RelativeLayout and fotoDecorBg a plain View, so child placement inside
     * the container follows RelativeLayout rules.
     */
    @NonNull
    public final android.widget.RelativeLayout fotoContainer;
    @NonNull
    public final android.view.View fotoDecorBg;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont makePhoto;
    /**
     * middleNotification and progressbar are FrameLayouts, so whatever they display is set inside
     * them rather than through a dedicated widget type.
     */
    @NonNull
    public final android.widget.FrameLayout middleNotification;
    @NonNull
    public final android.widget.ImageView navToggleMenu;
    @NonNull
    public final android.widget.ImageView photoIndicator;
    @NonNull
    public final android.widget.LinearLayout preferencesSection;
    @NonNull
    public final android.widget.ImageView profileFoto;
    @NonNull
    public final android.widget.FrameLayout progressbar;
    /**
     * The three container fields differ in type: refresher is a SwipeRefreshLayout, scroller a
     * FrameLayout and scroller1 a LockableScrollView, so choose the field by its type, not by its
     * name.
     */
    @NonNull
    public final android.support.v4.widget.SwipeRefreshLayout refresher;
    @NonNull
    public final android.widget.LinearLayout removePhoto;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont removePhotoAction;
    /**
     * This field takes the name root, which is why the constructor names the layout root root_;
     * root_ goes to the superclass, and this field holds the ARelativeLayout.
     */
    @NonNull
    public final com.torsalia.urbani.gui.view.ARelativeLayout root;
    @NonNull
    public final android.widget.FrameLayout scroller;
    @NonNull
    public final com.torsalia.urbani.gui.view.LockableScrollView scroller1;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont sexError;
    @NonNull
    public final com.torsalia.urbani.gui.view.RadioButtonWithFont sexFemale;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont sexHint;
    @NonNull
    public final com.torsalia.urbani.gui.view.RadioButtonWithFont sexMale;
    @NonNull
    public final android.widget.LinearLayout takePhotoActions;
    /**
     * toolbar is the support v7 Toolbar class, not the platform android.widget.Toolbar.
     */
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    @Bindable
    protected Profile mProfile;

    /**
     * Takes the views in the same order as the fields above and stores each one as given, with no
     * null checks. localFieldCount is passed straight to ViewDataBinding. mProfile is not set
     * here, so getProfile returns null until something assigns it.
     */
    protected FragmentProfileBinding(android.databinding.DataBindingComponent bindingComponent, View root_, int localFieldCount
        , com.torsalia.urbani.gui.view.TextViewWithFont addPhotoHint
        , android.widget.ImageView addPhotoIcon
        , com.torsalia.urbani.gui.view.TextViewWithFont birthdayError
        , com.torsalia.urbani.gui.view.TextViewWithFont birthdayHint
        , android.widget.LinearLayout bottomBarPhotoDisable
        , android.view.View bottomBarShadow
        , com.torsalia.urbani.gui.view.ButtonWithFont btnConfirmProf
        , com.hbb20.CountryCodePicker ccpCellPhone
        , com.hbb20.CountryCodePicker ccpHomePhone
        , com.torsalia.urbani.gui.view.TextViewWithFont choosePhoto
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldAddress1
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldAddress1Error
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldAddress1Hint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldAddress2
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldCellPhone
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldCellPhoneError
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldCity
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldCityError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldCityHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldCountry
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldCountryError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldCountryHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldDayNumber
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldEmail
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldEmailError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldEmailHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldFirstName
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldFirstNameError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldFirstNameHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldHomePhone
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldHomePhoneError
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldLanguage
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldLanguageError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldLanguageHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldLastName
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldLastNameError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldLastNameHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldMonthNumber
        , android.widget.RadioGroup fieldSex
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldState
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldStateError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldStateHint
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldYearField
        , com.torsalia.urbani.gui.view.EditTextWithFont fieldZipCode
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldZipCodeError
        , com.torsalia.urbani.gui.view.TextViewWithFont fieldZipCodeHint
        , android.widget.RelativeLayout fotoContainer
        , android.view.View fotoDecorBg
        , com.torsalia.urbani.gui.view.TextViewWithFont makePhoto
        , android.widget.FrameLayout middleNotification
        , android.widget.ImageView navToggleMenu
        , android.widget.ImageView photoIndicator
        , android.widget.LinearLayout preferencesSection
        , android.widget.ImageView profileFoto
        , android.widget.FrameLayout progressbar
        , android.support.v4.widget.SwipeRefreshLayout refresher
        , android.widget.LinearLayout removePhoto
        , com.torsalia.urbani.gui.view.TextViewWithFont removePhotoAction
        , com.torsalia.urbani.gui.view.ARelativeLayout root
        , android.widget.FrameLayout scroller
        , com.torsalia.urbani.gui.view.LockableScrollView scroller1
        , com.torsalia.urbani.gui.view.TextViewWithFont sexError
        , com.torsalia.urbani.gui.view.RadioButtonWithFont sexFemale
        , com.torsalia.urbani.gui.view.TextViewWithFont sexHint
        , com.torsalia.urbani.gui.view.RadioButtonWithFont sexMale
        , android.widget.LinearLayout takePhotoActions
        , android.support.v7.widget.Toolbar toolbar
        ) {
        // Java requires this call to come first; it hands the layout root and the field count to
        // ViewDataBinding before any view field is assigned.
        super(bindingComponent, root_, localFieldCount);
        this.addPhotoHint = addPhotoHint;
        this.addPhotoIcon = addPhotoIcon;
        this.birthdayError = birthdayError;
        this.birthdayHint = birthdayHint;
        this.bottomBarPhotoDisable = bottomBarPhotoDisable;
        this.bottomBarShadow = bottomBarShadow;
        this.btnConfirmProf = btnConfirmProf;
        this.ccpCellPhone = ccpCellPhone;
        this.ccpHomePhone = ccpHomePhone;
        this.choosePhoto = choosePhoto;
        this.fieldAddress1 = fieldAddress1;
        this.fieldAddress1Error = fieldAddress1Error;
        this.fieldAddress1Hint = fieldAddress1Hint;
        this.fieldAddress2 = fieldAddress2;
        this.fieldCellPhone = fieldCellPhone;
        this.fieldCellPhoneError = fieldCellPhoneError;
        this.fieldCity = fieldCity;
        this.fieldCityError = fieldCityError;
        this.fieldCityHint = fieldCityHint;
        this.fieldCountry = fieldCountry;
        this.fieldCountryError = fieldCountryError;
        this.fieldCountryHint = fieldCountryHint;
        this.fieldDayNumber = fieldDayNumber;
        this.fieldEmail = fieldEmail;
        this.fieldEmailError = fieldEmailError;
        this.fieldEmailHint = fieldEmailHint;
        this.fieldFirstName = fieldFirstName;
        this.fieldFirstNameError = fieldFirstNameError;
        this.fieldFirstNameHint = fieldFirstNameHint;
        this.fieldHomePhone = fieldHomePhone;
        this.fieldHomePhoneError = fieldHomePhoneError;
        this.fieldLanguage = fieldLanguage;
        this.fieldLanguageError = fieldLanguageError;
        this.fieldLanguageHint = fieldLanguageHint;
        this.fieldLastName = fieldLastName;
        this.fieldLastNameError = fieldLastNameError;
        this.fieldLastNameHint = fieldLastNameHint;
        this.fieldMonthNumber = fieldMonthNumber;
        this.fieldSex = fieldSex;
        this.fieldState = fieldState;
        this.fieldStateError = fieldStateError;
        this.fieldStateHint = fieldStateHint;
        this.fieldYearField = fieldYearField;
        this.fieldZipCode = fieldZipCode;
        this.fieldZipCodeError = fieldZipCodeError;
        this.fieldZipCodeHint = fieldZipCodeHint;
        this.fotoContainer = fotoContainer;
        this.fotoDecorBg = fotoDecorBg;
        this.makePhoto = makePhoto;
        this.middleNotification = middleNotification;
        this.navToggleMenu = navToggleMenu;
        this.photoIndicator = photoIndicator;
        this.preferencesSection = preferencesSection;
        this.profileFoto = profileFoto;
        this.progressbar = progressbar;
        this.refresher = refresher;
        this.removePhoto = removePhoto;
        this.removePhotoAction = removePhotoAction;
        // Assigns the ARelativeLayout parameter, not root_, which has already gone to the
        // superclass.
        this.root = root;
        this.scroller = scroller;
        this.scroller1 = scroller1;
        this.sexError = sexError;
        this.sexFemale = sexFemale;
        this.sexHint = sexHint;
        this.sexMale = sexMale;
        this.takePhotoActions = takePhotoActions;
        this.toolbar = toolbar;
    }
    /**
     * Only declared here; how a new profile marks views for rebinding is left to the concrete
     * subclass.
     */
    public abstract void setProfile(@Nullable Profile profile);
    @Nullable
    public Profile getProfile() {
        return mProfile;
    }
    /**
     * Inflates fragment_profile using the default component; with attachToRoot true the new view
     * is added to root, and with false root only supplies layout parameters.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * The cast holds because DataBindingUtil returns the binding mapped to
     * R.layout.fragment_profile; the annotation allows bindingComponent to be null.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (FragmentProfileBinding)android.databinding.DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_profile, root, attachToRoot, bindingComponent);
    }
    /**
     * Inflates without a parent, so the root view gets no layout parameters from a container until
     * it is added to one.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Same as the four-argument form with root null and attachToRoot false.
        return (FragmentProfileBinding)android.databinding.DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_profile, null, false, bindingComponent);
    }
    /**
     * Wraps a view that was already inflated from fragment_profile, using the default component.
     */
    public static FragmentProfileBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentProfileBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Delegates to ViewDataBinding.bind with the layout id, so the view must be the root of a
        // fragment_profile layout for the cast to hold.
        return (FragmentProfileBinding)bind(bindingComponent, view, R.layout.fragment_profile);
    }
}
