/*
 * Abstract binding for the smoker question layout: it holds one final reference per view in the
 * layout plus three bindable variables, a handler fragment, a labels object and a medical history
 * record. Concrete subclasses implement the three setters and the rebinding logic; this class only
 * stores values and exposes getters. The static inflate and bind methods all resolve to
 * DataBindingUtil with the fragment_medical_history_smoker layout, using the default binding
 * component when none is given.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.RadioButtonWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;

public abstract class FragmentMedicalHistorySmokerBinding extends ViewDataBinding {

    // views
    @NonNull
    public final View bottomBar;
    @NonNull
    public final EditTextWithFont etSmokerAmount;
    @NonNull
    public final android.widget.RadioGroup fieldSmoker;
    @NonNull
    public final android.widget.LinearLayout mainList;
    @NonNull
    public final android.widget.FrameLayout middleNotification;
    @NonNull
    public final android.widget.ImageView navBackMenu;
    @NonNull
    public final android.widget.FrameLayout progressbar;
    /**
     * The layout root, stored beside the view passed to the constructor as root_.
     */
    @NonNull
    public final com.torsalia.urbani.gui.view.ARelativeLayout root;
    @NonNull
    public final android.widget.FrameLayout scroller;
    @NonNull
    public final TextViewWithFont smokerHint;
    @NonNull
    public final RadioButtonWithFont smokerNo;
    @NonNull
    public final RadioButtonWithFont smokerYes;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    /**
     * Container around the amount field.
     */
    @NonNull
    public final android.support.design.widget.TextInputLayout vSmokerContainer;
    // variables
    @Bindable
    protected com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment mDetailHandlers;
    /**
     * Bindable fields are written only by the subclass setters; the getters here simply return
     * them.
     */
    @Bindable
    protected com.torsalia.urbani.model.json.MedicalListSpecial mSpecial;
    @Bindable
    protected com.torsalia.urbani.model.realm.MedicalHistory mHistory;

    /**
     * Subclasses pass views already located in the inflated tree; localFieldCount is how many
     * observable fields the base class tracks.
     */
    protected FragmentMedicalHistorySmokerBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root_, int localFieldCount
        , android.view.View bottomBar
        , com.torsalia.urbani.gui.view.EditTextWithFont etSmokerAmount
        , android.widget.RadioGroup fieldSmoker
        , android.widget.LinearLayout mainList
        , android.widget.FrameLayout middleNotification
        , android.widget.ImageView navBackMenu
        , android.widget.FrameLayout progressbar
        , com.torsalia.urbani.gui.view.ARelativeLayout root
        , android.widget.FrameLayout scroller
        , com.torsalia.urbani.gui.view.TextViewWithFont smokerHint
        , com.torsalia.urbani.gui.view.RadioButtonWithFont smokerNo
        , com.torsalia.urbani.gui.view.RadioButtonWithFont smokerYes
        , android.support.v7.widget.Toolbar toolbar
        , android.support.design.widget.TextInputLayout vSmokerContainer
        ) {
        // The base must be constructed with the root view before the view fields below are
        // assigned.
        super(bindingComponent, root_, localFieldCount);
        this.bottomBar = bottomBar;
        this.etSmokerAmount = etSmokerAmount;
        this.fieldSmoker = fieldSmoker;
        this.mainList = mainList;
        this.middleNotification = middleNotification;
        this.navBackMenu = navBackMenu;
        this.progressbar = progressbar;
        this.root = root;
        this.scroller = scroller;
        this.smokerHint = smokerHint;
        this.smokerNo = smokerNo;
        this.smokerYes = smokerYes;
        this.toolbar = toolbar;
        this.vSmokerContainer = vSmokerContainer;
    }
    /**
     * Implementations are expected to store the handler and schedule a rebind.
     */
    public abstract void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment DetailHandlers);
    @Nullable
    public com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment getDetailHandlers() {
        return mDetailHandlers;
    }
    public abstract void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special);
    @Nullable
    public com.torsalia.urbani.model.json.MedicalListSpecial getSpecial() {
        return mSpecial;
    }
    public abstract void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History);
    @Nullable
    public com.torsalia.urbani.model.realm.MedicalHistory getHistory() {
        return mHistory;
    }

    /**
     * Inflates with the default binding component.
     */
    @NonNull
    public static FragmentMedicalHistorySmokerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentMedicalHistorySmokerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // attachToRoot decides whether the new layout is added to root or root is only used for
        // layout parameters.
        return android.databinding.DataBindingUtil.<FragmentMedicalHistorySmokerBinding>inflate(inflater, com.torsalia.urbani.R.layout.fragment_medical_history_smoker, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentMedicalHistorySmokerBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        // Inflates without a parent, so the result is not attached anywhere.
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentMedicalHistorySmokerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<FragmentMedicalHistorySmokerBinding>inflate(inflater, com.torsalia.urbani.R.layout.fragment_medical_history_smoker, null, false, bindingComponent);
    }
    /**
     * Binds an already inflated view of this layout using the default component.
     */
    public static FragmentMedicalHistorySmokerBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static FragmentMedicalHistorySmokerBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The cast assumes the view was inflated from fragment_medical_history_smoker; bind
        // resolves the binding from that layout id.
        return (FragmentMedicalHistorySmokerBinding)bind(bindingComponent, view, com.torsalia.urbani.R.layout.fragment_medical_history_smoker);
    }
}
