/*
 * Binds the height-entry layout. Besides its typed view fields, it carries three bindable
 * variables that the layout can read: a MedicalHistoryHeightFragment, a MedicalHistory and a
 * MedicalListSpecial. The setters are abstract and left to a subclass. The getters return the
 * protected fields, which stay null unless they are assigned. Static inflate and bind overloads
 * route to DataBindingUtil.inflate and ViewDataBinding.bind with fragment_medical_history_height,
 * and they substitute the default component when none is given. The view fields are final and set
 * once by the protected constructor.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryHeightFragment;
import com.torsalia.urbani.gui.view.ARelativeLayout;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.MedicalListSpecial;
import com.torsalia.urbani.model.realm.MedicalHistory;

public abstract class FragmentMedicalHistoryHeightBinding extends ViewDataBinding {
  @NonNull
  public final View bottomBar;

  @NonNull
  public final TextViewWithFont enterHeightWeight;

  @NonNull
  public final EditTextWithFont etCentimeters;

  @NonNull
  public final EditTextWithFont etFeets;

  @NonNull
  public final EditTextWithFont etInches;

  @NonNull
  public final TextViewWithFont feetInchesError;

  @NonNull
  public final LinearLayout mainList;

  @NonNull
  public final FrameLayout middleNotification;

  @NonNull
  public final ImageView navBackMenu;

  @NonNull
  public final FrameLayout progressbar;

  /**
   * Top-level view typed as ARelativeLayout. It is a separate field from the untyped root held by
   * the superclass.
   */
  @NonNull
  public final ARelativeLayout root;

  @NonNull
  public final FrameLayout scroller;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextInputLayout tvHeightError;

  @Bindable
  protected MedicalHistoryHeightFragment mDetailHandlers;

  @Bindable
  protected MedicalHistory mHistory;

  @Bindable
  protected MedicalListSpecial mSpecial;

  /**
   * The constructor takes the view references in alphabetical field order. The three bindable
   * variables are not among its parameters, so they start unset.
   */
  protected FragmentMedicalHistoryHeightBinding(DataBindingComponent _bindingComponent,
      View _root, int _localFieldCount, View bottomBar, TextViewWithFont enterHeightWeight,
      EditTextWithFont etCentimeters, EditTextWithFont etFeets, EditTextWithFont etInches,
      TextViewWithFont feetInchesError, LinearLayout mainList, FrameLayout middleNotification,
      ImageView navBackMenu, FrameLayout progressbar, ARelativeLayout root, FrameLayout scroller,
      Toolbar toolbar, TextInputLayout tvHeightError) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomBar = bottomBar;
    this.enterHeightWeight = enterHeightWeight;
    this.etCentimeters = etCentimeters;
    this.etFeets = etFeets;
    this.etInches = etInches;
    this.feetInchesError = feetInchesError;
    this.mainList = mainList;
    this.middleNotification = middleNotification;
    this.navBackMenu = navBackMenu;
    this.progressbar = progressbar;
    this.root = root;
    this.scroller = scroller;
    this.toolbar = toolbar;
    this.tvHeightError = tvHeightError;
  }

  /**
   * Left abstract for a subclass to implement. null is allowed, so a handler can be cleared.
   */
  public abstract void setDetailHandlers(@Nullable MedicalHistoryHeightFragment detailHandlers);

  @Nullable
  public MedicalHistoryHeightFragment getDetailHandlers() {
    return mDetailHandlers;
  }

  /**
   * Abstract setter for the history variable. null is accepted.
   */
  public abstract void setHistory(@Nullable MedicalHistory history);

  @Nullable
  public MedicalHistory getHistory() {
    return mHistory;
  }

  /**
   * Abstract setter for the special variable. null is accepted.
   */
  public abstract void setSpecial(@Nullable MedicalListSpecial special);

  @Nullable
  public MedicalListSpecial getSpecial() {
    return mSpecial;
  }

  @NonNull
  public static FragmentMedicalHistoryHeightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component, which is null unless the app registered one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryHeightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent component) {
    // When attachToRoot is true the view joins root; otherwise root only shapes the layout params.
    // The cast holds only while this layout id maps to a subtype.
    return (FragmentMedicalHistoryHeightBinding) DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_height, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMedicalHistoryHeightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentMedicalHistoryHeightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates without a parent, so the caller must attach the returned root view itself.
    return (FragmentMedicalHistoryHeightBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.fragment_medical_history_height, null, false, component);
  }

  public static FragmentMedicalHistoryHeightBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentMedicalHistoryHeightBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The view should be the root of a tree inflated from this layout. The binding wraps those
    // views and allocates no new ones.
    return (FragmentMedicalHistoryHeightBinding)bind(component, view, R.layout.fragment_medical_history_height);
  }
}
