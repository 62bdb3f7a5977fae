/*
 * Binds the smoker page of the medical history form. Three variables (a handler fragment, a source
 * of yes/no label texts and a history record) are stored by their setters. Each setter sets a bit
 * in a shared dirty mask and asks for a rebind. executeBindings later reads and clears that mask
 * and pushes only the affected values into the views. Radio group changes go back to the handler
 * through one reused listener object, while the record's smoker answer decides which button is
 * checked, whether the amount container shows and what the amount field holds.
 */
package com.torsalia.urbani.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;

public class FragmentMedicalHistorySmokerBindingImpl extends FragmentMedicalHistorySmokerBinding {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots in the bindings array. Slots 6 to 13 are found by id; slots 0 to
        // 5 belong to views located by their binding tags, so they are not listed here.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 6);
        sViewsWithIds.put(R.id.scroller, 7);
        sViewsWithIds.put(R.id.main_list, 8);
        sViewsWithIds.put(R.id.smoker_hint, 9);
        sViewsWithIds.put(R.id.middle_notification, 10);
        sViewsWithIds.put(R.id.toolbar, 11);
        sViewsWithIds.put(R.id.nav_back_menu, 12);
        sViewsWithIds.put(R.id.progressbar, 13);
    }
    // listeners
    private OnCheckedChangeListenerImpl mDetailHandlersListener;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public FragmentMedicalHistorySmokerBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills a 14-slot array, one slot per view this
        // class references.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistorySmokerBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable objects are watched, which is why
        // onFieldChange just returns false.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[6]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[5]
            , (android.widget.RadioGroup) bindings[1]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.FrameLayout) bindings[13]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[7]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[9]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[3]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[2]
            , (android.support.v7.widget.Toolbar) bindings[11]
            , (android.support.design.widget.TextInputLayout) bindings[4]
            );
        // Clears the binding tags that mapBindings used to locate these six views.
        this.etSmokerAmount.setTag(null);
        this.fieldSmoker.setTag(null);
        this.root.setTag(null);
        this.smokerNo.setTag(null);
        this.smokerYes.setTag(null);
        this.vSmokerContainer.setTag(null);
        setRootTag(root);
        // Starts the first pass. It replaces the all-ones initial mask with bit 0x8, which each
        // group test in executeBindings (0x9, 0xa, 0xc) includes, so every bound view gets a
        // value.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the refresh-everything bit; 0x1, 0x2 and 0x4 belong to the handler, label
                // source and record.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether from a setter or from invalidateAll, has not yet been consumed
            // by executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches on the BR id. An id that is none of the three changes nothing and returns
        // false. A value of the wrong type for a known id fails the cast with ClassCastException.
        boolean variableSet = true;
        if (BR.detailHandlers == variableId) {
            setDetailHandlers((com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment) variable);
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
    public void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment DetailHandlers) {
        // Bit 0x1 limits the next pass to rebuilding the radio group listener; the rebind request
        // schedules that pass.
        this.mDetailHandlers = DetailHandlers;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailHandlers);
        super.requestRebind();
    }
    @Override
    public void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special) {
        // Bit 0x2 limits the next pass to the yes/no button texts.
        this.mSpecial = Special;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.special);
        super.requestRebind();
    }
    @Override
    public void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History) {
        // Bit 0x4 makes the next pass recompute the checked buttons, the container visibility and
        // the amount text from this record.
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
        // Copies and clears the mask under the lock, so bits set by a setter during this pass stay
        // for a later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String smokerYesText = null;
        java.lang.String smokeWeeklyAmountText = null;
        com.torsalia.urbani.model.json.MedicalListSpecial special = mSpecial;
        java.lang.String currentSmoker = null;
        int smokeWeeklyAmount = 0;
        java.lang.String smokerNoText = null;
        int vSmokerContainerVISIBLEVISIBLEGONE = 0;
        com.torsalia.urbani.model.realm.MedicalHistory history = mHistory;
        boolean smoker = false;
        boolean smokerCHECKED0 = false;
        java.lang.String textBooleanSmokerEtSmokerAmountEmptyContentEtSmokerAmount = null;
        com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment detailHandlers = mDetailHandlers;
        android.widget.RadioGroup.OnCheckedChangeListener detailHandlersListener = null;

        // Runs for bit 0x1 or 0x8. A null handler leaves the listener null, and the later
        // setListeners call then clears the radio group's listener.
        if ((dirtyFlags & 0x9L) != 0) {



                if (detailHandlers != null) {
                    // read detailHandlers::listener
                    if(mDetailHandlersListener == null)
                        mDetailHandlersListener = new OnCheckedChangeListenerImpl();
                    // One listener object is kept and re-pointed at each new handler. setValue
                    // returns that object because the handler is non-null here.
                    detailHandlersListener = ((mDetailHandlersListener).setValue(detailHandlers));
                }
        }
        if ((dirtyFlags & 0xaL) != 0) {



                // With no label source both texts stay null, and the buttons are given null text.
                if (special != null) {
                    // read special::no
                    smokerNoText = special.getNo();
                    // read special::yes
                    smokerYesText = special.getYes();
                }
        }
        if ((dirtyFlags & 0xcL) != 0) {



                // A null record leaves currentSmoker null. TextUtils.equals treats null as unequal
                // to "yes", as it does "Yes" or "no", so all of these show the non-smoker state.
                if (history != null) {
                    // read history::currentSmoker
                    currentSmoker = history.getCurrentSmoker();
                }


                // read TextUtils.equals(currentSmoker, "yes")
                smoker = android.text.TextUtils.equals(currentSmoker, "yes");
            // Records which branch was taken in spare bits: 0x20 with 0x80 for a smoker, 0x10 with
            // 0x40 otherwise. Only 0x80 is tested below, to decide whether to fetch the weekly
            // amount.
            if((dirtyFlags & 0xcL) != 0) {
                if(smoker) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
            }


                // read !smoker
                smokerCHECKED0 = !smoker;
                // read smoker ? View.VISIBLE : View.GONE
                vSmokerContainerVISIBLEVISIBLEGONE = ((smoker) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // the weekly amount is only read for smokers
        if ((dirtyFlags & 0x80L) != 0) {

                // Example: currentSmoker "yes" and a weekly amount of 12 give the text "12".
                // Because String.valueOf is used, an amount of 0 shows "0", not an empty field.
                if (history != null) {
                    // read history::smokeWeeklyAmount
                    smokeWeeklyAmount = history.getSmokeWeeklyAmount();
                }


                // read String.valueOf(smokeWeeklyAmount)
                smokeWeeklyAmountText = java.lang.String.valueOf(smokeWeeklyAmount);
        }
        // A non-smoker gets "" rather than the stored amount, so any amount kept in the record is
        // hidden while "no" is selected.
        if ((dirtyFlags & 0xcL) != 0) {

                // read smoker ? String.valueOf(smokeWeeklyAmount) : ""
                textBooleanSmokerEtSmokerAmountEmptyContentEtSmokerAmount = ((smoker) ? (smokeWeeklyAmountText) : (""));
        }
        // Both radio buttons are set from the one smoker flag, so exactly one of them is checked
        // after each pass that covers the record.
        if ((dirtyFlags & 0xcL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.etSmokerAmount, textBooleanSmokerEtSmokerAmountEmptyContentEtSmokerAmount);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.smokerNo, smokerCHECKED0);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.smokerYes, smoker);
            this.vSmokerContainer.setVisibility(vSmokerContainerVISIBLEVISIBLEGONE);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // The inverse listener is null, so the checked id is not written back to any variable;
            // selections reach the model only through the handler's choiceChanged.
            android.databinding.adapters.RadioGroupBindingAdapter.setListeners(this.fieldSmoker, detailHandlersListener, (android.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.smokerNo, smokerNoText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.smokerYes, smokerYesText);
        }
    }
    // Listener Stub Implementations
    public static class OnCheckedChangeListenerImpl implements android.widget.RadioGroup.OnCheckedChangeListener{
        /**
         * The handler that receives events; setValue replaces it.
         */
        private com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment value;
        public OnCheckedChangeListenerImpl setValue(com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment value) {
            this.value = value;
            // Returning null for a null handler lets the caller clear the group's listener instead
            // of installing one that has no handler to call.
            return value == null ? null : this;
        }
        @Override
        public void onCheckedChanged(android.widget.RadioGroup arg0, int arg1) {
            // Forwards the group and the newly checked button id unchanged.
            this.value.choiceChanged(arg0, arg1);
        }
    }
}
