/*
 * Binds a MedicalHistory's three height values to three edit-text fields of the height screen. A
 * history is stored by setHistory, which marks a dirty bit and asks for a rebind. Later,
 * executeBindings takes a snapshot of the dirty bits under a lock, reads feet, inches and
 * centimetres, and writes each positive value as text and each other value as an empty string. The
 * detail handlers and special variables are only stored for the getters, and no bound view reads
 * them.
 */
package com.torsalia.urbani.databinding;

import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;

public class FragmentMedicalHistoryHeightBindingImpl extends FragmentMedicalHistoryHeightBinding {

    /**
     * There are no included layouts, so mapBindings gets null here.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; ids take slots 4 to 13, while slots
        // 0 to 3 are filled from tagged views instead of ids.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 4);
        sViewsWithIds.put(R.id.scroller, 5);
        sViewsWithIds.put(R.id.main_list, 6);
        sViewsWithIds.put(R.id.enter_height_weight, 7);
        sViewsWithIds.put(R.id.feet_inches_error, 8);
        sViewsWithIds.put(R.id.tvHeightError, 9);
        sViewsWithIds.put(R.id.middle_notification, 10);
        sViewsWithIds.put(R.id.toolbar, 11);
        sViewsWithIds.put(R.id.nav_back_menu, 12);
        sViewsWithIds.put(R.id.progressbar, 13);
    }

    public FragmentMedicalHistoryHeightBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated view tree and fills a 14-slot array, one slot per mapped
        // view, which the private constructor then casts slot by slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistoryHeightBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are tracked, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[7]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[3]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[1]
            , (com.torsalia.urbani.gui.view.EditTextWithFont) bindings[2]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[8]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.FrameLayout) bindings[13]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[5]
            , (android.support.v7.widget.Toolbar) bindings[11]
            , (android.support.design.widget.TextInputLayout) bindings[9]
            );
        // These tags served only to find the views during mapping, so they are cleared; setRootTag
        // then links the root view back to this binding.
        this.etCentimeters.setTag(null);
        this.etFeets.setTag(null);
        this.etInches.setTag(null);
        this.root.setTag(null);
        setRootTag(root);
        // Schedules the first bind so the fields show the current history as soon as a pass runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR, because 0x8 alone already makes executeBindings
                // recompute everything that the history bit 0x4 would.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit set by invalidateAll or setHistory has not yet been consumed by
            // executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Dispatches on the BR id and returns false for ids this layout does not declare; a value
        // of the wrong type fails the cast with a ClassCastException.
        if (BR.detailHandlers == variableId) {
            setDetailHandlers((com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryHeightFragment) variable);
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
    public void setDetailHandlers(@Nullable com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryHeightFragment DetailHandlers) {
        // Only stored: no dirty bit is set and no rebind is requested, since executeBindings never
        // reads this variable.
        this.mDetailHandlers = DetailHandlers;
    }
    @Override
    public void setSpecial(@Nullable com.torsalia.urbani.model.json.MedicalListSpecial Special) {
        this.mSpecial = Special;
    }
    @Override
    public void setHistory(@Nullable com.torsalia.urbani.model.realm.MedicalHistory History) {
        // Sets bit 0x4 so the next pass rereads the heights; the notify lets observers of this
        // binding see the change.
        this.mHistory = History;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.history);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change can ever trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the same lock the setters use, so a setHistory call made during
        // this pass sets a fresh bit and gets its own pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String historyHeightCentimetresJavaLangString = null;
        java.lang.String historyHeightCentimetresText = null;
        boolean historyHeightCentimetres0 = false;
        java.lang.String historyHeightFeetJavaLangString = null;
        int historyHeightInches = 0;
        boolean historyHeightInches0 = false;
        java.lang.String historyHeightFeetText = null;
        java.lang.String historyHeightInchesJavaLangString = null;
        com.torsalia.urbani.model.realm.MedicalHistory history = mHistory;
        boolean historyHeightFeet0 = false;
        int historyHeightFeet = 0;
        int historyHeightCentimetres = 0;
        java.lang.String historyHeightInchesText = null;

        // Mask 0xc covers both the history bit and the invalidate-all bit.
        if ((dirtyFlags & 0xcL) != 0) {



                // With a null history all three heights stay 0, so every field is set to an empty
                // string.
                if (history != null) {
                    // read history.heightInches
                    historyHeightInches = history.getHeightInches();
                    // read history.heightFeet
                    historyHeightFeet = history.getHeightFeet();
                    // read history.heightCentimetres
                    historyHeightCentimetres = history.getHeightCentimetres();
                }


                // read history.heightInches > 0
                historyHeightInches0 = (historyHeightInches) > (0);
                // read history.heightFeet > 0
                historyHeightFeet0 = (historyHeightFeet) > (0);
                // read history.heightCentimetres > 0
                historyHeightCentimetres0 = (historyHeightCentimetres) > (0);
            // Branch bits record which side of each ternary is taken: 0x200/0x100 for inches,
            // 0x80/0x40 for feet, 0x20/0x10 for centimetres.
            if((dirtyFlags & 0xcL) != 0) {
                if(historyHeightInches0) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(historyHeightFeet0) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(historyHeightCentimetres0) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
        }
        // The decimal string is built only when that branch bit shows the value is positive, so
        // zero or negative heights never produce text.
        if ((dirtyFlags & 0x20L) != 0) {
            // read String.valueOf(history.heightCentimetres)
            historyHeightCentimetresJavaLangString = java.lang.String.valueOf(historyHeightCentimetres);
        }
        if ((dirtyFlags & 0x80L) != 0) {
            // read String.valueOf(history.heightFeet)
            historyHeightFeetJavaLangString = java.lang.String.valueOf(historyHeightFeet);
        }
        if ((dirtyFlags & 0x200L) != 0) {
            // read String.valueOf(history.heightInches)
            historyHeightInchesJavaLangString = java.lang.String.valueOf(historyHeightInches);
        }

        // For feet 5, inches 0 and centimetres 0 the bits are 0x80, 0x100 and 0x10, which gives
        // the texts "5", "" and "".
        if ((dirtyFlags & 0xcL) != 0) {
            // read history.heightCentimetres > 0 ? String.valueOf(history.heightCentimetres) : ""
            historyHeightCentimetresText = historyHeightCentimetres0 ? historyHeightCentimetresJavaLangString : "";
            // read history.heightFeet > 0 ? String.valueOf(history.heightFeet) : ""
            historyHeightFeetText = historyHeightFeet0 ? historyHeightFeetJavaLangString : "";
            // read history.heightInches > 0 ? String.valueOf(history.heightInches) : ""
            historyHeightInchesText = historyHeightInches0 ? historyHeightInchesJavaLangString : "";
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // All three fields are written together whenever the history changed or everything was
            // invalidated.
            TextViewBindingAdapter.setText(this.etCentimeters, historyHeightCentimetresText);
            TextViewBindingAdapter.setText(this.etFeets, historyHeightFeetText);
            TextViewBindingAdapter.setText(this.etInches, historyHeightInchesText);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 2 (0x4L): history
        flag 3 (0x8L): null
    flag mapping end*/
}
