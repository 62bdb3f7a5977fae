/*
 * Walks the user through a six-page medical-history form (medications, allergies, own conditions,
 * family conditions, surgeries, then height, weight, smoking and alcohol) and submits it to the
 * web API. The pager adapter builds each page from the catalogue of choices (medicalList) and the
 * saved answers (medicalHistoryData) passed in the arguments, and tears it down with a matching
 * dispose method. onNext validates the visible page and copies its answers into medicalHistoryData
 * before advancing; on the last page it sends the request, and onEventMainThread stores the data
 * and navigates on HTTP 200. Listeners set isChanged, which onBackPressed and onNavigationChange
 * use to offer saving first. A save chosen from that dialog waits in saveAndRunOnAllowInMenu until
 * a successful response runs it, and isBlackwell() picks the request type and whether smoking,
 * alcohol and kilogram fields appear.
 */
package com.torsalia.urbani.gui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.adapter.MedicalHistoryListAdapter;
import com.torsalia.urbani.bus.UpdateMedicalHistoryVisibilityEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.gui.view.RadioButtonWithFont;
import com.torsalia.urbani.model.json.MedicalHistoryData;
import com.torsalia.urbani.model.json.MedicalHistoryDataPhoenix;
import com.torsalia.urbani.model.json.MedicalHistoryRequestData;
import com.torsalia.urbani.model.json.MedicalHistoryRequestDataPhoenix;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.ValidatorInput;
import com.torsalia.urbani.web.bus.SetMedicalHistoryResponse;
import com.tech.freak.wizardpager.ui.StepPagerStrip;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment handles several callbacks itself. It is the click listener for Next and Back and
 * the invalid-field listener for every validator it creates. It is also the item-action listener
 * of all four list adapters, so those callbacks arrive in onClick, onFieldInvalid, onFieldValid
 * and onItemChecked.
 */
@SuppressWarnings("deprecation")
public final class MedicalHistoryFragment extends BaseFragment implements
        View.OnClickListener, OnInvalidFieldListener,
        MedicalHistoryListAdapter.OnItemActionInterface {

    public static final String MEDICAL_HISTORY_FRAGMENT = "MedicalHistoryFragment";

    /**
     * Argument keys read in onCreate: the catalogue of selectable answers and the previously saved
     * history.
     */
    public static final String MEDICAL_LIST = "MEDICAL_LIST";
    public static final String MEDICAL_HISTORY = "MEDICAL_HISTORY";

    /**
     * Number of pager positions. The step strip is given one step fewer, because position 0 has no
     * strip marker (see onPageSelected).
     */
    private final int PAGE_COUNT = 6;

    /**
     * Conversion factor shared by both weight converters; 70 kg times 2.20462 is 154.32, rounded
     * to 154 lb.
     */
    public static double POUNDS_PER_KILOGRAM = 2.20462;
    /**
     * Upper bound forced onto the weekly smoking amount while the user types.
     */
    public static final int SMOKER_COUNT_MAX = 10000;

    private Button btnNext;
    private View btnBack;
    /**
     * This and the next four fields hold views of the medications page and the body page, because
     * onNext reads them after the page was built. Each is reassigned whenever its page is
     * instantiated again.
     */
    private RadioGroup medicationsRadioGroup;
    private EditText etMedications;
    private EditText etSmokerAmount;
    private RadioGroup smokerRadioGroup;
    private RadioGroup alcoholRadioGroup;

    /**
     * One adapter per list page. Each is created only when medicalList is present, and onNext
     * reads the checked rows of the one for the current page.
     */
    private MedicalHistoryListAdapter conditionsListAdapter;
    private MedicalHistoryListAdapter conditionsBioListAdapter;
    private MedicalHistoryListAdapter surgeriesListAdapter;
    private MedicalHistoryListAdapter allergiesListAdapter;

    /**
     * Required-field check on the feet box. It is kept outside validatorsHeightWeight and run next
     * to it in onNext.
     */
    private FullnessValidator validatorsHeightFeet;

    private LayoutInflater layoutInflater;

    /**
     * The answers being edited. Radio listeners and onNext write into it, sendMedicalData posts
     * it, and a 200 response persists it. When arguments exist, onCreate replaces it with the
     * MEDICAL_HISTORY argument.
     */
    private MedicalHistoryData medicalHistoryData = new MedicalHistoryData();
    private ViewPager.OnPageChangeListener pageChangeListener;
    private StepPagerStrip stepPagerStrip;
    /**
     * Validators for the body page. They are refilled each time that page is built and emptied
     * when it is destroyed, so they always point at the live views.
     */
    private final ArrayList<ValidatorInput> validatorsHeightWeight = new ArrayList<ValidatorInput>();
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Catalogue of choices and special labels. When it is null the pages are built without
     * adapters, listeners or validators, and onNext skips every check and copy.
     */
    private MedicalList medicalList;
    /**
     * Set by any edit, radio toggle or list toggle; it gates the unsaved-changes dialog in
     * onBackPressed and onNavigationChange.
     */
    private boolean isChanged;
    /**
     * Re-entry guard for the unit-conversion watchers. While one watcher writes into another
     * field, the watchers of the fields it touches see the flag set and return, which stops the
     * fields from rewriting each other endlessly.
     */
    private boolean isCalculating;
    /**
     * Action to run after a successful save started from the unsaved-changes dialog. A Next press,
     * a new navigation or a failed response clears it, and so does running it once.
     */
    private Runnable saveAndRunOnAllowInMenu;

    private Profile profile;
    /**
     * Validators for the two conditional text boxes; onNext runs each only when the matching Yes
     * is checked.
     */
    private FullnessInputValidator validatorMedications;
    private FullnessInputValidator validatorSmokerAmount;

    /**
     * Prefix of the tag each page receives, so onNext and sendMedicalData can find the live page
     * for a position with findViewWithTag.
     */
    private static final String VIEW_PAGER_TAG = "VIEW_PAGER_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = realmHelper.getProfile();

        final Bundle args = getArguments();
        if (args != null) {
            medicalList = args.getParcelable(MEDICAL_LIST);
            medicalHistoryData = args.getParcelable(MEDICAL_HISTORY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and removed in onDestroyView, bracketing the lifetime of the view.
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_medical_history,
                container, false);
        layoutInflater = LayoutInflater.from(activity);
        stepPagerStrip = ViewUtils.find(rootView,R.id.stepPagerStrip);
        // Five strip steps for six pages: position 0 maps to step -1 and position p to step p-1.
        stepPagerStrip.setPageCount(PAGE_COUNT - 1);

        btnNext = ViewUtils.find(rootView, R.id.btnNext);
        btnBack = ViewUtils.find(rootView, R.id.btnBack);
        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        viewPager = ViewUtils.find(rootView,R.id.viewPager);

        // Builds pages on demand through the init methods and removes them through the matching
        // dispose methods, keyed by position.
        pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getItemPosition(final Object object) {
                // POSITION_NONE makes every notifyDataSetChanged, as called from updateViewColors,
                // destroy and rebuild all live pages. They are then re-created from
                // medicalHistoryData and the current colours.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                ViewGroup layout = null;
                // Pager positions: 0 medications, 1 allergies, 2 conditions, 3 family conditions,
                // 4 surgeries, 5 height, weight, smoking and alcohol, 6 files. onNext validates and
                // saves by these same position numbers, so reordering cases here means reordering
                // the branches there too.
                switch (position) {
                    case 0:
                        layout = initMedicationsPage(collection);
                        break;
                    case 1:
                        layout = initAllergiesPage(collection);
                        break;
                    case 2:
                        layout = initConditionsPage(collection, getString(R.string.medical_conditions));
                        break;
                    case 3:
                        layout = initFamilyConditionsPage(collection, getString(R.string.medical_conditions_family));
                        break;
                    case 4:
                        layout = initSurgeriesPage(collection);
                        break;
                    case 5:
                        layout = initBodyAndHabitsPage(collection);
                        break;
                    case 6:
                        layout = initFilesPage(collection);
                        break;
                }
                if (layout != null) {
                    // This tag is how onNext later finds this page among the pager's children.
                    layout.setTag(VIEW_PAGER_TAG + position);

                    collection.addView(layout);
                }
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {

                switch (position) {
                    case 0:
                        disposeMedicationsPage((View) view);
                        break;
                    case 1:
                        disposeAllergiesPage((View) view);
                        break;
                    // Positions 2 and 3 inflate the same layout, so both are cleared by
                    // disposeConditionsListPage.
                    case 2:
                        disposeConditionsListPage((View) view);
                        break;
                    case 3:
                        disposeConditionsListPage((View) view);
                        break;
                    case 4:
                        disposeSurgeriesPage((View) view);
                        break;
                    case 5:
                        disposeBodyAndHabitsPage((View) view);
                        break;
                    case 6:
                        disposeFilesPage((View) view);
                        break;
                }

                collection.removeView((View) view);
            }
        };
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(final int i) {
            }

            @Override
            public void onPageScrolled(final int arg0, final float arg1,
                                       final int arg2) {
                // do nothing
            }

            @Override
            public void onPageSelected(final int position) {
                // Maps pager position to strip step: position 3 highlights step 2, and position 0
                // highlights none (-1).
                if (position > 0) {
                    stepPagerStrip.setCurrentPage(position - 1);
                } else {
                    stepPagerStrip.setCurrentPage(-1);
                }
                // Back is hidden on the first page. On the last page Next reads Save, the label
                // onNext checks before sending. Every other page restores the Next label and shows
                // both buttons.
                if (position == 0) {
                    btnBack.setVisibility(View.INVISIBLE);
                } else if (position == pagerAdapter.getCount() - 1) {
                    btnNext.setText(R.string.save);
                } else {
                    btnNext.setText(R.string.next);
                    btnBack.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);

        setupActionBar(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If preferences mark the medical history as hidden, a toast explains and the user is sent
        // to the start screen instead of the form.
        if(preferences.isMedicalHistoryHidden()){
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            navigator.showStartFragment();
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the bus subscription and page listener set up in onCreateView.
        webApi.unsubscribe(this);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        profile = null;
        medicalHistoryData = null;
        super.onDestroy();
    }

    /**
     * Detaches the radio listener so the discarded page no longer writes into medicalHistoryData.
     */
    private void disposeMedicationsPage(View rootView) {
        RadioGroup rgMedications = ViewUtils.find(rootView, R.id.field_medications);
        rgMedications.setOnCheckedChangeListener(null);
    }

    /**
     * Clears each row's checkbox listener before dropping the rows, so removed rows fire no
     * further checked-change callbacks.
     */
    private void disposeAllergiesPage(View rootView) {
        LinearLayout allergiesContainer = ViewUtils.find(rootView, R.id.allergiesList);

        for (int i = 0; i < allergiesContainer.getChildCount(); i++) {
            View view = allergiesContainer.getChildAt(i);
            CheckBox cb = ViewUtils.find(view, R.id.checkbox);
            cb.setOnCheckedChangeListener(null);
        }
        allergiesContainer.removeAllViews();
    }

    private void disposeBodyAndHabitsPage(View rootView) {
        // Drops the height and weight validators with the page they point at. initBodyAndHabitsPage
        // adds fresh ones.
        validatorsHeightWeight.clear();
    }

    /**
     * Shared by the conditions and family-conditions pages, which use the same layout and list id.
     */
    private void disposeConditionsListPage(View rootView) {
        LinearLayout conditionsContainer = ViewUtils.find(rootView, R.id.conditionsList);

        for (int i = 0; i < conditionsContainer.getChildCount(); i++) {
            View view = conditionsContainer.getChildAt(i);
            CheckBox cb = ViewUtils.find(view, R.id.checkbox);
            cb.setOnCheckedChangeListener(null);
        }
        conditionsContainer.removeAllViews();
    }

    /**
     * Same teardown as the other list pages, applied to the surgeries list.
     */
    private void disposeSurgeriesPage(View rootView) {
        LinearLayout surgeriesContainer = ViewUtils.find(rootView, R.id.surgeriesList);

        for (int i = 0; i < surgeriesContainer.getChildCount(); i++) {
            View view = surgeriesContainer.getChildAt(i);
            CheckBox cb = ViewUtils.find(view, R.id.checkbox);
            cb.setOnCheckedChangeListener(null);
        }
        surgeriesContainer.removeAllViews();
    }

    /**
     * Detaches the add button and every row's delete button before the rows are removed.
     */
    private void disposeFilesPage(View rootView) {
        LinearLayout filesContainer = ViewUtils.find(rootView, R.id.filesList);
        Button addButton = ViewUtils.find(rootView, R.id.btnAddFile);

        addButton.setOnClickListener(null);
        for (int i = 0; i < filesContainer.getChildCount(); i++) {
            View view = filesContainer.getChildAt(i);
            ImageButton btnDelete = ViewUtils.find(view, R.id.btnDeleteFile);
            btnDelete.setOnClickListener(null);
        }
        filesContainer.removeAllViews();
    }

    /**
     * Builds page 0. The "*" appended to the hint marks the question as required.
     */
    private ViewGroup initMedicationsPage(ViewGroup rootView) {
        final ViewGroup layout = (ViewGroup) layoutInflater.inflate(
                R.layout.fragment_medical_history_page1, rootView, false);
        TextView medicationHint = ViewUtils.find(layout, R.id.taking_medications_hint);
        medicationHint.setText(medicationHint.getText() + "*");

        final TextInputLayout vMedicationsContainer = ViewUtils.find(layout, R.id.vMedicationsContainer);
        ViewUtils.find(layout, R.id.vSmokerContainer);

        etMedications = ViewUtils.find(layout, R.id.etMedications);
        medicationsRadioGroup = ViewUtils.find(layout, R.id.field_medications);

        if (medicalList != null) {

            // Radio labels come from the catalogue's special yes and no strings; nullSafe turns a
            // missing label into an empty one.
            if (medicalList.getSpecial() != null) {
                final String optionNo = StringUtils.nullSafe(medicalList.getSpecial().getNo());
                final String optionYes = StringUtils.nullSafe(medicalList.getSpecial().getYes());

                final RadioButtonWithFont rbYes = (RadioButtonWithFont) medicationsRadioGroup.findViewById(R.id.medications_yes);
                final RadioButtonWithFont rbNo = (RadioButtonWithFont) medicationsRadioGroup.findViewById(R.id.medications_no);

                rbYes.setText(optionYes);
                rbNo.setText(optionNo);
            }

            // Restores the saved answer before any listener is attached, so this check and setText
            // do not set isChanged. The comparison ignores case, so "Yes" and "YES" both select
            // Yes. Any other value, null included, selects No and hides the text box.
            if (TextUtils.equals("yes", StringUtils.nullSafe(medicalHistoryData.getTakingMedications()).toLowerCase())) {
                if (!medicalHistoryData.getMedicationsList().isEmpty()) {
                    etMedications.setText(StringUtils.toTrimmedSpannable(medicalHistoryData.getMedicationsList()));
                }
                medicationsRadioGroup.check(R.id.medications_yes);
                vMedicationsContainer.setVisibility(View.VISIBLE);
            } else {
                medicationsRadioGroup.check(R.id.medications_no);
                vMedicationsContainer.setVisibility(View.GONE);
            }

            // Any edit of the medications text counts as an unsaved change. The text itself
            // reaches medicalHistoryData only in onNext or sendMedicalData.
            etMedications.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    isChanged = true;
                }
            });

            medicationsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Stores the choice at once and refills the box from saved data when switching
                    // to a non-empty Yes. The box is shown only for Yes.
                    medicalHistoryData.setTakingMedications((checkedId == R.id.medications_yes) ? "yes" : "no");
                    if (checkedId == R.id.medications_yes && !medicalHistoryData.getMedicationsList().isEmpty()) {
                        etMedications.setText(StringUtils.toTrimmedSpannable(medicalHistoryData.getMedicationsList()));
                    }
                    vMedicationsContainer.setVisibility((checkedId == R.id.medications_yes) ? View.VISIBLE : View.GONE);
                    isChanged = true;
                }
            });

            // Created only with a catalogue. onNext uses it under the same condition and only when
            // Yes is checked.
            validatorMedications = new FullnessInputValidator(etMedications, vMedicationsContainer,
                    this, R.string.medications, R.string.profile_field_error);
        }

        ViewUtils.setPrimaryColor(etMedications);

        View rbYes = ViewUtils.find(layout, R.id.medications_yes);
        View rbNo = ViewUtils.find(layout, R.id.medications_no);
        ViewUtils.setRadioButtonPrimaryColor(rbYes);
        ViewUtils.setRadioButtonPrimaryColor(rbNo);

        return layout;
    }

    /**
     * Builds page 1, a checkbox list of catalogue allergies plus any the user adds through the
     * search box. Saved catalogue picks and saved user additions both start selected.
     */
    private ViewGroup initAllergiesPage(ViewGroup rootView) {
        final ViewGroup layout = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_medical_history_page2,
                        rootView, false);

        final LinearLayout vHiddenContainer = ViewUtils
                .find(layout, R.id.vHiddenContainer);

        final LinearLayout allergiesContainer = ViewUtils.find(layout, R.id.allergiesList);
        final FilteredSearchView fsViews = ViewUtils.find(layout, R.id.searchView);
        final EditText search = fsViews.getSearchField();

        TextView allergiesListHint = ViewUtils.find(layout, R.id.allergies_section_hint);
        allergiesListHint.setText(allergiesListHint.getText() + "*");

        if (medicalList != null) {
            // The catalogue's "none" label is handed to the adapter; without a special section it
            // is the empty string.
            String none = "";
            if (medicalList.getSpecial() != null) {
                none = medicalList.getSpecial().getNone();
            }

            allergiesListAdapter = new MedicalHistoryListAdapter(activity,
                    allergiesContainer, search, none);

            // The vHiddenContainer is hidden while the search box has focus. When focus is lost,
            // the slide transition starts before the container is shown again, because
            // beginDelayedTransition must come before the visibility change to animate it.
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        TransitionManager.beginDelayedTransition(vHiddenContainer, new Slide(Gravity.TOP));
                    }
                    vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });

            // These are new lists, so appending user additions below leaves the catalogue's own
            // lists unchanged.
            final List<String> allergies = new ArrayList<String>();
            final List<String> allergiesSelected = new ArrayList<String>();

            allergies.addAll(medicalList.getAllergies());
            allergiesSelected.addAll(medicalHistoryData.getAllergies());
            allergiesSelected.addAll(medicalHistoryData.getAllergiesOther());

            fsViews.setOnClickListener(new FilteredSearchView.OnClickListener() {
                @Override
                public void onAddClick(String text) {
                    if (!TextUtils.isEmpty(text)) {
                        boolean isAlreadyContains = false;

                        navigator.removeNotification();
                        for (final String a : allergies) {
                            if (TextUtils.equals(a, text)) {
                                isAlreadyContains = true;
                                break;
                            }
                        }

                        if (!isAlreadyContains) {
                            allergiesListAdapter.addSelectedItem(text);
                            allergies.add(text);
                        }

                    }
                    ViewUtils.hideKeyboard(activity);
                }
            });

            // Rows are built from the full list and the selected strings. Each toggle then reaches
            // onItemChecked on this fragment.
            allergiesListAdapter.setListItems(allergies, allergiesSelected);
            allergiesListAdapter.setOnItemActionInterface(this);
        }

        return layout;
    }

    /**
     * Turns feet and inches text into whole centimetres, with empty or null parts counting as 0.
     * Inches of 12 or more are carried into feet and written back into both boxes: feet "5" and
     * inches "14" become "6" and "2", giving 2.54*2 + 30.48*6 = 187.96, truncated to "187". A
     * result of 0 returns "". The callers hold isCalculating during the write-back, so the box
     * watchers skip it.
     */
    public static String convertFeetandInchesToCentimeter(EditText etFeets, EditText etInches, String feets, String inches) {
        double heightFeets, heightInches;
        heightFeets = 0;
        heightInches = 0;
        double centimeters;
        int h = 0;

        try {
            if (feets != null && feets.trim().length() != 0)
                heightFeets = Double.parseDouble(feets);

            if (inches != null && inches.trim().length() != 0)
                heightInches = Double.parseDouble(inches);

            h = (int) (heightInches / 12);
            if (h > 0) {
                heightFeets = heightFeets + h;
                heightInches = heightInches % 12;
                etFeets.setText(String.valueOf((int) heightFeets));
                etInches.setText(String.valueOf((int) heightInches));
                etInches.setSelection(etInches.getText().length());
            }
        } catch (NumberFormatException e) {
            Logger.d(e);
        }


        centimeters = 2.54 * heightInches + 30.48 * heightFeets;
        h = (int) centimeters;

        return h > 0 ? String.valueOf(h) : "";
    }

    /**
     * Inches part of a centimetre height, rounded. For 180: floor(180/30.48) is 5 feet and
     * round(70.87 - 60) is 11, so the result is "11". When rounding reaches 12, as for 182
     * (round(71.65 - 60) = 12), it wraps to 0 and returns "", while convertCentimeterToHeightFeet
     * reports 6. Empty text gives "", and the text must parse as a double.
     */
    public static String convertCentimeterToHeightInches(String centimetersText) {
        int h = 0;
        if (!TextUtils.isEmpty(centimetersText)) {

            double centimeters = Double.parseDouble(centimetersText);
            int feet = (int) Math.floor(centimeters / 30.48);
            h = (int) Math.round(centimeters / 2.54 - (double) feet * 12);
            int extraFeet = h / 12;
            if (extraFeet > 0) {
                h = h % 12;
            }
        }
        return h > 0 ? String.valueOf(h) : "";
    }

    /**
     * Kilograms text to whole pounds, rounded: "70" gives 154.32 and returns "154". Empty input or
     * a result of 0 or less returns "".
     */
    public static String convertKilosToPounds(String kilos) {
        int w = 0;
        if (!TextUtils.isEmpty(kilos)) {
            double kilograms = Double.parseDouble(kilos);
            w = (int) Math.round(POUNDS_PER_KILOGRAM * kilograms);
        }
        return w > 0 ? String.valueOf(w) : "";
    }

    /**
     * Pounds text to whole kilograms, rounded: "154" gives 69.85 and returns "70". Pounds are the
     * finer unit, so "155" also returns "70".
     */
    public static String convertPoundsToKilos(String pounds) {
        int w = 0;
        if (!TextUtils.isEmpty(pounds)) {
            double poundsValue = Double.parseDouble(pounds);
            w = (int) Math.round(poundsValue / POUNDS_PER_KILOGRAM);
        }
        return w > 0 ? String.valueOf(w) : "";
    }

    /**
     * Feet part of a centimetre height, carrying a foot when the rounded inches reach 12. For 182,
     * floor(5.97) is 5 and the inches round to 12, so the result is "6".
     */
    public static String convertCentimeterToHeightFeet(String centimetersText) {
        int feet = 0;
        if (!TextUtils.isEmpty(centimetersText)) {

            double centimeters = Double.parseDouble(centimetersText);
            feet = (int) Math.floor(centimeters / 30.48);
            int h = (int) Math.round(centimeters / 2.54 - (double) feet * 12);
            // Here extraFeet can only be 0 or 1, because the rounded leftover never exceeds 12.
            int extraFeet = h / 12;
            if (extraFeet > 0) {
                feet += extraFeet;
            }
        }
        return feet > 0 ? String.valueOf(feet) : "";
    }


    /**
     * Builds page 5 with height in feet and inches and in centimetres, and weight in pounds.
     * Kilograms and the smoking and alcohol questions appear only when isBlackwell() is true.
     */
    private ViewGroup initBodyAndHabitsPage(ViewGroup rootView) {
        final ViewGroup layout = (ViewGroup) layoutInflater.inflate(
                R.layout.fragment_medical_history_page3, rootView, false);

        TextView enterHintText = ViewUtils.find(layout, R.id.enter_height_weight);
        enterHintText.setText(enterHintText.getText() + "*");

        final EditText etFeets = ViewUtils.find(layout, R.id.etFeets);
        final EditText etInches = ViewUtils.find(layout, R.id.etInches);

        final EditText etCentimeters = ViewUtils.find(layout, R.id.tvHeight);
        final EditText etWeightPounds = ViewUtils.find(layout, R.id.tvWeightPounds);
        final EditText etWeightKilos = ViewUtils.find(layout, R.id.tvWeightKilos);

        final TextInputLayout tvHeightError = ViewUtils.find(layout, R.id.tvHeightError);
        final TextView tvHeightErrorFeets = ViewUtils.find(layout, R.id.feet_inches_error);

        final TextInputLayout tvWeightPoundsError = ViewUtils.find(layout, R.id.tvWeightPoundsError);
        final TextInputLayout tvWeightKilosError = ViewUtils.find(layout, R.id.tvWeighKilosError);

        final TextInputLayout vSmokerContainer = ViewUtils.find(layout, R.id.vSmokerContainer);
        etSmokerAmount = ViewUtils.find(layout, R.id.etSmokerAmount);
        smokerRadioGroup = ViewUtils.find(layout, R.id.field_smoker);
        alcoholRadioGroup = ViewUtils.find(layout, R.id.field_alcohol);


        // Inside this block every saved value is written into its view before any watcher or radio
        // listener is attached. Restoring them therefore triggers no conversion and no isChanged.
        if (medicalList != null) {
            if (medicalList.getSpecial() != null) {
                final String optionNo = StringUtils.nullSafe(medicalList.getSpecial().getNo());
                final String optionYes = StringUtils.nullSafe(medicalList.getSpecial().getYes());
                final String alcoholNotnow = StringUtils.nullSafe(medicalList.getSpecial().getNotNow());

                /*Smoker*/

                final RadioButtonWithFont rbYes = (RadioButtonWithFont) smokerRadioGroup.findViewById(R.id.smoker_yes);
                final RadioButtonWithFont rbNo = (RadioButtonWithFont) smokerRadioGroup.findViewById(R.id.smoker_no);

                rbYes.setText(optionYes);
                rbNo.setText(optionNo);
                /*Alcohol*/

                final RadioButtonWithFont al_rbYes = (RadioButtonWithFont) alcoholRadioGroup.findViewById(R.id.alcohol_yes);
                final RadioButtonWithFont al_rbNo = (RadioButtonWithFont) alcoholRadioGroup.findViewById(R.id.alcohol_no);
                final RadioButtonWithFont al_rbnotnow = (RadioButtonWithFont) alcoholRadioGroup.findViewById(R.id.alcohol_notnow);

                al_rbYes.setText(optionYes);
                al_rbNo.setText(optionNo);
                al_rbnotnow.setText(alcoholNotnow);
            }

            // Smoking restores like medications. A case-insensitive "yes" reveals the amount box
            // and shows the saved weekly amount when it is positive; anything else checks No.
            if (TextUtils.equals("yes", StringUtils.nullSafe(medicalHistoryData.getCurrentSmoker()).toLowerCase())) {
                if (medicalHistoryData.getSmokeWeeklyAmount() > 0) {
                    etSmokerAmount.setText(String.valueOf(medicalHistoryData.getSmokeWeeklyAmount()));
                }
                vSmokerContainer.setVisibility(View.VISIBLE);
                smokerRadioGroup.check(R.id.smoker_yes);
            } else {
                smokerRadioGroup.check(R.id.smoker_no);
            }

            // Alcohol has three states. Any saved value other than "yes" or "notnow" (any case),
            // null included, shows No.
            if (TextUtils.equals("yes", StringUtils.nullSafe(medicalHistoryData.getAlcoholConsumption()).toLowerCase())) {
                alcoholRadioGroup.check(R.id.alcohol_yes);
            } else if (TextUtils.equals("notnow", StringUtils.nullSafe(medicalHistoryData.getAlcoholConsumption()).toLowerCase())) {
                alcoholRadioGroup.check(R.id.alcohol_notnow);
            } else {
                alcoholRadioGroup.check(R.id.alcohol_no);
            }

            // Stored measurements of zero or below are shown as blank boxes rather than "0".
            String feets = "";
            if (medicalHistoryData.getHeightFeet() > 0) {
                feets = String.valueOf(medicalHistoryData.getHeightFeet());
            }
            etFeets.setText(feets);

            String inches = "";
            if (medicalHistoryData.getHeightInches() > 0) {
                inches = String.valueOf(medicalHistoryData.getHeightInches());
            }
            etInches.setText(inches);

            String centimeters = "";
            if (medicalHistoryData.getHeightCentimetres() > 0) {
                centimeters = String.valueOf(medicalHistoryData.getHeightCentimetres());
            }
            etCentimeters.setText(centimeters);

            String pounds = "";
            if (medicalHistoryData.getWeightPounds() > 0) {
                pounds = String.valueOf(medicalHistoryData.getWeightPounds());
            }
            etWeightPounds.setText(pounds);

            String kilos = "";
            if (medicalHistoryData.getWeightKilos() > 0d) {
                kilos = String.valueOf(medicalHistoryData.getWeightKilos());
            }
            etWeightKilos.setText(kilos);

            etFeets.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Entering feet text moves focus to the inches box, except when the change
                    // came from a conversion.
                    if (!isCalculating && s.length() > 0) {
                        etInches.requestFocus();
                    }

                    // Feet or inches edits recompute centimetres. With the flag set, the
                    // centimetres watcher ignores this write, and so do the feet and inches
                    // watchers when the converter writes back. Feet "5" with blank inches gives
                    // centimetres "152".
                    if (!isCalculating) {
                        isCalculating = true;
                        etCentimeters.setText(convertFeetandInchesToCentimeter(etFeets, etInches, s.toString(), etInches.getText().toString()));
                        isCalculating = false;
                    }
                }
            });

            etInches.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isCalculating) {
                        isCalculating = true;
                        etCentimeters.setText(convertFeetandInchesToCentimeter(etFeets, etInches, etFeets.getText().toString(), s.toString()));
                        isCalculating = false;
                    }
                }
            });

            etCentimeters.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isCalculating) {
                        isCalculating = true;
                        // A centimetre edit splits into feet and inches; "180" shows 5 and 11.
                        etFeets.setText(convertCentimeterToHeightFeet(s.toString()));
                        etInches.setText(convertCentimeterToHeightInches(s.toString()));
                        isCalculating = false;
                    }
                }
            });
            // Cleared before refilling so a rebuilt page leaves no validators bound to the views
            // of the page it replaced.
            validatorsHeightWeight.clear();
            if (isBlackwell()) {
                // Kilos and pounds mirror each other only when isBlackwell() is true. Otherwise
                // the kilos box is hidden and nothing fills it.
                etWeightKilos.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!isCalculating) {
                            isCalculating = true;
                            etWeightPounds.setText(convertKilosToPounds(s.toString()));
                            isCalculating = false;
                        }
                    }
                });

                etWeightPounds.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!isCalculating) {
                            isCalculating = true;
                            etWeightKilos.setText(convertPoundsToKilos(s.toString()));
                            isCalculating = false;
                        }
                    }
                });

                ViewUtils.find(layout, R.id.smoker_container).setVisibility(View.VISIBLE);
                ViewUtils.find(layout, R.id.alcohol_container).setVisibility(View.VISIBLE);

                etSmokerAmount.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Caps the amount: "12000" is replaced by "10000" and the cursor moves to
                        // the end. The replacement re-enters this watcher, which now finds 10000
                        // not above the cap and stops.
                        if (s.length() > 0 && Double.parseDouble(String.valueOf(s)) > SMOKER_COUNT_MAX) {
                            etSmokerAmount.setText(String.valueOf(SMOKER_COUNT_MAX));
                            etSmokerAmount.setSelection(etSmokerAmount.getText().length());
                        }
                        isChanged = true;
                    }
                });

                smokerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // Same pattern as the medications radio. The answer is stored at once, the
                        // saved amount is refilled when switching to Yes, and the amount box is
                        // shown only for Yes.
                        medicalHistoryData.setCurrentSmoker((checkedId == R.id.smoker_yes) ? "yes" : "no");
                        if (checkedId == R.id.smoker_yes && medicalHistoryData.getSmokeWeeklyAmount() > 0) {
                            etSmokerAmount.setText(String.valueOf(medicalHistoryData.getSmokeWeeklyAmount()));
                        }
                        vSmokerContainer.setVisibility((checkedId == R.id.smoker_yes) ? View.VISIBLE : View.GONE);
                        isChanged = true;
                    }
                });

                alcoholRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stores the alcohol answer as "yes", "notnow" or "no" without touching
                        // isChanged.
                        if (checkedId == R.id.alcohol_yes) {
                            medicalHistoryData.setAlcoholConsumption("yes");
                        } else if (checkedId == R.id.alcohol_notnow) {
                            medicalHistoryData.setAlcoholConsumption("notnow");
                        } else {
                            medicalHistoryData.setAlcoholConsumption("no");
                        }
                    }
                });

                new EditTextBehaviour(etSmokerAmount, true, true, R.drawable.profile_field_bg);
                new EditTextBehaviour(etWeightKilos, true, true, R.drawable.profile_field_bg);
                // Smoking amount and kilos are validated only in this branch. Kilos joins
                // validatorsHeightWeight, while onNext runs the smoking validator separately and
                // only when Yes is checked.
                validatorSmokerAmount = new FullnessInputValidator(etSmokerAmount, vSmokerContainer,
                        this, R.string.smoking_count, R.string.profile_field_error);
                ValidatorInput validatorKilos = new FullnessInputValidator(etWeightKilos, tvWeightKilosError,
                        this, R.string.weight, R.string.profile_field_error);
                validatorsHeightWeight.add(validatorKilos);
            } else {
                // In the other flavour, smoking, alcohol and kilos are hidden and "no" is recorded
                // for smoking and alcohol, so the sent data carries both answers.
                tvWeightKilosError.setVisibility(View.GONE);
                medicalHistoryData.setAlcoholConsumption("no");
                medicalHistoryData.setCurrentSmoker("no");
                ViewUtils.find(layout, R.id.smoker_container).setVisibility(View.GONE);
                ViewUtils.find(layout, R.id.alcohol_container).setVisibility(View.GONE);
            }

            tvHeightError.setHint(getString(R.string.height_centimeters));
            tvWeightPoundsError.setHint(getString(R.string.weight_pounds));
            tvWeightKilosError.setHint(getString(R.string.weight_kilos));

            new EditTextBehaviour(etCentimeters, true, true, R.drawable.profile_field_bg);
            new EditTextBehaviour(etWeightPounds, true, true, R.drawable.profile_field_bg);

            // Centimetres and pounds are required in both flavours; feet has its own
            // FullnessValidator.
            ValidatorInput validatorHeight = new FullnessInputValidator(etCentimeters, tvHeightError,
                    this, R.string.height, R.string.profile_field_error);

            ValidatorInput validatorPounds = new FullnessInputValidator(etWeightPounds, tvWeightPoundsError,
                    this, R.string.weight, R.string.profile_field_error);

            validatorsHeightWeight.add(validatorHeight);
            validatorsHeightWeight.add(validatorPounds);

            validatorsHeightFeet = new FullnessValidator(etFeets, tvHeightErrorFeets, this, R.string.height,
                    R.string.profile_field_error);

            ViewUtils.setPrimaryColor(etFeets);
            ViewUtils.setPrimaryColor(etInches);
            ViewUtils.setPrimaryColor(etCentimeters);
            ViewUtils.setPrimaryColor(etWeightKilos);
            ViewUtils.setPrimaryColor(etWeightPounds);

        } else if (isBlackwell()) {
            ViewUtils.find(layout, R.id.smoker_container).setVisibility(View.VISIBLE);
            ViewUtils.find(layout, R.id.alcohol_container).setVisibility(View.VISIBLE);
        }
        ViewUtils.setPrimaryColor(etSmokerAmount);


        View rb = ViewUtils.find(layout, R.id.smoker_yes);
        View rb2 = ViewUtils.find(layout, R.id.smoker_no);
        ViewUtils.setRadioButtonPrimaryColor(rb);
        ViewUtils.setRadioButtonPrimaryColor(rb2);

        rb = ViewUtils.find(layout, R.id.alcohol_yes);
        rb2 = ViewUtils.find(layout, R.id.alcohol_no);
        View rb3 = ViewUtils.find(layout, R.id.alcohol_notnow);
        ViewUtils.setRadioButtonPrimaryColor(rb);
        ViewUtils.setRadioButtonPrimaryColor(rb2);
        ViewUtils.setRadioButtonPrimaryColor(rb3);

        return layout;
    }

    /**
     * Builds page 2 on the same search-and-checklist pattern as the allergies page, over the
     * catalogue's patient conditions. The caption is the passed string with "*" appended.
     */
    private ViewGroup initConditionsPage(ViewGroup rootView, String medicalConditions) {
        final ViewGroup layout = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_medical_history_page4_5,
                        rootView, false);

        final LinearLayout vHiddenContainer = ViewUtils
                .find(layout, R.id.vHiddenContainer);

        TextView conditionsListHint = ViewUtils.find(layout, R.id.conditions_section_hint);
        conditionsListHint.setText(medicalConditions + "*");

        final LinearLayout conditionsContainer = ViewUtils.find(layout, R.id.conditionsList);
        final FilteredSearchView fsViews = ViewUtils.find(layout, R.id.searchView);
        final EditText search = fsViews.getSearchField();

        if (medicalList != null) {
            String none = "";
            if (medicalList.getSpecial() != null) {
                none = medicalList.getSpecial().getNone();
            }
            conditionsListAdapter = new MedicalHistoryListAdapter(activity,
                    conditionsContainer, search, none);

            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        TransitionManager.beginDelayedTransition(vHiddenContainer, new Slide(Gravity.TOP));
                    }
                    vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });

            final List<String> conditions = new ArrayList<String>();
            final List<String> conditionsSelected = new ArrayList<String>();

            conditions.addAll(medicalList.getPatientConditions());
            // The selection merges the saved catalogue picks and the saved user additions, which
            // onNext later splits apart again.
            conditionsSelected.addAll(medicalHistoryData.getPatientConditions());
            conditionsSelected.addAll(medicalHistoryData.getPatientConditionsOther());

            fsViews.setOnClickListener(new FilteredSearchView.OnClickListener() {
                @Override
                public void onAddClick(String addText) {
                    if (!TextUtils.isEmpty(addText)) {
                        boolean isAlreadyContains = false;

                        navigator.removeNotification();
                        for (final String a : conditions) {
                            if (TextUtils.equals(a, addText)) {
                                isAlreadyContains = true;
                                break;
                            }
                        }

                        if (!isAlreadyContains) {
                            conditionsListAdapter.addSelectedItem(addText);
                            conditions.add(addText);
                        }
                    }
                    ViewUtils.hideKeyboard(activity);
                }
            });

            conditionsListAdapter.setListItems(conditions, conditionsSelected);
            conditionsListAdapter.setOnItemActionInterface(this);
        }

        return layout;
    }

    /**
     * Builds page 3 on the same layout as page 2, over family conditions. It uses its own
     * conditionsBioListAdapter, so pages 2 and 3 keep separate selections.
     */
    private ViewGroup initFamilyConditionsPage(ViewGroup rootView, String medicalConditionsFamily) {
        final ViewGroup layout = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_medical_history_page4_5,
                        rootView, false);

        final LinearLayout conditionsContainer = ViewUtils.find(layout, R.id.conditionsList);
        final FilteredSearchView fsViews = ViewUtils.find(layout, R.id.searchView);
        final EditText search = fsViews.getSearchField();

        TextView conditionsListFamily = ViewUtils.find(layout, R.id.conditions_section_hint);
        conditionsListFamily.setText(medicalConditionsFamily + "*");

        if (medicalList != null) {
            final LinearLayout vHiddenContainer = ViewUtils
                    .find(layout, R.id.vHiddenContainer);

            String none = "";
            if (medicalList.getSpecial() != null) {
                none = medicalList.getSpecial().getNone();
            }
            conditionsBioListAdapter = new MedicalHistoryListAdapter(activity,
                    conditionsContainer, search, none);

            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        TransitionManager.beginDelayedTransition(vHiddenContainer, new Slide(Gravity.TOP));
                    }
                    vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });

            final List<String> conditions = new ArrayList<String>();
            final List<String> conditionsSelected = new ArrayList<String>();

            conditions.addAll(medicalList.getPatientFamilyConditions());
            conditionsSelected.addAll(medicalHistoryData.getPatientFamilyConditions());
            conditionsSelected.addAll(medicalHistoryData.getPatientFamilyConditionsOther());

            fsViews.setOnClickListener(new FilteredSearchView.OnClickListener() {
                @Override
                public void onAddClick(String addText) {
                    if (!TextUtils.isEmpty(addText)) {
                        boolean isAlreadyContains = false;

                        navigator.removeNotification();
                        for (final String a : conditions) {
                            if (TextUtils.equals(a, addText)) {
                                isAlreadyContains = true;
                                break;
                            }
                        }

                        if (!isAlreadyContains) {
                            conditionsBioListAdapter.addSelectedItem(addText);
                            conditions.add(addText);
                        }
                    }
                    ViewUtils.hideKeyboard(activity);
                }
            });

            conditionsBioListAdapter.setListItems(conditions, conditionsSelected);
            conditionsBioListAdapter.setOnItemActionInterface(this);
        }

        return layout;
    }

    /**
     * Builds page 4 on the allergies pattern, over the catalogue's surgical history and the saved
     * surgeries.
     */
    private ViewGroup initSurgeriesPage(ViewGroup rootView) {
        final ViewGroup layout = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_medical_history_page6,
                        rootView, false);

        final LinearLayout vHiddenContainer = ViewUtils
                .find(layout, R.id.vHiddenContainer);

        final LinearLayout surgeriesContainer = ViewUtils.find(layout, R.id.surgeriesList);
        final FilteredSearchView fsViews = ViewUtils.find(layout, R.id.searchView);
        final EditText search = fsViews.getSearchField();

        TextView surgeriesListHint = ViewUtils.find(layout, R.id.surgeries_section_hint);
        surgeriesListHint.setText(surgeriesListHint.getText() + "*");

        if (medicalList != null) {
            String none = "";
            if (medicalList.getSpecial() != null) {
                none = medicalList.getSpecial().getNone();
            }
            surgeriesListAdapter = new MedicalHistoryListAdapter(activity,
                    surgeriesContainer, search, none);

            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        TransitionManager.beginDelayedTransition(vHiddenContainer, new Slide(Gravity.TOP));
                    }
                    vHiddenContainer.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            });


            final List<String> surgeries = new ArrayList<String>();
            final List<String> surgeriesSelected = new ArrayList<String>();

            surgeries.addAll(medicalList.getSurgicalHistory());
            surgeriesSelected.addAll(medicalHistoryData.getSurgeries());
            surgeriesSelected.addAll(medicalHistoryData.getSurgeriesOther());

            fsViews.setOnClickListener(new FilteredSearchView.OnClickListener() {
                @Override
                public void onAddClick(String addText) {
                    if (!TextUtils.isEmpty(addText)) {
                        boolean isAlreadyContains = false;

                        navigator.removeNotification();
                        for (final String a : surgeries) {
                            if (TextUtils.equals(a, addText)) {
                                isAlreadyContains = true;
                                break;
                            }
                        }

                        if (!isAlreadyContains) {
                            surgeriesListAdapter.addSelectedItem(addText);
                            surgeries.add(addText);
                        }
                    }
                    ViewUtils.hideKeyboard(activity);
                }
            });

            surgeriesListAdapter.setListItems(surgeries, surgeriesSelected);
            surgeriesListAdapter.setOnItemActionInterface(this);
        }

        return layout;
    }

    /**
     * Inflates the files layout. Its add button gets a click handler only when the catalogue
     * exists, and disposeFilesPage detaches it.
     */
    private ViewGroup initFilesPage(ViewGroup rootView) {
        final ViewGroup layout = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_medical_history_page7,
                        rootView, false);

        if (medicalList != null) {
            Button btnAddFile = ViewUtils.find(layout, R.id.btnAddFile);

            btnAddFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        return layout;
    }

    /**
     * Validator callback: shows the validator's hint message as the navigator notification and
     * returns true.
     */
    @Override
    public boolean onFieldInvalid(String hintMessage) {
        navigator.showNotification(hintMessage);
        return true;
    }

    /**
     * Clears the notification once a field is valid; onItemChecked also calls this when a row is
     * checked.
     */
    @Override
    public void onFieldValid() {
        if (navigator != null) {
            navigator.removeNotification();
        }
    }

    /**
     * Appends str2 in parentheses at 70% size. "Height" and "cm" give "Height (cm)", with the span
     * covering " (cm)" from index 6 to 11. If either part is empty, the result is an empty string.
     */
    private SpannableString getHintFormattedString(final String str, final String str2) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2))
            return new SpannableString("");
        final SpannableString spannableString = new SpannableString(str + " (" + str2 + ")");
        spannableString.setSpan(new RelativeSizeSpan(0.7f), str.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button opens the side bar rather than going back.
                navigator.openSideBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // A direct Next press drops any action left pending by the unsaved-changes dialog.
                // A later successful save then opens the medical-history view instead of running
                // that action.
                saveAndRunOnAllowInMenu = null;
                onNext();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            default:
                break;
        }

    }

    /**
     * Validates the visible page and copies its answers into medicalHistoryData, then advances one
     * page or, on the last page, sends. Without a catalogue nothing is validated or copied, and
     * each press only advances.
     */
    private void onNext() {
        final int currentPageNext = viewPager.getCurrentItem();
        boolean isValid = true;
        if (medicalList != null) {
            // Looked up for every page, but only the body page branch reads it.
            View childView = viewPager.findViewWithTag(VIEW_PAGER_TAG + currentPageNext);
            if (currentPageNext == 0) {

                // The answers are stored even when validation fails; a failure only keeps the page
                // from advancing. No, or Yes with an empty box, stores an empty list.
                final boolean isNoCheck = (medicationsRadioGroup.getCheckedRadioButtonId() == R.id.medications_no);
                isValid = isNoCheck || ValidatorInput.validate(validatorMedications);

                medicalHistoryData.setTakingMedications(isNoCheck ? "no" : "yes");

                if (!isNoCheck && !TextUtils.isEmpty(etMedications.getText())) {
                    medicalHistoryData.setMedicationsList(StringUtils.toTrimmedHtmlString(etMedications.getText()));
                } else {
                    medicalHistoryData.setMedicationsList("");
                }

            } else if (currentPageNext == 1) {
                // Each list page needs at least one checked row. The adapter splits the selection
                // into catalogue items and user additions, which go to separate fields.
                isValid = allergiesListAdapter.hasCheckedItem();
                if (!isValid) {
                    navigator.showNotification(getString(R.string.selec_at_leaste_one));
                } else {
                    medicalHistoryData.setAllergies(allergiesListAdapter.getDefaultSelected());
                    medicalHistoryData.setAllergiesOther(allergiesListAdapter.getUsersSelected());
                }

            } else if (currentPageNext == 2) {
                isValid = conditionsListAdapter.hasCheckedItem();
                if (!isValid) {
                    navigator.showNotification(getString(R.string.selec_at_leaste_one));
                } else {
                    medicalHistoryData.setPatientConditions(conditionsListAdapter.getDefaultSelected());
                    medicalHistoryData.setPatientConditionsOther(conditionsListAdapter.getUsersSelected());
                }
            } else if (currentPageNext == 3) {
                isValid = conditionsBioListAdapter.hasCheckedItem();
                if (!isValid) {
                    navigator.showNotification(getString(R.string.selec_at_leaste_one));
                } else {
                    medicalHistoryData.setPatientFamilyConditions(conditionsBioListAdapter.getDefaultSelected());
                    medicalHistoryData.setPatientFamilyConditionsOther(conditionsBioListAdapter.getUsersSelected());
                }
            } else if (currentPageNext == 4) {
                isValid = surgeriesListAdapter.hasCheckedItem();
                if (!isValid) {
                    navigator.showNotification(getString(R.string.selec_at_leaste_one));
                } else {
                    medicalHistoryData.setSurgeries(surgeriesListAdapter.getDefaultSelected());
                    medicalHistoryData.setSurgeriesOther(surgeriesListAdapter.getUsersSelected());
                }
            } else if (currentPageNext == 5) {
                // both validators run so that every invalid field shows its error
                isValid = ValidatorInput.validate(validatorsHeightWeight);
                isValid = Validator.validate(validatorsHeightFeet) && isValid;
                if (isValid) {
                    // These boxes are looked up on the tagged page because they are locals of
                    // initBodyAndHabitsPage, not fields.
                    final EditText etFeets = ViewUtils.find(childView, R.id.etFeets);
                    final EditText etInches = ViewUtils.find(childView, R.id.etInches);
                    final EditText etCentimeters = ViewUtils.find(childView, R.id.tvHeight);
                    final EditText etWeightPounds = ViewUtils.find(childView, R.id.tvWeightPounds);
                    final EditText etWeightKilos = ViewUtils.find(childView, R.id.tvWeightKilos);

                    // Empty or unparseable text is logged and saved as 0. The kilos field also
                    // accepts a decimal such as "70.5", rounded to whole kilos.
                    int f = 0;
                    if (!TextUtils.isEmpty(etFeets.getText())) {
                        try {
                            f = Integer.parseInt(etFeets.getText().toString());
                        } catch (NumberFormatException e) {
                            Logger.e(e);
                        }
                    }
                    medicalHistoryData.setHeightFeet(f);

                    int i = 0;
                    if (!TextUtils.isEmpty((etInches.getText()))) {
                        try {
                            i = Integer.parseInt(etInches.getText().toString());
                        } catch (NumberFormatException e) {
                            Logger.e(e);
                        }
                    }
                    medicalHistoryData.setHeightInches(i);

                    int centimeters = 0;
                    if (!TextUtils.isEmpty((etCentimeters.getText()))) {
                        try {
                            centimeters = Integer.parseInt(etCentimeters.getText().toString());
                        } catch (NumberFormatException e) {
                            Logger.e(e);
                        }
                    }
                    medicalHistoryData.setHeightCentimetres(centimeters);

                    // A decimal in any box other than kilos fails Integer.parseInt; centimetres
                    // "170.5" is logged and saved as 0.
                    int pounds = 0;
                    int kilos = 0;
                    if (!TextUtils.isEmpty(etWeightKilos.getText())) {
                        try {
                            kilos = (int) Math.round(Double.parseDouble(etWeightKilos.getText().toString()));
                        } catch (NumberFormatException e) {
                            Logger.e(e);
                        }
                    }
                    if (!TextUtils.isEmpty(etWeightPounds.getText())) {
                        try {
                            pounds = Integer.parseInt(etWeightPounds.getText().toString());
                        } catch (NumberFormatException e) {
                            Logger.e(e);
                        }
                    }
                    medicalHistoryData.setWeightPounds(pounds);
                    medicalHistoryData.setWeightKilos(kilos);

                }

                // The smoking check is folded into isValid after the measurements have been
                // stored. The weekly amount is stored whatever the result, and it is 0 when No is
                // checked or the box is empty. Integer.parseInt here needs whole-number text.
                if (isBlackwell()) {
                    final boolean isNoCheck = (smokerRadioGroup.getCheckedRadioButtonId() == R.id.smoker_no);
                    isValid = (isNoCheck || ValidatorInput.validate(validatorSmokerAmount)) && isValid;

                    int smokeWeeklyAmount = 0;
                    if (!isNoCheck && !TextUtils.isEmpty(etSmokerAmount.getText())) {
                        smokeWeeklyAmount = Integer.parseInt(String.valueOf(etSmokerAmount.getText()));
                        medicalHistoryData.setSmokeWeeklyAmount(smokeWeeklyAmount);
                    } else {
                        medicalHistoryData.setSmokeWeeklyAmount(smokeWeeklyAmount);
                    }
                }
            }
        }

        // currentPageNext is always below getCount, so only isValid decides. Sending needs both
        // the last position and the Save label set by onPageSelected. On position 5 with Save
        // showing the data is posted; on position 2 the pager moves to 3.
        if (isValid && currentPageNext < pagerAdapter.getCount()) {
            navigator.removeNotification();
            ViewUtils.hideKeyboard(activity);

            if (currentPageNext == (pagerAdapter.getCount() - 1) && TextUtils.equals(btnNext.getText(), getString(R.string.save))) {
                sendMedicalData();
            } else {
                viewPager.setCurrentItem(currentPageNext + 1, true);
            }
        }
    }

    /**
     * Posts medicalHistoryData with the profile's username, password and SSO token and the stored
     * partner id. isBlackwell() picks the request type; in the other flavour the data is first
     * wrapped in MedicalHistoryDataPhoenix. onEventMainThread(SetMedicalHistoryResponse) handles
     * the outcome and hides the progress shown here.
     */
    private void sendMedicalData() {
        final String username = profile.getUsername();
        final String password = profile.getPassword();
        final String id = preferences.getPartnerId();
        final String ssoToken = profile.getSsoToken();

        // When page 0 is showing, this first refreshes the medications text from that live page,
        // the same way onNext does.
        if (viewPager.getCurrentItem() == 0) {
            View childView = viewPager.findViewWithTag(VIEW_PAGER_TAG + viewPager.getCurrentItem());
            if(childView != null){
                final RadioGroup radioGroup = ViewUtils.find(childView, R.id.field_medications);
                final boolean isNoCheck = (radioGroup.getCheckedRadioButtonId() == R.id.medications_no);
                final EditText etMedications = ViewUtils.find(childView, R.id.etMedications);
                if (!isNoCheck && !TextUtils.isEmpty(etMedications.getText())) {
                    medicalHistoryData.setMedicationsList(StringUtils.toTrimmedHtmlString(etMedications.getText()));
                } else {
                    medicalHistoryData.setMedicationsList("");
                }
            }

        }

        if (isBlackwell()) {
            final MedicalHistoryRequestData medicalHistoryRequestData =
                    new MedicalHistoryRequestData(username, password, id, ssoToken, medicalHistoryData);
            // An empty password means the auth token from preferences is attached to the request
            // instead.
            if (TextUtils.isEmpty(medicalHistoryRequestData.getPassword())) {
                medicalHistoryRequestData.setAuthToken(preferences.getAuthToken());
            }

            // Offline, nothing is sent and no progress is shown; the user sees only the connection
            // notification.
            if (Application.hasInetConnection()) {
                showGlobalProgress(true);
                webApi.requestSetMedicalHistory(medicalHistoryRequestData);
            } else {
                navigator.showInetNotification();
            }
        } else {
            final MedicalHistoryDataPhoenix medicalHistoryDataPhoenix = new MedicalHistoryDataPhoenix(medicalHistoryData);
            final MedicalHistoryRequestDataPhoenix medicalHistoryRequestData =
                    new MedicalHistoryRequestDataPhoenix(username, password, id, ssoToken, medicalHistoryDataPhoenix);
            if (TextUtils.isEmpty(medicalHistoryRequestData.getPassword())) {
                medicalHistoryRequestData.setAuthToken(preferences.getAuthToken());
            }

            if (Application.hasInetConnection()) {
                showGlobalProgress(true);
                webApi.requestSetMedicalHistoryPhoenix(medicalHistoryRequestData);
            } else {
                navigator.showInetNotification();
            }
        }
    }

    /**
     * Handles the save reply and hides progress first. On 200, medicalHistoryData is stored
     * locally. Then the action saved by the unsaved-changes dialog runs once and is cleared, or,
     * when none is pending, the medical-history view opens with the catalogue. Any other status
     * drops the pending action and shows the error, with the flag true for 503 or a status of 0.
     */
    public void onEventMainThread(final SetMedicalHistoryResponse medicalHistoryResponse) {
        final int httpStatus = medicalHistoryResponse.statusCode;
        showGlobalProgress(false);

        if (httpStatus == HttpURLConnection.HTTP_OK) {
            realmHelper.saveMedicalHistory(medicalHistoryData);
            if (saveAndRunOnAllowInMenu != null) {
                saveAndRunOnAllowInMenu.run();
                saveAndRunOnAllowInMenu = null;
            } else {
                navigator.gotoVisitMedicalHistory(false, false, medicalList);
            }
        } else {
            saveAndRunOnAllowInMenu = null;
            navigator.showErrorNotification(medicalHistoryResponse.errorResponse,
                    (httpStatus == HttpURLConnection.HTTP_UNAVAILABLE) || (httpStatus == 0));
        }
    }

    @Override
    public String getSaveName() {
        return "DashboardFragment";
    }

    /**
     * On any page after the first, Back steps one page and returns false. On page 0 it returns
     * true at once when nothing changed. With unsaved changes it opens the dialog and returns
     * false.
     */
    @Override
    public boolean onBackPressed() {
        final int currentPageBack = viewPager.getCurrentItem();
        if (currentPageBack == 0) {
            if (isChanged) {
                onNavigationChange(new Runnable() {
                    @Override
                    public void run() {
                        // isChanged is cleared before Back is dispatched again, so the second pass
                        // through this method returns true and the activity proceeds.
                        isChanged = false;
                        activity.onBackPressed();
                    }
                }, null);
            }
            return !isChanged;
        } else {
            navigator.removeNotification();
            viewPager.setCurrentItem(currentPageBack - 1, true);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    data.getData();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a removable row to the files list found in the pager's last child; nothing happens if
     * that list is not found. The row shows the text after the last "/", so "docs/report.pdf"
     * gives "report.pdf"; text without "/" is shown whole.
     */
    private void addFileView(final String fileUri) {
        final View childView = viewPager.getChildAt(viewPager.getChildCount() - 1);
        final LinearLayout filesContainer = ViewUtils.find(childView, R.id.filesList);

        if (filesContainer != null) {
            final View fileView = layoutInflater.inflate(
                    R.layout.file_item_layout, filesContainer, false);

            ImageButton btnDeleteFile = ViewUtils.find(fileView, R.id.btnDeleteFile);
            final TextView textViewFileName = ViewUtils.find(fileView, R.id.file_name);
            if (fileUri.contains("/")) {
                final String filename = fileUri.substring(fileUri.lastIndexOf("/") + 1);
                textViewFileName.setText(StringUtils.nullSafe(filename));
            } else {
                textViewFileName.setText(fileUri);
            }

            // Delete only removes this row from the list.
            btnDeleteFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filesContainer.removeView(fileView);
                }
            });
            filesContainer.addView(fileView);
        }
    }


    /**
     * Guards leaving the form. With no changes, onAllow runs at once. With changes, a dialog
     * offers three choices. Save stores onAllow and runs onNext, so onAllow runs only after a 200
     * response. Cancel runs onDisallow if one was given, and don't-save runs onAllow without
     * saving.
     */
    @Override
    public void onNavigationChange(final Runnable onAllow, final Runnable onDisallow) {
        // Resets any pending action first, so an earlier dialog's save cannot fire this
        // navigation's predecessor after a later success.
        saveAndRunOnAllowInMenu = null;
        if (isChanged) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(getString(R.string.medical_history_title))
                    .setMessage(getString(R.string.history_alert_text))
                    .setPositiveButton(R.string.profile_alert_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            saveAndRunOnAllowInMenu = onAllow;
                            MedicalHistoryFragment.this.onNext();
                        }
                    })
                    .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            if (onDisallow != null) {
                                onDisallow.run();
                            }
                        }
                    })
                    .setNeutralButton(R.string.profile_alert_dont_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            onAllow.run();
                        }
                    }).create(navigator.getFragmentManager());
        } else {
            onAllow.run();
        }
    }

    /**
     * Recolours the buttons and the strip. notifyDataSetChanged then rebuilds every page (see
     * getItemPosition), which reapplies the per-field colours.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();
        ViewUtils.setButtonAccentColor(btnNext, true);
        ViewUtils.setButtonFullPrimaryColor(btnBack);
        stepPagerStrip.setStripColor(preferences.getAccentColor());
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter callback for any row toggle. Checking a row clears the current notification, such as
     * the one onNext shows when nothing is selected, and any toggle counts as an unsaved change.
     */
    @Override
    public void onItemChecked(String text, boolean checked) {
        if (checked) {
            onFieldValid();
        }
        isChanged = true;
    }

    /**
     * Fired when the history is hidden or shown elsewhere. The toast appears only while the main
     * activity is visible, but the user is always returned to the start fragment.
     */
    public void onEventMainThread(UpdateMedicalHistoryVisibilityEvent event) {
        Logger.d("MedicalHistoryFragment UpdateMedicalHistoryVisibilityEvent isHidden = %s", event != null ? event.isHidden : null);
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
        navigator.showStartFragment();
    }

}
