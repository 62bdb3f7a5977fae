/*
 * Declares the view handles and bound variables for the alcohol question of the medical-history
 * layout, plus factory methods that inflate or bind that layout. All inflate overloads end in
 * DataBindingUtil.inflate with R.layout.fragment_medical_history_alcohol, and the bind overloads
 * end in ViewDataBinding.bind with the same layout id. Overloads without a component use
 * DataBindingUtil's default component. A subclass implements the three abstract setters, and the
 * getters here return the protected fields those setters fill.
 */
package com.torsalia.urbani.databinding;

import android.databinding.Bindable;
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
import android.widget.RadioGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAlcoholFragment;
import com.torsalia.urbani.gui.view.ARelativeLayout;
import com.torsalia.urbani.gui.view.RadioButtonWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.MedicalListSpecial;
import com.torsalia.urbani.model.realm.MedicalHistory;

public abstract class FragmentMedicalHistoryAlcoholBinding extends ViewDataBinding {
  @NonNull
  public final TextViewWithFont alcoholHint;

  @NonNull
  public final RadioButtonWithFont alcoholNo;

  @NonNull
  public final RadioButtonWithFont alcoholNotnow;

  @NonNull
  public final RadioButtonWithFont alcoholYes;

  @NonNull
  public final View bottomBar;

  @NonNull
  public final RadioGroup fieldAlcohol;

  @NonNull
  public final LinearLayout mainList;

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
  public final Toolbar toolbar;

  /**
   * Bound variable that supplies the option labels; it stays null until setSpecial is called.
   */
  @Bindable
  protected MedicalListSpecial mSpecial;

  /**
   * Bound variable whose alcohol-consumption string decides which option is checked; it stays null
   * until setHistory is called.
   */
  @Bindable
  protected MedicalHistory mHistory;

  /**
   * Handler object passed in through setDetailHandlers and returned unchanged by
   * getDetailHandlers.
   */
  @Bindable
  protected MedicalHistoryAlcoholFragment mDetailHandlers;

  /**
   * Receives the views already located in a fixed order and passes the local-field count up to
   * ViewDataBinding. The subclass passes 0, because no bound variable is observed for field
   * changes.
   */
  protected FragmentMedicalHistoryAlcoholBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextViewWithFont alcoholHint, RadioButtonWithFont alcoholNo,
      RadioButtonWithFont alcoholNotnow, RadioButtonWithFont alcoholYes, View bottomBar,
      RadioGroup fieldAlcohol, LinearLayout mainList, FrameLayout middleNotification,
      ImageView navBackMenu, FrameLayout progressbar, ARelativeLayout root, FrameLayout scroller,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alcoholHint = alcoholHint;
    this.alcoholNo = alcoholNo;
    this.alcoholNotnow = alcoholNotnow;
    this.alcoholYes = alcoholYes;
    this.bottomBar = bottomBar;
    this.fieldAlcohol = fieldAlcohol;
    this.mainList = mainList;
    this.middleNotification = middleNotification;
    this.navBackMenu = navBackMenu;
    this.progressbar = progressbar;
    this.root = root;
    this.scroller = scroller;
    this.toolbar = toolbar;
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

  public abstract void setDetailHandlers(@Nullable MedicalHistoryAlcoholFragment DetailHandlers);

  @Nullable
  public MedicalHistoryAlcoholFragment getDetailHandlers() {
    return mDetailHandlers;
  }

  /**
   * Inflates with the default DataBindingComponent; with attachToRoot true, the new view is added
   * to root.
   */
  @NonNull
  public static FragmentMedicalHistoryAlcoholBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the alcohol layout through DataBindingUtil, which returns the binding created for the
   * layout's root view.
   */
  @NonNull
  public static FragmentMedicalHistoryAlcoholBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent component) {
    return DataBindingUtil.<FragmentMedicalHistoryAlcoholBinding>inflate(inflater, R.layout.fragment_medical_history_alcohol, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent by delegating to the component overload with the default component.
   */
  @NonNull
  public static FragmentMedicalHistoryAlcoholBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null parent and attachToRoot false, so the caller must attach the returned root view
   * itself.
   */
  @NonNull
  public static FragmentMedicalHistoryAlcoholBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    return DataBindingUtil.<FragmentMedicalHistoryAlcoholBinding>inflate(inflater, R.layout.fragment_medical_history_alcohol, null, false, component);
  }

  /**
   * Binds an already-inflated view using the default component.
   */
  public static FragmentMedicalHistoryAlcoholBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Looks up the binding for an inflated view of the alcohol layout by its layout id, then casts
   * the result to this type.
   */
  public static FragmentMedicalHistoryAlcoholBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    return (FragmentMedicalHistoryAlcoholBinding)bind(component, view, R.layout.fragment_medical_history_alcohol);
  }
}
