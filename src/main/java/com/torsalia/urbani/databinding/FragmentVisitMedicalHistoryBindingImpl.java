/*
 * Binds a MedicalHistory record, a MedicalListSpecial set of answer labels and a
 * VisitMedicalHistoryFragment handler to the views of a medical history summary that has one edit
 * button per field. Each setter stores its variable, sets that variable's dirty bit and asks for a
 * rebind. executeBindings then snapshots and clears the dirty words, works out each shown string,
 * text colour, visibility and click listener, and writes them to the views. The low four bits of
 * mDirtyFlags say which input changed; higher bits in mDirtyFlags and mDirtyFlags_1 record which
 * branch of each conditional this pass took, so a value such as a formatted weight is read only
 * when the branch that shows it is chosen.
 */
package com.torsalia.urbani.databinding;

import android.content.res.Resources;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.MedicalListSpecial;
import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.utils.StringUtils;

/**
 * Concrete binding for the medical history summary layout. It keeps its own references to the
 * unnamed bound views (the mboundViewN fields), while the named views live in the superclass. One
 * executeBindings pass reads the three variables mPreviewHandlers, mSpecial and mHistory and
 * updates every view that depends on an input marked dirty.
 */
public class FragmentVisitMedicalHistoryBindingImpl extends FragmentVisitMedicalHistoryBinding  {

    /**
     * Null because the layout includes no other layouts, so mapBindings has no included bindings
     * to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that carry no binding expression but are still needed as fields are found by id
        // and stored at fixed slots 29, 30 and 31 of the bindings array, just past the tagged
        // views in slots 0 to 28.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.main_list, 29);
        sViewsWithIds.put(R.id.ic_error_medications, 30);
        sViewsWithIds.put(R.id.ic_error_allergies, 31);
    }
    // views
    @NonNull
    private final TextViewWithFont mboundView10;
    /**
     * Title above the surgical history list: blank when history reports no surgeries, otherwise
     * the R.string.surgical_history text.
     */
    @NonNull
    private final TextViewWithFont mboundView13;
    /**
     * Title above the weight value: R.string.weight when a weight is shown, blank when the weight
     * view falls back to its own placeholder text.
     */
    @NonNull
    private final TextViewWithFont mboundView16;
    /**
     * Title above the height value: R.string.height when feet, inches or centimetres is above
     * zero, blank otherwise.
     */
    @NonNull
    private final TextViewWithFont mboundView19;
    /**
     * Container whose visibility follows previewHandlers.isBlackwellTest(): VISIBLE when it
     * returns true, GONE otherwise, including when no handler is set.
     */
    @NonNull
    private final LinearLayout mboundView22;
    /**
     * Smoking prompt: R.string.smoking_count_per_week when the current smoker answer equals "yes",
     * otherwise R.string.current_smoker_question.
     */
    @NonNull
    private final TextViewWithFont mboundView23;
    /**
     * Second container shown or hidden together with mboundView22 from the same isBlackwellTest()
     * result.
     */
    @NonNull
    private final LinearLayout mboundView26;
    /**
     * Title above the patient conditions list: blank when the list is empty, otherwise
     * R.string.patient_conditions.
     */
    @NonNull
    private final TextViewWithFont mboundView7;
    // listeners
    private OnClickListenerImpl mOnEditFieldListener;
    // bit 0: previewHandlers, bit 1: special, bit 2: history, bit 3: invalidate all
    private long mDirtyFlags = -1L;
    /**
     * Overflow dirty word for branch bits that do not fit in mDirtyFlags: 0x1 and 0x2 mean the
     * smoker answer is not "yes" or is "yes", 0x4 and 0x8 mean pounds is zero or below or is above
     * zero, and 0x10 and 0x20 mean family conditions are present or empty. Both words start at
     * -1L, but the constructor's invalidateAll narrows them to 0x8 and 0 before any pass runs.
     */
    private long mDirtyFlags_1 = -1L;

    /**
     * mapBindings walks the root view tree and fills an array of 32 slots: the views tagged for
     * binding at their tag index (slot 0 is the root scroll view) and the three id-only views at
     * the slots given in sViewsWithIds.
     */
    public FragmentVisitMedicalHistoryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    /**
     * Hands the named views to the superclass in the order its constructor expects, casting each
     * slot to its view type. The 0 passed first means no observable fields are tracked by local
     * field id, which is why onFieldChange has nothing to handle.
     */
    private FragmentVisitMedicalHistoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextViewWithFont) bindings[5]
            , (TextViewWithFont) bindings[4]
            , (ImageButton) bindings[6]
            , (ImageButton) bindings[28]
            , (ImageButton) bindings[25]
            , (ImageButton) bindings[3]
            , (ImageButton) bindings[9]
            , (ImageButton) bindings[12]
            , (ImageButton) bindings[21]
            , (ImageButton) bindings[18]
            , (ImageButton) bindings[15]
            , (ImageView) bindings[31]
            , (ImageView) bindings[30]
            , (LinearLayout) bindings[29]
            , (TextViewWithFont) bindings[2]
            , (TextViewWithFont) bindings[8]
            , (TextViewWithFont) bindings[27]
            , (TextViewWithFont) bindings[24]
            , (TextViewWithFont) bindings[11]
            , (TextViewWithFont) bindings[20]
            , (TextViewWithFont) bindings[17]
            , (LockableScrollView) bindings[0]
            , (TextViewWithFont) bindings[14]
            , (TextViewWithFont) bindings[1]
            );
        // Clears the binding tags that mapBindings used to find each bound view, so the view tags
        // are free for other uses once the fields are set.
        this.allergiesList.setTag(null);
        this.allergiesTitle.setTag(null);
        this.editAllergies.setTag(null);
        this.editConsumeAlcohol.setTag(null);
        this.editCurrentSmoker.setTag(null);
        this.editMedications.setTag(null);
        this.editPatientConditions.setTag(null);
        this.editPatientFamilyConditions.setTag(null);
        this.editPatientHeight.setTag(null);
        this.editPatientWeight.setTag(null);
        this.editSurgicalHistory.setTag(null);
        // Unnamed bound views are kept in private fields here because the superclass exposes no
        // field for them; executeBindings writes to them directly.
        this.mboundView10 = (TextViewWithFont) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView13 = (TextViewWithFont) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView16 = (TextViewWithFont) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView19 = (TextViewWithFont) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView22 = (LinearLayout) bindings[22];
        this.mboundView22.setTag(null);
        this.mboundView23 = (TextViewWithFont) bindings[23];
        this.mboundView23.setTag(null);
        this.mboundView26 = (LinearLayout) bindings[26];
        this.mboundView26.setTag(null);
        this.mboundView7 = (TextViewWithFont) bindings[7];
        this.mboundView7.setTag(null);
        this.medicationsList.setTag(null);
        this.patientConditionsList.setTag(null);
        this.patientConsumeAlcohol.setTag(null);
        this.patientCurrentSmoker.setTag(null);
        this.patientFamilyConditionsList.setTag(null);
        this.patientHeight.setTag(null);
        this.patientWeight.setTag(null);
        this.scroller1.setTag(null);
        this.surgicalHistoryList.setTag(null);
        this.takingMedicationsTitle.setTag(null);
        // Associates this binding object with the root view so it can be looked up again from that
        // view.
        setRootTag(root);
        // Marks everything dirty and requests the first binding pass, so all views are filled even
        // if no setter is ever called.
        invalidateAll();
    }

    /**
     * Bit 0x8 stands for "invalidate all" and is part of every low-bit mask used in
     * executeBindings (0x9, 0xc, 0xd, 0xe, 0xf), so the next pass recomputes and rewrites every
     * view. The overflow word is cleared because its bits are only set during a pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
                mDirtyFlags_1 = 0x0L;
        }
        requestRebind();
    }

    /**
     * Reports a pending rebind while any bit in either dirty word is still set; executeBindings
     * clears both at its start, so this turns false once a pass has begun.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            if (mDirtyFlags_1 != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a variable by its BR id to the matching typed setter. It returns false for ids this
     * layout does not declare, so the caller can tell the variable was ignored. A value of the
     * wrong type for a known id fails at the cast with a ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.previewHandlers == variableId) {
            setPreviewHandlers((VisitMedicalHistoryFragment) variable);
        }
        else if (BR.special == variableId) {
            setSpecial((MedicalListSpecial) variable);
        }
        else if (BR.history == variableId) {
            setHistory((MedicalHistory) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x1 drives the edit button listeners, the visibility of mboundView22 and mboundView26,
     * and the weight text, because the weight branch depends on isBlackwellTest().
     */
    @Override
    public void setPreviewHandlers(@Nullable VisitMedicalHistoryFragment previewHandlers) {
        this.mPreviewHandlers = previewHandlers;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.previewHandlers);
        // Calling several setters before the pass runs only ORs more bits into mDirtyFlags, so all
        // their changes are handled together by one executeBindings.
        super.requestRebind();
    }
    /**
     * Bit 0x2 only affects views whose text uses a special label (list fallbacks, yes/no/not-now
     * answers and the medications answer), which is why those are gated by mask 0xe.
     */
    @Override
    public void setSpecial(@Nullable MedicalListSpecial special) {
        this.mSpecial = special;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.special);
        super.requestRebind();
    }
    /**
     * Bit 0x4 feeds nearly every view; masks 0xc, 0xd, 0xe and 0xf all include it.
     */
    @Override
    public void setHistory(@Nullable MedicalHistory history) {
        this.mHistory = history;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.history);
        super.requestRebind();
    }

    /**
     * Returns false because none of the bound objects are observed for field changes; views update
     * only after a setter or invalidateAll marks them dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Runs in three stages: derive values and set branch bits, resolve each conditional from those
     * bits, then write to views under the same low-bit masks. A view is written only if an input
     * it depends on was dirty, so a setHistory call alone leaves the edit button listeners as they
     * are.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        long dirtyFlags_1 = 0;
        // Taking and zeroing both dirty words under the lock means a setter called while this pass
        // runs marks a new pass instead of having its bit wiped when the pass ends.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
            dirtyFlags_1 = mDirtyFlags_1;
            mDirtyFlags_1 = 0;
        }
        // Each local holds one part of a binding expression, and its long name spells out that
        // expression. The starting values (false, 0, null) are what a view receives when the
        // object an expression reads from is null. For example, a null history leaves each
        // emptiness flag false, so the lists take the non-empty branch with null text.
        boolean historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0 = false;
        String previewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPounds = null;
        boolean previewHandlersIsBlackwellTest = false;
        String historyTakingMedications = null;
        boolean textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEY = false;
        int historySmokeWeeklyAmount = 0;
        int textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidColorTextInputHintMedicationsListAndroidColorPrimaryDarkTextColor = 0;
        String specialNo = null;
        String historyPatientConditionsEmptyJavaLangStringMboundView7AndroidStringPatientConditions = null;
        String historyAlcoholConsumption = null;
        // Read once into locals so the whole pass works with one consistent set of variables even
        // if a setter runs concurrently.
        VisitMedicalHistoryFragment previewHandlers = mPreviewHandlers;
        String textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEYSpecialYesTextUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo = null;
        String historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePreviewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPoundsPatientWeightAndroidStringWeight = null;
        boolean historyHeightCentimetresInt0 = false;
        String historyGetAllSurgeriesOrNoneSpecialNone = null;
        String historyAllergiesEmptyJavaLangStringAllergiesTitleAndroidStringAllergies = null;
        View.OnClickListener previewHandlersOnEditFieldAndroidViewViewOnClickListener = null;
        Object textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo = null;
        int historyHeightInches = 0;
        Object textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidStringMedicationsTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo = null;
        String patientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetres = null;
        boolean historyWeightPoundsInt0 = false;
        String historyCurrentSmoker = null;
        int historyPatientConditionsEmptyPatientConditionsListAndroidColorTextInputHintPatientConditionsListAndroidColorPrimaryDarkTextColor = 0;
        String historySurgeriesEmptySurgicalHistoryListAndroidStringSurgicalHistoryHistoryGetAllSurgeriesOrNoneSpecialNone = null;
        String historyGetAllPatientConditionsOrNoneSpecialNone = null;
        int historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidColorTextInputHintPatientFamilyConditionsListAndroidColorPrimaryDarkTextColor = 0;
        boolean historyWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse = false;
        int historyAllergiesEmptyAllergiesListAndroidColorTextInputHintAllergiesListAndroidColorPrimaryDarkTextColor = 0;
        String historyGetAllAllergiesOrNoneSpecialNone = null;
        Spanned htmlFromHtmlSpecialNo = null;
        int historyHeightFeet = 0;
        String patientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilos = null;
        String patientWeightAndroidStringWeightFormatLbsHistoryWeightPounds = null;
        String textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo = null;
        int historyHeightCentimetres = 0;
        String historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetresPatientHeightAndroidStringHeight = null;
        boolean historyPatientConditionsEmpty = false;
        boolean historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0 = false;
        String historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalseMboundView16AndroidStringWeightJavaLangString = null;
        boolean historyAllergiesEmpty = false;
        String historySurgeriesEmptyJavaLangStringMboundView13AndroidStringSurgicalHistory = null;
        boolean textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY = false;
        String stringValueOfHistorySmokeWeeklyAmount = null;
        String textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications = null;
        String textUtilsIsEmptyHistoryTakingMedicationsJavaLangStringTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications = null;
        String specialNone = null;
        MedicalListSpecial special = mSpecial;
        int historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidColorPrimaryDarkTextColorPatientHeightAndroidColorTextInputHint = 0;
        String historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidStringPatientFamilyConditionsHistoryGetAllPatientFamilyConditionsOrNoneSpecialNone = null;
        int historySurgeriesEmptySurgicalHistoryListAndroidColorTextInputHintSurgicalHistoryListAndroidColorPrimaryDarkTextColor = 0;
        String historyGetAllPatientFamilyConditionsOrNoneSpecialNone = null;
        int historyWeightKilos = 0;
        SpannableStringBuilder stringUtilsToTrimmedSpannableHistoryMedicationsList = null;
        boolean historyWeightKilosInt0 = false;
        boolean historyHeightInchesInt0 = false;
        String historyAllergiesEmptyAllergiesListAndroidStringAllergiesHistoryGetAllAllergiesOrNoneSpecialNone = null;
        boolean historyPatientFamilyConditionsEmpty = false;
        String textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYMboundView23AndroidStringSmokingCountPerWeekMboundView23AndroidStringCurrentSmokerQuestion = null;
        String historyPatientConditionsEmptyPatientConditionsListAndroidStringPatientConditionsHistoryGetAllPatientConditionsOrNoneSpecialNone = null;
        int historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePatientWeightAndroidColorPrimaryDarkTextColorPatientWeightAndroidColorTextInputHint = 0;
        MedicalHistory history = mHistory;
        boolean textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEY = false;
        boolean historyHeightFeetInt0 = false;
        String specialYes = null;
        int previewHandlersIsBlackwellTestViewVISIBLEViewGONE = 0;
        String historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0MboundView19AndroidStringHeightJavaLangString = null;
        boolean textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY = false;
        String textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYStringValueOfHistorySmokeWeeklyAmountSpecialNo = null;
        boolean textUtilsIsEmptyHistoryTakingMedications = false;
        int historyWeightPounds = 0;
        boolean historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse = false;
        String historyPatientFamilyConditionsEmptyJavaLangStringMboundView10AndroidStringPatientFamilyConditions = null;
        String historyMedicationsList = null;
        boolean historySurgeriesEmpty = false;
        String specialNotNow = null;

        // Handler changed or full refresh: read isBlackwellTest() and build or reuse the edit
        // listener. With no handler, the flag stays false and the listener stays null, so the
        // buttons get a null listener and the two containers are hidden.
        if ((dirtyFlags & 0x9L) != 0) {
            if (previewHandlers != null) {
                previewHandlersIsBlackwellTest = previewHandlers.isBlackwellTest();
                // One OnClickListenerImpl is created lazily and reused across passes; only its
                // target fragment is replaced.
                OnClickListenerImpl onEditFieldListener = this.mOnEditFieldListener;
                if (onEditFieldListener == null) {
                    onEditFieldListener = new OnClickListenerImpl();
                    this.mOnEditFieldListener = onEditFieldListener;
                }
                // setValue returns null when the fragment is null, so a missing handler clears the
                // click listeners instead of leaving a listener that would call onEditField on a
                // null target.
                previewHandlersOnEditFieldAndroidViewViewOnClickListener = onEditFieldListener.setValue(previewHandlers);
            }
            if ((dirtyFlags & 0x8000L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x9L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x2000000000000000L;
                } else {
                    dirtyFlags |= 0x1000000000000000L;
                }
            }
            // Example: isBlackwellTest() returning true gives VISIBLE for mboundView22 and
            // mboundView26; false or no handler gives GONE.
            previewHandlersIsBlackwellTestViewVISIBLEViewGONE = previewHandlersIsBlackwellTest ? View.VISIBLE : View.GONE;
        }
        // History-driven values: mask 0xe covers values that also use special labels, 0xc values
        // that depend only on history, and 0xd the weight values that also depend on the handler.
        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xeL) != 0) {
                // With a null history these getters are skipped, so the emptiness flags remain
                // false and the string answers remain null.
                if (history != null) {
                    historyTakingMedications = history.getTakingMedications();
                    historyAlcoholConsumption = history.getAlcoholConsumption();
                    historyCurrentSmoker = history.getCurrentSmoker();
                    historyPatientConditionsEmpty = history.isPatientConditionsEmpty();
                    historyAllergiesEmpty = history.isAllergiesEmpty();
                    historyPatientFamilyConditionsEmpty = history.isPatientFamilyConditionsEmpty();
                    historySurgeriesEmpty = history.isSurgeriesEmpty();
                }
                // The paired bits set in these blocks record the branch each emptiness test took,
                // once for the 0xc history-only values and once for the 0xe values that also need
                // special labels. Later blocks check the non-empty bits (for example
                // 0x100000000000000L for patient conditions) to decide whether to build the joined
                // list text at all.
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historyPatientConditionsEmpty) {
                        dirtyFlags = dirtyFlags | 0x800L | 0x800000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x400L | 0x400000L;
                    }
                }
                if ((dirtyFlags & 0xeL) != 0) {
                    if (historyPatientConditionsEmpty) {
                        dirtyFlags |= 0x200000000000000L;
                    } else {
                        dirtyFlags |= 0x100000000000000L;
                    }
                }
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historyAllergiesEmpty) {
                        dirtyFlags = dirtyFlags | 0x20000L | 0x80000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x10000L | 0x40000000L;
                    }
                }
                if ((dirtyFlags & 0xeL) != 0) {
                    if (historyAllergiesEmpty) {
                        dirtyFlags |= 0x20000000000000L;
                    } else {
                        dirtyFlags |= 0x10000000000000L;
                    }
                }
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historyPatientFamilyConditionsEmpty) {
                        dirtyFlags |= 0x8000000L;
                        dirtyFlags_1 |= 0x20L;
                    } else {
                        dirtyFlags |= 0x4000000L;
                        dirtyFlags_1 |= 0x10L;
                    }
                }
                if ((dirtyFlags & 0xeL) != 0) {
                    if (historyPatientFamilyConditionsEmpty) {
                        dirtyFlags |= 0x2000000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000000L;
                    }
                }
                if ((dirtyFlags & 0xeL) != 0) {
                    if (historySurgeriesEmpty) {
                        dirtyFlags |= 0x2000000L;
                    } else {
                        dirtyFlags |= 0x1000000L;
                    }
                }
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historySurgeriesEmpty) {
                        dirtyFlags = dirtyFlags | 0x20000000000L | 0x8000000000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x10000000000L | 0x4000000000000L;
                    }
                }
                // TextUtils.isEmpty treats both null and "" as empty, so a record with no
                // medications answer gets the placeholder branch.
                textUtilsIsEmptyHistoryTakingMedications = TextUtils.isEmpty(historyTakingMedications);
                // TextUtils.equals accepts null on either side, so a null answer simply fails the
                // "yes" test and takes the other branch instead of throwing.
                textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEY = TextUtils.equals(historyAlcoholConsumption, "yes");
                textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY = TextUtils.equals(historyCurrentSmoker, "yes");
                // Medications branch bits: 0x200 and 0x200000000000 mark an empty answer; 0x100
                // and 0x100000000000 mark a non-empty one, which later triggers the "yes"
                // comparison for the title text.
                if ((dirtyFlags & 0xcL) != 0) {
                    if (textUtilsIsEmptyHistoryTakingMedications) {
                        dirtyFlags = dirtyFlags | 0x200L | 0x200000000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x100L | 0x100000000000L;
                    }
                }
                // For the list text, 0x100000 (non-empty answer) later leads to the "yes"
                // comparison that picks between the trimmed medication list and the special no
                // label.
                if ((dirtyFlags & 0xeL) != 0) {
                    if (textUtilsIsEmptyHistoryTakingMedications) {
                        dirtyFlags |= 0x200000L;
                    } else {
                        dirtyFlags |= 0x100000L;
                    }
                }
                // Alcohol branch: 0x2000 fetches the special yes label; 0x1000 triggers a second
                // test for "notnow" further down.
                if ((dirtyFlags & 0xeL) != 0) {
                    if (textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEY) {
                        dirtyFlags |= 0x2000L;
                    } else {
                        dirtyFlags |= 0x1000L;
                    }
                }
                if ((dirtyFlags & 0xcL) != 0) {
                    if (textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY) {
                        dirtyFlags |= 0x80000000000000L;
                    } else {
                        dirtyFlags |= 0x40000000000000L;
                    }
                }
                // Smoker branch bits live in mDirtyFlags_1: 0x2 (answer "yes") leads to formatting
                // the weekly amount, 0x1 leads to fetching the special no label.
                if ((dirtyFlags & 0xeL) != 0) {
                    if (textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY) {
                        dirtyFlags_1 |= 0x2L;
                    } else {
                        dirtyFlags_1 |= 0x1L;
                    }
                }
                // Picks the medications list colour: the hint colour while the answer is empty, so
                // the R.string.medications placeholder looks like a hint, and the primary dark
                // colour once an answer exists.
                if ((dirtyFlags & 0xcL) != 0) {
                    TextViewWithFont medicationsList;
                    int colorRes;
                    if (textUtilsIsEmptyHistoryTakingMedications) {
                        medicationsList = this.medicationsList;
                        colorRes = R.color.text_input_hint;
                    } else {
                        medicationsList = this.medicationsList;
                        colorRes = R.color.primary_dark_text_color;
                    }
                    textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidColorTextInputHintMedicationsListAndroidColorPrimaryDarkTextColor = getColorFromResource(medicationsList, colorRes);
                    Resources resources;
                    int stringRes;
                    // Example: a current smoker answer of "yes" switches the prompt to
                    // R.string.smoking_count_per_week, matching the number shown in
                    // patientCurrentSmoker; any other value, null included, shows
                    // R.string.current_smoker_question.
                    if (textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY) {
                        resources = mboundView23.getResources();
                        stringRes = R.string.smoking_count_per_week;
                    } else {
                        resources = mboundView23.getResources();
                        stringRes = R.string.current_smoker_question;
                    }
                    textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYMboundView23AndroidStringSmokingCountPerWeekMboundView23AndroidStringCurrentSmokerQuestion = resources.getString(stringRes);
                }
                // For each list the title and the list colour follow the same emptiness flag. An
                // empty list gets a blank title and a hint-coloured list showing the field name as
                // placeholder; a non-empty list gets the field name as title and its entries in
                // the primary dark colour.
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historyPatientConditionsEmpty) {
                        historyPatientConditionsEmptyJavaLangStringMboundView7AndroidStringPatientConditions = "";
                    } else {
                        historyPatientConditionsEmptyJavaLangStringMboundView7AndroidStringPatientConditions = mboundView7.getResources().getString(R.string.patient_conditions);
                    }
                    TextViewWithFont patientConditionsList;
                    int conditionsColorRes;
                    if (historyPatientConditionsEmpty) {
                        patientConditionsList = this.patientConditionsList;
                        conditionsColorRes = R.color.text_input_hint;
                    } else {
                        patientConditionsList = this.patientConditionsList;
                        conditionsColorRes = R.color.primary_dark_text_color;
                    }
                    historyPatientConditionsEmptyPatientConditionsListAndroidColorTextInputHintPatientConditionsListAndroidColorPrimaryDarkTextColor = getColorFromResource(patientConditionsList, conditionsColorRes);
                    if (historyAllergiesEmpty) {
                        historyAllergiesEmptyJavaLangStringAllergiesTitleAndroidStringAllergies = "";
                    } else {
                        historyAllergiesEmptyJavaLangStringAllergiesTitleAndroidStringAllergies = allergiesTitle.getResources().getString(R.string.allergies);
                    }
                    TextViewWithFont allergiesList;
                    int allergiesColorRes;
                    if (historyAllergiesEmpty) {
                        allergiesList = this.allergiesList;
                        allergiesColorRes = R.color.text_input_hint;
                    } else {
                        allergiesList = this.allergiesList;
                        allergiesColorRes = R.color.primary_dark_text_color;
                    }
                    historyAllergiesEmptyAllergiesListAndroidColorTextInputHintAllergiesListAndroidColorPrimaryDarkTextColor = getColorFromResource(allergiesList, allergiesColorRes);
                    if (historyPatientFamilyConditionsEmpty) {
                        historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidColorTextInputHintPatientFamilyConditionsListAndroidColorPrimaryDarkTextColor = getColorFromResource(patientFamilyConditionsList, R.color.text_input_hint);
                    } else {
                        historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidColorTextInputHintPatientFamilyConditionsListAndroidColorPrimaryDarkTextColor = getColorFromResource(patientFamilyConditionsList, R.color.primary_dark_text_color);
                    }
                    if (historyPatientFamilyConditionsEmpty) {
                        historyPatientFamilyConditionsEmptyJavaLangStringMboundView10AndroidStringPatientFamilyConditions = "";
                    } else {
                        historyPatientFamilyConditionsEmptyJavaLangStringMboundView10AndroidStringPatientFamilyConditions = mboundView10.getResources().getString(R.string.patient_family_conditions);
                    }
                    if (historySurgeriesEmpty) {
                        historySurgeriesEmptyJavaLangStringMboundView13AndroidStringSurgicalHistory = "";
                    } else {
                        historySurgeriesEmptyJavaLangStringMboundView13AndroidStringSurgicalHistory = mboundView13.getResources().getString(R.string.surgical_history);
                    }
                    if (historySurgeriesEmpty) {
                        historySurgeriesEmptySurgicalHistoryListAndroidColorTextInputHintSurgicalHistoryListAndroidColorPrimaryDarkTextColor = getColorFromResource(surgicalHistoryList, R.color.text_input_hint);
                    } else {
                        historySurgeriesEmptySurgicalHistoryListAndroidColorTextInputHintSurgicalHistoryListAndroidColorPrimaryDarkTextColor = getColorFromResource(surgicalHistoryList, R.color.primary_dark_text_color);
                    }
                }
            }
            // Height check starts with feet. Inches are read later only when feet are zero or
            // below (bit 0x1000000000), and centimetres only when feet and inches are both zero or
            // below (bit 0x10).
            if ((dirtyFlags & 0xcL) != 0) {
                if (history != null) {
                    historyHeightFeet = history.getHeightFeet();
                }
                // Only values above zero count as entered; zero and negative heights both fall
                // through to the next unit.
                historyHeightFeetInt0 = historyHeightFeet > 0;
                if ((dirtyFlags & 0xcL) != 0) {
                    if (historyHeightFeetInt0) {
                        dirtyFlags |= 0x2000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000L;
                    }
                }
            }
            // Weight check starts with pounds. Bit 0x8 in mDirtyFlags_1 means pounds is above
            // zero; bit 0x4 means kilos must be read to decide whether a weight is shown.
            if ((dirtyFlags & 0xdL) != 0) {
                if (history != null) {
                    historyWeightPounds = history.getWeightPounds();
                }
                historyWeightPoundsInt0 = historyWeightPounds > 0;
                if ((dirtyFlags & 0xdL) != 0) {
                    if (historyWeightPoundsInt0) {
                        dirtyFlags_1 |= 0x8L;
                    } else {
                        dirtyFlags_1 |= 0x4L;
                    }
                }
            }
        }
        // Reached only when the alcohol answer is not "yes". "notnow" then selects the special
        // not-now label (bit 0x200000000); anything else selects the no label (bit 0x100000000).
        if ((dirtyFlags & 0x1000L) != 0) {
            textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEY = TextUtils.equals(historyAlcoholConsumption, "notnow");
            if ((dirtyFlags & 0x1000L) != 0) {
                if (textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEY) {
                    dirtyFlags |= 0x200000000L;
                } else {
                    dirtyFlags |= 0x100000000L;
                }
            }
        }
        // Special labels are fetched only for branches that will show them, and stay null when
        // special is null, so a missing MedicalListSpecial shows null text in those views.
        if ((dirtyFlags & 0x111000001002000L) != 0 || (dirtyFlags_1 & 0x1L) != 0) {
            if ((dirtyFlags_1 & 0x1L) != 0 && special != null) {
                specialNo = special.getNo();
            }
            // The none label is needed if any of the four lists is non-empty, since each is
            // rendered by a getAll...OrNone call that takes it as its fallback.
            if ((dirtyFlags & 0x111000001000000L) != 0 && special != null) {
                specialNone = special.getNone();
            }
            if ((dirtyFlags & 0x2000L) != 0 && special != null) {
                specialYes = special.getYes();
            }
        }
        // Second derivation stage: runs only when a branch bit asks for a smoke amount, a joined
        // list, inches or kilos.
        if ((dirtyFlags & 0x111001001000000L) != 0 || (dirtyFlags_1 & 0x6L) != 0) {
            if ((dirtyFlags_1 & 0x2L) != 0) {
                if (history != null) {
                    historySmokeWeeklyAmount = history.getSmokeWeeklyAmount();
                }
                // Example: a weekly amount of 12 becomes "12". With a null history the amount
                // stays 0 and "0" is produced.
                stringValueOfHistorySmokeWeeklyAmount = String.valueOf(historySmokeWeeklyAmount);
            }
            // The joined list text is built only when the matching non-empty branch bit is set;
            // the empty branch shows a resource string instead and never calls history.
            if ((dirtyFlags & 0x1000000L) != 0 && history != null) {
                historyGetAllSurgeriesOrNoneSpecialNone = history.getAllSurgeriesOrNone(specialNone);
            }
            // Inches are needed only when feet were zero or below; the result feeds the
            // feet-or-inches test at the next stage.
            if ((dirtyFlags & 0x1000000000L) != 0) {
                if (history != null) {
                    historyHeightInches = history.getHeightInches();
                }
                historyHeightInchesInt0 = historyHeightInches > 0;
            }
            if ((dirtyFlags & 0x100000000000000L) != 0 && history != null) {
                historyGetAllPatientConditionsOrNoneSpecialNone = history.getAllPatientConditionsOrNone(specialNone);
            }
            if ((dirtyFlags & 0x10000000000000L) != 0 && history != null) {
                historyGetAllAllergiesOrNoneSpecialNone = history.getAllAllergiesOrNone(specialNone);
            }
            if ((dirtyFlags & 0x1000000000000L) != 0 && history != null) {
                historyGetAllPatientFamilyConditionsOrNoneSpecialNone = history.getAllPatientFamilyConditionsOrNone(specialNone);
            }
            // Kilos are read only when pounds is zero or below. Kilos above zero set 0x20000000,
            // which makes the next stage read isBlackwellTest() even when only history changed.
            if ((dirtyFlags_1 & 0x4L) != 0) {
                if (history != null) {
                    historyWeightKilos = history.getWeightKilos();
                }
                historyWeightKilosInt0 = historyWeightKilos > 0;
                if ((dirtyFlags_1 & 0x4L) != 0) {
                    if (historyWeightKilosInt0) {
                        dirtyFlags |= 0x20000000L;
                    } else {
                        dirtyFlags |= 0x10000000L;
                    }
                }
            }
        }
        // Runs only for a non-empty medications answer. Bit 0x100000 drives the list text (0x80000
        // for "yes", 0x40000 otherwise) and bit 0x100000000000 drives the title.
        if ((dirtyFlags & 0x100000100000L) != 0) {
            textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY = TextUtils.equals(historyTakingMedications, "yes");
            if ((dirtyFlags & 0x100000L) != 0) {
                if (textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
            // Example: an answer of "yes" titles the list with R.string.medications_names; any
            // other non-empty answer uses R.string.currently_taking_medications.
            if ((dirtyFlags & 0x100000000000L) != 0) {
                if (textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY) {
                    dirtyFlags |= 0x80000000000L;
                } else {
                    dirtyFlags |= 0x40000000000L;
                }
            }
            if ((dirtyFlags & 0x100000000000L) != 0) {
                if (textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY) {
                    textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications = takingMedicationsTitle.getResources().getString(R.string.medications_names);
                } else {
                    textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications = takingMedicationsTitle.getResources().getString(R.string.currently_taking_medications);
                }
            }
        }
        // Resolves each list's text: an empty list shows its field name as a placeholder,
        // otherwise the joined entries. The smoker text is the weekly amount for "yes" and the
        // special no label otherwise.
        if ((dirtyFlags & 0xeL) != 0) {
            historySurgeriesEmptySurgicalHistoryListAndroidStringSurgicalHistoryHistoryGetAllSurgeriesOrNoneSpecialNone = historySurgeriesEmpty
                    ? surgicalHistoryList.getResources().getString(R.string.surgical_history)
                    : historyGetAllSurgeriesOrNoneSpecialNone;
            historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidStringPatientFamilyConditionsHistoryGetAllPatientFamilyConditionsOrNoneSpecialNone = historyPatientFamilyConditionsEmpty
                    ? patientFamilyConditionsList.getResources().getString(R.string.patient_family_conditions)
                    : historyGetAllPatientFamilyConditionsOrNoneSpecialNone;
            historyAllergiesEmptyAllergiesListAndroidStringAllergiesHistoryGetAllAllergiesOrNoneSpecialNone = historyAllergiesEmpty
                    ? this.allergiesList.getResources().getString(R.string.allergies)
                    : historyGetAllAllergiesOrNoneSpecialNone;
            historyPatientConditionsEmptyPatientConditionsListAndroidStringPatientConditionsHistoryGetAllPatientConditionsOrNoneSpecialNone = historyPatientConditionsEmpty
                    ? this.patientConditionsList.getResources().getString(R.string.patient_conditions)
                    : historyGetAllPatientConditionsOrNoneSpecialNone;
            textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYStringValueOfHistorySmokeWeeklyAmountSpecialNo = textUtilsEqualsHistoryCurrentSmokerSpecialYESKEY
                    ? stringValueOfHistorySmokeWeeklyAmount : specialNo;
        }
        // The height title test is a chain: feet above zero, else inches above zero. The title for
        // medications is blank while the answer is empty.
        if ((dirtyFlags & 0xcL) != 0) {
            historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0 = historyHeightFeetInt0 ? true : historyHeightInchesInt0;
            textUtilsIsEmptyHistoryTakingMedicationsJavaLangStringTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications = textUtilsIsEmptyHistoryTakingMedications
                    ? ""
                    : textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications;
            if ((dirtyFlags & 0xcL) != 0) {
                if (historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
        }
        // Kilos above zero matter only when isBlackwellTest() is true, so the handler is read
        // here; the variable is otherwise set only when the handler itself is dirty.
        if ((dirtyFlags & 0x20000000L) != 0) {
            if (previewHandlers != null) {
                previewHandlersIsBlackwellTest = previewHandlers.isBlackwellTest();
            }
            if ((dirtyFlags & 0x8000L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x9L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x2000000000000000L;
                } else {
                    dirtyFlags |= 0x1000000000000000L;
                }
            }
        }
        // Fetches the no label when the alcohol answer is neither "yes" nor "notnow" or when a
        // non-empty medications answer is not "yes", and the not-now label for "notnow".
        if ((dirtyFlags & 0x300040000L) != 0) {
            if ((dirtyFlags & 0x100040000L) != 0) {
                if (special != null) {
                    specialNo = special.getNo();
                }
                if ((dirtyFlags & 0x40000L) != 0) {
                    // A non-"yes" medications answer shows the special no label parsed as HTML, so
                    // markup in that label is rendered as styled text.
                    htmlFromHtmlSpecialNo = Html.fromHtml(specialNo);
                }
            }
            if ((dirtyFlags & 0x200000000L) != 0 && special != null) {
                specialNotNow = special.getNotNow();
            }
        }
        // Centimetres are read only when feet and inches were both zero or below; the medication
        // list is read only when the answer is "yes".
        if ((dirtyFlags & 0x80010L) != 0) {
            if ((dirtyFlags & 0x10L) != 0) {
                if (history != null) {
                    historyHeightCentimetres = history.getHeightCentimetres();
                }
                historyHeightCentimetresInt0 = historyHeightCentimetres > 0;
            }
            if ((dirtyFlags & 0x80000L) != 0) {
                if (history != null) {
                    historyMedicationsList = history.getMedicationsList();
                }
                // StringUtils.toTrimmedSpannable turns the raw medication list into the spannable
                // shown in medicationsList.
                stringUtilsToTrimmedSpannableHistoryMedicationsList = StringUtils.toTrimmedSpannable(historyMedicationsList);
            }
        }
        // A height counts as entered if any one of feet, inches or centimetres is above zero.
        // Example: 0 ft, 0 in, 170 cm gives true, so the title reads R.string.height and the value
        // is shown in the primary dark colour.
        if ((dirtyFlags & 0xcL) != 0) {
            historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0 = historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0
                    ? true : historyHeightCentimetresInt0;
            if ((dirtyFlags & 0xcL) != 0) {
                if (historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0) {
                    dirtyFlags = dirtyFlags | 0x800000000L | 0x800000000000L | 0x8000000000000000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x400000000L | 0x400000000000L | 0x4000000000000000L;
                }
            }
            TextViewWithFont patientHeight;
            int heightColorRes;
            if (historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0) {
                patientHeight = this.patientHeight;
                heightColorRes = R.color.primary_dark_text_color;
            } else {
                patientHeight = this.patientHeight;
                heightColorRes = R.color.text_input_hint;
            }
            historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidColorPrimaryDarkTextColorPatientHeightAndroidColorTextInputHint = getColorFromResource(patientHeight, heightColorRes);
            historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0MboundView19AndroidStringHeightJavaLangString = historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0
                    ? mboundView19.getResources().getString(R.string.height) : "";
        }
        // A "yes" answer shows the trimmed medication list; any other non-empty answer shows the
        // HTML no label.
        if ((dirtyFlags & 0x100000L) != 0) {
            textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo = textUtilsEqualsHistoryTakingMedicationsSpecialYESKEY
                    ? stringUtilsToTrimmedSpannableHistoryMedicationsList : htmlFromHtmlSpecialNo;
        }
        // Kilos above zero make a weight count as entered only when isBlackwellTest() is true.
        if ((dirtyFlags_1 & 0x4L) != 0) {
            historyWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse = historyWeightKilosInt0
                    ? previewHandlersIsBlackwellTest : false;
        }
        // Resolves the alcohol answer when it is not "yes": the not-now label for "notnow",
        // otherwise the no label.
        if ((dirtyFlags & 0x1000L) != 0) {
            textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo = textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEY
                    ? specialNotNow : specialNo;
        }
        // Final alcohol text: the yes label for "yes", else the value resolved just above.
        // Medications text: the R.string.medications placeholder when the answer is empty, else
        // the list or HTML no label.
        if ((dirtyFlags & 0xeL) != 0) {
            if (textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEY) {
                textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEYSpecialYesTextUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo = specialYes;
            } else {
                textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEYSpecialYesTextUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo = textUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo;
            }
            textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidStringMedicationsTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo = textUtilsIsEmptyHistoryTakingMedications
                    ? this.medicationsList.getResources().getString(R.string.medications)
                    : textUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo;
        }
        // A weight counts as entered when pounds is above zero, or kilos is above zero and
        // isBlackwellTest() is true. Example: 0 lb and 70 kg with the test flag false yields
        // false, so the weight shows the R.string.weight placeholder in the hint colour.
        if ((dirtyFlags & 0xdL) != 0) {
            historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse = historyWeightPoundsInt0
                    ? true : historyWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse;
            if ((dirtyFlags & 0xdL) != 0) {
                if (historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse) {
                    dirtyFlags = dirtyFlags | 0x8000L | 0x8000000000L | 0x800000000000000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x4000L | 0x4000000000L | 0x400000000000000L;
                }
            }
            // The title is shown only when a weight value is shown, mirroring the placeholder
            // shown in the value view itself.
            historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalseMboundView16AndroidStringWeightJavaLangString = historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse
                    ? mboundView16.getResources().getString(R.string.weight) : "";
            TextViewWithFont patientWeight;
            int weightColorRes;
            if (historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse) {
                patientWeight = this.patientWeight;
                weightColorRes = R.color.primary_dark_text_color;
            } else {
                patientWeight = this.patientWeight;
                weightColorRes = R.color.text_input_hint;
            }
            historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePatientWeightAndroidColorPrimaryDarkTextColorPatientWeightAndroidColorTextInputHint = getColorFromResource(patientWeight, weightColorRes);
        }
        // An entered weight (bit 0x8000) needs isBlackwellTest() again to choose the format: bit
        // 0x80 for the pounds-and-kilos format, 0x40 for pounds only.
        if ((dirtyFlags & 0x8000L) != 0) {
            if (previewHandlers != null) {
                previewHandlersIsBlackwellTest = previewHandlers.isBlackwellTest();
            }
            if ((dirtyFlags & 0x8000L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x9L) != 0) {
                if (previewHandlersIsBlackwellTest) {
                    dirtyFlags |= 0x2000000000000000L;
                } else {
                    dirtyFlags |= 0x1000000000000000L;
                }
            }
        }
        // Inches and centimetres are read again here because the short-circuit chain may have
        // skipped them. Example: 5 ft, 0 in, 160 cm never reads inches or centimetres above, yet
        // all three values go into R.string.height_format.
        if ((dirtyFlags & 0x800000000L) != 0) {
            if (history != null) {
                historyHeightInches = history.getHeightInches();
                historyHeightCentimetres = history.getHeightCentimetres();
            }
            patientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetres = this.patientHeight.getResources()
                    .getString(R.string.height_format, Integer.valueOf(historyHeightFeet),
                    Integer.valueOf(historyHeightInches), Integer.valueOf(historyHeightCentimetres));
        }
        // An entered height shows the formatted value; otherwise the view shows R.string.height as
        // its placeholder.
        if ((dirtyFlags & 0xcL) != 0) {
            if (historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0) {
                historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetresPatientHeightAndroidStringHeight = patientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetres;
            } else {
                historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetresPatientHeightAndroidStringHeight = this.patientHeight.getResources().getString(R.string.height);
            }
        }
        // Pounds are read again for both formats because they were last read only under mask 0xd;
        // kilos are read only for the combined format.
        if ((dirtyFlags & 0xc0L) != 0) {
            if ((dirtyFlags & 0x80L) != 0 && history != null) {
                historyWeightKilos = history.getWeightKilos();
            }
            if (history != null) {
                historyWeightPounds = history.getWeightPounds();
            }
            if ((dirtyFlags & 0x80L) != 0) {
                patientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilos = this.patientWeight.getResources()
                        .getString(R.string.weight_format, Integer.valueOf(historyWeightPounds),
                        Integer.valueOf(historyWeightKilos));
            }
            // Example: 150 lb with isBlackwellTest() false gives R.string.weight_format_lbs filled
            // with 150, and kilos are ignored.
            if ((dirtyFlags & 0x40L) != 0) {
                patientWeightAndroidStringWeightFormatLbsHistoryWeightPounds = this.patientWeight.getResources()
                        .getString(R.string.weight_format_lbs, Integer.valueOf(historyWeightPounds));
            }
        }
        // isBlackwellTest() true selects the pounds-and-kilos text; false selects pounds only.
        if ((dirtyFlags & 0x8000L) != 0) {
            previewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPounds = previewHandlersIsBlackwellTest
                    ? patientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilos
                    : patientWeightAndroidStringWeightFormatLbsHistoryWeightPounds;
        }
        // An entered weight shows the chosen formatted text; otherwise the R.string.weight
        // placeholder is shown in the hint colour set above.
        if ((dirtyFlags & 0xdL) != 0) {
            if (historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalse) {
                historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePreviewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPoundsPatientWeightAndroidStringWeight = previewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPounds;
            } else {
                historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePreviewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPoundsPatientWeightAndroidStringWeight = this.patientWeight.getResources().getString(R.string.weight);
            }
        }
        // batch finished
        if ((dirtyFlags & 0xcL) != 0) {
            // Writes the values that depend on history alone (mask 0xc): list colours, section
            // titles, the smoking prompt, the height text and colour, and the medications title.
            this.allergiesList.setTextColor(historyAllergiesEmptyAllergiesListAndroidColorTextInputHintAllergiesListAndroidColorPrimaryDarkTextColor);
            TextViewBindingAdapter.setText(this.allergiesTitle, historyAllergiesEmptyJavaLangStringAllergiesTitleAndroidStringAllergies);
            TextViewBindingAdapter.setText(this.mboundView10, historyPatientFamilyConditionsEmptyJavaLangStringMboundView10AndroidStringPatientFamilyConditions);
            TextViewBindingAdapter.setText(this.mboundView13, historySurgeriesEmptyJavaLangStringMboundView13AndroidStringSurgicalHistory);
            TextViewBindingAdapter.setText(this.mboundView19, historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0MboundView19AndroidStringHeightJavaLangString);
            TextViewBindingAdapter.setText(this.mboundView23, textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYMboundView23AndroidStringSmokingCountPerWeekMboundView23AndroidStringCurrentSmokerQuestion);
            TextViewBindingAdapter.setText(this.mboundView7, historyPatientConditionsEmptyJavaLangStringMboundView7AndroidStringPatientConditions);
            this.medicationsList.setTextColor(textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidColorTextInputHintMedicationsListAndroidColorPrimaryDarkTextColor);
            this.patientConditionsList.setTextColor(historyPatientConditionsEmptyPatientConditionsListAndroidColorTextInputHintPatientConditionsListAndroidColorPrimaryDarkTextColor);
            this.patientFamilyConditionsList.setTextColor(historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidColorTextInputHintPatientFamilyConditionsListAndroidColorPrimaryDarkTextColor);
            this.patientHeight.setTextColor(historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidColorPrimaryDarkTextColorPatientHeightAndroidColorTextInputHint);
            TextViewBindingAdapter.setText(this.patientHeight, historyHeightFeetInt0BooleanTrueHistoryHeightInchesInt0BooleanTrueHistoryHeightCentimetresInt0PatientHeightAndroidStringHeightFormatHistoryHeightFeetHistoryHeightInchesHistoryHeightCentimetresPatientHeightAndroidStringHeight);
            this.surgicalHistoryList.setTextColor(historySurgeriesEmptySurgicalHistoryListAndroidColorTextInputHintSurgicalHistoryListAndroidColorPrimaryDarkTextColor);
            TextViewBindingAdapter.setText(this.takingMedicationsTitle, textUtilsIsEmptyHistoryTakingMedicationsJavaLangStringTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYTakingMedicationsTitleAndroidStringMedicationsNamesTakingMedicationsTitleAndroidStringCurrentlyTakingMedications);
        }
        // Writes the texts that also use special labels (mask 0xe), so changing only special
        // refreshes these and leaves the titles and colours unchanged.
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.allergiesList, historyAllergiesEmptyAllergiesListAndroidStringAllergiesHistoryGetAllAllergiesOrNoneSpecialNone);
            // The cast is needed because the resolved value is either a String placeholder or a
            // Spanned/SpannableStringBuilder list, held together as Object.
            TextViewBindingAdapter.setText(this.medicationsList, (CharSequence) textUtilsIsEmptyHistoryTakingMedicationsMedicationsListAndroidStringMedicationsTextUtilsEqualsHistoryTakingMedicationsSpecialYESKEYStringUtilsToTrimmedSpannableHistoryMedicationsListHtmlFromHtmlSpecialNo);
            TextViewBindingAdapter.setText(this.patientConditionsList, historyPatientConditionsEmptyPatientConditionsListAndroidStringPatientConditionsHistoryGetAllPatientConditionsOrNoneSpecialNone);
            TextViewBindingAdapter.setText(this.patientConsumeAlcohol, textUtilsEqualsHistoryAlcoholConsumptionSpecialYESKEYSpecialYesTextUtilsEqualsHistoryAlcoholConsumptionSpecialNOTNOWKEYSpecialNotNowSpecialNo);
            TextViewBindingAdapter.setText(this.patientCurrentSmoker, textUtilsEqualsHistoryCurrentSmokerSpecialYESKEYStringValueOfHistorySmokeWeeklyAmountSpecialNo);
            TextViewBindingAdapter.setText(this.patientFamilyConditionsList, historyPatientFamilyConditionsEmptyPatientFamilyConditionsListAndroidStringPatientFamilyConditionsHistoryGetAllPatientFamilyConditionsOrNoneSpecialNone);
            TextViewBindingAdapter.setText(this.surgicalHistoryList, historySurgeriesEmptySurgicalHistoryListAndroidStringSurgicalHistoryHistoryGetAllSurgeriesOrNoneSpecialNone);
        }
        // Every edit button gets the same listener; the clicked view reaches onEditField, which
        // can tell the buttons apart. With no handler the listener is null.
        if ((dirtyFlags & 0x9L) != 0) {
            this.editAllergies.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editConsumeAlcohol.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editCurrentSmoker.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editMedications.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editPatientConditions.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editPatientFamilyConditions.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editPatientHeight.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editPatientWeight.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.editSurgicalHistory.setOnClickListener(previewHandlersOnEditFieldAndroidViewViewOnClickListener);
            this.mboundView22.setVisibility(previewHandlersIsBlackwellTestViewVISIBLEViewGONE);
            this.mboundView26.setVisibility(previewHandlersIsBlackwellTestViewVISIBLEViewGONE);
        }
        // Weight title, colour and text are written together under mask 0xd, because they depend
        // on both history and the handler's isBlackwellTest().
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.mboundView16, historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalseMboundView16AndroidStringWeightJavaLangString);
            this.patientWeight.setTextColor(historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePatientWeightAndroidColorPrimaryDarkTextColorPatientWeightAndroidColorTextInputHint);
            TextViewBindingAdapter.setText(this.patientWeight, historyWeightPoundsInt0BooleanTrueHistoryWeightKilosInt0PreviewHandlersIsBlackwellTestBooleanFalsePreviewHandlersIsBlackwellTestPatientWeightAndroidStringWeightFormatHistoryWeightPoundsHistoryWeightKilosPatientWeightAndroidStringWeightFormatLbsHistoryWeightPoundsPatientWeightAndroidStringWeight);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        /**
         * The fragment that receives clicks; replaced on each pass where the handler is dirty, so
         * the one listener instance always targets the current handler.
         */
        private VisitMedicalHistoryFragment value;
        /**
         * Returns this listener when a fragment is given and null otherwise, so the caller can
         * pass the result straight to setOnClickListener and clear the listener when the handler
         * is null.
         */
        public OnClickListenerImpl setValue(VisitMedicalHistoryFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        /**
         * Forwards the clicked view to onEditField. It is only attached while value is non-null,
         * because setValue returns null otherwise.
         */
        @Override
        public void onClick(View arg0) {
            this.value.onEditField(arg0);
        }
    }
}
