package com.torsalia.urbani;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torsalia.urbani.activity.CreditCardListActivity;
import com.torsalia.urbani.activity.FacilityListActivity;
import com.torsalia.urbani.activity.InsurancePlanListActivity;
import com.torsalia.urbani.gui.dialog.EmergencyQuestionDialog;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.call.IncomingCallFragment;
import com.torsalia.urbani.gui.fragment.history.HistorySummaryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.DetailsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.LocationBlackwellFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.NewVisitFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.PharmacySearchFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.ServiceLinesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.WaitingRoomFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visit wizard's second half: review and submit, pay, cancel, waiting room.
 * Each test logs in, opens the visit from the side menu and goes through the first steps with
 * real input. The device runs the services the app starts (CallRun), so the backend's pushes
 * reach the app over its Primus channel.
 */
public class VisitSubmitTest extends CallRun {

    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    /** Taps a button of the dialog the app shows. */
    private void clickInDialog(final int id) {
        waitFor("dialog button " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && dialog().getView() != null && dialog().getView().findViewById(id) != null;
            }
        });
        dialog().getView().findViewById(id).performClick();
        idle();
    }

    /** Side menu visit entry and "no" to the emergency question, up to the location step. */
    private void openVisit() {
        click(R.id.nav_visit_btn);
        waitFor("emergency question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() instanceof EmergencyQuestionDialog && dialog().getView() != null;
            }
        });
        clickInDialog(R.id.no_btn);
    }

    /** The shown row named {@code name} of a list, once the list shows it. */
    private View row(final RecyclerView list, final String name) {
        waitFor("row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownRow(list, name) != null;
            }
        });
        return shownRow(list, name);
    }

    /**
     * Answers the picker the screen has just started, as Android does: the picker activity is
     * built from the started intent, the row is tapped, and its result goes back to the app.
     */
    private void pick(final Class<? extends Activity> picker, String name) {
        waitFor(picker.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
                return next != null && picker.getName().equals(next.intent.getComponent().getClassName());
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        ActivityController<? extends Activity> pickerController = Robolectric.buildActivity(picker, started.intent).setup();
        Activity pickerActivity = pickerController.get();
        idle();
        View list = pickerActivity.findViewById(R.id.list_view);
        if (list instanceof ListView) {
            ListView cards = (ListView) list;
            for (int i = 0; i < cards.getCount(); i++) {
                View card = cards.getAdapter().getView(i, null, cards);
                if (name.contentEquals(((TextView) card.findViewById(R.id.item_name)).getText())) {
                    cards.performItemClick(card, i, i);
                    break;
                }
            }
        } else {
            ((TextView) pickerActivity.findViewById(R.id.search_filter)).setText(name);
            int listId = picker == InsurancePlanListActivity.class ? R.id.insuranceList : R.id.locationsList;
            row((RecyclerView) pickerActivity.findViewById(listId), name).performClick();
        }
        idle();
        int resultCode = shadowOf(pickerActivity).getResultCode();
        Intent data = shadowOf(pickerActivity).getResultIntent();
        pickerController.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume();
        idle();
    }

    /** Location confirmed as the profile gives it; step 1 with the service line chosen. */
    private void openStep1(String serviceLine) {
        openVisit();
        waitForScreen(CurrentLocationFragment.class);
        click(R.id.btnConfirm);
        waitForScreen(NewVisitFragment.class);
        click(R.id.select_doctor);
        waitForScreen(ServiceLinesFragment.class);
        row((RecyclerView) find(R.id.serviceList), serviceLine).performClick();
        waitForScreen(NewVisitFragment.class);
    }

    /**
     * Demo on 1001 through the steps of a General Medicine visit ($49) to its summary. The
     * medical history step asks for a filled-in history (MedicalHistoryTest has its own tests); it
     * is passed as it ends once its copay request is answered: the copay stored and the details
     * step opened.
     */
    private VisitSummaryFragment openSummary() {
        logInAsDemo();
        openStep1("General Medicine");
        click(R.id.btnNext);
        waitForScreen(VisitMedicalHistoryFragment.class);
        activity.getRealmHelper().updateVisitCoPayAmount(visit(), 49f);
        activity.getNavigator().gotoDetails();
        waitForScreen(DetailsFragment.class);
        type(R.id.field_reason, "Cough");
        click(R.id.btnNext);
        waitForScreen(PharmacySearchFragment.class);
        click(R.id.skip_btn);
        return waitForScreen(VisitSummaryFragment.class);
    }

    /** The text of the notification the app shows last. */
    private String notification() {
        TextView shown = (TextView) find(R.id.top_notif_text);
        return shown == null ? null : shown.getText().toString();
    }

    /** Demo's visit submitted from its summary: the payment step ($49) is shown. */
    private CreditCardFragment openPayment() {
        openSummary();
        click(R.id.btnSubmit);
        return waitForScreen(CreditCardFragment.class);
    }

    /** The card form as the user fills it: type picked from the list, card, names, profile address. */
    private void fillCard(String number) {
        click(R.id.field_credit_card_type);
        pick(CreditCardListActivity.class, "Visa");
        type(R.id.field_card_number, number);
        type(R.id.field_cvv, "123");
        type(R.id.field_month_number, "12");
        type(R.id.field_year_number, String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 3) % 100));
        type(R.id.field_first_name, "Dana");
        type(R.id.field_last_name, "Miller");
        click(R.id.address_checkbox_text);
    }

    /** Demo's visit paid in full with the FREEVISIT coupon: the waiting room is shown. */
    private WaitingRoomFragment openWaitingRoom() {
        openPayment();
        click(R.id.coupon_yes);
        type(R.id.credit_card_coupon_code, "FREEVISIT");
        click(R.id.button_add_coupon);
        waitFor("the free visit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "$0.00".equals(text(R.id.field_copay_amount));
            }
        });
        click(R.id.pay_and_start);
        return waitForScreen(WaitingRoomFragment.class);
    }

    private JsonObject serverVisit() {
        JsonArray visits = state("demo").getAsJsonArray("visits");
        return visits.get(visits.size() - 1).getAsJsonObject();
    }

    /** The reviewed visit goes to the server with its uploaded attachment; payment follows. */
    @Test
    public void reviewedVisitSubmittedWithAttachment() throws IOException {
        openSummary();
        assertEquals("General Medicine", text(R.id.doctors_spec));
        assertEquals("Cough", text(R.id.reason));
        assertEquals("2175550123", text(R.id.cell_phone));
        assertEquals("$49.00", text(R.id.amount));

        File file = new File(activity.getCacheDir(), "rash.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        click(R.id.btnAddFile);
        waitFor("add-file sheet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddFileBottomSheet");
                return sheet != null && sheet.getView() != null;
            }
        });
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddFileBottomSheet"))
                .getView().findViewById(R.id.choose_file).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals(1, ((ViewGroup) find(R.id.filesContainer)).getChildCount());

        click(R.id.btnSubmit);
        waitForScreen(CreditCardFragment.class);
        JsonObject sent = serverVisit();
        assertEquals("General Medicine", sent.get("serviceline").getAsString());
        assertEquals("Cough", sent.get("chiefcomplaint").getAsString());
        assertEquals("+12175550123", sent.get("callbacknumber").getAsString());
        assertEquals("rash.jpg", sent.getAsJsonArray("files").get(0).getAsJsonObject().get("file_name").getAsString());
        assertEquals(sent.get("IntakeID").getAsString(), visit().getIntakeId());
        assertTrue(visit().getFiles().first().getUploaded());
        assertEquals("$49.00", text(R.id.field_copay_amount));
    }

    /**
     * An edit pencil asks first, then goes back to its step. The callback number edited on the
     * summary keeps its country code when the summary is built again (stored without it, the
     * number would be read back as +31 2555 0199).
     */
    @Test
    public void editPencilsGoBackToStepsKeepingEditedPhone() {
        openSummary();
        type(R.id.cell_phone, "3125550199");
        assertEquals("+13125550199", visit().getCallBackPhone());
        click(R.id.edit_pharmacy);
        clickInDialog(R.id.ok_btn);
        waitForScreen(PharmacySearchFragment.class);
        click(R.id.skip_btn);
        waitForScreen(VisitSummaryFragment.class);
        assertEquals("3125550199", text(R.id.cell_phone));

        click(R.id.edit_doctor);
        clickInDialog(R.id.cancel_btn);
        assertTrue(currentFragment() instanceof VisitSummaryFragment);
        click(R.id.edit_doctor);
        clickInDialog(R.id.ok_btn);
        waitForScreen(NewVisitFragment.class);
        assertEquals("3125550199", text(R.id.cell_phone));
        assertEquals("+13125550199", visit().getCallBackPhone());
    }

    /** Refused: a new-API partner's consent text must be accepted before the visit goes out. */
    @Test
    public void newApiVisitNeedsConsent() {
        logInAs("5001", "demo2", "demo12345");
        openVisit();
        waitForScreen(LocationBlackwellFragment.class);
        click(R.id.etLocation);
        pick(FacilityListActivity.class, "Northwind Medical Center");
        click(R.id.btnNext);
        waitForScreen(NewVisitFragment.class);
        click(R.id.select_doctor);
        waitForScreen(ServiceLinesFragment.class);
        row((RecyclerView) find(R.id.serviceList), "Behavioral Health").performClick();
        waitForScreen(NewVisitFragment.class);
        click(R.id.btnNext);
        waitForScreen(VisitSummaryFragment.class);
        waitFor("the consent text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.content_consent).contains("Northwind Care");
            }
        });

        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.must_accept_consent), notification());
        assertTrue(currentFragment() instanceof VisitSummaryFragment);
        assertEquals(0, state("demo2").getAsJsonArray("visits").size());

        click(R.id.check_consent);
        click(R.id.btnSubmit);
        waitForScreen(CreditCardFragment.class);
        JsonArray visits = state("demo2").getAsJsonArray("visits");
        assertTrue(visits.get(visits.size() - 1).getAsJsonObject().get("is_consent_agreed").getAsBoolean());
    }

    /** An insurance plan lowers the copay ($20); the card pays it and the visit waits. */
    @Test
    public void copayPaidByCardWithInsurancePlan() {
        openPayment();
        assertEquals("$49.00", text(R.id.field_copay_amount));
        click(R.id.insurancePlan);
        pick(InsurancePlanListActivity.class, "Aetna");
        assertEquals("Aetna", text(R.id.insurancePlan));
        type(R.id.insuranceMemberId, "AET-1234567");
        click(R.id.btnRecalculateCost);
        waitFor("the copay with insurance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "$20.00".equals(text(R.id.field_copay_amount));
            }
        });
        fillCard("4111111111111111");
        assertEquals("Visa", text(R.id.field_credit_card_type));
        assertTrue(find(R.id.pay_and_start).isEnabled());
        click(R.id.pay_and_start);
        waitForScreen(WaitingRoomFragment.class);

        JsonObject paid = serverVisit();
        assertTrue(paid.get("transactionid").getAsString().startsWith("TX-"));
        assertEquals(20f, paid.get("coPayAmount").getAsFloat(), 0f);
        assertEquals("Aetna", paid.getAsJsonObject("insurance_model").get("insurance_plan").getAsString());
        assertEquals(paid.get("transactionid").getAsString(), visit().getTransactionId());
        assertEquals("4111111111111111", activity.getRealmHelper().getPayment().getCardNumber());
    }

    /** The FREEVISIT coupon brings the copay to $0 and the visit starts without a card. */
    @Test
    public void freeVisitCouponStartsWithoutCard() {
        openWaitingRoom();
        JsonObject started = serverVisit();
        assertTrue(started.get("transactionid").getAsString().startsWith("FREE-"));
        assertEquals("FREEVISIT", started.get("coupon_code").getAsString());
        assertEquals(0f, visit().getCoPayAmount(), 0f);
    }

    /**
     * Refused: a Visa number of 15 digits keeps Pay off; a 16-digit one the payment service
     * declines shows the service's message, and nothing is paid.
     */
    @Test
    public void refusedCardShowsServerError() {
        openPayment();
        fillCard("411111111111111");
        assertFalse(find(R.id.pay_and_start).isEnabled());
        type(R.id.field_card_number, "4111111111111112");
        assertTrue(find(R.id.pay_and_start).isEnabled());
        click(R.id.pay_and_start);
        waitFor("the payment error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The card number is not valid".equals(notification());
            }
        });
        assertTrue(currentFragment() instanceof CreditCardFragment);
        assertTrue(serverVisit().get("transactionid").isJsonNull());
        assertTrue(TextUtils.isEmpty(visit().getTransactionId()));
    }

    /** A paid visit cancelled from the waiting room is removed and its local data cleared. */
    @Test
    public void paidVisitCancelledFromWaitingRoom() {
        openPayment();
        fillCard("4111111111111111");
        click(R.id.pay_and_start);
        waitForScreen(WaitingRoomFragment.class);
        click(R.id.cancel_btn);
        clickInDialog(R.id.positive_button);
        waitForScreen(DashboardFragment.class);
        assertEquals("ConsultCancelled", serverVisit().get("status").getAsString());
        assertTrue(visit() == null || TextUtils.isEmpty(visit().getIntakeId()));
        assertTrue(TextUtils.isEmpty(activity.getRealmHelper().getPayment().getCardNumber()));
    }

    /**
     * The waiting room shows the partner's page and follows the provider's pushes: joining, the
     * call and the completed visit, which opens the care plan. The call's screen is CallTest's, and
     * Pexip's client cannot run here: the call is declined there, and back in the room the banner
     * stays and the room says the call was missed.
     */
    @Test
    public void waitingRoomFollowsProvider() {
        openWaitingRoom();
        assertEquals(activity.getString(R.string.waiting_room_title), text(R.id.txtVisitStatus));
        assertEquals(activity.getString(R.string.waiting_contact), text(R.id.txtWaitingForCall));
        assertTrue(shadowOf((WebView) find(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("General Medicine at Riverside Health"));

        backend.Backend.provider().joinVisit("demo", "Dr. Alice Morgan");
        waitFor("the provider's name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.wr_reviewing, "Dr. Alice Morgan").equals(text(R.id.txtWaitingForCall));
            }
        });

        backend.Backend.provider().startCall("demo", "Pexip");
        waitForScreen(IncomingCallFragment.class);
        activity.onBackPressed();
        waitForScreen(WaitingRoomFragment.class);
        waitFor("the call banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getNavigator().isCallBannerShown()
                        && activity.getString(R.string.wr_missed_call).equals(text(R.id.txtWaitingForCall));
            }
        });

        backend.Backend.provider().completeVisit("demo");
        waitForScreen(HistorySummaryFragment.class);
    }

    /** The provider side cancels the visit; the waiting room closes and the visit is cleared. */
    @Test
    public void providerCancelClosesWaitingRoom() {
        openWaitingRoom();
        // The app's window has the focus, as on a device: the app leaves the wizard only from
        // the activity it tracks by focus.
        controller.windowFocusChanged(true);
        backend.Backend.provider().cancelVisit("demo");
        waitForScreen(DashboardFragment.class);
        assertTrue(visit() == null || TextUtils.isEmpty(visit().getIntakeId()));
    }
}
