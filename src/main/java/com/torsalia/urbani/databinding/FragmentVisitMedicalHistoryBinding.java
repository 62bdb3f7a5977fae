/*
 * Declares the abstract binding for the visit medical-history layout, holding final references to
 * 24 of its views and three bindable variables: a VisitMedicalHistoryFragment used as handlers, a
 * MedicalHistory and a MedicalListSpecial. Static inflate and bind factories create or attach an
 * instance through DataBindingUtil using R.layout.fragment_visit_medical_history. A concrete
 * subclass must implement the three setters; the getters here only return what those setters
 * stored.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.MedicalListSpecial;
import com.torsalia.urbani.model.realm.MedicalHistory;

/**
 * Abstract, so callers obtain instances through the inflate and bind factories below rather than
 * by construction.
 */
public abstract class FragmentVisitMedicalHistoryBinding extends ViewDataBinding {
    /**
     * The view fields are final and assigned once by the constructor in its argument order, so
     * callers use them as typed views instead of looking them up by id.
     */
    @NonNull
    public final TextViewWithFont allergiesList;
    @NonNull
    public final TextViewWithFont allergiesTitle;
    @NonNull
    public final ImageButton editAllergies;
    @NonNull
    public final ImageButton editConsumeAlcohol;
    @NonNull
    public final ImageButton editCurrentSmoker;
    @NonNull
    public final ImageButton editMedications;
    @NonNull
    public final ImageButton editPatientConditions;
    @NonNull
    public final ImageButton editPatientFamilyConditions;
    @NonNull
    public final ImageButton editPatientHeight;
    @NonNull
    public final ImageButton editPatientWeight;
    @NonNull
    public final ImageButton editSurgicalHistory;
    @NonNull
    public final ImageView icErrorAllergies;
    @NonNull
    public final ImageView icErrorMedications;
    @NonNull
    public final LinearLayout mainList;
    @NonNull
    public final TextViewWithFont medicationsList;
    @NonNull
    public final TextViewWithFont patientConditionsList;
    @NonNull
    public final TextViewWithFont patientConsumeAlcohol;
    @NonNull
    public final TextViewWithFont patientCurrentSmoker;
    @NonNull
    public final TextViewWithFont patientFamilyConditionsList;
    @NonNull
    public final TextViewWithFont patientHeight;
    @NonNull
    public final TextViewWithFont patientWeight;
    @NonNull
    public final LockableScrollView scroller1;
    @NonNull
    public final TextViewWithFont surgicalHistoryList;
    @NonNull
    public final TextViewWithFont takingMedicationsTitle;
    /**
     * The bindable variables are protected so a subclass setter can store them; each stays null
     * until its setter runs.
     */
    @Bindable
    protected VisitMedicalHistoryFragment mPreviewHandlers;
    @Bindable
    protected MedicalHistory mHistory;
    @Bindable
    protected MedicalListSpecial mSpecial;

    /**
     * localFieldCount goes straight to ViewDataBinding, which uses it for its tracking of
     * observable fields; the views arrive already resolved and typed, and are stored without
     * checks.
     */
    protected FragmentVisitMedicalHistoryBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                                 TextViewWithFont allergiesList, TextViewWithFont allergiesTitle,
                                                 ImageButton editAllergies, ImageButton editConsumeAlcohol,
                                                 ImageButton editCurrentSmoker, ImageButton editMedications,
                                                 ImageButton editPatientConditions,
                                                 ImageButton editPatientFamilyConditions,
                                                 ImageButton editPatientHeight, ImageButton editPatientWeight,
                                                 ImageButton editSurgicalHistory,
                                                 ImageView icErrorAllergies, ImageView icErrorMedications,
                                                 LinearLayout mainList, TextViewWithFont medicationsList,
                                                 TextViewWithFont patientConditionsList,
                                                 TextViewWithFont patientConsumeAlcohol,
                                                 TextViewWithFont patientCurrentSmoker,
                                                 TextViewWithFont patientFamilyConditionsList,
                                                 TextViewWithFont patientHeight, TextViewWithFont patientWeight,
                                                 LockableScrollView scroller1,
                                                 TextViewWithFont surgicalHistoryList,
                                                 TextViewWithFont takingMedicationsTitle) {
        // The superclass must be initialised first, before the view fields are assigned.
        super(bindingComponent, root, localFieldCount);
        this.allergiesList = allergiesList;
        this.allergiesTitle = allergiesTitle;
        this.editAllergies = editAllergies;
        this.editConsumeAlcohol = editConsumeAlcohol;
        this.editCurrentSmoker = editCurrentSmoker;
        this.editMedications = editMedications;
        this.editPatientConditions = editPatientConditions;
        this.editPatientFamilyConditions = editPatientFamilyConditions;
        this.editPatientHeight = editPatientHeight;
        this.editPatientWeight = editPatientWeight;
        this.editSurgicalHistory = editSurgicalHistory;
        this.icErrorAllergies = icErrorAllergies;
        this.icErrorMedications = icErrorMedications;
        this.mainList = mainList;
        this.medicationsList = medicationsList;
        this.patientConditionsList = patientConditionsList;
        this.patientConsumeAlcohol = patientConsumeAlcohol;
        this.patientCurrentSmoker = patientCurrentSmoker;
        this.patientFamilyConditionsList = patientFamilyConditionsList;
        this.patientHeight = patientHeight;
        this.patientWeight = patientWeight;
        this.scroller1 = scroller1;
        this.surgicalHistoryList = surgicalHistoryList;
        this.takingMedicationsTitle = takingMedicationsTitle;
    }

    /**
     * Returns the handler last stored by setPreviewHandlers, or null if none was set.
     */
    @Nullable
    public VisitMedicalHistoryFragment getPreviewHandlers() {
        return mPreviewHandlers;
    }

    /**
     * Implemented by a concrete subclass; this class holds the field but never assigns it.
     */
    public abstract void setPreviewHandlers(@Nullable VisitMedicalHistoryFragment previewHandlers);

    /**
     * Returns the history last stored by setHistory, or null before any call.
     */
    @Nullable
    public MedicalHistory getHistory() {
        return mHistory;
    }

    public abstract void setHistory(@Nullable MedicalHistory history);

    /**
     * Returns the value last stored by setSpecial, or null before any call.
     */
    @Nullable
    public MedicalListSpecial getSpecial() {
        return mSpecial;
    }

    public abstract void setSpecial(@Nullable MedicalListSpecial special);

    /**
     * Uses the default DataBindingComponent; root and attachToRoot behave as in LayoutInflater,
     * with root supplying layout params.
     */
    @NonNull
    public static FragmentVisitMedicalHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passing a component lets the binding use binding adapters that component provides instead of
     * the default ones.
     */
    @NonNull
    public static FragmentVisitMedicalHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
        return (FragmentVisitMedicalHistoryBinding)DataBindingUtil.<FragmentVisitMedicalHistoryBinding>inflate(inflater, R.layout.fragment_visit_medical_history, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned root view
     * to a hierarchy itself.
     */
    @NonNull
    public static FragmentVisitMedicalHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentVisitMedicalHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent component) {
        return (FragmentVisitMedicalHistoryBinding)DataBindingUtil.<FragmentVisitMedicalHistoryBinding>inflate(inflater, R.layout.fragment_visit_medical_history, null, false, component);
    }

    /**
     * Wraps a view already inflated from this layout instead of inflating a new one, using the
     * default component.
     */
    public static FragmentVisitMedicalHistoryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must come from R.layout.fragment_visit_medical_history, since that layout id
     * selects the binding class to build.
     */
    public static FragmentVisitMedicalHistoryBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
        return (FragmentVisitMedicalHistoryBinding)bind(component, view, R.layout.fragment_visit_medical_history);
    }
}
