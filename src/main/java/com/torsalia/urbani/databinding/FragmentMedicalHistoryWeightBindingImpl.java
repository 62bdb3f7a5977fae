/*
 * Binds a medical-history weight screen. It holds a MedicalHistory and a
 * MedicalHistoryWeightFragment handler, and on each rebind it writes the stored kilos and pounds
 * into the two weight inputs and shows or hides an error view. Each setter stores its variable,
 * sets that variable's bit in mDirtyFlags under a lock and requests a rebind. executeBindings
 * later snapshots and clears those bits and refreshes only the views whose inputs changed.
 * invalidateAll sets the 0x8 bit, which both update checks include, so the first pass after
 * construction refreshes everything.
 */
package com.torsalia.urbani.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;

public class FragmentMedicalHistoryWeightBindingImpl extends FragmentMedicalHistoryWeightBinding  {

    /**
     * Null because this layout includes no other binding layouts.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id that has no binding expression to its slot in the bindings array, here
        // slots 4 to 12; slots 0 to 3 hold the four views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 4);
        sViewsWithIds.put(R.id.scroller, 5);
        sViewsWithIds.put(R.id.main_list, 6);
        sViewsWithIds.put(R.id.enter_height_weight, 7);
        sViewsWithIds.put(R.id.tvWeightPoundsError, 8);
        sViewsWithIds.put(R.id.middle_notification, 9);
        sViewsWithIds.put(R.id.toolbar, 10);
        sViewsWithIds.put(R.id.nav_back_menu, 11);
        sViewsWithIds.put(R.id.progressbar, 12);
    }

    public FragmentMedicalHistoryWeightBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the total slot count, indices 0 to 12, which covers the largest index used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistoryWeightBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the local field count: no observable fields are tracked, which is why
        // onFieldChange has nothing to react to.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[7]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[3]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[1]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.FrameLayout) bindings[12]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[5]
            , (android.support.v7.widget.Toolbar) bindings[10]
            , (android.support.design.widget.TextInputLayout) bindings[2]
            , (android.support.design.widget.TextInputLayout) bindings[8]
            );
        // Clears the tags that marked these four views for lookup now that they are held in
        // fields.
        this.etWeightKilos.setTag(null);
        this.etWeightPounds.setTag(null);
        this.root.setTag(null);
        this.tvWeighKilosError.setTag(null);
        // Ties this binding to the root view, so a later bind call on that view can return it.
        setRootTag(root);
        // Schedules the first full pass; without it the views keep their layout defaults until a
        // variable is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x8 on its own matches both the 0x9 and the 0xc checks
                // in executeBindings, so every bound view is refreshed.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings runs, and true again after any setter
            // marks a bit.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Dispatches on the BR id and returns false for any id this layout does not declare, so a
        // caller can tell the variable was not taken.
        if (BR.detailHandlers == variableId) {
            setDetailHandlers((com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment) variable);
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

    @Override
    public void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment detailHandlers) {
        this.mDetailHandlers = detailHandlers;
        synchronized(this) {
            // Bit 0x1 only reaches the error view's visibility, through the 0x9 check.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailHandlers);
        super.requestRebind();
    }
    @Override
    public void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial special) {
        this.mSpecial = special;
    }
    @Override
    public void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory history) {
        this.mHistory = history;
        synchronized(this) {
            // Bit 0x4 matches the 0xc check, which refreshes both weight inputs.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.history);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false in every case, because no observable fields are registered and so no field
        // change can arrive.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock, so a setter called during this pass marks a
        // fresh bit and gets another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each variable is read once into a local, so the whole pass works from one value of each.
        com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment detailHandlers = mDetailHandlers;
        int detailHandlersIsBlackwellTestViewVISIBLEViewGONE = 0;
        boolean detailHandlersIsBlackwellTest = false;
        boolean historyWeightKilosGreaterThan0 = false;
        int historyWeightKilos = 0;
        int historyWeightPounds = 0;
        boolean historyWeightPoundsGreaterThan0 = false;
        com.torsalia.urbani.model.realm.MedicalHistory history = mHistory;
        String historyWeightKilosJavaLangStringOfIntHistoryWeightKilos = "";
        String historyWeightPoundsJavaLangStringOfIntHistoryWeightPounds = "";

        if ((dirtyFlags & 0x9L) != 0) {



                // A null handler leaves the test flag false, so the error view ends up GONE; a
                // handler whose isBlackwellTest returns true gives View.VISIBLE.
                if (detailHandlers != null) {
                    // read detailHandlers.blackwellTest
                    detailHandlersIsBlackwellTest = detailHandlers.isBlackwellTest();
                }
            if((dirtyFlags & 0x9L) != 0) {
                // Records which branch was taken in the higher bits, following the flag mapping at
                // the end of the class.
                if(detailHandlersIsBlackwellTest) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


                // read detailHandlers.blackwellTest ? View.VISIBLE : View.GONE
                detailHandlersIsBlackwellTestViewVISIBLEViewGONE = ((detailHandlersIsBlackwellTest) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0xcL) != 0) {



                // With a null history both weights stay 0, so both inputs receive the empty
                // string.
                if (history != null) {
                    // read history.weightKilos
                    historyWeightKilos = history.getWeightKilos();
                    // read history.weightPounds
                    historyWeightPounds = history.getWeightPounds();
                }


                // read (history.weightKilos) > (0)
                historyWeightKilosGreaterThan0 = (historyWeightKilos) > (0);
                // read (history.weightPounds) > (0)
                historyWeightPoundsGreaterThan0 = (historyWeightPounds) > (0);
            // Example: weightKilos 70 and weightPounds 0 give "70" for the kilos input and "" for
            // the pounds input, because only values above 0 are shown; negative values also show
            // as empty.
            if((dirtyFlags & 0xcL) != 0) {
                if(historyWeightKilosGreaterThan0) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(historyWeightPoundsGreaterThan0) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read (history.weightKilos) > (0) ? history.weightKilos : ""
                historyWeightKilosJavaLangStringOfIntHistoryWeightKilos = ((historyWeightKilosGreaterThan0) ? (java.lang.String.valueOf(historyWeightKilos)) : (""));
                // read (history.weightPounds) > (0) ? history.weightPounds : ""
                historyWeightPoundsJavaLangStringOfIntHistoryWeightPounds = ((historyWeightPoundsGreaterThan0) ? (java.lang.String.valueOf(historyWeightPounds)) : (""));
        }

        if ((dirtyFlags & 0xcL) != 0) {

            // The adapter leaves a field alone when its text already matches, so an unchanged
            // weight does not reset an input that is being edited.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.etWeightKilos, historyWeightKilosJavaLangStringOfIntHistoryWeightKilos);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.etWeightPounds, historyWeightPoundsJavaLangStringOfIntHistoryWeightPounds);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // Runs only when the handler bit or the invalidate-all bit was set.
            this.tvWeighKilosError.setVisibility(detailHandlersIsBlackwellTestViewVISIBLEViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        0x1L: detailHandlers
        0x2L: special
        0x4L: history
        0x8L: invalidate all
        0x10L / 0x20L: history.weightKilos > 0 false / true
        0x40L / 0x80L: history.weightPounds > 0 false / true
        0x100L / 0x200L: detailHandlers.blackwellTest false / true
    */
}
