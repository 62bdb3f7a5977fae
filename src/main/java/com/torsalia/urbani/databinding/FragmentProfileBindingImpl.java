/*
 * Binds a Profile model to the profile form's text fields: twelve fields get its getter values,
 * and its birth date is split into day, month and year. The public constructor resolves 67 views
 * from the inflated layout, 54 of them through the static id table, and hands them typed to the
 * superclass. setProfile or setVariable then stores a Profile, sets dirty bit 0x1 and requests a
 * rebind. executeBindings later snapshots and clears mDirtyFlags under the object lock and writes
 * the derived strings into the views, so the dirty bits are the shared state every method
 * coordinates through.
 */
package com.torsalia.urbani.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;
import com.torsalia.urbani.presenter.DatePresenter;
import com.torsalia.urbani.presenter.StatePresenter;

/**
 * Binding with no observable local fields: the superclass gets a field count of 0 and
 * onFieldChange never reports a change. The views therefore refresh only when a new Profile
 * reference is set or everything is invalidated, not when values inside the current Profile
 * change.
 */
public class FragmentProfileBindingImpl extends FragmentProfileBinding  {

    /**
     * Null because this layout has no included sub-layouts for mapBindings to resolve.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps a view id to its slot in the bindings array; the table covers slots 13 to 66, and slots
     * below 13 are not in it.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each index here is unique and below the size 67 passed to mapBindings. Adding a view by
        // id means adding an entry, raising that size and extending the constructor's cast list at
        // the same slot.
        sViewsWithIds.put(R.id.scroller, 13);
        sViewsWithIds.put(R.id.refresher, 14);
        sViewsWithIds.put(R.id.scroller1, 15);
        sViewsWithIds.put(R.id.field_first_name_hint, 16);
        sViewsWithIds.put(R.id.field_first_name_error, 17);
        sViewsWithIds.put(R.id.field_last_name_hint, 18);
        sViewsWithIds.put(R.id.field_last_name_error, 19);
        sViewsWithIds.put(R.id.birthday_hint, 20);
        sViewsWithIds.put(R.id.birthday_error, 21);
        sViewsWithIds.put(R.id.sex_hint, 22);
        sViewsWithIds.put(R.id.field_sex, 23);
        sViewsWithIds.put(R.id.sex_male, 24);
        sViewsWithIds.put(R.id.sex_female, 25);
        sViewsWithIds.put(R.id.sex_error, 26);
        sViewsWithIds.put(R.id.field_address1_hint, 27);
        sViewsWithIds.put(R.id.field_address1_error, 28);
        sViewsWithIds.put(R.id.field_country_hint, 29);
        sViewsWithIds.put(R.id.field_country_error, 30);
        sViewsWithIds.put(R.id.field_state_hint, 31);
        sViewsWithIds.put(R.id.field_state_error, 32);
        sViewsWithIds.put(R.id.field_city_hint, 33);
        sViewsWithIds.put(R.id.field_city_error, 34);
        sViewsWithIds.put(R.id.field_zip_code_hint, 35);
        sViewsWithIds.put(R.id.field_zip_code_error, 36);
        sViewsWithIds.put(R.id.field_email_hint, 37);
        sViewsWithIds.put(R.id.field_email_error, 38);
        sViewsWithIds.put(R.id.ccpCellPhone, 39);
        sViewsWithIds.put(R.id.field_cell_phone, 40);
        sViewsWithIds.put(R.id.field_cell_phone_error, 41);
        sViewsWithIds.put(R.id.ccpHomePhone, 42);
        sViewsWithIds.put(R.id.field_home_phone, 43);
        sViewsWithIds.put(R.id.field_home_phone_error, 44);
        sViewsWithIds.put(R.id.preferencesSection, 45);
        sViewsWithIds.put(R.id.field_language_hint, 46);
        sViewsWithIds.put(R.id.field_language, 47);
        sViewsWithIds.put(R.id.field_language_error, 48);
        sViewsWithIds.put(R.id.foto_container, 49);
        sViewsWithIds.put(R.id.add_photo_icon, 50);
        sViewsWithIds.put(R.id.add_photo_hint, 51);
        sViewsWithIds.put(R.id.profile_foto, 52);
        sViewsWithIds.put(R.id.foto_decor_bg, 53);
        sViewsWithIds.put(R.id.photo_indicator, 54);
        sViewsWithIds.put(R.id.take_photo_actions, 55);
        sViewsWithIds.put(R.id.make_photo, 56);
        sViewsWithIds.put(R.id.choose_photo, 57);
        sViewsWithIds.put(R.id.remove_photo, 58);
        sViewsWithIds.put(R.id.remove_photo_action, 59);
        sViewsWithIds.put(R.id.progressbar, 60);
        sViewsWithIds.put(R.id.middle_notification, 61);
        sViewsWithIds.put(R.id.toolbar, 62);
        sViewsWithIds.put(R.id.nav_toggle_menu, 63);
        sViewsWithIds.put(R.id.bottom_bar_shadow, 64);
        sViewsWithIds.put(R.id.btn_confirm_prof, 65);
        sViewsWithIds.put(R.id.bottom_bar_photo_disable, 66);
    }

    /**
     * Builds the 67-slot view array once from the root and delegates. The private constructor's
     * casts depend on this slot order.
     */
    public FragmentProfileBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 67, sIncludes, sViewsWithIds));
    }
    private FragmentProfileBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observable fields and casts each slot to its view type; if the layout's view at
        // a slot changes type, construction fails here with ClassCastException.
        super(bindingComponent, root, 0
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[51]
            , (android.widget.ImageView) bindings[50]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[21]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[20]
            , (android.widget.LinearLayout) bindings[66]
            , (android.view.View) bindings[64]
            , (com.torsalia.urbani.gui.view.ButtonWithFont) bindings[65]
            , (com.hbb20.CountryCodePicker) bindings[39]
            , (com.hbb20.CountryCodePicker) bindings[42]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[57]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[6]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[28]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[27]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[7]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[40]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[41]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[10]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[34]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[33]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[8]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[30]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[29]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[4]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[12]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[38]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[37]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[1]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[17]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[16]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[43]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[44]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[47]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[48]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[46]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[2]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[19]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[18]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[3]
            , (android.widget.RadioGroup) bindings[23]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[9]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[32]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[31]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[5]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[11]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[36]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[35]
            , (android.widget.RelativeLayout) bindings[49]
            , (android.view.View) bindings[53]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[56]
            , (android.widget.FrameLayout) bindings[61]
            , (android.widget.ImageView) bindings[63]
            , (android.widget.ImageView) bindings[54]
            , (android.widget.LinearLayout) bindings[45]
            , (android.widget.ImageView) bindings[52]
            , (android.widget.FrameLayout) bindings[60]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[58]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[59]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[13]
            , (com.torsalia.urbani.gui.view.LockableScrollView) bindings[15]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[26]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[25]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[22]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[24]
            , (android.widget.LinearLayout) bindings[55]
            , (android.support.v7.widget.Toolbar) bindings[62]
            );
        // Clears the tags on the twelve bound inputs and the root, which mapBindings used to
        // locate them, so those views keep no leftover binding tag.
        this.fieldAddress1.setTag(null);
        this.fieldAddress2.setTag(null);
        this.fieldCity.setTag(null);
        this.fieldCountry.setTag(null);
        this.fieldDayNumber.setTag(null);
        this.fieldEmail.setTag(null);
        this.fieldFirstName.setTag(null);
        this.fieldLastName.setTag(null);
        this.fieldMonthNumber.setTag(null);
        this.fieldState.setTag(null);
        this.fieldYearField.setTag(null);
        this.fieldZipCode.setTag(null);
        this.root.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Schedules the first pass that fills the views; until it runs, the fields keep whatever
        // text the layout gave them.
        invalidateAll();
    }

    /**
     * Marks everything for refresh with bit 0x2, which executeBindings handles like a Profile
     * change through its 0x3 mask. It assigns rather than ORs, which also replaces the all-ones
     * initial value of mDirtyFlags.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True from any setter or invalidateAll call until the next executeBindings zeroes the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.profile is handled; a value of any other type fails the cast in setProfile. Any
     * other id returns false so the caller knows the variable was not set.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (BR.profile == variableId) {
                setProfile((com.torsalia.urbani.model.realm.Profile) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    /**
     * Stores the new Profile, null included, flags bit 0x1 and asks for a rebind; the views change
     * on the later executeBindings pass, not here.
     */
    @Override
    public void setProfile(@Nullable com.torsalia.urbani.model.realm.Profile Profile) {
        this.mProfile = Profile;
        synchronized(this) {
            // The lock guards mDirtyFlags, which executeBindings reads and clears under the same
            // lock.
            mDirtyFlags |= 0x1L;
        }
        // Tells property listeners on this binding that profile changed.
        notifyPropertyChanged(BR.profile);
        super.requestRebind();
    }

    /**
     * Returns false because no observable local fields exist to report changes for.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and zeroes the flags in one locked step, so a setProfile arriving during this
        // pass sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each value starts as null or false, so a null Profile, or a mask test that skips a read,
        // leaves the matching field empty.
        java.lang.String profileCity = null;
        java.lang.String profileAddress2 = null;
        java.lang.String profileEmail = null;
        java.lang.String profileZipCode = null;
        java.lang.String profileAddress1 = null;
        java.lang.String profileFirstName = null;
        java.lang.String profileLastName = null;
        java.lang.String profileCountry = null;
        java.lang.String profileStateInfo = null;
        boolean profileIsBirthSet = false;
        // Read once into a local so the whole pass works on one Profile.
        com.torsalia.urbani.model.realm.Profile profile = mProfile;
        java.lang.String profileStateInfoStateLongOrAsIsProfileStateInfo = null;
        java.lang.String profileBirthDateYearProfileBirthDate = null;
        java.lang.String profileBirthDateMonthProfileBirthDate = null;
        long profileBirthDate = 0;
        java.lang.String profileBirthDateDayProfileBirthDate = null;

        // Bit 0x1 (profile set) or 0x2 (invalidate all) calls for a full refresh.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null profile every getter is skipped, isBirthSet stays false, and all
                // twelve fields are later set to null.
                if (profile != null) {
                    // read profile.city
                    profileCity = profile.getCity();
                    // read profile.zipCode
                    profileZipCode = profile.getZipCode();
                    // read profile.email
                    profileEmail = profile.getEmail();
                    // read profile.firstName
                    profileFirstName = profile.getFirstName();
                    // read profile.isBirthSet()
                    profileIsBirthSet = profile.isBirthSet();
                    // read profile.lastName
                    profileLastName = profile.getLastName();
                    // read profile.country
                    profileCountry = profile.getCountry();
                    // read profile.address2
                    profileAddress2 = profile.getAddress2();
                    // read profile.stateInfo
                    profileStateInfo = profile.getStateInfo();
                    // read profile.address1
                    profileAddress1 = profile.getAddress1();
                }
            // Derives per-pass bits from isBirthSet: 0x8, 0x20 and 0x80 request day, month and
            // year, while 0x4, 0x10 and 0x40 mark the not-set case and are never tested below.
            if((dirtyFlags & 0x3L) != 0) {
                if(profileIsBirthSet) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
            }

                // read StatePresenter.getStateLongOrAsIs(profile.stateInfo)
                profileStateInfoStateLongOrAsIsProfileStateInfo = StatePresenter.getStateLongOrAsIs(profileStateInfo);
        }
        // 0xa8 is 0x80 | 0x20 | 0x8. Example: a profile with a birth date gives 0x1 | 0xa8 = 0xa9,
        // so the date is read and split; without one the flags are 0x1 | 0x54 = 0x55, and 0x55 &
        // 0xa8 is 0, so the date strings stay null.
        if ((dirtyFlags & 0xa8L) != 0) {

                // Those bits are set only after isBirthSet returned true, which needs a non-null
                // profile, so this block runs only with a profile present.
                if (profile != null) {
                    // read profile.getBirthDate()
                    profileBirthDate = profile.getBirthDate();
                }
            // Each date part is computed only when its own bit is set; in this code the three bits
            // are always set together.
            if ((dirtyFlags & 0x80L) != 0) {

                    // read DatePresenter.year(profile.birthDate)
                    profileBirthDateYearProfileBirthDate = DatePresenter.year(profileBirthDate);
            }
            if ((dirtyFlags & 0x20L) != 0) {

                    // read DatePresenter.month(profile.birthDate)
                    profileBirthDateMonthProfileBirthDate = DatePresenter.month(profileBirthDate);
            }
            if ((dirtyFlags & 0x8L) != 0) {

                    // read DatePresenter.day(profile.birthDate)
                    profileBirthDateDayProfileBirthDate = DatePresenter.day(profileBirthDate);
            }
        }
        // Keeps the split date parts when the birth date is set and uses null otherwise, so a
        // profile without a birth date empties the day, month and year fields.
        if ((dirtyFlags & 0x3L) != 0) {

                // read profile.isBirthSet() ? DatePresenter.day(profile.birthDate) : null
                profileBirthDateDayProfileBirthDate = (profileIsBirthSet) ? profileBirthDateDayProfileBirthDate : null;
                // read profile.isBirthSet() ? DatePresenter.month(profile.birthDate) : null
                profileBirthDateMonthProfileBirthDate = (profileIsBirthSet) ? profileBirthDateMonthProfileBirthDate : null;
                // read profile.isBirthSet() ? DatePresenter.year(profile.birthDate) : null
                profileBirthDateYearProfileBirthDate = (profileIsBirthSet) ? profileBirthDateYearProfileBirthDate : null;
        }
        // Writes all twelve fields on every full refresh, nulls included, so text left from an
        // earlier Profile is replaced.
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldAddress1, profileAddress1);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldAddress2, profileAddress2);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldCity, profileCity);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldCountry, profileCountry);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldDayNumber, profileBirthDateDayProfileBirthDate);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldEmail, profileEmail);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldFirstName, profileFirstName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldLastName, profileLastName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldMonthNumber, profileBirthDateMonthProfileBirthDate);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldState, profileStateInfoStateLongOrAsIsProfileStateInfo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldYearField, profileBirthDateYearProfileBirthDate);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.fieldZipCode, profileZipCode);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
