/*
 * Wraps the "questions" array of SurveyQuestion items; the list stays null when the key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class SurveyQuestionsResult {

    @SerializedName("questions")
    private ArrayList<SurveyQuestion> surveyQuestions;

    public ArrayList<SurveyQuestion> getSurveyQuestions() {
        return surveyQuestions;
    }
}
