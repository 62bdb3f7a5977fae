/*
 * Binds the medications question screen to three inputs: a handler fragment, an object supplying
 * the yes/no labels, and a medical history record. Each setter stores its value, sets one bit in
 * the shared dirty mask under a lock and requests a rebind. executeBindings takes and clears that
 * mask, then computes and writes only the view values whose input bits are set. The history's
 * takingMedications answer decides which radio button is checked, whether the medications
 * container is shown and what the edit field holds. Radio group changes reach the handler through
 * one reusable listener wrapper.
 */
package com.torsalia.urbani.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.StringUtils;

public class FragmentMedicalHistoryMedicationsBindingImpl extends FragmentMedicalHistoryMedicationsBinding {

    /**
     * No included layouts exist, so mapBindings gets null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views located by id get fixed slots 6 to 13 in the bindings array; slots 0 to 5 are the
     * views the constructor later clears tags on, which are located by their tags instead.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 6);
        sViewsWithIds.put(R.id.scroller, 7);
        sViewsWithIds.put(R.id.main_list, 8);
        sViewsWithIds.put(R.id.taking_medications_hint, 9);
        sViewsWithIds.put(R.id.middle_notification, 10);
        sViewsWithIds.put(R.id.toolbar, 11);
        sViewsWithIds.put(R.id.nav_back_menu, 12);
        sViewsWithIds.put(R.id.progressbar, 13);
    }
    // listeners
    private OnCheckedChangeListenerImpl choiceListener;

    public FragmentMedicalHistoryMedicationsBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and fills a 14-slot array, one slot per view,
        // which the private constructor then casts into the typed fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistoryMedicationsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, which is why onFieldChange never has
        // anything to react to.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[6]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[5]
            , (android.widget.RadioGroup) bindings[1]
            , (android.widget.LinearLayout) bindings[8]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[3]
            , (com.torsalia.urbani.gui.view.RadioButtonWithFont) bindings[2]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.FrameLayout) bindings[13]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[7]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[9]
            , (android.support.v7.widget.Toolbar) bindings[11]
            , (android.support.design.widget.TextInputLayout) bindings[4]
            );
        // These six views were found through their tags, so the tags are cleared once mapping is
        // done; setRootTag then stores this binding on the root so a later bind call on the same
        // view can find it.
        this.etMedications.setTag(null);
        this.fieldMedications.setTag(null);
        this.medicationsNo.setTag(null);
        this.medicationsYes.setTag(null);
        this.root.setTag(null);
        this.vMedicationsContainer.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass writes every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the catch-all bit; each group mask in executeBindings (0x9, 0xa, 0xc)
                // includes it, so all three groups run on a full invalidation.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including derived bits, counts as pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for a variable id this layout does not declare, so the caller can tell the
        // value was not taken.
        boolean variableSet = true;
        if (BR.detailHandlers == variableId) {
            setDetailHandlers((com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment) variable);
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
    public void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment DetailHandlers) {
        this.mDetailHandlers = DetailHandlers;
        synchronized(this) {
            // Bit 0x1 selects the listener group (mask 0x9) in the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailHandlers);
        super.requestRebind();
    }
    @Override
    public void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special) {
        this.mSpecial = Special;
        synchronized(this) {
            // Bit 0x2 selects the label group (mask 0xa).
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.special);
        super.requestRebind();
    }
    @Override
    public void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History) {
        this.mHistory = History;
        synchronized(this) {
            // Bit 0x4 selects every history-derived write (mask 0xc).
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
        // Copying and clearing the mask under the lock means a setter called while this pass runs
        // marks its bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String specialNo = null;
        com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment detailHandlers = mDetailHandlers;
        android.text.SpannableStringBuilder historyMedicationsListToTrimmedSpannableMedicati = null;
        android.text.Spanned historyTakingMedicationsCfromFromHtmlS = null;
        android.widget.RadioGroup.OnCheckedChangeListener detailHandlersOnCheckedChange = null;
        com.torsalia.urbani.model.json.MedicalListSpecial special = mSpecial;
        java.lang.String specialYes = null;
        java.lang.String historyTakingMedications = null;
        boolean historyTakingMedicationsCfromEquals = false;
        com.torsalia.urbani.model.realm.MedicalHistory history = mHistory;
        java.lang.String historyMedicationsList = null;
        boolean historyMedsKeynotHistoryTakingMeds = false;
        boolean notHistoryTakingMedicationsCfromEquals = false;
        boolean medicationsYesChecked = false;
        boolean medicationsNoChecked = false;
        int vMedicationsContainerVISIBLEVIEWGONE = 0;

        if ((dirtyFlags & 0x9L) != 0) {



                // With a null handler the listener stays null, so the radio group listener is
                // cleared below.
                if (detailHandlers != null) {
                    // read detailHandlers::choiceChanged
                    detailHandlersOnCheckedChange = (((choiceListener == null) ? (choiceListener = new OnCheckedChangeListenerImpl()) : choiceListener).setValue(detailHandlers));
                }
        }
        if ((dirtyFlags & 0xaL) != 0) {



                if (special != null) {
                    // read special.no
                    specialNo = special.getNo();
                    // read special.yes
                    specialYes = special.getYes();
                }
        }
        if ((dirtyFlags & 0xcL) != 0) {



                if (history != null) {
                    // read history.takingMedications
                    historyTakingMedications = history.getTakingMedications();
                }
                // read TextUtils.equals(history.takingMedications, "yes")
                historyTakingMedicationsCfromEquals = android.text.TextUtils.equals(historyTakingMedications, "yes");
                // read TextUtils.isEmpty(history.takingMedications)
                historyMedsKeynotHistoryTakingMeds = android.text.TextUtils.isEmpty(historyTakingMedications);
            // The derived bits 0x80 or 0x40 record whether the answer is "yes"; only 0x80 is
            // tested later, to decide whether the medications list is read at all.
            if((dirtyFlags & 0xcL) != 0) {
                if(historyTakingMedicationsCfromEquals) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x400L;
                }
            }


            // Bits 0x200 or 0x100 record whether the answer is non-empty; 0x200 gates the negated
            // "yes" value computed below.
            if((dirtyFlags & 0xcL) != 0) {
                if(!historyMedsKeynotHistoryTakingMeds) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x100L;
                }
            }
                // read historyTakingMedicationsCfromEquals ? View.VISIBLE : View.GONE
                vMedicationsContainerVISIBLEVIEWGONE = ((historyTakingMedicationsCfromEquals) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read !historyMedsKeynotHistoryTakingMeds
                historyMedsKeynotHistoryTakingMeds = !historyMedsKeynotHistoryTakingMeds;
        }
        // When the answer is empty this is skipped and the negation stays false, which is harmless
        // because the "no" button then gets false anyway.
        if ((dirtyFlags & 0x200L) != 0) {



                // read !historyTakingMedicationsCfromEquals
                notHistoryTakingMedicationsCfromEquals = !historyTakingMedicationsCfromEquals;
        }
        // The medications list is read and trimmed only when the answer is "yes"; for any other
        // answer the edit field gets other text below.
        if ((dirtyFlags & 0x80L) != 0) {



                if (history != null) {
                    // read history.medicationsList
                    historyMedicationsList = history.getMedicationsList();
                }
                // read StringUtils.toTrimmedSpannable(history.medicationsList)
                historyMedicationsListToTrimmedSpannableMedicati = StringUtils.toTrimmedSpannable(historyMedicationsList);
        }
        if ((dirtyFlags & 0xcL) != 0) {



                // read historyMedsKeynotHistoryTakingMeds ? historyTakingMedicationsCfromEquals : false
                medicationsYesChecked = ((historyMedsKeynotHistoryTakingMeds) ? (historyTakingMedicationsCfromEquals) : (false));
        }
        if ((dirtyFlags & 0xcL) != 0) {



                // read historyTakingMedicationsCfromEquals ? historyMedicationsListToTrimmedSpannableMedicati : android.text.Html.fromHtml("")
                historyTakingMedicationsCfromFromHtmlS = ((historyTakingMedicationsCfromEquals) ? (historyMedicationsListToTrimmedSpannableMedicati) : (android.text.Html.fromHtml("")));
                // read historyMedsKeynotHistoryTakingMeds ? notHistoryTakingMedicationsCfromEquals : false
                medicationsNoChecked = ((historyMedsKeynotHistoryTakingMeds) ? (notHistoryTakingMedicationsCfromEquals) : (false));
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // All four writes depend only on history, so they share the history mask; the
            // container shows only for "yes" and is GONE otherwise.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.etMedications, historyTakingMedicationsCfromFromHtmlS);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.medicationsNo, medicationsNoChecked);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.medicationsYes, medicationsYesChecked);
            this.vMedicationsContainer.setVisibility(vMedicationsContainerVISIBLEVIEWGONE);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // No inverse listener is passed, so checked changes reach only the handler and are not
            // written back into a bound value.
            android.databinding.adapters.RadioGroupBindingAdapter.setListeners(this.fieldMedications, detailHandlersOnCheckedChange, (android.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // Null labels are passed through when special is null or was not dirty in this pass.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.medicationsNo, specialNo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.medicationsYes, specialYes);
        }
    }
    // Listener Stub Implementations
    public static class OnCheckedChangeListenerImpl implements android.widget.RadioGroup.OnCheckedChangeListener{
        private com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment value;
        /**
         * Reused across rebinds; setValue only swaps the target fragment, so no new listener
         * object is built.
         */
        public OnCheckedChangeListenerImpl setValue(com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment value) {
            this.value = value;
            // Returns null for a null fragment so the caller installs no listener rather than one
            // that would dereference null.
            return value == null ? null : this;
        }
        @Override
        public void onCheckedChanged(android.widget.RadioGroup arg0, int arg1) {
            // Forwards the group and the checked button id unchanged to the fragment's
            // choiceChanged.
            this.value.choiceChanged(arg0, arg1); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): detailHandlers
        flag 1 (0x2L): special
        flag 2 (0x4L): history
        flag 3 (0x8L): null
    flag mapping end*/
}
