/*
 * Declares the binding contract for the weight page: typed references to its views plus three
 * bindable variables, namely a handler fragment, a medical history record and a source of special
 * texts. The variables are protected fields that only a subclass's setters fill in, so each getter
 * returns whatever was last stored there, or null before any store. Instances come from the static
 * inflate and bind factories. These hand the work to the data binding library for the weight
 * layout and cast the result back to this type.
 */
package com.torsalia.urbani.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;

public abstract class FragmentMedicalHistoryWeightBinding extends android.databinding.ViewDataBinding {


    // views
    @NonNull
    public final android.view.View bottomBar;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont enterHeightWeight;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont etWeightKilos;
    @NonNull
    public final com.torsalia.urbani.gui.view.EditTextWithFont etWeightPounds;
    @NonNull
    public final android.widget.LinearLayout mainList;
    @NonNull
    public final android.widget.FrameLayout middleNotification;
    @NonNull
    public final android.widget.ImageView navBackMenu;
    @NonNull
    public final android.widget.FrameLayout progressbar;
    @NonNull
    public final com.torsalia.urbani.gui.view.ARelativeLayout root;
    @NonNull
    public final android.widget.FrameLayout scroller;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    @NonNull
    public final android.support.design.widget.TextInputLayout tvWeighKilosError;
    @NonNull
    public final android.support.design.widget.TextInputLayout tvWeightPoundsError;
    // variables
    @android.databinding.Bindable
    protected com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment mDetailHandlers;
    @android.databinding.Bindable
    protected com.torsalia.urbani.model.realm.MedicalHistory mHistory;
    @android.databinding.Bindable
    protected com.torsalia.urbani.model.json.MedicalListSpecial mSpecial;

    /**
     * The subclass supplies each view, in field order, after finding it in the inflated tree; this
     * constructor only stores the views.
     */
    protected FragmentMedicalHistoryWeightBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , android.view.View bottomBar
        , com.torsalia.urbani.gui.view.TextViewWithFont enterHeightWeight
        , com.torsalia.urbani.gui.view.EditTextWithFont etWeightKilos
        , com.torsalia.urbani.gui.view.EditTextWithFont etWeightPounds
        , android.widget.LinearLayout mainList
        , android.widget.FrameLayout middleNotification
        , android.widget.ImageView navBackMenu
        , android.widget.FrameLayout progressbar
        , com.torsalia.urbani.gui.view.ARelativeLayout root
        , android.widget.FrameLayout scroller
        , android.support.v7.widget.Toolbar toolbar
        , android.support.design.widget.TextInputLayout tvWeighKilosError
        , android.support.design.widget.TextInputLayout tvWeightPoundsError
    ) {
        // The base class gets the component, the root and the observable field count before the
        // view fields are set.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomBar = bottomBar;
        this.enterHeightWeight = enterHeightWeight;
        this.etWeightKilos = etWeightKilos;
        this.etWeightPounds = etWeightPounds;
        this.mainList = mainList;
        this.middleNotification = middleNotification;
        this.navBackMenu = navBackMenu;
        this.progressbar = progressbar;
        this.root = root;
        this.scroller = scroller;
        this.toolbar = toolbar;
        this.tvWeighKilosError = tvWeighKilosError;
        this.tvWeightPoundsError = tvWeightPoundsError;
    }
    /**
     * Abstract, so each implementation decides how storing a new handler triggers a rebind; the
     * same holds for the other two setters.
     */
    public abstract void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment DetailHandlers);
    /**
     * Returns the protected field as it stands, which is null until a setter implementation writes
     * it.
     */
    @Nullable
    public com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment getDetailHandlers() {
        return mDetailHandlers;
    }
    public abstract void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History);
    /**
     * Same rule as getDetailHandlers: it returns the stored record or null, and reads nothing from
     * the views.
     */
    @Nullable
    public com.torsalia.urbani.model.realm.MedicalHistory getHistory() {
        return mHistory;
    }
    public abstract void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special);
    /**
     * Returns the stored text source or null; it stays null until setSpecial stores a value.
     */
    @Nullable
    public com.torsalia.urbani.model.json.MedicalListSpecial getSpecial() {
        return mSpecial;
    }

    //use for binding
    @NonNull
    public static FragmentMedicalHistoryWeightBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup root,
                                                         boolean attachToRoot) {
        // Delegates with DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMedicalHistoryWeightBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup root,
                                                         boolean attachToRoot,
                                                         @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates the weight layout. When attachToRoot is false, the returned root view is not
        // yet part of root's hierarchy.
        return (FragmentMedicalHistoryWeightBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_weight, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentMedicalHistoryWeightBinding inflate(@NonNull LayoutInflater inflater) {
        // Parentless form, using the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMedicalHistoryWeightBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // A null parent and false give a tree not attached anywhere, with no parent layout
        // parameters applied.
        return (FragmentMedicalHistoryWeightBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_weight, null, false, bindingComponent);
    }

    public static FragmentMedicalHistoryWeightBinding bind(@NonNull View view) {
        // Binds a view already inflated from the weight layout, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentMedicalHistoryWeightBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The layout id selects which binding the library builds for this view before the cast.
        return (FragmentMedicalHistoryWeightBinding)bind(bindingComponent, view, R.layout.fragment_medical_history_weight);
    }

    
}
