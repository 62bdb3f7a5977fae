package backend;

/**
 * Control surface of the backend stand-in for tests: what the provider side and the service's
 * operators do, which the app itself never calls. Each call reaches the one running stand-in of
 * this JVM (started on first use), whichever class loader the caller came from. Methods that act on
 * a user's visit work on the user's current visit and throw IllegalStateException when it is not in
 * a state that allows the step.
 */
public final class Provider {

    /**
     * Puts in place the visit that the app's wizard submits and pays (set_visit, then pay) for a
     * service line of the user's partner, so tests of later steps need not go through the wizard.
     * Returns the intake id.
     */
    public String paidVisit(String username, String serviceLine, String reason) {
        return (String) Backend.call("paidVisit", username, serviceLine, reason);
    }

    /**
     * The user's completed visit with a file, for history tests: without one, a visit with an
     * uploaded file (lab_results.pdf) is paid and completed. Each call signs the file's link anew,
     * as expiring storage links are, so links handed out before answer 403. Returns the intake id.
     */
    public String finishedVisit(String username) {
        return (String) Backend.call("finishedVisit", username);
    }

    /** A provider takes the paid, waiting visit: AssignerName set, "ConsultAssigned" pushed. */
    public void joinVisit(String username, String providerName) {
        Backend.call("joinVisit", username, providerName);
    }

    /**
     * The provider starts the video call ("TokRTC", "Vidyo" or "Pexip"): the visit becomes
     * ConsultStarted, the next heartbeat carries the call and conference_started is pushed.
     * Returns the call's session id.
     */
    public String startCall(String username, String type) {
        return (String) Backend.call("startCall", username, type);
    }

    /** The provider hangs up: the call leaves the heartbeat and conference_ended is pushed. */
    public void endCall(String username) {
        Backend.call("endCall", username);
    }

    /** The provider signs the visit: ConsultCompleted with care plan, diagnosis, prescriptions and a PDF. */
    public void completeVisit(String username) {
        Backend.call("completeVisit", username);
    }

    /** The provider side cancels the user's current visit. */
    public void cancelVisit(String username) {
        Backend.call("cancelVisit", username);
    }

    /** Sends one JSON object to the user's Primus connections; returns how many got it. */
    public int sendPush(String username, String json) {
        return (Integer) Backend.call("sendPush", username, json);
    }

    /** The clinic cancels the appointments booked for the user (each login books two anew). */
    public void cancelAppointments(String username) {
        Backend.call("cancelAppointments", username);
    }

    /** Makes login and heartbeat ask the user to change the password. */
    public void requirePasswordChange(String username) {
        Backend.call("requirePasswordChange", username);
    }

    /** The user follows the link of the confirmation mail sent at registration. */
    public void confirmAccount(String username) {
        Backend.call("confirmAccount", username);
    }

    /** Issues a silent-login token (as the partner's portal would put in a link) for the user. */
    public String silentLoginToken(String username) {
        return (String) Backend.call("silentLoginToken", username);
    }

    /** Text of the last mail sent to the address (confirmation or password reset), or null. */
    public String lastMail(String email) {
        return (String) Backend.call("lastMail", email);
    }

    /** Heartbeats from app versions below this one answer 426 (forced update). */
    public void setMinimumVersion(String version) {
        Backend.call("setMinimumVersion", version);
    }

    /** Heartbeats carry update_required with this message (a soft update notice). */
    public void setUpdateRequired(boolean required, String message) {
        Backend.call("setUpdateRequired", required, message);
    }

    /**
     * The partner's operators change which visits it takes: "common" (both), "scheduled" (booked
     * appointments only) or "adhoc" (no appointments). Its config hash changes with it.
     */
    public void setAllowedVisits(String partnerId, String allowed) {
        Backend.call("setAllowedVisits", partnerId, allowed);
    }

    /** The service is down for maintenance: every web API call answers 503 until it is back. */
    public void setOutage(boolean down) {
        Backend.call("setOutage", down);
    }

    /** What the version URL answers. */
    public void setLatestVersion(String version, String armUrl, String x86Url) {
        Backend.call("setLatestVersion", version, armUrl, x86Url);
    }

    /** The user's server-side record as JSON (profile, visits, history, surveys, push token, call). */
    public String state(String username) {
        return (String) Backend.call("state", username);
    }

    /** Forgets every account, session, file and setting and seeds the demo data again. */
    public void reset() {
        Backend.call("reset");
    }
}
