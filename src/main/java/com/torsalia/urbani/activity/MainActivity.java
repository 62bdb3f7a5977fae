/*
 * Task-root activity that routes launch and deep-link intents, keeps the chosen partner and the
 * stored visit in step with the server, reacts to call, logout and update events from the event
 * bus, and measures network bandwidth for calls. Each intent goes through checkIntent: a
 * pre-production switch, then silent login, then a chain of link handlers that each claim the
 * intent or pass it on, and finally notProvidedIntent. That last step either switches partner or
 * loads the current visit and picks the dashboard or the start fragment. A partner switch spans
 * several calls: a handler stores the wanted URL or id in partnerUrlForLogout and requests the
 * partner list, and the PartnersListResponse handler then confirms the change in a dialog and logs
 * out. For bandwidth sampling, a background task downloads a test image repeatedly while the
 * sampler records, and a listener, registered from onStart to onStop, posts each new quality as a
 * sticky BandwidthMeasuredEvent.
 */
package com.torsalia.urbani.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.BuildConfig;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.ChangeLanguageEvent;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.bus.EndCallEvent;
import com.torsalia.urbani.bus.GoToCarePlanEvent;
import com.torsalia.urbani.bus.IncomingCallEvent;
import com.torsalia.urbani.bus.LoginSuccessEvent;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.bus.NeedUpdateEvent;
import com.torsalia.urbani.bus.SendSessionErrorEvent;
import com.torsalia.urbani.bus.StartWithUrlSchemeEvent;
import com.torsalia.urbani.bus.UpdateAppointmentsVisibilityEvent;
import com.torsalia.urbani.bus.UpdateCreateVisitVisibilityEvent;
import com.torsalia.urbani.bus.UpdateMedicalHistoryVisibilityEvent;
import com.torsalia.urbani.bus.VisitUpdateEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.gui.fragment.call.IncomingCallFragment;
import com.torsalia.urbani.model.conference.PexipConferenceData;
import com.torsalia.urbani.model.conference.SessionInfo;
import com.torsalia.urbani.model.json.ConferenceDetail;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.LoginAttempt;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Permissions;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.piwik.PiwikAnalytic;
import com.torsalia.urbani.utils.piwik.PiwikEvent;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.PartnersListResponse;
import com.torsalia.urbani.web.bus.SltLoginResponse;
import com.torsalia.urbani.web.bus.VersionResponse;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.jetbrains.annotations.NotNull;

public final class MainActivity extends BaseActivity implements LoginFragment.LoginWithUrlScheme {

  /**
   * Action of the broadcast that goBackFromCallReceiver listens for; a matching broadcast received
   * while the activity is paused makes the next onResume return from the call screen.
   */
  public static final String CLOSE_INCOMING_CALL = "CLOSE_INCOMING_CALL";

  /**
   * Request code handed to the Google Play services error dialog that checkPlayServices shows.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * Retry limit for the bandwidth download loop. onPostExecute only stops once mTries has reached
   * this value, so a session runs with mTries 0, 1, 2 and 3, which is four downloads before
   * stopSampling, unless a quality change resets mTries to zero and lengthens the loop.
   */
  private static final int MAX_CONNECTION_TRIES = 3;

  /**
   * Last quality reported by the connection-class listener; reset to UNKNOWN on each onStart.
   */
  private ConnectionQuality mConnectionClass;
  private ConnectionClassManager mConnectionClassManager;
  private DeviceBandwidthSampler mDeviceBandwidthSampler;
  /**
   * Registered on the ConnectionClassManager in onStart and removed in onStop.
   */
  private ConnectionChangedListener mListener;
  /**
   * The running bandwidth download, if any; set in the task's onPreExecute and cleared when it
   * finishes or is aborted, so at most one download is tracked at a time.
   */
  private DownloadImage mDownloadImageTask;
  /**
   * Number of finished downloads in the current sampling session; bumped by
   * DownloadImage.onPostExecute on the main thread and reset to zero by the connection listener.
   */
  private int mTries;

  /**
   * Returns true only when Play services report SUCCESS; otherwise it shows the resolution dialog
   * when the error is one the user can resolve, and returns false either way.
   */
  private boolean checkPlayServices() {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(this);
    if (result != ConnectionResult.SUCCESS) {
      if (googleAPI.isUserResolvableError(result)) {
        googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      }

      return false;
    }

    return true;
  }

  /**
   * Runs for the launch intent from onCreate and for each later intent from onNewIntent; ignoreSlt
   * is true only when SltLoginResponse replays a saved link after silent login, so the
   * silent-login check does not fire a second time.
   */
  @Override
  public void checkIntent(Intent intent, boolean isFromCreate, boolean ignoreSlt) {
    if (intent != null) {
      Logger.w("checkIntent intent = %s", intent.toString());

      // Runs before silent login and the handler chain, and its outcome does not decide whether
      // any of them run.
      checkIntentForPreProd(intent);

      // When isSilentLogin returns true, handling ends here; the link is replayed later from
      // onEventMainThread(SltLoginResponse).
      if (ignoreSlt || !isSilentLogin(intent, isFromCreate)) {
        // The handlers are tried in this order and the first one returning true stops the rest;
        // checkIntentForCall returns false in every branch, so after it starts a call the intake,
        // visit and other handlers still see the same intent.
        if (!checkIntentForCall(intent)
          && !checkIntentForIntake(intent, isFromCreate)
          && !checkIntentForVisit(intent)
          && !checkIntentForAppointment(intent, isFromCreate)
          && !checkIntentForCheckIn(intent)
          && !checkIntentForOpen(intent, isFromCreate)) {
          notProvidedIntent(intent);
        }
      }
    } else {
      Logger.w("checkIntent _INTENT IS EMPTY_");
    }
  }

  /**
   * Starts the normal flow with no link: with a null intent no partner, session type or token can
   * be read, so notProvidedIntent skips partner switching and goes straight to loading the current
   * visit.
   */
  public void startDefaultApp() {
    notProvidedIntent(null);
  }

  /**
   * Handles an intent that no link handler claimed, and is also the launch fallback when a claimed
   * link could not be acted on. A partner named in the link is only used when the link carries
   * neither a session type nor a silent-login token.
   */
  private void notProvidedIntent(Intent intent) {
    String partnerUrl = null;

    String sessionType = getQueryParameter(intent, getString(R.string.session_deep_link_type));
    String slt = getQueryParameter(intent, getString(R.string.deep_link_slt));

    if (TextUtils.isEmpty(sessionType) && TextUtils.isEmpty(slt)) {
      // The value may be either a partner URL or a partner id, which is why it is compared against
      // both stored values below.
      partnerUrl = getPartnerUrl(intent);
    }
    Logger.d("onNewIntent=%s(%s)", intent, partnerUrl);

    Logger.d("create partnerUrl=%s", partnerUrl);

    String currentPartnerUrl = preferences.getPartnerUrl();

    Logger.d("isStoragePermissionGranted() = " + Permissions.isStoragePermissionGranted(this));

    // checkPrevInstallation runs only when storage permission is already granted; nothing here
    // asks for the permission.
    if (Permissions.isStoragePermissionGranted(this)) {
      preferences.checkPrevInstallation();
    }

    // Switches partner only when the link names a partner that matches neither the stored URL nor
    // the stored id, ignoring case; for example, a stored id "p1" and a link value "P1" count as
    // the same partner and fall through to the visit load.
    if (!TextUtils.isEmpty(partnerUrl) && !partnerUrl.equalsIgnoreCase(currentPartnerUrl)
      && !partnerUrl.equalsIgnoreCase(preferences.getPartnerId())) {
      // With no stored profile there is nothing to log out, so changePartner applies the new
      // partner directly; otherwise the server logout runs first and the partner list is then
      // fetched with the stored credentials.
      final Profile profile = realmHelper.getProfile();
      if (profile == null) {
        changePartner(partnerUrl);
      } else {
        final String partnerUrlToSet = partnerUrl;
        webApi.requestLogout(profile.getUsername(), profile.getSsoToken(), new BaseResponseHandler<String>(webApi.gson, String.class) {
          @Override
          public void onResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
            // performLogout runs in this callback for any status code, so a failed server logout
            // still leads to performLogout and the partner lookup.
            Application.getInstance().performLogout();
            performPartnerChoose(partnerUrlToSet, profile.getUsername(), profile.getPassword());
          }
        });
      }
    } else {
      // getVisit returns false when it sends no request. The progress shown here is then hidden
      // again and the screen is chosen from local state alone: a non-empty realm id plus a valid
      // profile with an SSO token goes to the dashboard, and anything else goes to the start
      // fragment.
      showGlobalProgress(true);
      if (!navigator.getVisit(true, null, visitResponseHandler)) {
        showGlobalProgress(false);
        Profile profile = Application.getRealmHelper().getProfile();
        if (preferences.getRealmId().length > 0 && profile != null && profile.isValid()
          && !TextUtils.isEmpty(profile.getSsoToken())) {
          navigator.gotoDashboard();
        } else {
          navigator.showStartFragment();
        }
      }
    }
  }

  @Override
  public void showGlobalProgress(boolean isVisible) {
    // The login fragment shows its own progress while it is resumed; any other screen, or a paused
    // login fragment, uses the activity-wide indicator.
    BaseFragment fragment = navigator.getCurrentFragment();
    if (fragment instanceof LoginFragment && fragment.isResumed()) {
      fragment.showProgress(isVisible);
    } else {
      super.showGlobalProgress(isVisible);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Android launches another instance of the root activity into an existing task
    // so just finish()ing here should suffice
    if (!isTaskRoot()) {
      finish();
      return;
    }

    // The launch intent is handled with isFromCreate true, which lets the intake, appointment and
    // open handlers fall back to notProvidedIntent when they cannot act on the link.
    Intent intent = getIntent();
    checkIntent(intent, true, false);

    mConnectionClassManager = ConnectionClassManager.getInstance();
    mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
    mListener = new ConnectionChangedListener();

    webApi.subscribe(this);
    // The web app version is only requested in debug builds that currently have a connection.
    if (BuildConfig.DEBUG && Application.hasInetConnection()) {
      webApi.requestWebAppVersion();
    }

    // set user id info
    try {
      Profile profile = realmHelper.getProfile();
      if (profile != null && profile.isValid() &&
        !TextUtils.isEmpty(preferences.getPartnerId()) &&
        !TextUtils.isEmpty(preferences.getUserId())) {
        // The analytics user id joins the partner and user ids, so partner "p7" and user "42" give
        // "p7_42". The id is set, and a login event is tracked with age and sex dimensions, only
        // when it differs from the tracker's current id, so the event is sent once per change of
        // id.
        final String userId = preferences.getPartnerId() + "_" + preferences.getUserId();

        if (!TextUtils.isEmpty(userId) && !TextUtils.equals(mPiwikTracker.getUserId(), userId)) {
          try {
            mPiwikTracker.setUserId(userId);

            PiwikAnalytic.newEventBuilder()
              .debugCategory()
              .setAction(getString(R.string.mp_event_perform_login))
              .setPath(this)
              .setEvent(PiwikEvent.newBuilder()
                .setComponent(this)
                .build())
              .trackEventWithDimensions(
                StringUtils.getAge(profile.getBirthDate()),
                profile.getSex());
          } catch (Exception e) {
            Logger.e(e);
          }
        }
      }
    } catch (Exception e) {
      Logger.e(e);
    }
  }

  /**
   * Answers the visit request made by notProvidedIntent; everything after super.onResponse is
   * posted to the UI handler before touching realm data or the navigator.
   */
  private SessionResponseHandler<VisitData> visitResponseHandler = new SessionResponseHandler<VisitData>(webApi, VisitData.class) {
    @Override
    public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
      super.onResponse(statusCode, data, errorResponse, error);
      Logger.d("onResponse statusCode=%s, data=%s", statusCode, data);
      Application.getUiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (statusCode == HttpURLConnection.HTTP_OK) {
            boolean hasChanged = false;
            // Null fields are read as empty strings, so the comparison below also works when the
            // server omits them.
            String newIntakeId = (data != null && data.getIntakeId() != null) ? data.getIntakeId() : "";
            String newStatus = (data != null && data.getStatus() != null) ? data.getStatus() : "";
            String newTransactionId = (data != null && data.getTransactionId() != null) ? data.getTransactionId() : "";
            Visit visit = realmHelper.getVisit();
            Logger.d("onResponse visit=%s", visit);
            // hasChanged is set only when a stored, valid visit exists and its intake id, status
            // or transaction id differs, ignoring case. With no stored visit, a new one counts as
            // unchanged; a stored status "ConsultCancelled" and a received "consultcancelled"
            // count as equal.
            if (visit != null && visit.isValid()) {
              if (!newIntakeId.equalsIgnoreCase(StringUtils.nullSafe(visit.getIntakeId())) ||
                !newStatus.equalsIgnoreCase(StringUtils.nullSafe(visit.getStatus())) ||
                !newTransactionId.equalsIgnoreCase(StringUtils.nullSafe(visit.getTransactionId()))) {
                hasChanged = true;
              }
            }

            // A null body means there is no current visit; the stored visit is cleared only if it
            // still has an intake id.
            if (data == null) {
              if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                realmHelper.clearVisitAndPaymentData();
              }
            } else {
              realmHelper.saveVisit(data);
            }
            // If the activity was destroyed while waiting, only the progress is hidden and no
            // navigation happens.
            if (!isDestroyed) {
              navigator.checkPartnersAndShowStartFragment(hasChanged);
            } else {
              showGlobalProgress(false);
            }
          } else {
            // A non-OK answer falls back to the same dashboard-or-start choice as
            // notProvidedIntent and then shows the server error, but only while the activity is
            // not destroyed.
            showGlobalProgress(false);
            if (!isDestroyed) {
              Profile profile = Application.getRealmHelper().getProfile();
              if (preferences.getRealmId().length > 0 && profile != null && profile.isValid()
                && !TextUtils.isEmpty(profile.getSsoToken())) {
                navigator.gotoDashboard();
              } else {
                navigator.showStartFragment();
              }
              navigator.showErrorNotification(errorResponse);
            }
          }
        }
      });
    }
  };

  @Override
  protected void onDestroy() {
    // The receiver is registered only in onPause, so it may not be registered here; the
    // IllegalArgumentException thrown for an unregistered receiver is caught and logged.
    try {
      unregisterReceiver(goBackFromCallReceiver);
    } catch (IllegalArgumentException e) {
      Logger.e("goBackFromCallReceiver is not registered!");
    }
    // Cancels a running bandwidth download so that its retry loop does not restart after the
    // activity is gone.
    abortDownloadTask();
    webApi.unsubscribe(this);
    super.onDestroy();
  }

  /**
   * Fetches the partner list with the given credentials and takes the first partner whose app URL
   * equals partnerUrl, ignoring case. A match stores all partner settings and shows the start
   * fragment. No match, a non-OK status or a null list clears the settings (the config hash to an
   * empty string rather than null) and passes the raw value to navigator.applyPartnerUrl.
   */
  private void performPartnerChoose(final String partnerUrl, String userName, String password) {
    webApi.requestPartnersList(userName, password,
      preferences.getPartnerId(), new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {
        @Override
        public void onResponse(final int statusCode, final Partner[] data, final ErrorResponse errorResponse, final Throwable error) {
          Application.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
              // Progress is hidden before the result is examined, whatever the outcome.
              showGlobalProgress(false);
              Partner foundPartner = null;
              if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                for (Partner partner : data) {
                  String partnerUrlToCompare = partner.getAppUrl();
                  if (partnerUrl.equalsIgnoreCase(partnerUrlToCompare)) {
                    foundPartner = partner;
                    break;
                  }
                }
              }
              if (foundPartner != null) {
                preferences.setPartnerId(foundPartner.getId());
                preferences.setPartnerName(foundPartner.getName());
                preferences.setPartnerUrl(foundPartner.getAppUrl());
                preferences.setPartnerLogoUrl(foundPartner.getIconUrl());
                preferences.setPartnerBannerUrl(foundPartner.getImageBannerUrl());
                preferences.savePartnerConfig(foundPartner.getPartnerConfig());
                preferences.setPartnerConfigHash(foundPartner.getConfigHash());

                navigator.showStartFragment();
              } else {
                preferences.setPartnerId(null);
                preferences.setPartnerName(null);
                preferences.setPartnerUrl(null);
                preferences.setPartnerLogoUrl(null);
                preferences.setPartnerBannerUrl(null);
                preferences.savePartnerConfig(null);
                preferences.setPartnerConfigHash("");

                navigator.applyPartnerUrl(partnerUrl);
              }
            }
          });
        }
      });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    checkIntent(intent, false, false);
  }

  /**
   * Switches the web API to pre-production when the link data carries the pre-production query
   * key. UrlQuerySanitizer returns null for an absent key, so only the presence of the key counts,
   * and this code never switches back.
   */
  private void checkIntentForPreProd(Intent intent) {
    if (intent != null && intent.getData() != null) {
      String uri = intent.getData().toString();
      UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(uri);
      String isPreProd = sanitizer.getValue(getString(R.string.pre_prod_deep_link));

      Logger.w("checkIntentForPreProd isPreProd = %s", isPreProd);

      if (isPreProd != null) {
        webApi.switchToPreprod(true);
      }
    }
  }

  /**
   * Handles visit-status extras from a notification. The intent is claimed whenever both extras
   * are non-empty, even when no visit is stored or the status is neither of the two handled below.
   */
  private boolean checkIntentForVisit(Intent intent) {
    boolean approved = false;
    String intakeId = intent.getStringExtra("IntakeID");
    String visitStatus = intent.getStringExtra("visit_status");

    Logger.d("onNewIntent intakeId=%s, visitStatus=%s", intakeId, visitStatus);
    if (!TextUtils.isEmpty(intakeId) && !TextUtils.isEmpty(visitStatus)) {
      Visit visit = realmHelper.getVisit();
      Profile profile = realmHelper.getProfile();
      Logger.d("onNewIntent visit=%s, p=%s", visit, profile);
      if (visit != null) {
        // A cancellation only matters for the stored visit; it reloads the current visit (null
        // intake id) unless the navigator is in the profile stage.
        if (visitStatus.equalsIgnoreCase("ConsultCancelled")) {
          String currentIntakeId = visit.getIntakeId();
          if (intakeId.equalsIgnoreCase(currentIntakeId)) {
            if (!navigator.isProfileStage(null)) {
              checkIntakeIdFromNotification(null);
            }
          }
        } else if (visitStatus.equalsIgnoreCase("ConsultCompleted")) {
          checkIntakeIdFromNotification(intakeId);
        }
      }
      approved = true;
    }
    return approved;
  }

  /**
   * Starts a video call from a link. A startConference host triggers a conference lookup by room
   * id and enterprise id; otherwise a session type and session id in the query choose a TokRTC,
   * Vidyo or Pexip activity. Returns false in every case.
   */
  private boolean checkIntentForCall(final Intent intent) {
    Uri data = intent.getData();
    if (data != null && getString(R.string.startConference_key).equalsIgnoreCase(data.getHost())) {

      String enterprise_id = data.getQueryParameter(getString(R.string.pexip_enterprise_id));
      String room_id = data.getQueryParameter(getString(R.string.pexip_room_id));
      Logger.d("enterprise_id is " + enterprise_id + "; room_id is " + room_id);

      if (!TextUtils.isEmpty(enterprise_id) && !TextUtils.isEmpty(room_id)) {
        // The lookup needs a connection; when offline, only the no-internet notice is shown.
        if (Application.hasInetConnection()) {
          webApi.getVideoConferenceInfo(room_id, enterprise_id, new PexipApiCallback() {
            @Override
            public void successCall(ConferenceDetail data) {
              // The call starts only when the answer has both a Pexip URL and a PIN; otherwise
              // nothing happens.
              if (!TextUtils.isEmpty(data.getPexipUrl()) && !TextUtils.isEmpty(data.getPin())) {
                PexipConferenceData pexipConferenceData = new PexipConferenceData();
                pexipConferenceData.setPin(data.getPin());
                pexipConferenceData.setHost(data.getPexipUrl());
                pexipConferenceData.setCallee(data.getCallee());
                pexipConferenceData.setIceUrls(data.getIceUrls());
                pexipConferenceData.setIceUsername(data.getIceUsername());
                pexipConferenceData.setIceCredential(data.getIceCredential());

                Intent activityIntent = new Intent(MainActivity.this, PexipActivity.class);
                activityIntent.putExtra("PEXIP_CONFERENCE_DATA", pexipConferenceData);

                startActivity(activityIntent);
              }
            }

            @Override
            public void failCall(ErrorResponse data) {
              // With no fragment shown yet, the error is posted as a sticky event instead of being
              // shown at once.
              if (navigator.getCurrentFragment() == null) {
                eventBus.postSticky(new SendSessionErrorEvent(data));
              } else {
                navigator.showErrorNotification(data);
              }
            }
          });
        } else {
          if (navigator != null) {
            navigator.showInetNotification();
          }
        }
      }
    } else {
      String type = getQueryParameter(intent, getString(R.string.session_deep_link_type));
      String sessionId = getQueryParameter(intent, getString(R.string.session_deep_link_id));
      Logger.d("checkIntentForCall type = %s, sessionId = %s", type, sessionId);

      if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(sessionId)) {
        String caller = getQueryParameter(intent, getString(R.string.session_deep_link_caller));
        String token = getQueryParameter(intent, getString(R.string.session_deep_link_token));
        String url = getQueryParameter(intent, getString(R.string.deep_link_type_partner_url));
        String apiKey = getQueryParameter(intent, getString(R.string.session_deep_link_api_key));
        String vidyoUrl = getQueryParameter(intent, getString(R.string.deep_link_type_vidyo_url));

        // These fields are common to all three call types; the URL and key are added per type
        // below.
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setTokboxToken(token);
        sessionInfo.setCaller(caller);
        sessionInfo.setSessionId(sessionId);
        sessionInfo.setType(type);

        // Type names are matched ignoring case, and an unknown type starts nothing. TokRTC needs a
        // token, a partner URL and an API key.
        if ("TokRTC".equalsIgnoreCase(type)) {
          if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(apiKey)) {
            Intent activityIntent = new Intent(this, TokboxActivity.class);

            sessionInfo.setUrl(url);
            sessionInfo.setApiKey(apiKey);

            activityIntent.putExtra("SESSION_INFO_EXTRAS", sessionInfo);

            startActivity(activityIntent);
          }
        } else if ("Vidyo".equalsIgnoreCase(type)) {
          // Vidyo needs only the Vidyo URL, which becomes the session URL.
          if (!TextUtils.isEmpty(vidyoUrl)) {
            Intent activityIntent = new Intent(this, VidyoActivity.class);

            sessionInfo.setUrl(vidyoUrl);

            activityIntent.putExtra("SESSION_INFO_EXTRAS", sessionInfo);

            startActivity(activityIntent);
          }
        } else if ("Pexip".equalsIgnoreCase(type)) {
          // For Pexip, the Vidyo URL parameter is reused as the host and the API key parameter as
          // the PIN, and both must be present.
          if (!TextUtils.isEmpty(vidyoUrl) && !TextUtils.isEmpty(apiKey)) {

            Intent activityIntent = new Intent(this, PexipActivity.class);

            PexipConferenceData pexipConferenceData = new PexipConferenceData();
            pexipConferenceData.setCallee(caller);
            pexipConferenceData.setHost(vidyoUrl);
            pexipConferenceData.setPin(apiKey);

            activityIntent.putExtra("PEXIP_CONFERENCE_DATA", pexipConferenceData);

            startActivity(activityIntent);
          }
        }
      }
    }
    return false;
  }

  /**
   * Handles an open-case link. It returns true whenever the host matches, even if the case id or
   * partner id is missing; success records whether navigation actually started.
   */
  private boolean checkIntentForIntake(Intent intent, boolean isFromCreate) {
    boolean success = false;
    Uri openCase = intent.getData();
    Logger.d("checkIntentForIntake openCase = %s", openCase);
    if (openCase != null && getString(R.string.open_case_method).equalsIgnoreCase(openCase.getHost())) {

      String caseId = getQueryParameter(intent, getString(R.string.case_id_key));
      String partnerId = getQueryParameter(intent, getString(R.string.partner_id_key));

      Logger.d("checkIntentForIntake caseId = %s, partnerId = %s", caseId, partnerId);

      if (!TextUtils.isEmpty(caseId) && !TextUtils.isEmpty(partnerId)) {
        Profile profile = realmHelper.getProfile();
        // Logged in means a non-empty realm id plus a valid profile with an SSO token. The case
        // then opens only for a filled profile that agreed to the terms, and only outside an
        // incoming call or an active session.
        if (preferences.getRealmId().length != 0 && profile != null && profile.isValid()
          && !TextUtils.isEmpty(profile.getSsoToken())) {
          if (Profile.isFilled(profile) && profile.isTermsOfUseAgreed()
            && !navigator.isIncomingCallStage() && !Application.isSessionActivity()) {

            preferences.setSavedFragment("");

            Logger.d("checkIntentForIntake partnerId = %s, currentPartnerId = %s", partnerId, preferences.getPartnerId());

            // Partner ids are compared exactly here, unlike the ignore-case matching elsewhere. On
            // a mismatch the link is kept as a sticky StartWithUrlSchemeEvent, and the partner id
            // waits in partnerUrlForLogout for the partner list answer.
            if (TextUtils.equals(partnerId, preferences.getPartnerId())) {
              navigator.getVisitFromUrlSchemeAndGo(caseId, isFromCreate);
              success = true;
            } else {
              Logger.w("checkIntentForIntake _USER ON ANOTHER PARTNER_. Ask to change partner.");
              eventBus.postSticky(new StartWithUrlSchemeEvent(intent));
              partnerUrlForLogout = partnerId;
              getPartners(profile.getUsername(), profile.getPassword());
            }
          }
        } else {
          // When not logged in, the link is only kept as a sticky event; no request is made.
          Logger.w("checkIntentForIntake _USER NOT LOGGED IN_. Save url scheme.");
          eventBus.postSticky(new StartWithUrlSchemeEvent(intent));
        }
      }

      // At launch, any outcome other than success also runs the default start flow; for later
      // intents the current screen is left as it is.
      if (!success && isFromCreate) {
        notProvidedIntent(intent);
      }

      return true;
    }

    return false;
  }

  /**
   * Follows the same rules as checkIntentForIntake for the show-appointment host, with one more
   * case: when appointments are hidden, a notice is shown and success stays false, so at launch
   * the default flow runs as well.
   */
  private boolean checkIntentForAppointment(Intent intent, boolean isFromCreate) {
    boolean success = false;
    Uri showAppointment = intent.getData();
    Logger.d("checkIntentForAppointment showAppointment = %s", showAppointment);
    if (showAppointment != null && getString(R.string.show_appointment_method).equalsIgnoreCase(showAppointment.getHost())) {

      String appointmentLinkId = getQueryParameter(intent, getString(R.string.appointment_link_id_key));
      String partnerId = getQueryParameter(intent, getString(R.string.partner_id_key));

      Logger.d("checkIntentForAppointment appointmentLinkId = %s, partnerId = %s",appointmentLinkId, partnerId);

      if (!TextUtils.isEmpty(appointmentLinkId) && !TextUtils.isEmpty(partnerId)) {
        final Profile profile = realmHelper.getProfile();
        if (preferences.getRealmId().length != 0 && profile != null && profile.isValid()
          && !TextUtils.isEmpty(profile.getSsoToken())) {
          if (Profile.isFilled(profile) && profile.isTermsOfUseAgreed()
            && !navigator.isIncomingCallStage() && !Application.isSessionActivity()) {

            preferences.setSavedFragment("");

            Logger.d("checkIntentForAppointment partnerId = %s, currentPartnerId = %s", partnerId, preferences.getPartnerId());

            if (TextUtils.equals(partnerId, preferences.getPartnerId())) {
              if (preferences.isAppointmentsHidden()) {
                navigator.showNotification(getString(R.string.cant_open_appointment));
              } else {
                navigator.getAppointmentFromUrlSchemeAndGo(appointmentLinkId, isFromCreate);
                success = true;
              }
            } else {
              Logger.w("checkIntentForAppointment _USER ON ANOTHER PARTNER_. Ask to change partner.");
              eventBus.postSticky(new StartWithUrlSchemeEvent(intent));
              partnerUrlForLogout = partnerId;
              getPartners(profile.getUsername(), profile.getPassword());
            }
          }
        } else {
          Logger.w("checkIntentForAppointment _USER NOT LOGGED IN_. Save url scheme.");
          eventBus.postSticky(new StartWithUrlSchemeEvent(intent));
        }
      }

      if (!success && isFromCreate) {
        notProvidedIntent(intent);
      }

      return true;
    }

    return false;
  }

   /**
    * Handles an open link that names a partner. Success, and so no fallback, needs only a partner
    * id that differs exactly from the stored one; at launch, a missing id or the same partner runs
    * the default flow.
    */
   private boolean checkIntentForOpen(Intent intent, boolean isFromCreate) {
    boolean success = false;
    Uri showAppointment = intent.getData();
    Logger.d("checkIntentForOpen showAppointment = %s", showAppointment);
    if (showAppointment != null && getString(R.string.open_method).equalsIgnoreCase(showAppointment.getHost())) {
      String partnerId = getQueryParameter(intent, getString(R.string.partner_id_key));
      Logger.d("checkIntentForOpen partnerId = %s", partnerId);

      if (!TextUtils.isEmpty(partnerId) && !TextUtils.equals(partnerId, preferences.getPartnerId())) {
        Profile profile = realmHelper.getProfile();

        // Logged in on another partner: at launch the default flow runs first, then the partner
        // list is requested for the confirmation dialog. During an incoming call or an active
        // session nothing is done, yet success is still set.
        if (preferences.getRealmId().length != 0 && profile != null && profile.isValid()
          && !TextUtils.isEmpty(profile.getSsoToken())) {
          if (!navigator.isIncomingCallStage() && !Application.isSessionActivity()) {
            Logger.w("checkIntentForOpen _USER ON ANOTHER PARTNER_. Ask to change partner.");
            if (isFromCreate) {
              notProvidedIntent(intent);
            }
            partnerUrlForLogout = partnerId;
            getPartners(profile.getUsername(), profile.getPassword());
          }
        } else {
          // When not logged in, the partner id is applied directly without asking.
          Logger.w("checkIntentForOpen _USER NOT LOGGED IN_. Apply Partner");
          navigator.applyPartnerUrl(partnerId);
        }
        success = true;
      }

      if (!success && isFromCreate) {
        notProvidedIntent(intent);
      }

      return true;
    }

    return false;
  }

   /**
    * Claims any intent carrying an AppointmentLinkID extra and asks the navigator to load that
    * appointment and check in; no login or partner check is made here.
    */
   private boolean checkIntentForCheckIn(Intent intent) {
    boolean success = false;

     if (intent.hasExtra("AppointmentLinkID")){
       String appointmentLinkId = intent.getStringExtra("AppointmentLinkID");
       success = true;

       navigator.getAppointmentAndCheckIn(appointmentLinkId);
     }
     return success;
  }

  /**
   * Reads the partner from the link. A partner URL parameter wins and is also saved through
   * setPartnerUrlSc; only when it is absent is the partner id parameter used. Returns null when
   * there is no intent or no data.
   */
  private String getPartnerUrl(Intent intent) {
    String partnerUrl = null;
    if (intent != null) {
      Uri data = intent.getData();
      if (data != null) {
        partnerUrl = data.getQueryParameter(getString(R.string.deep_link_type_partner_url));
        if (partnerUrl != null) {
          preferences.setPartnerUrlSc(partnerUrl);
        } else {
          partnerUrl = data.getQueryParameter(getString(R.string.deep_link_partner_id));
        }
      }
    }
    Logger.d("getPartnerUrl(); result = " + partnerUrl);

    return partnerUrl;
  }

  /**
   * Returns the decoded query value, or null when the intent, its data or the parameter name is
   * missing.
   */
  private String getQueryParameter(Intent intent, String parameter) {
    String value = null;

    if (intent != null && !TextUtils.isEmpty(parameter)) {
      Uri data = intent.getData();
      if (data != null) {
        value = data.getQueryParameter(parameter);

        // Values may carry login or session tokens, so only the presence is logged
        Logger.d("getQueryParameter parameter = " + parameter + ", hasValue = " + (value != null));
      }
    }

    return value;
  }

  /**
   * Refreshes a visit after a notification and navigates when the answer arrives. A non-null
   * intakeId loads that visit and then opens the care plan; null reloads the current visit and
   * then shows the start fragment. Returns whether the request was sent, and if it was not, hides
   * the progress at once.
   */
  private boolean checkIntakeIdFromNotification(final String intakeId) {
    Logger.d("checkIntakeIdFromNotification intakeId=%s", intakeId);
    boolean success;
    navigator.showGlobalProgress(true);
    if (intakeId != null) {
      String currentIntakeId = null;
      Visit visit = realmHelper.getVisit();
      if (visit != null) {
        currentIntakeId = visit.getIntakeId();
      }
      // Decides where the answer is stored: in the user's visit slot when it matches the stored
      // intake id, ignoring case, and in the care plan slot otherwise.
      final boolean isCurrentVisit = intakeId.equalsIgnoreCase(currentIntakeId);
      success = navigator.getVisit(false, intakeId,
        new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
          @Override
          public void onResponse(int statusCode, VisitData data, ErrorResponse errorResponse, Throwable error) {
            super.onResponse(statusCode, data, errorResponse, error);
            if (statusCode == HttpURLConnection.HTTP_OK) {
              if (data == null) {
                if (isCurrentVisit) {
                  realmHelper.clearVisitAndPaymentData();
                }
              } else {
                realmHelper.saveVisit(data, isCurrentVisit ? RealmHelper.USER_VISIT_ID : RealmHelper.VISIT_FOR_CARE_PLAN_ID);
              }
            }
            // Navigation runs after any status, so a failed request still hides the progress and
            // opens the care plan.
            Application.getUiHandler().post(new Runnable() {
              @Override
              public void run() {
                navigator.showGlobalProgress(false);
                navigator.gotoCarePlan();
              }
            });
          }
        });
    } else {
      success = navigator.getVisit(false, intakeId,
        new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
          @Override
          public void onResponse(int statusCode, VisitData data, ErrorResponse errorResponse, Throwable error) {
            super.onResponse(statusCode, data, errorResponse, error);
            if (statusCode == HttpURLConnection.HTTP_OK) {
              if (data == null) {
                realmHelper.clearVisitAndPaymentData();
              } else {
                String newStatus = data.getStatus();
                // A cancelled visit is cleared instead of being stored.
                if (newStatus != null && newStatus.equalsIgnoreCase("ConsultCancelled")) {
                  realmHelper.clearVisitAndPaymentData();
                } else {
                  realmHelper.saveVisit(data);
                }
              }
            }
            Application.getUiHandler().post(new Runnable() {
              @Override
              public void run() {
                navigator.showGlobalProgress(false);
                navigator.showStartFragment();
              }
            });
          }
        });
    }

    if (!success) {
      navigator.showGlobalProgress(false);
    }

    return success;
  }

  /**
   * Starts silent login when the link carries both a login token and a partner URL or id. Both are
   * stored on Application, and the link is kept as a sticky StartWithUrlSchemeEvent together with
   * isFromCreate, so the SltLoginResponse handler can replay it. Returns true to stop further
   * routing.
   */
  private boolean isSilentLogin(Intent intent, boolean isFromCreate) {
    String slt = getQueryParameter(intent, getString(R.string.deep_link_slt));
    String partnerUrlOrId = getPartnerUrl(intent);
    Profile profile = realmHelper.getProfile();
    Logger.d("silentLogin; hasSlt==" + !TextUtils.isEmpty(slt) + "; partnerUrlOrId==" + partnerUrlOrId);

    if (!TextUtils.isEmpty(slt) && !TextUtils.isEmpty(partnerUrlOrId)) {
      Application.setSlt(slt);
      Application.setPartnerUrlForSlt(partnerUrlOrId);

      eventBus.postSticky(new StartWithUrlSchemeEvent(intent, isFromCreate));

      // Unlike the other checks, a stored profile plus a non-empty realm id is enough here; there
      // is no SSO token or validity test.
      if (preferences.getRealmId().length != 0 && profile != null) {
        Logger.d("!(preferences.getRealmId().length == 0 || profile == null)");
        navigator.checkUserAndShowDialog(slt, partnerUrlOrId, false, null);
      } else {
        navigator.showStartFragment();
      }
      return true;
    }

    return false;
  }

  /**
   * A partner URL equal to the stored one, ignoring case, just shows the start fragment. With a
   * stored profile the switch goes through the partner list and the confirmation dialog; without
   * one it is applied directly.
   */
  private void changePartner(@NotNull String partnerUrl) {
    String oldUrl = preferences.getPartnerUrl();
    if (partnerUrl.equalsIgnoreCase(oldUrl)) {
      navigator.showStartFragment();
    } else {
      Profile profile = realmHelper.getProfile();
      if (profile != null) {
        partnerUrlForLogout = partnerUrl;
        getPartners(profile.getUsername(), profile.getPassword());
      } else {
        navigator.applyPartnerUrl(partnerUrl);
      }
    }
  }

  /**
   * Requests the partner list without a callback; onEventMainThread(PartnersListResponse) acts on
   * the answer only while partnerUrlForLogout is set. When offline, a notice is shown, no request
   * is made and the pending value stays set.
   */
  private void getPartners(String userName, String password) {
    if (Application.hasInetConnection()) {
      showGlobalProgress(true);
      webApi.requestPartnersList(userName, password, preferences.getPartnerId());
    } else {
      navigator.showInetNotification();
    }
  }

  /**
   * Partner URL or id waiting for the partner list answer; null means no switch is pending, and
   * partner list answers are then ignored.
   */
  private String partnerUrlForLogout = null;

  /**
   * Confirms a pending partner switch. The pending value is treated as a URL when URLUtil sees an
   * http or https address, and otherwise as a partner id, and is matched against the list ignoring
   * case. It is cleared before the dialog, so a second answer cannot open another dialog.
   */
  public void onEventMainThread(PartnersListResponse partnersListResponse) {
    Logger.d("onEventMainThread partnerUrlForLogout = %s", partnerUrlForLogout);
    if (partnerUrlForLogout != null) {
      showGlobalProgress(false);
      final Partner[] partners = partnersListResponse.data;
      if (partnersListResponse.statusCode == HttpURLConnection.HTTP_OK && partners != null) {
        final Partner partner;
        final boolean isPartnerUrl = URLUtil.isNetworkUrl(partnerUrlForLogout);
        final String linkedPartnerUrl = partnerUrlForLogout;
        if (isPartnerUrl) {
          partner = getPartnerByUrl(partnerUrlForLogout, partners);
        } else {
          partner = getPartnerById(partnerUrlForLogout, partners);
        }
        partnerUrlForLogout = null;
        if (partner != null) {
          final Profile profile = realmHelper.getProfile();
          CustomDialog.Builder builder = new CustomDialog.Builder(this);
          builder.setTitle(getString(R.string.new_partner))
            .setMessage(getString(R.string.logout_for_new_partner, partner.getName()))
            .setPositiveButton(R.string.profile_alert_ok, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                builder.dismiss();
                showGlobalProgress(true);

                String userName = null;
                String token = null;

                if (profile != null) {
                  userName = profile.getUsername();
                  token = profile.getSsoToken();

                }
                // The logout result is not checked: progress is hidden and performLogout runs for
                // any status. A URL-based switch then opens the partner chooser for that URL; an
                // id-based switch stores the partner's settings and goes to login.
                webApi.requestLogout(userName, token,
                  new BaseResponseHandler<String>(webApi.gson, String.class) {
                    @Override
                    public void onResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
                      showGlobalProgress(false);
                      Application.getInstance().performLogout();
                      if (isPartnerUrl) {
                        navigator.showPartnersChoose(linkedPartnerUrl);
                      } else {
                        preferences.setPartnerId(partner.getId());
                        preferences.setPartnerName(partner.getName());
                        preferences.setPartnerUrl(partner.getAppUrl());
                        preferences.setPartnerLogoUrl(partner.getIconUrl());
                        preferences.setPartnerBannerUrl(partner.getImageBannerUrl());
                        preferences.savePartnerConfig(partner.getPartnerConfig());
                        preferences.setPartnerConfigHash(partner.getConfigHash());
                        preferences.saveCurrentPartner();

                        if (navigator != null) {
                          navigator.gotoLogin(false);
                        }
                      }
                      navigator.showNotification(getString(R.string.partner_was_changed));
                    }
                  });
              }
            })
            .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Cancel drops the sticky link and clears the saved scheme partner URL.
                builder.dismiss();
                eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
                preferences.setPartnerUrlSc("");
              }
            })
            .create(navigator.getFragmentManager());
        } else {
          navigator.showNotification(getString(R.string.unknown_partner));
        }
      } else {
        navigator.showErrorNotification(partnersListResponse.errorResponse);
      }
      // Cleared again on every path, including a failed list request.
      partnerUrlForLogout = null;
    }
  }

  /**
   * Both lookups return the first partner that matches ignoring case, or null.
   */
  private Partner getPartnerByUrl(@NotNull String partnerUrl, @NotNull Partner[] partners) {
    for (Partner partner : partners) {
      if (partnerUrl.equalsIgnoreCase(partner.getAppUrl())) {
        return partner;
      }
    }
    return null;
  }

  private Partner getPartnerById(@NotNull String partnerId, @NotNull Partner[] partners) {
    for (Partner partner : partners) {
      if (partnerId.equalsIgnoreCase(partner.getId())) {
        return partner;
      }
    }
    return null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Each start resets the quality to UNKNOWN and then tries to start sampling for the stored
    // user; sampling that is already running is left alone.
    mConnectionClass = ConnectionQuality.UNKNOWN;
    // The listener MUST be registered on the ConnectionClassManager to take effect,
    // and SHOULD be removed when it's no longer needed to avoid leaks.
    mConnectionClassManager.register(mListener);
    getConnectionBandwidth();
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkPlayServices();
    // A pending sticky LogoutEvent is handled first; in that case a set isGoBackFromCall flag
    // stays set until a later resume.
    LogoutEvent logoutEvent = eventBus.getStickyEvent(LogoutEvent.class);
    if (logoutEvent != null) {
      onEventMainThread(logoutEvent);
    } else if (isGoBackFromCall) {
      isGoBackFromCall = false;
      navigator.goBackFromCall();
    }

    // Clears all of the app's notifications whenever the activity resumes.
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.cancelAll();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The receiver is registered on each pause and removed in onDestroy.
    registerReceiver(goBackFromCallReceiver, intentFilter);
  }

  @Override
  protected void onStop() {
    super.onStop();
    mConnectionClassManager.remove(mListener);
  }

  /**
   * Acts only while visible, and removes the sticky event after acting; while the activity is
   * hidden the event stays, and the CallBannerEvent handler can replay it later. APPROVING opens
   * the call screen, CALLING opens the incoming-call screen, and ANSWERED and ENDED return from
   * it.
   */
  public void onEventMainThread(IncomingCallEvent callEvent) {
    Logger.e("IncomingCallEvent callEvent.state = " + callEvent.state);
    if (isVisible) {
      switch (callEvent.state) {
        case APPROVING:
          navigator.gotoCall(true);
          break;
        case CALLING:
          navigator.gotoIncomingCall();
          break;
        case ANSWERED:
          navigator.showGlobalProgress(false);
          navigator.goBackFromCall();
          break;
        case ENDED:
          navigator.goBackFromCall();
          break;
        default:
          break;
      }
      eventBus.removeStickyEvent(callEvent);
    }
  }

  /**
   * Result of the last update dialog; null means no dialog has been shown since launch or since
   * the last logout.
   */
  private Boolean updateRequired;

  public void onEventMainThread(VisitUpdateEvent visitUpdateEvent) {
    navigator.updateVisit(visitUpdateEvent.bundle);
  }

  /**
   * Parsed as (updateRequired == null && show-again) || required: a required update always shows
   * the dialog, while an optional one shows it only if none was shown yet and the show-again
   * preference is true. An optional dialog shown once sets updateRequired to false, so later
   * optional events are skipped.
   */
  public void onEventMainThread(NeedUpdateEvent needUpdateEvent) {
    if (updateRequired == null && preferences.getUpdateShowAgain() || needUpdateEvent.updateRequired) {
      navigator.showNeedUpdateDialog(needUpdateEvent.updateMessage, needUpdateEvent.updateRequired);
      updateRequired = needUpdateEvent.updateRequired;
    }
  }

  /**
   * A null intake id reloads the current visit; otherwise the care plan for that intake is opened.
   */
  public void onEventMainThread(GoToCarePlanEvent goToCarePlanEvent) {
    String intakeId = goToCarePlanEvent.intakeId;
    if (intakeId == null) {
      navigator.getVisitAndGoToPage(true);
    } else {
      navigator.getVisitAndGoToCarePlan(intakeId);
    }
  }

  /**
   * Resets the update dialog state and removes the sticky event, so onResume does not handle it
   * again.
   */
  @Override
  public void onEventMainThread(LogoutEvent logoutEvent) {
    updateRequired = null;

    showGlobalProgress(false);
    navigator.showStartFragment();
    eventBus.removeStickyEvent(LogoutEvent.class);
    if (logoutEvent.errorResponse != null) {
      navigator.showErrorNotification(logoutEvent.errorResponse);
    }
  }

  /**
   * Compares the build version, cut at its first hyphen, with the server's version; "2.4.0-qa"
   * becomes "2.4.0". A newer server version shows the dialog with the ARM download URL when the
   * primary ABI starts with "arm", and the x86 URL otherwise.
   */
  public void onEventMainThread(VersionResponse response) {
    String currentVersion = BuildConfig.VERSION_NAME;
    if (currentVersion.contains("-")) {
      currentVersion = currentVersion.substring(0, currentVersion.indexOf("-"));
    }
    Logger.d("checkAppVersion current = %s, received = %s, compareVersions = %s",
      currentVersion, response.version, StringUtils.compareVersions(currentVersion, response.version));
    if (StringUtils.compareVersions(currentVersion, response.version) < 0) {
      String url;
      boolean isArmArch = Build.CPU_ABI != null && Build.CPU_ABI.startsWith("arm");
      if (isArmArch) {
        url = response.armAppUrl;
      } else {
        url = response.x86AppUrl;
      }
      navigator.showNewVersionDialog(response.version, url);
    }
  }

  /**
   * Callback for webApi.getVideoConferenceInfo, used by checkIntentForCall.
   */
  public interface PexipApiCallback {
    void successCall(ConferenceDetail data);
    void failCall(ErrorResponse data);
  }

  /**
   * Set by goBackFromCallReceiver and consumed by the next onResume.
   */
  private boolean isGoBackFromCall;

  private IntentFilter intentFilter = new IntentFilter(CLOSE_INCOMING_CALL);

  private BroadcastReceiver goBackFromCallReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.d("!goBackFromCallReceiver!");
      isGoBackFromCall = true;
    }
  };

  /**
   * Handles call state from the server. A reset-password flag ends any call and opens the
   * reset-password screen, skipping everything else; otherwise the rest runs only for a stored
   * profile that agreed to the terms.
   */
  public void onEventMainThread(CallBannerEvent callBannerEvent) {
    Logger.d("ROBIN onEventMainThread=%s/%s/%s/%s/%s", callBannerEvent.callSession,
      callBannerEvent.isCheckSession, callBannerEvent.errorMessage,
      callBannerEvent.partnersConfigHashes, callBannerEvent.resetPassword);

    preferences.setResetPassword(callBannerEvent.resetPassword);
    final Profile profile = realmHelper.getProfile();

    if (callBannerEvent.resetPassword) {
      eventBus.post(new EndCallEvent());

      navigator.gotoResetPassword();
    } else if (profile != null && profile.isTermsOfUseAgreed()) {
      // No session: the notification counter is reset, and the stored Tokbox data is cleared when
      // it has a session id. A connect-to-session state starts bandwidth sampling instead.
      if (callBannerEvent.callSession == CallBannerEvent.CallSession.NOSESSION) {
        preferences.resetCallNotifCount(null);

        Tokbox tokbox = realmHelper.getTokbox();
        if (tokbox != null && !TextUtils.isEmpty(tokbox.getSessionId())) {
          realmHelper.clearTokboxData();
        }
      } else if (callBannerEvent.callSession == CallBannerEvent.CallSession.CONNECTTOSESSION) {
        getConnectionBandwidth();
      }

      if (callBannerEvent.errorMessage == null) {
        IncomingCallEvent callEvent = eventBus.getStickyEvent(IncomingCallEvent.class);
        if (callEvent != null) {
          // With a live session, a pending sticky call event is replayed through its handler, and
          // only an ENDED one also shows the banner with the extra flag. Without a live session,
          // the banner is shown and the pending call event is dropped.
          if (callBannerEvent.callSession == CallBannerEvent.CallSession.HASSESSION) {
            onEventMainThread(callEvent);
            if (callEvent.state == IncomingCallEvent.State.ENDED) {
              navigator.showCallBanner(callBannerEvent.callSession, callBannerEvent.isCheckSession, true);
            }
          } else {
            navigator.showCallBanner(callBannerEvent.callSession, callBannerEvent.isCheckSession);
            eventBus.removeStickyEvent(IncomingCallEvent.class);
          }
        } else {
          navigator.showCallBanner(callBannerEvent.callSession, callBannerEvent.isCheckSession);
        }
      } else {
        navigator.showNotification(callBannerEvent.errorMessage);
      }
      // For the current partner's entry, a differing hash is adopted silently when no hash is
      // stored yet; otherwise partners are reloaded, except on the incoming-call screen. Ids and
      // hashes are compared ignoring case, with null read as empty.
      if (callBannerEvent.partnersConfigHashes != null) {
        Logger.d(String.format("currentPartnerHash = %s", preferences.getPartnerConfigHash()));
        for (Partner partner : callBannerEvent.partnersConfigHashes) {
          Logger.d(String.format("partnerId = %s, partnerHash = %s", partner.getId(), partner.getConfigHash()));
          if (StringUtils.nullSafe(partner.getId()).equalsIgnoreCase(preferences.getPartnerId())
            && !StringUtils.nullSafe(partner.getConfigHash()).equalsIgnoreCase(preferences.getPartnerConfigHash())) {
            if (TextUtils.isEmpty(preferences.getPartnerConfigHash())) {
              preferences.setPartnerConfigHash(partner.getConfigHash());
            } else {
              if (!(navigator.getCurrentFragment() instanceof IncomingCallFragment)) {
                Logger.e("!!!Partner Config Hash is not equal. Reloading it!!!");
                navigator.updatePartnersAndShowSavedFragment();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Passes each measured quality to the call banner and to Application.addConnectionState.
   */
  public void onEventMainThread(BandwidthMeasuredEvent bandwidthMeasuredEvent) {
    Logger.d("MainActivity BandwidthMeasuredEvent = %s", bandwidthMeasuredEvent.state);
    navigator.setCallBannerConnection(bandwidthMeasuredEvent.state);
    Application.addConnectionState(bandwidthMeasuredEvent.state);
  }

  /**
   * Each reported change resets the retry counter, so the download loop keeps going while quality
   * keeps changing, and posts the new quality as a sticky event.
   */
  private class ConnectionChangedListener implements ConnectionClassManager.ConnectionClassStateChangeListener {

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
      mTries = 0;
      mConnectionClass = bandwidthState;
      eventBus.postSticky(new BandwidthMeasuredEvent(mConnectionClass));
    }
  }

  /**
   * cancel(true) may interrupt the download thread, and a cancelled AsyncTask runs onCancelled
   * instead of onPostExecute, so that task does not start the next try.
   */
  private void abortDownloadTask() {
    if (mDownloadImageTask != null) {
      mDownloadImageTask.cancel(true);
      mDownloadImageTask = null;
    }
  }

  /**
   * Uses the name from the event rather than the stored profile.
   */
  public void onEventMainThread(LoginSuccessEvent loginSuccessEvent) {
    getConnectionBandwidth(loginSuccessEvent.name);
  }

  /**
   * Does nothing for an empty name or while the sampler is already sampling, so a new loop starts
   * only when no sampling session is running.
   */
  private void getConnectionBandwidth(String userName) {
    if (!TextUtils.isEmpty(userName) && !mDeviceBandwidthSampler.isSampling()) {
      mDeviceBandwidthSampler.startSampling();
      startDownloading(webApi.getImageUrlForBandwidth(userName));
    }
  }

  /**
   * Same as the overload above, but for the stored profile's user name; called from onStart, on
   * reconnect and when a call session is being connected.
   */
  private void getConnectionBandwidth() {
    Profile profile = realmHelper.getProfile();
    if (profile != null && !TextUtils.isEmpty(profile.getUsername()) && !mDeviceBandwidthSampler.isSampling()) {
      mDeviceBandwidthSampler.startSampling();
      startDownloading(webApi.getImageUrlForBandwidth(profile.getUsername()));
    }
  }

  /**
   * An empty URL starts nothing; each call creates a new task because an AsyncTask instance can
   * only be executed once.
   */
  private void startDownloading(String imageUrl) {
    if (!TextUtils.isEmpty(imageUrl)) {
      new DownloadImage().execute(imageUrl);
    }
  }

  /**
   * Downloads one test image per run and chains the next run from onPostExecute until the retry
   * limit is reached; the URL is kept in imageURL so the next run can reuse it.
   */
  private class DownloadImage extends AsyncTask<String, Void, Void> {

    String imageURL;

    @Override
    protected void onPreExecute() {
      // Any other running download is cancelled before this one becomes the tracked task.
      abortDownloadTask();
      mDownloadImageTask = this;
      Logger.d("KIM START downloading image for bandwidth sampling");
    }

    @Override
    protected Void doInBackground(String... url) {
      imageURL = url[0];
      Logger.d("KIM START downloading image imageURL");

      try {
        java.net.URL url1 = new URL(imageURL);

        URLConnection connection = url1.openConnection();
        // Caching is turned off so that each run reads from the network.
        connection.setUseCaches(false);
        connection.connect();
        InputStream input = connection.getInputStream();
        try {
          byte[] buffer = new byte[1024];
          // Read the whole image so the sampler can measure the bandwidth
          //noinspection StatementWithEmptyBody
          while (input.read(buffer) != -1);
        } finally {
          if (input != null) {
            input.close();
          }
        }
      } catch (IOException e) {
        // A failed download is logged and still counts as a try in onPostExecute.
        Logger.e(ConnectionClassManager.class.getCanonicalName(), "Error while downloading image.");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      Logger.e("KIM STOP downloading image for bandwidth sampling mTries = " + mTries);
      // Cleared before the next run starts, so that run's onPreExecute finds nothing to cancel.
      mDownloadImageTask = null;

      if (mTries >= MAX_CONNECTION_TRIES) {
        mTries = 0;
        // Stop the sampling after the last try
        mDeviceBandwidthSampler.stopSampling();
      } else {
        mTries++;
        startDownloading(imageURL);
      }
    }
  }

  /**
   * A null event or a not-hidden setting leaves the menu item shown; the two handlers below follow
   * the same rule.
   */
  public void onEventMainThread(UpdateAppointmentsVisibilityEvent appointmentsVisibilityEvent) {
    Logger.d("MainActivity UpdateAppointmentsVisibilityEvent isHidden = %s",
      (appointmentsVisibilityEvent != null) ? appointmentsVisibilityEvent.isHidden : null);
    navigator.updateAppointmentsMenuVisibility(appointmentsVisibilityEvent != null && appointmentsVisibilityEvent.isHidden);
  }

  public void onEventMainThread(UpdateMedicalHistoryVisibilityEvent medicalHistoryVisibilityEvent) {
    Logger.d("MainActivity UpdateMedicalHistoryVisibilityEvent isHidden = %s",
      (medicalHistoryVisibilityEvent != null) ? medicalHistoryVisibilityEvent.isHidden : null);
    navigator.updateMedicalHistoryMenuVisibility(medicalHistoryVisibilityEvent != null && medicalHistoryVisibilityEvent.isHidden);
  }

  public void onEventMainThread(UpdateCreateVisitVisibilityEvent updateCreateVisitVisibilityEvent) {
    Logger.d("MainActivity UpdateCreateVisitVisibilityEvent isHidden = %s",
      (updateCreateVisitVisibilityEvent != null) ? updateCreateVisitVisibilityEvent.isHidden : null);
    navigator.updateCreateVisitMenuVisibility(updateCreateVisitVisibilityEvent != null && updateCreateVisitVisibilityEvent.isHidden);
  }

  /**
   * On disconnect, the quality is reset to UNKNOWN and the reconnect widget is hidden; on
   * reconnect, sampling is started again for the stored user.
   */
  public void onEventMainThread(ConnectivityEvent event) {
    Logger.d("MainActivity ConnectivityEvent isConnected = %s", event.isConnected);
    if (!event.isConnected) {
      eventBus.postSticky(new BandwidthMeasuredEvent(ConnectionQuality.UNKNOWN));
      if (navigator != null) {
        navigator.hideReconnectWidget();
      }
    } else {
      getConnectionBandwidth();
    }
  }

  /**
   * After a language change, the menu names are rebuilt and partner data is reloaded.
   */
  public void onEventMainThread(ChangeLanguageEvent event) {
    if (navigator != null) {
      navigator.resetMenuNames();
      navigator.updatePartnersAndShowSavedFragment();
    }
  }

  /**
   * Handles the silent-login answer; the saved link is removed from the bus whatever the result.
   * Success needs status 200, a non-empty token and non-null user data.
   */
  public void onEventMainThread(SltLoginResponse loginResponse) {
    LoginAttempt loginAttempt = loginResponse.data;
    navigator.setStillNeedProgress(false);
    navigator.showGlobalProgress(false);
    int statusCode = loginResponse.statusCode;
    StartWithUrlSchemeEvent event = eventBus.removeStickyEvent(StartWithUrlSchemeEvent.class);
    if (statusCode == HttpURLConnection.HTTP_OK && loginAttempt != null &&
      !TextUtils.isEmpty(loginAttempt.getToken()) && (loginAttempt.getUserData() != null)) {

      // When the stored user name differs from the logged-in one, ignoring case, the whole
      // response goes to the navigator and the saved link is not replayed.
      if (!TextUtils.isEmpty(preferences.getUsername()) &&
              (!preferences.getUsername().equalsIgnoreCase(loginAttempt.getUserData().getUserName()))){
        navigator.checkUserAndShowDialog(null, null, true, loginResponse);
      }else {

        // Same user: the token is cleared and the saved link is replayed with ignoreSlt true, so
        // routing skips silent login and reaches the link handlers. Without a saved link, the
        // response's error is posted as a sticky event and the default flow runs.
        Application.setSlt(null);
        if (event != null) {
          checkIntent(event.urlScheme, event.isFromCreate, true);
        } else {
          eventBus.postSticky(new SendSessionErrorEvent(loginResponse.errorResponse));
          notProvidedIntent(null);
        }
      }

    } else {
      // On failure the token is cleared; with no screen shown yet, the error is posted as a sticky
      // event and the default flow starts, and otherwise the error is shown on the current screen.
      Application.setSlt(null);
      if (navigator.getCurrentFragment() == null) {
        eventBus.postSticky(new SendSessionErrorEvent(loginResponse.errorResponse));
        notProvidedIntent(null);
      } else {
        navigator.showErrorNotification(loginResponse.errorResponse);
      }
    }
  }

}
