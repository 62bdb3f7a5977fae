/*
 * Declares the view references and bindable variables for the medications screen's layout, and
 * provides static helpers that inflate or bind that layout through DataBindingUtil. A concrete
 * subclass supplies the three variable setters. The getters return whatever those setters stored.
 * Each helper overload that omits a binding component passes DataBindingUtil's default component
 * instead, and otherwise behaves like the fuller overload.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment;
import com.torsalia.urbani.gui.view.ARelativeLayout;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.RadioButtonWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.MedicalListSpecial;
import com.torsalia.urbani.model.realm.MedicalHistory;

/**
 * Callers hold this type, while the layout's own binding class does the actual value-to-view work
 * in its setters and bind pass.
 */
public abstract class FragmentMedicalHistoryMedicationsBinding extends android.databinding.ViewDataBinding {

    /**
     * Each final view field is assigned once in the constructor and marked NonNull, so the layout
     * is expected to contain every one of these views.
     */
    @NonNull
    public final View bottomBar;
    @NonNull
    public final EditTextWithFont etMedications;
    @NonNull
    public final RadioGroup fieldMedications;
    @NonNull
    public final LinearLayout mainList;
    @NonNull
    public final RadioButtonWithFont medicationsNo;
    @NonNull
    public final RadioButtonWithFont medicationsYes;
    @NonNull
    public final FrameLayout middleNotification;
    @NonNull
    public final ImageView navBackMenu;
    @NonNull
    public final FrameLayout progressbar;
    @NonNull
    public final ARelativeLayout root;
    @NonNull
    public final FrameLayout scroller;
    @NonNull
    public final TextViewWithFont takingMedicationsHint;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextInputLayout vMedicationsContainer;
    // variables
    @Bindable
    protected MedicalHistoryMedicationsFragment mDetailHandlers;
    @Bindable
    protected MedicalListSpecial mSpecial;
    @Bindable
    protected MedicalHistory mHistory;

    /**
     * Receives views already found in the inflated tree, in a fixed order, so the subclass must
     * pass them in exactly this parameter order.
     */
    protected FragmentMedicalHistoryMedicationsBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , View bottomBar
        , EditTextWithFont etMedications
        , RadioGroup fieldMedications
        , LinearLayout mainList
        , RadioButtonWithFont medicationsNo
        , RadioButtonWithFont medicationsYes
        , FrameLayout middleNotification
        , ImageView navBackMenu
        , FrameLayout progressbar
        , ARelativeLayout root
        , FrameLayout scroller
        , TextViewWithFont takingMedicationsHint
        , Toolbar toolbar
        , TextInputLayout vMedicationsContainer
    ) {
        // The local field count is passed on so the base class can size its tracking of observable
        // fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomBar = bottomBar;
        this.etMedications = etMedications;
        this.fieldMedications = fieldMedications;
        this.mainList = mainList;
        this.medicationsNo = medicationsNo;
        this.medicationsYes = medicationsYes;
        this.middleNotification = middleNotification;
        this.navBackMenu = navBackMenu;
        this.progressbar = progressbar;
        this.root = root;
        this.scroller = scroller;
        this.takingMedicationsHint = takingMedicationsHint;
        this.toolbar = toolbar;
        this.vMedicationsContainer = vMedicationsContainer;
    }
    /**
     * Each variable has an abstract setter paired with a concrete getter, so the subclass decides
     * whether a change triggers a rebind.
     */
    public abstract void setDetailHandlers(@Nullable MedicalHistoryMedicationsFragment DetailHandlers);
    @Nullable
    public MedicalHistoryMedicationsFragment getDetailHandlers() {
        return mDetailHandlers;
    }
    public abstract void setSpecial(@Nullable MedicalListSpecial Special);
    @Nullable
    public MedicalListSpecial getSpecial() {
        return mSpecial;
    }
    public abstract void setHistory(@Nullable MedicalHistory History);
    @Nullable
    public MedicalHistory getHistory() {
        return mHistory;
    }
    @NonNull
    public static FragmentMedicalHistoryMedicationsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component, which may be null if none was set on
        // DataBindingUtil.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentMedicalHistoryMedicationsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The result is cast to this abstract type, so callers see the views and variables without
        // depending on the concrete binding class.
        return (FragmentMedicalHistoryMedicationsBinding)android.databinding.DataBindingUtil.<FragmentMedicalHistoryMedicationsBinding>inflate(inflater, R.layout.fragment_medical_history_medications, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentMedicalHistoryMedicationsBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentMedicalHistoryMedicationsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, so the caller must add binding.getRoot()
        // to a view hierarchy itself.
        return (FragmentMedicalHistoryMedicationsBinding)android.databinding.DataBindingUtil.<FragmentMedicalHistoryMedicationsBinding>inflate(inflater, R.layout.fragment_medical_history_medications, null, false, bindingComponent);
    }
    public static FragmentMedicalHistoryMedicationsBinding bind(@NonNull android.view.View view) {
        // Binds a view that was already inflated from this layout, again using the default
        // component.
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentMedicalHistoryMedicationsBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The layout id is passed so the base bind call can create the binding that matches this
        // layout for the given view.
        return (FragmentMedicalHistoryMedicationsBinding)bind(bindingComponent, view, R.layout.fragment_medical_history_medications);
    }
}
