/*
 * Shows a visit feedback survey built from a list of questions passed as arguments, then posts the
 * answers to the server. The create factory stores the questions and a flag, and onCreate uses
 * that flag to load either the provider-notes visit or the history visit. onCreateView sorts the
 * questions by position and inflates one row per recognized type, tagging each row with its type
 * string. sendFeedback later walks those rows by tag to collect the answers, so the tags are the
 * only link between rendering and submission. A successful send marks the visit as surveyed,
 * navigating away clears the loaded visit, and a survey-hidden preference or event closes the
 * screen.
 */
package com.torsalia.urbani.gui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateSurveyVisibilityEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.KeyValueModel;
import com.torsalia.urbani.model.json.SurveyData;
import com.torsalia.urbani.model.json.SurveyQuestion;
import com.torsalia.urbani.model.json.SurveyResult;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.BaseResponseHandler;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("deprecation")
public final class SurveyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the parcelable question list. The provider-notes flag uses a separate
     * literal key, written by create and read by onCreate.
     */
    public static final String SURVEY_QUESTION_LIST = "SURVEY_QUESTION_LIST";
    /**
     * Question type strings are compared with SurveyQuestion.getType() and reused as view tags on
     * the rows. A question of any other type gets no row and sends no answer.
     */
    public static final String QUESTION_TYPE_RATING = "RadioButtonList";
    public static final String QUESTION_TYPE_TEXT = "MultilineTextBox";
    public static final String QUESTION_TYPE_HTML = "HTML";

    private LayoutInflater mLayoutInflater;
    private LinearLayout mSurveyContainer;

    /**
     * Formats the visit creation date inserted into HTML-type question text, using a 12-hour clock
     * with an AM/PM marker in the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());

    private ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<>();
    private Button btnCancel;
    private Button btnSendFeedback;
    private Profile profile;
    private Visit visit;
    private boolean isFromProviderNotes;


    /**
     * When questions is null the key is left out, so onCreate reads null and onCreateView renders
     * no rows.
     */
    public static SurveyFragment create(ArrayList<SurveyQuestion> questions, boolean isFromNotes) {
        SurveyFragment fragment = new SurveyFragment();
        Bundle args = new Bundle();
        if (questions != null) {
            args.putParcelableArrayList(SURVEY_QUESTION_LIST, questions);
        }
        args.putBoolean("VISIT_FROM_PROVIDER_NOTES", isFromNotes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The profile supplies the username, password and token that sendFeedback attaches to the
        // submission.
        profile = realmHelper.getProfile();
        Bundle arguments = getArguments();
        this.surveyQuestions = arguments.getParcelableArrayList(SURVEY_QUESTION_LIST);
        this.isFromProviderNotes = arguments.getBoolean("VISIT_FROM_PROVIDER_NOTES");
        // The same flag later chooses which stored visit clearVisitFromDb removes, so loading and
        // clearing always target the same record.
        if (isFromProviderNotes) {
            visit = realmHelper.getVisitForProviderNotes();
        } else {
            visit = realmHelper.getVisitFromHistory();
        }

    }

    @Override
    public void onDestroy() {
        profile = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with unsubscribe in onDestroyView, so event callbacks on this fragment are tied
        // to the lifetime of its view.
        webApi.subscribe(this);
        mLayoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_survey, container, false);
        mSurveyContainer = ViewUtils.find(rootView, R.id.main_survey_list);
        btnCancel = ViewUtils.find(rootView, R.id.btnCancel);
        btnSendFeedback = ViewUtils.find(rootView, R.id.btnSendFeedback);
        btnCancel.setOnClickListener(this);
        btnSendFeedback.setOnClickListener(this);

        if (this.surveyQuestions != null && !this.surveyQuestions.isEmpty()) {
            // Sorts the argument list in place by ascending position, so rows appear on screen,
            // and answers are sent, in position order. For example, positions 3, 1, 2 render as 1,
            // 2, 3.
            Collections.sort(surveyQuestions, new Comparator<SurveyQuestion>() {
                @Override
                public int compare(SurveyQuestion surveyQuestion, SurveyQuestion surveyQuestion2) {
                    Integer object1Position = surveyQuestion.getPosition();
                    Integer object2Position = surveyQuestion2.getPosition();
                    return object1Position.compareTo(object2Position);
                }
            });
            for (SurveyQuestion question : this.surveyQuestions) {
                View view;
                // A rating row hides its title and description when they are empty but always
                // shows the question text. sendFeedback skips rows whose title is empty, so a
                // rating question without a title is shown but never submitted.
                if (QUESTION_TYPE_RATING.equals(question.getType())) {
                    view = inflater.inflate(R.layout.survey_question_rating, null);
                    view.setTag(QUESTION_TYPE_RATING);
                    TextView txtQuestionTitle = ViewUtils.find(view, R.id.txtQuestionTitle);
                    TextView txtQuestion = ViewUtils.find(view, R.id.txtQuestion);
                    TextView txtDescription = ViewUtils.find(view, R.id.txtDescription);

                    if (!TextUtils.isEmpty(question.getTitle())) {
                        txtQuestionTitle.setText(question.getTitle());
                    } else {
                        txtQuestionTitle.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(question.getItemDescription())) {
                        txtDescription.setText(question.getItemDescription());
                    } else {
                        txtDescription.setVisibility(View.GONE);
                    }

                    txtQuestion.setText(question.getQuestion());
                    mSurveyContainer.addView(view);
                } else if (QUESTION_TYPE_HTML.equals(question.getType())) {
                    // HTML rows are display-only and never submitted. The item description is used
                    // as a format string with two arguments: the formatted visit date (empty when
                    // the visit has none) and the visit reason. For example, "Visit %s for %s"
                    // becomes "Visit <date> for <reason>".
                    view = inflater.inflate(R.layout.survey_question_html, null);
                    view.setTag(QUESTION_TYPE_HTML);
                    TextView txtHtmlText = ViewUtils.find(view, R.id.txtHtmlText);
                    String dateCreate = "";
                    if(visit.getDateCreate() != null){
                        dateCreate = dateFormat.format(visit.getDateCreate());
                    }
                    String text = String.format(question.getItemDescription(), dateCreate,visit.getReason());
                    txtHtmlText.setText(text);
                    mSurveyContainer.addView(view);
                } else if (QUESTION_TYPE_TEXT.equals(question.getType())) {
                    // A comment row follows the same title and description hiding rules as a
                    // rating row. It is likewise left out of the submission when its title is
                    // empty.
                    view = inflater.inflate(R.layout.survey_question_text, null);
                    view.setTag(QUESTION_TYPE_TEXT);
                    TextView txtQuestionTitle = ViewUtils.find(view, R.id.txtQuestionTitle);
                    TextView txtDescription = ViewUtils.find(view, R.id.txtDescription);
                    EditText editTextComments = ViewUtils.find(view, R.id.field_comments);
                    TextView commentsHint = ViewUtils.find(view, R.id.field_comments_hint);

                    if (!TextUtils.isEmpty(question.getTitle())) {
                        txtQuestionTitle.setText(question.getTitle());
                    } else {
                        txtQuestionTitle.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(question.getItemDescription())) {
                        txtDescription.setText(question.getItemDescription());
                    } else {
                        txtDescription.setVisibility(View.GONE);
                    }

                    ViewUtils.setPrimaryColor(editTextComments);
                    ViewUtils.bindTextToHint(editTextComments, commentsHint, false);
                    mSurveyContainer.addView(view);
                }
            }
        }
        setupActionBar(rootView);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, if the survey has been hidden in preferences, a toast explains that the
        // configuration changed and the screen is left at once.
        if (preferences.isSurveyHidden()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            navigator.goBack();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onNavigationChange(Runnable onAllow, Runnable onDisallow) {
        super.onNavigationChange(onAllow, onDisallow);
        // When the survey was opened from provider notes, the stored intake id is cleared as well
        // before the visit record is removed.
        if (isFromProviderNotes)
            preferences.setIntakeId(null);
        clearVisitFromDb();
    }

    /**
     * Does nothing if realmHelper is null. Otherwise it clears whichever visit onCreate loaded, as
     * chosen by the same flag.
     */
    private void clearVisitFromDb() {
        if(realmHelper != null){
            if(isFromProviderNotes){
                realmHelper.clearVisitForProviderNotes();
            }else {
                realmHelper.clearVisitForHistory();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                if (navigator != null) {
                    navigator.goBack();
                }
                break;
            case R.id.btnSendFeedback:
                sendFeedback();
                break;
        }
    }

    /**
     * Without an internet connection, only the connection notification is shown. Otherwise the
     * rows are read in their on-screen order into a list of title, answer and type entries, and
     * posted together with the intake id, partner id and profile credentials.
     */
    private void sendFeedback() {
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);

            navigator.removeNotification();

            ArrayList<KeyValueModel> list = new ArrayList<>();

            for (int i = 0; i < mSurveyContainer.getChildCount(); i++) {
                View view = mSurveyContainer.getChildAt(i);
                if (QUESTION_TYPE_TEXT.equals(view.getTag())) {
                    EditText editTextComments = ViewUtils.find(view, R.id.field_comments);
                    TextView txtQuestionTitle = ViewUtils.find(view, R.id.txtQuestionTitle);
                    // The key is the displayed title text and the value is the comment text, which
                    // may be empty. Rows without a title are dropped.
                    if (!TextUtils.isEmpty(txtQuestionTitle.getText()))
                        list.add(new KeyValueModel(String.valueOf(txtQuestionTitle.getText()), String.valueOf(editTextComments.getText()), QUESTION_TYPE_TEXT));
                } else if (QUESTION_TYPE_RATING.equals(view.getTag())) {
                    RatingBar ratingBar = ViewUtils.find(view, R.id.ratingTest);
                    TextView txtQuestionTitle = ViewUtils.find(view, R.id.txtQuestionTitle);
                    if (!TextUtils.isEmpty(txtQuestionTitle.getText())) {
                        // The rating is truncated to a whole number, so a rating of 3.5 is sent as
                        // "3".
                        list.add(new KeyValueModel(String.valueOf(txtQuestionTitle.getText()), String.valueOf((int) ratingBar.getRating()), QUESTION_TYPE_RATING));
                    }
                }
            }
            SurveyData surveyData = new SurveyData();
            surveyData.setIntakeId(visit.getIntakeId());
            surveyData.setPartnerId(preferences.getPartnerId());

            surveyData.setPassword(profile.getPassword());
            surveyData.setUsername(profile.getUsername());
            surveyData.setToken(profile.getSsoToken());

            surveyData.setList(list);
            webApi.requestSetSurvey(surveyData, new BaseResponseHandler<SurveyResult>(webApi.gson, SurveyResult.class) {
                @Override
                public void onResponse(int statusCode, SurveyResult data, ErrorResponse errorResponse, Throwable throwable) {
                    // Progress is hidden before anything else. If navigator or realmHelper is null
                    // by the time the response arrives, nothing more is done.
                    showGlobalProgress(false);
                    if (navigator != null && realmHelper != null) {
                        // Success needs both HTTP 200 and a parsed body. The visit is then marked
                        // as surveyed, and the screen either goes back directly or first shows the
                        // server's message in a dialog whose OK button goes back.
                        if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                            realmHelper.updateVisitSurveyFilled(visit, true);
                            if (TextUtils.isEmpty(data.getMessage()))
                                navigator.goBack();
                            else buildSurveyAlert(data.getMessage());
                        } else {
                            navigator.showErrorNotification(errorResponse);
                        }
                    }
                }
            });
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }


    /**
     * A null event counts as not hidden. The screen closes with a toast only when the event says
     * hidden and MainActivity reports that it is visible.
     */
    public void onEventMainThread(UpdateSurveyVisibilityEvent surveyVisibilityEvent) {
        boolean isHidden = surveyVisibilityEvent != null && surveyVisibilityEvent.isHidden;
        Logger.d("SurveyFragment UpdateSurveyVisibilityEvent isHidden = %s", isHidden);
        if (MainActivity.isActivityVisible() && isHidden) {
            Toast.makeText(activity, R.string.appplication_configuration_changed,
                    Toast.LENGTH_LONG).show();
            if (navigator != null) {
                navigator.goBack();
            }
        }

    }

    private void buildSurveyAlert(String msg) {
        // With no activity attached, no dialog appears and no back navigation happens, even though
        // the visit was already marked as surveyed.
        if(getActivity() == null) return;
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.feedback)
                .setMessage(msg)
                .setPositiveButton(R.string.profile_alert_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        navigator.goBack();
                    }
                }).create(navigator.getFragmentManager());
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Reapplies the theme colors to each row's input according to its tag. HTML rows are left
        // unchanged.
        if (mSurveyContainer != null && mSurveyContainer.getChildCount()>0) {
            for (int i = 0; i < mSurveyContainer.getChildCount(); i++) {
                View view = mSurveyContainer.getChildAt(i);
                if (QUESTION_TYPE_TEXT.equals(view.getTag())) {
                    EditText editTextComments = ViewUtils.find(view, R.id.field_comments);
                    ViewUtils.setPrimaryColor(editTextComments);
                } else if (QUESTION_TYPE_RATING.equals(view.getTag())) {
                    RatingBar ratingBar = ViewUtils.find(view, R.id.ratingTest);
                    ViewUtils.setRatingBarPrimaryColor(ratingBar);
                }
            }
        }
        ViewUtils.setButtonAccentColor(btnSendFeedback, true);
        ViewUtils.setButtonFullPrimaryColor(btnCancel);
    }

    public boolean isFromProviderNotes() {
        return isFromProviderNotes;
    }
}
