/*
 * A concrete binding that maps the nine views of the container layout into the base class fields
 * and keeps the bottom bar and the scroller's bottom margin in step with isFromVisit. The setter
 * and the nested content binding each set a bit in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under the object lock, then touches the views
 * only when the flag changed or a full invalidation is pending. The nested binding is executed at
 * the end of every pass.
 */
package com.torsalia.urbani.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.torsalia.urbani.BR;
import com.torsalia.urbani.R;

public class FragmentVisitMedicalHistoryContainerBindingImpl extends FragmentVisitMedicalHistoryContainerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Reserves nine binding slots; the included layout sits inside the view in slot 2, and its
        // binding goes into slot 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(2, 
            new String[] {"fragment_visit_medical_history"},
            new int[] {4},
            new int[] {R.layout.fragment_visit_medical_history});
        // Views found by id fill slot 3 and slots 5 through 8, while slots 0 to 2 hold the tagged
        // root, scroller and refresher.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottom_bar, 3);
        sViewsWithIds.put(R.id.middle_notification, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.nav_toggle_menu, 7);
        sViewsWithIds.put(R.id.progressbar, 8);
    }
    /**
     * Bit 0x1 marks a content change, 0x2 a new isFromVisit and 0x4 a full invalidation; starting
     * at all ones keeps every bit pending until the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public FragmentVisitMedicalHistoryContainerBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentVisitMedicalHistoryContainerBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 reserves one observed field, id 0, for the content binding, and each array
        // index must match the slot numbers assigned above.
        super(bindingComponent, root, 1
            , (android.view.View) bindings[3]
            , (com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryBinding) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.FrameLayout) bindings[8]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[2]
            , (com.torsalia.urbani.gui.view.ARelativeLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[1]
            , (android.support.v7.widget.Toolbar) bindings[6]
            );
        // Clears the tags that located these views during mapping once the references are held.
        this.refresher.setTag(null);
        this.root.setTag(null);
        this.scroller.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing replaces any earlier bits with the
                // full-invalidation bit, which the 0x6 mask in executeBindings still catches.
                mDirtyFlags = 0x4L;
        }
        // Invalidates the child too, so hasPendingBindings and the next pass both cover it.
        content.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work when the child has pending bindings, even if no bit is set here.
        if (content.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.isFromVisit == variableId) {
            // The cast unboxes the argument, so a null throws NullPointerException and a
            // non-Boolean throws ClassCastException.
            setIsFromVisit((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIsFromVisit(boolean IsFromVisit) {
        this.mIsFromVisit = IsFromVisit;
        synchronized(this) {
            // OR-ing keeps bits that are already pending, such as a content change, for the same
            // pass.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isFromVisit);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeContent((com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContent(com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryBinding Content, int fieldId) {
        // Only a whole-binding change sets bit 0x1; narrower property changes of the child return
        // false and are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags under the lock means a setter on another thread marks
        // fresh bits for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        float scrollerPaddingBottom = 0;
        int bottomBarVisibility = 0;
        boolean isFromVisit = mIsFromVisit;

        // The 0x6 mask matches a new isFromVisit (0x2) or a full invalidation (0x4), so a
        // content-only change (0x1) skips the view updates.
        if ((dirtyFlags & 0x6L) != 0) {
                if ((dirtyFlags & 0x6L) != 0) {
                    if (isFromVisit) {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                            dirtyFlags |= 0x20L;
                    }
                }


                // isFromVisit ? View.VISIBLE : View.GONE
                bottomBarVisibility = ((isFromVisit) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // isFromVisit ? @dimen/page_indicator_panel_height : @dimen/zero_margin
                if (isFromVisit) {
                    // getDimension returns pixels as a float, scaled for display density. With
                    // true, the bar is VISIBLE and this height goes to the scroller; with false,
                    // the bar is GONE (taking no space) and the zero_margin value is used.
                    scrollerPaddingBottom = scroller.getResources().getDimension(R.dimen.page_indicator_panel_height);
                }
                else {
                    scrollerPaddingBottom = scroller.getResources().getDimension(R.dimen.zero_margin);
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            this.bottomBar.setVisibility(bottomBarVisibility);
            // Hands the pixel value computed above to the margin binding adapter for the scroller.
            com.torsalia.urbani.adapter.MarginBindingAdapter.setLayoutMarginBottom(this.scroller, scrollerPaddingBottom);
        }
        // Runs the child's pending bindings on every pass, whatever bits were set here.
        executeBindingsOn(content);
    }
}
