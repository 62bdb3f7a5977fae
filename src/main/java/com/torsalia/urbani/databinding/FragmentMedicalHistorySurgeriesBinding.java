/*
 * Holds typed references to the views of the surgeries layout and offers static factories that
 * either inflate that layout or attach to a view already inflated from it. Every factory ends in
 * the data binding library, which builds the binding and returns it cast to this type. The
 * overloads without a component argument use DataBindingUtil's default component. Callers then
 * read the public final view fields, which are set once in the constructor; no bindable variables
 * are declared here.
 */
package com.torsalia.urbani.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;

public abstract class FragmentMedicalHistorySurgeriesBinding extends android.databinding.ViewDataBinding {


    // views
    @NonNull
    public final android.view.View bottomBar;
    @NonNull
    public final android.widget.LinearLayout listContainer;
    @NonNull
    public final android.widget.LinearLayout mainList;
    @NonNull
    public final android.widget.FrameLayout middleNotification;
    @NonNull
    public final android.widget.ImageView navBackMenu;
    @NonNull
    public final com.torsalia.urbani.gui.view.ARelativeLayout root;
    @NonNull
    public final android.widget.FrameLayout scroller;
    @NonNull
    public final com.torsalia.urbani.gui.view.FilteredSearchView searchView;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont sectionHint;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    @NonNull
    public final android.widget.LinearLayout vHiddenContainer;
    @NonNull
    public final com.torsalia.urbani.gui.view.TextViewWithFont vHiddenContainerTitle;

    /**
     * The caller passes each view, already located in the inflated tree, in the same order as the
     * fields. _localFieldCount tells the base class how many observable objects it should track.
     */
    protected FragmentMedicalHistorySurgeriesBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , android.view.View bottomBar
        , android.widget.LinearLayout listContainer
        , android.widget.LinearLayout mainList
        , android.widget.FrameLayout middleNotification
        , android.widget.ImageView navBackMenu
        , com.torsalia.urbani.gui.view.ARelativeLayout root
        , android.widget.FrameLayout scroller
        , com.torsalia.urbani.gui.view.FilteredSearchView searchView
        , com.torsalia.urbani.gui.view.TextViewWithFont sectionHint
        , android.support.v7.widget.Toolbar toolbar
        , android.widget.LinearLayout vHiddenContainer
        , com.torsalia.urbani.gui.view.TextViewWithFont vHiddenContainerTitle
    ) {
        // The base class receives the component, the root view and the field count before any view
        // field is assigned.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomBar = bottomBar;
        this.listContainer = listContainer;
        this.mainList = mainList;
        this.middleNotification = middleNotification;
        this.navBackMenu = navBackMenu;
        this.root = root;
        this.scroller = scroller;
        this.searchView = searchView;
        this.sectionHint = sectionHint;
        this.toolbar = toolbar;
        this.vHiddenContainer = vHiddenContainer;
        this.vHiddenContainerTitle = vHiddenContainerTitle;
    }

    //use for binding
    @NonNull
    public static FragmentMedicalHistorySurgeriesBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup root,
                                                         boolean attachToRoot) {
        // Delegates with the component DataBindingUtil currently holds as its default.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMedicalHistorySurgeriesBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup root,
                                                         boolean attachToRoot,
                                                         @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // attachToRoot decides whether the new tree is added to root. Following LayoutInflater
        // rules, root still supplies layout parameters when the tree is not attached.
        return (FragmentMedicalHistorySurgeriesBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_surgeries, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentMedicalHistorySurgeriesBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds a tree with no parent, so the caller must add the root view to a hierarchy
        // itself.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMedicalHistorySurgeriesBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // With a null parent and false, no parent layout parameters are applied to the layout's
        // root view.
        return (FragmentMedicalHistorySurgeriesBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_surgeries, null, false, bindingComponent);
    }

    public static FragmentMedicalHistorySurgeriesBinding bind(@NonNull View view) {
        // For a view already inflated from the surgeries layout, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentMedicalHistorySurgeriesBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The layout id tells the library which binding to build for this view; the result is cast
        // to this type.
        return (FragmentMedicalHistorySurgeriesBinding)bind(bindingComponent, view, R.layout.fragment_medical_history_surgeries);
    }

    
}
