/*
 * Extends ProfileData with an extra UploadFull object, sent under photo_extended, and is built by
 * copying a plain ProfileData.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class ProfileDataBlackwell extends ProfileData {
    @SerializedName(value = "photo_extended")
    private UploadFull uploadPhotoFull;

    /**
     * Copies fifteen profile values from data through the inherited setters, and uploadPhotoFull
     * starts null. Passing null data throws NullPointerException at the first getter call.
     */
    public ProfileDataBlackwell(ProfileData data) {
        this.setFirstName(data.getFirstName());
        this.setLastName(data.getLastName());
        this.setEmail(data.getEmail());
        this.setCellPhone(data.getCellPhone());
        this.setHomePhone(data.getHomePhone());
        this.setAddress1(data.getAddress1());
        this.setAddress2(data.getAddress2());
        this.setCity(data.getCity());
        this.setZipCode(data.getZipCode());
        this.setState(data.getState());
        this.setCountry(data.getCountry());
        this.setPreferedLanguageCode(data.getPreferedLanguageCode());
        this.setSex(data.getSex());
        this.setBirthDate(data.getBirthDate());
        this.setPhotoUrl(data.getPhotoUrl());
    }

    public UploadFull getUploadPhotoFull() {
        return uploadPhotoFull;
    }

    public void setUploadPhotoFull(UploadFull uploadPhotoFull) {
        this.uploadPhotoFull = uploadPhotoFull;
    }
}
