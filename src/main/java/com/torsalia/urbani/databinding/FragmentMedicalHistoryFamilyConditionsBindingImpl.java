/*
 * Binds a fragment layout of eleven identified views and its root, passing them to its superclass
 * as typed fields, with no variables or binding expressions. mapBindings fills a twelve-slot array
 * from the inflated tree in the public constructor; the private constructor casts those slots into
 * the superclass and then calls invalidateAll. A rebind only zeroes the dirty flag, after which
 * hasPendingBindings is false until the next invalidateAll.
 */
package com.torsalia.urbani.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.view.ARelativeLayout;
import com.torsalia.urbani.gui.view.FilteredSearchView;
import com.torsalia.urbani.gui.view.TextViewWithFont;

public class FragmentMedicalHistoryFamilyConditionsBindingImpl extends FragmentMedicalHistoryFamilyConditionsBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Keys are view ids and values are slot indexes; index 0 is reserved for the root, so
        // eleven ids fill slots 1 to 11.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 1);
        sViewsWithIds.put(R.id.scroller, 2);
        sViewsWithIds.put(R.id.main_list, 3);
        sViewsWithIds.put(R.id.vHiddenContainer, 4);
        sViewsWithIds.put(R.id.vHiddenContainerTitle, 5);
        sViewsWithIds.put(R.id.section_hint, 6);
        sViewsWithIds.put(R.id.searchView, 7);
        sViewsWithIds.put(R.id.listContainer, 8);
        sViewsWithIds.put(R.id.middle_notification, 9);
        sViewsWithIds.put(R.id.toolbar, 10);
        sViewsWithIds.put(R.id.nav_back_menu, 11);
    }

    public FragmentMedicalHistoryFamilyConditionsBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Uses 12 slots: the root at 0 plus the 11 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentMedicalHistoryFamilyConditionsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are in the superclass's parameter order: slot 1 (bottom_bar) first, slot 8
        // (listContainer) second, slot 3 (main_list) third, and the root from slot 0 sixth.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[2]
            , (com.torsalia.urbani.gui.view.FilteredSearchView) bindings[7]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[6]
            , (android.support.v7.widget.Toolbar) bindings[10]
            , (android.widget.LinearLayout) bindings[4]
            , (com.torsalia.urbani.gui.view.TextViewWithFont) bindings[5]
            );
        // Drops the tag mapBindings used on the root; setRootTag then ties the root to this
        // binding.
        this.root.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single flag in bit 0; requestRebind schedules executeBindings to clear it.
                mDirtyFlags = 0x1L;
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

    /**
     * With no variables, every id is accepted without storing anything.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing under the same lock as invalidateAll means a call made mid-rebind
        // sets the flag again rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
