/*
 * Exposes typed references to the views of the visit medical history container layout, plus a
 * bindable isFromVisit flag whose setter and view updates belong to a concrete subclass. Callers
 * get an instance in one of two ways: inflate builds the layout from
 * R.layout.fragment_visit_medical_history_container, and bind wraps a view that is already
 * inflated. Both paths go through DataBindingUtil or ViewDataBinding, using either a supplied
 * DataBindingComponent or the default one. The nested content binding is registered with this
 * parent, so its pending work is tracked and run together with the parent's.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.view.ARelativeLayout;

public abstract class FragmentVisitMedicalHistoryContainerBinding extends ViewDataBinding {
  @NonNull
  public final View bottomBar;

  /**
   * Holds the binding of the included fragment_visit_medical_history layout rather than a plain
   * view, and the constructor registers it as a contained binding.
   */
  @NonNull
  public final FragmentVisitMedicalHistoryBinding content;

  @NonNull
  public final FrameLayout middleNotification;

  @NonNull
  public final ImageView navToggleMenu;

  @NonNull
  public final FrameLayout progressbar;

  @NonNull
  public final SwipeRefreshLayout refresher;

  @NonNull
  public final ARelativeLayout root;

  @NonNull
  public final FrameLayout scroller;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Backing value for getIsFromVisit, which is false until setIsFromVisit is called; only the
   * subclass setter writes it.
   */
  @Bindable
  protected boolean mIsFromVisit;

  protected FragmentVisitMedicalHistoryContainerBinding(DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount, View bottomBar,
      FragmentVisitMedicalHistoryBinding content, FrameLayout middleNotification,
      ImageView navToggleMenu, FrameLayout progressbar, SwipeRefreshLayout refresher,
      ARelativeLayout root, FrameLayout scroller, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomBar = bottomBar;
    this.content = content;
    // Registration must come after the assignment so that a non-null child is registered; it lets
    // this binding report and execute the child's pending bindings.
    setContainedBinding(this.content);
    this.middleNotification = middleNotification;
    this.navToggleMenu = navToggleMenu;
    this.progressbar = progressbar;
    this.refresher = refresher;
    this.root = root;
    this.scroller = scroller;
    this.toolbar = toolbar;
  }

  public abstract void setIsFromVisit(boolean isFromVisit);

  public boolean getIsFromVisit() {
    return mIsFromVisit;
  }

  @NonNull
  public static FragmentVisitMedicalHistoryContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default component when the caller supplies none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentVisitMedicalHistoryContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // The root argument supplies the layout params and, when attachToRoot is true, also becomes
    // the parent of the inflated view.
    return DataBindingUtil.<FragmentVisitMedicalHistoryContainerBinding>inflate(inflater, R.layout.fragment_visit_medical_history_container, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVisitMedicalHistoryContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentVisitMedicalHistoryContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // With a null parent and attachToRoot false, the returned root view is detached and gets no
    // parent layout params.
    return DataBindingUtil.<FragmentVisitMedicalHistoryContainerBinding>inflate(inflater, R.layout.fragment_visit_medical_history_container, null, false, component);
  }

  public static FragmentVisitMedicalHistoryContainerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentVisitMedicalHistoryContainerBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast assumes that view is the root of this layout, because the binding is looked up by
    // that layout id.
    return (FragmentVisitMedicalHistoryContainerBinding)bind(component, view, R.layout.fragment_visit_medical_history_container);
  }
}
