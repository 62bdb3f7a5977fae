/*
 * Holds the two partner color strings that Gson reads from the CustomizationAccentColor and
 * CustomizationPrimaryColor keys, nested under the "color" key of PartnerConfig. The strings are
 * stored as given, and either one is null when its key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class PartnerColors {
    @SerializedName(value="CustomizationAccentColor")
    private String CustomizationAccentColor;
    @SerializedName(value = "CustomizationPrimaryColor")
    private String CustomizationPrimaryColor;

    public String getCustomizationAccentColor() {
        return CustomizationAccentColor;
    }

    public String getCustomizationPrimaryColor() {
        return CustomizationPrimaryColor;
    }

    public void setCustomizationAccentColor(String customizationAccentColor) {
        CustomizationAccentColor = customizationAccentColor;
    }

    public void setCustomizationPrimaryColor(String customizationPrimaryColor) {
        CustomizationPrimaryColor = customizationPrimaryColor;
    }
}
