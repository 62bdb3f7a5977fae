/*
 * Holds typed references to the views of fragment_medical_history_family_conditions and offers
 * static inflate and bind factories for that layout. Its fields match those of the conditions
 * binding, but every factory names this layout id, so the two are not interchangeable. The inflate
 * overloads go through DataBindingUtil.inflate and the bind overloads through
 * ViewDataBinding.bind. Any call without a component uses the default one. The fields are final
 * and set once by the protected constructor, which a concrete subclass calls with the views it
 * located.
 */
package com.torsalia.urbani.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.view.ARelativeLayout;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.gui.view.TextViewWithFont;

public abstract class FragmentMedicalHistoryFamilyConditionsBinding extends ViewDataBinding {
  @NonNull
  public final View bottomBar;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final LinearLayout mainList;

  @NonNull
  public final FrameLayout middleNotification;

  @NonNull
  public final ImageView navBackMenu;

  /**
   * The layout's top-level container typed as ARelativeLayout, kept apart from the plain View the
   * superclass stores as its root.
   */
  @NonNull
  public final ARelativeLayout root;

  @NonNull
  public final FrameLayout scroller;

  @NonNull
  public final FilteredSearchView searchView;

  @NonNull
  public final TextViewWithFont sectionHint;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout vHiddenContainer;

  @NonNull
  public final TextViewWithFont vHiddenContainerTitle;

  /**
   * The constructor copies each view reference unchanged. _localFieldCount is passed up so the
   * superclass can size its list of observed fields.
   */
  protected FragmentMedicalHistoryFamilyConditionsBinding(DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount, View bottomBar, LinearLayout listContainer,
      LinearLayout mainList, FrameLayout middleNotification, ImageView navBackMenu,
      ARelativeLayout root, FrameLayout scroller, FilteredSearchView searchView,
      TextViewWithFont sectionHint, Toolbar toolbar, LinearLayout vHiddenContainer,
      TextViewWithFont vHiddenContainerTitle) {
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

  @NonNull
  public static FragmentMedicalHistoryFamilyConditionsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, which is null unless one was set through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryFamilyConditionsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent component) {
    // Follows the usual LayoutInflater rules: root provides layout params and becomes the parent
    // only if attachToRoot is true. The downcast holds only while this layout id maps to a
    // subclass of this type.
    return (FragmentMedicalHistoryFamilyConditionsBinding) DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_family_conditions, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMedicalHistoryFamilyConditionsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryFamilyConditionsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable DataBindingComponent component) {
    // Uses a null parent and false for attaching, so the caller receives a detached root view.
    return (FragmentMedicalHistoryFamilyConditionsBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_family_conditions, null, false, component);
  }

  public static FragmentMedicalHistoryFamilyConditionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentMedicalHistoryFamilyConditionsBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // view must come from this layout, because the binding reuses the existing views rather than
    // inflating a new tree.
    return (FragmentMedicalHistoryFamilyConditionsBinding)bind(component, view, R.layout.fragment_medical_history_family_conditions);
  }
}
