package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One survey item. type is "RadioButtonList" (rating), "MultilineTextBox" (text) or "HTML" (text
 * whose item description is a format with the visit date and reason).
 */
public final class SurveyQuestion implements Parcelable {

    public static final Parcelable.Creator<SurveyQuestion> CREATOR = new Parcelable.Creator<SurveyQuestion>() {

        public SurveyQuestion createFromParcel(Parcel in) {
            return new SurveyQuestion(in);
        }

        public SurveyQuestion[] newArray(int size) {
            return new SurveyQuestion[size];
        }
    };

    @SerializedName("title")
    private String title;
    @SerializedName("question")
    private String question;
    @SerializedName("item_description")
    private String itemDescription;
    /**
     * Sort order of the items. The survey screen compares it unboxed, so it must be present.
     */
    @SerializedName("position")
    private Integer position;
    @SerializedName("type")
    private String type;

    protected SurveyQuestion(Parcel in) {
        title = in.readString();
        question = in.readString();
        itemDescription = in.readString();
        position = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getQuestion() {
        return question;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public Integer getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(question);
        dest.writeString(itemDescription);
        dest.writeValue(position);
        dest.writeString(type);
    }
}
