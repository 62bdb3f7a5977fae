/*
 * Exposes the views of fragment_medical_history_conditions as typed final fields and provides
 * static inflate and bind factories for that layout. Every inflate overload ends in
 * DataBindingUtil.inflate with this layout id, and every bind overload ends in
 * ViewDataBinding.bind. The default component is supplied whenever none is passed. The protected
 * constructor is the only place the fields are assigned, so the views a subclass passes in stay
 * fixed for the life of the binding. Unlike the allergies binding, it holds a single sectionHint
 * text view in place of two hint texts.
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

public abstract class FragmentMedicalHistoryConditionsBinding extends ViewDataBinding {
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
   * Top-level view of the layout typed as ARelativeLayout, separate from the untyped root that the
   * superclass keeps.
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
   * The constructor assigns the fields in parameter order and forwards _localFieldCount, the
   * number of observable fields the superclass must track.
   */
  protected FragmentMedicalHistoryConditionsBinding(DataBindingComponent _bindingComponent,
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
  public static FragmentMedicalHistoryConditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component, which stays null unless the app registered one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryConditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent component) {
    // When attachToRoot is false, root is used only to generate layout params. When it is true,
    // the new view is also added to root. The cast relies on this layout id resolving to a
    // subtype.
    return (FragmentMedicalHistoryConditionsBinding) DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_conditions, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMedicalHistoryConditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryConditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent. The caller must add the returned root to a container before it can
    // be laid out.
    return (FragmentMedicalHistoryConditionsBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_conditions, null, false, component);
  }

  public static FragmentMedicalHistoryConditionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentMedicalHistoryConditionsBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // Wraps a view tree that already exists and was inflated from this layout, instead of creating
    // new views.
    return (FragmentMedicalHistoryConditionsBinding)bind(component, view, R.layout.fragment_medical_history_conditions);
  }
}
