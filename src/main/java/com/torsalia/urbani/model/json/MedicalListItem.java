/*
 * Represents one named entry that CommonCheckedFilter can filter by name, carrying added and
 * checked flags that callers flip through setters.
 */
package com.torsalia.urbani.model.json;

import com.torsalia.urbani.utils.CommonCheckedFilter;
import com.torsalia.urbani.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public final class MedicalListItem implements CommonCheckedFilter.FilterableItem {
    private String name;
    private boolean isAdded;
    private boolean isChecked;

    public MedicalListItem() {
    }

    public MedicalListItem(String name) {
        this.name = name;
    }

    /**
     * The two-argument form marks the item checked, while the one-argument and empty forms leave
     * both flags false.
     */
    public MedicalListItem(String name, boolean isAdded) {
        this.name = name;
        this.isAdded = isAdded;
        isChecked = true;
    }

    public MedicalListItem(String name, boolean isAdded, boolean isChecked) {
        this.name = name;
        this.isAdded = isAdded;
        this.isChecked = isChecked;
    }

    /**
     * Passes the name through StringUtils.nullSafe, and getFilterValue calls this method, so
     * displayed and filtered text always match.
     */
    public String getName() {
        return StringUtils.nullSafe(name);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    @NotNull
    @Override
    public String getFilterValue() {
        return getName();
    }
}
