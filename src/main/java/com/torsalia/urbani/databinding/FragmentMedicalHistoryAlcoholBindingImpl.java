/*
 * Maps the alcohol layout's views into fields and records which bound variables changed in a dirty
 * bitmask. In executeBindings it copies the option labels from special into three radio buttons
 * and checks the button that matches the history's consumption string. The special and history
 * setters set their bit and request a rebind; invalidateAll sets the full-rebind bit.
 * executeBindings takes the mask and clears it under the object lock.
 */
package com.torsalia.urbani.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;

public class FragmentMedicalHistoryAlcoholBindingImpl extends FragmentMedicalHistoryAlcoholBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 4);
        sViewsWithIds.put(R.id.scroller, 5);
        sViewsWithIds.put(R.id.main_list, 6);
        sViewsWithIds.put(R.id.alcohol_hint, 7);
        sViewsWithIds.put(R.id.field_alcohol, 8);
        sViewsWithIds.put(R.id.middle_notification, 9);
        sViewsWithIds.put(R.id.toolbar, 10);
        sViewsWithIds.put(R.id.nav_back_menu, 11);
        sViewsWithIds.put(R.id.progressbar, 12);
    }

    /**
     * Collects the layout's 13 views into an array with slots 0 to 12; the private constructor
     * then casts each slot to its field.
     */
    public FragmentMedicalHistoryAlcoholBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistoryAlcoholBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast reads a fixed slot, so these numbers must agree with sViewsWithIds; for
        // example, toolbar is slot 10 in both.
        super(bindingComponent, root, 0
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[7]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[2]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[3]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[1]
            , (android.view.View) bindings[4]
            , (android.widget.RadioGroup) bindings[8]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.FrameLayout) bindings[12]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[5]
            , (android.support.v7.widget.Toolbar) bindings[10]
            );
        // Clears the tags on the slot 0 to 3 views once they are mapped, stores this binding on
        // the root, and schedules the first full bind.
        this.alcoholNo.setTag(null);
        this.alcoholNotnow.setTag(null);
        this.alcoholYes.setTag(null);
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Setting only 0x8 is enough, because executeBindings tests 0xa and 0xc and both masks
        // include 0x8.
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches by BR id to the matching setter. An id this layout does not declare returns
        // false and stores nothing.
        boolean variableSet = true;
        if (BR.detailHandlers == variableId) {
            setDetailHandlers((com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAlcoholFragment) variable);
        }
        else if (BR.special == variableId) {
            setSpecial((com.torsalia.urbani.model.json.MedicalListSpecial) variable);
        }
        else if (BR.history == variableId) {
            setHistory((com.torsalia.urbani.model.realm.MedicalHistory) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the handler: it sets no dirty bit, sends no change notification and requests no
     * rebind.
     */
    public void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAlcoholFragment DetailHandlers) {
        this.mDetailHandlers = DetailHandlers;
    }
    /**
     * Sets 0x2 under the lock before requesting a rebind, so the pending pass refreshes the three
     * labels.
     */
    public void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special) {
        this.mSpecial = Special;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.special);
        super.requestRebind();
    }
    /**
     * Sets 0x4, so the next pass recomputes all three checked states from the new history.
     */
    public void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History) {
        this.mHistory = History;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.history);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the mask and clears it under the lock, so a setter called during this pass sets a
        // fresh bit and gets its own later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String specialNo = null;
        java.lang.String historyAlcoholConsumption = null;
        boolean historyAlcoholConsumptionSpecialNOTNOWKEY = false;
        com.torsalia.urbani.model.json.MedicalListSpecial special = mSpecial;
        boolean historyAlcoholConsumptionSpecialNOKEY = false;
        com.torsalia.urbani.model.realm.MedicalHistory history = mHistory;
        java.lang.String specialYes = null;
        java.lang.String specialNotNow = null;
        boolean historyAlcoholConsumptionSpecialYESKEY = false;

        // On bit 0x2 or 0x8 the three labels are read again; if special is null they stay null and
        // the buttons get null text.
        if ((dirtyFlags & 0xaL) != 0) {



                if (special != null) {
                    // read special.no
                    specialNo = special.getNo();
                    // read special.yes
                    specialYes = special.getYes();
                    // read special.notNow
                    specialNotNow = special.getNotNow();
                }
        }
        // On 0x4 or 0x8: TextUtils.equals accepts null, so a null history or consumption value
        // leaves all three flags false. The match is exact, so "notnow" checks only the not-now
        // button, while "Yes" checks none.
        if ((dirtyFlags & 0xcL) != 0) {



                if (history != null) {
                    // read history.alcoholConsumption
                    historyAlcoholConsumption = history.getAlcoholConsumption();
                }

                historyAlcoholConsumptionSpecialNOTNOWKEY = android.text.TextUtils.equals(historyAlcoholConsumption, "notnow");

                historyAlcoholConsumptionSpecialNOKEY = android.text.TextUtils.equals(historyAlcoholConsumption, "no");

                historyAlcoholConsumptionSpecialYESKEY = android.text.TextUtils.equals(historyAlcoholConsumption, "yes");
        }
        if ((dirtyFlags & 0xaL) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.alcoholNo, specialNo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.alcoholNotnow, specialNotNow);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.alcoholYes, specialYes);
        }
        // All three checked states are written together, so a button that was checked is cleared
        // when the value changes.
        if ((dirtyFlags & 0xcL) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.alcoholNo, historyAlcoholConsumptionSpecialNOKEY);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.alcoholNotnow, historyAlcoholConsumptionSpecialNOTNOWKEY);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.alcoholYes, historyAlcoholConsumptionSpecialYESKEY);
        }
    }
    // dirty flag: 0x2 special, 0x4 history, 0x8 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
