/*
 * Exposes the views of the fragment_medical_history_allergies layout as typed final fields and
 * offers static inflate and bind factories that return an instance of this type. Each inflate
 * overload ends in DataBindingUtil.inflate with that layout id, and each bind overload ends in
 * ViewDataBinding.bind. Overloads that take no component argument fill in
 * DataBindingUtil.getDefaultComponent(). The concrete subclass collects the views and passes them
 * to the protected constructor, and after that the fields never change.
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

public abstract class FragmentMedicalHistoryAllergiesBinding extends ViewDataBinding {
  @NonNull
  public final TextViewWithFont allergiesSectionHint;

  @NonNull
  public final TextViewWithFont allergiesSectionMsgHint;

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
   * The layout's top-level view typed as ARelativeLayout. The subclass passes the same view both
   * here and as the plain View root kept by the superclass.
   */
  @NonNull
  public final ARelativeLayout root;

  @NonNull
  public final FrameLayout scroller;

  @NonNull
  public final FilteredSearchView searchView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout vHiddenContainer;

  @NonNull
  public final TextViewWithFont vHiddenContainerTitle;

  /**
   * The constructor only stores the references it is given. _localFieldCount goes to the
   * superclass, which sizes its table of observed fields from it; the subclass passes 0.
   */
  protected FragmentMedicalHistoryAllergiesBinding(DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount, TextViewWithFont allergiesSectionHint,
      TextViewWithFont allergiesSectionMsgHint, View bottomBar, LinearLayout listContainer,
      LinearLayout mainList, FrameLayout middleNotification, ImageView navBackMenu,
      ARelativeLayout root, FrameLayout scroller, FilteredSearchView searchView, Toolbar toolbar,
      LinearLayout vHiddenContainer, TextViewWithFont vHiddenContainerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.allergiesSectionHint = allergiesSectionHint;
    this.allergiesSectionMsgHint = allergiesSectionMsgHint;
    this.bottomBar = bottomBar;
    this.listContainer = listContainer;
    this.mainList = mainList;
    this.middleNotification = middleNotification;
    this.navBackMenu = navBackMenu;
    this.root = root;
    this.scroller = scroller;
    this.searchView = searchView;
    this.toolbar = toolbar;
    this.vHiddenContainer = vHiddenContainer;
    this.vHiddenContainerTitle = vHiddenContainerTitle;
  }

  @NonNull
  public static FragmentMedicalHistoryAllergiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default component, which is null unless one was registered through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryAllergiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent component) {
    // root supplies layout params for the inflated view and, when attachToRoot is true, also
    // becomes its parent. The cast depends on this layout id mapping to a subclass of this type.
    return (FragmentMedicalHistoryAllergiesBinding) DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_allergies, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMedicalHistoryAllergiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryAllergiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent, so the returned root is detached and has no parent-derived layout
    // params until it is added to a container.
    return (FragmentMedicalHistoryAllergiesBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_allergies, null, false, component);
  }

  public static FragmentMedicalHistoryAllergiesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentMedicalHistoryAllergiesBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // view should be the root of a tree inflated from this layout. Binding wraps those existing
    // views rather than inflating new ones.
    return (FragmentMedicalHistoryAllergiesBinding)bind(component, view, R.layout.fragment_medical_history_allergies);
  }
}
