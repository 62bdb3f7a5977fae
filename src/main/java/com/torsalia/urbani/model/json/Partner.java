package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * One partner as listed by the partners request and in the heartbeat "config_hash" list.
 */
public final class Partner {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("app_url")
    private String appUrl;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("image_banner_url")
    private String imageBannerUrl;
    /**
     * Changes whenever the partner's config changes; compared with the stored hash to reload it.
     */
    @SerializedName("config_hash")
    private String configHash;
    @SerializedName("config")
    private PartnerConfig partnerConfig;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageBannerUrl() {
        return imageBannerUrl;
    }

    public String getConfigHash() {
        return configHash;
    }

    public PartnerConfig getPartnerConfig() {
        return partnerConfig;
    }
}
