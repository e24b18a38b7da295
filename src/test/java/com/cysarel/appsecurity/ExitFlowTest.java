/*
 * Tests a guard booking visitors out at the gate. Each test builds a GateSite with the usesExit
 * flag and sometimes admits a visitor first. It then ticks the exit box, identifies the leaver by
 * a scanned ID or a pre-approval code, and submits. When MainActivity has candidate visits it
 * starts VisitPreviewActivity for a result; the test presses one of its buttons and hands the
 * result back through GateSite.answer. The assertions read the exits, the complexExits listing,
 * the visit's status and exit link, and the visitsToMatch index that lets an exit find its visit.
 */
package com.cysarel.appsecurity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.model.Exit;
import com.cysarel.appsecurity.model.VisitMatchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitFlowTest {

    /** An entry for the site's house with the scanned visitor; returns the visit id. */
    private static String admit(GateSite site, String name, String idNumber) {
        VisitFlowTest.chooseDestination(site);
        VisitFlowTest.scanDriver(site, name, idNumber);
        // The site is built with autoApprove true, so submitting writes the visit at once rather
        // than waiting for the house.
        site.click(R.id.btnMainActivity_Submit);
        // onlyChild gives null unless exactly one visit is listed, so a second admit on the same
        // site would return null.
        return site.onlyChild("complexVisits");
    }

    private static void leaving(GateSite site) {
        CheckBox isExit = site.main.findViewById(R.id.chkMainActivity_IsExit);
        // Checking visibility first makes a test fail at this step when the screen offers no exit
        // box, instead of ticking a hidden box and failing later on an unrelated assertion.
        assertEquals(View.VISIBLE, isExit.getVisibility());
        isExit.setChecked(true);
    }

    /** VisitPreviewActivity as MainActivity started it, with the candidates it was given. */
    private static Activity preview(ShadowActivity.IntentForResult started) {
        assertEquals(VisitPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AppConstants.VISIT_REQUEST, started.requestCode);
        // The activity is built from the very intent MainActivity started, so it gets the
        // candidate extras MainActivity put.
        return Robolectric.buildActivity(VisitPreviewActivity.class, started.intent).setup().get();
    }

    @Test
    public void exitMatchedToItsVisitClosesTheVisit() {
        GateSite site = new GateSite("exit-match@example.com", GateSite.flags("usesExit", "scanDriver"), true);
        String visitId = admit(site, "Jane Doe", "8001015009087");
        // The admitted visit is indexed under the visitor's name; the exit scan below is what
        // finds it.
        assertTrue(GateSite.read("visitsToMatch/" + site.complexId + "/userName/Jane Doe/" + visitId).exists());

        leaving(site);
        VisitFlowTest.scanDriver(site, "Jane Doe", "8001015009087");
        // In exit mode, finding a candidate makes MainActivity start the preview instead of
        // booking straight away.
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Submit);
        Activity preview = preview(started);
        ArrayList<VisitMatchResult> candidates = preview.getIntent().getParcelableArrayListExtra(AppConstants.INTENT_PARAM_VISITS);
        assertEquals(1, candidates.size());
        assertEquals(visitId, candidates.get(0).getVisit().getId());
        preview.findViewById(R.id.VisitPreview_BtnProcessMatch).performClick();
        // The match button only sets the preview's result; nothing is booked until that result
        // reaches MainActivity here.
        site.answer(started, preview);

        String exitId = site.onlyChild("complexExits");
        Exit exit = new Exit(GateSite.read("exits/" + exitId));
        assertEquals(visitId, exit.getVisitId());
        assertEquals("Jane Doe", exit.getName());
        assertEquals("exited", GateSite.read("visits/" + visitId + "/status").getValue());
        assertEquals(exitId, GateSite.read("visits/" + visitId + "/exit/id").getValue());
        // match records how the exit was tied to the visit: "visitor" here, "preapproval" for a
        // code.
        assertEquals("visitor", GateSite.read("visits/" + visitId + "/exit/match").getValue());
        assertFalse(GateSite.read("visitsToMatch/" + site.complexId + "/userName/Jane Doe/" + visitId).exists());
        // Both index entries, by name and by ID number, must go, so the closed visit cannot be
        // offered as a candidate again.
        assertFalse(GateSite.read("visitsToMatch/" + site.complexId + "/userIdNumber/8001015009087/" + visitId).exists());
    }

    @Test
    public void exitWithNoCandidateIsBookedWithItsPhoto() throws Exception {
        GateSite site = new GateSite("exit-none@example.com", GateSite.flags("usesExit", "scanDriver", "captureImage"), true);
        leaving(site);
        VisitFlowTest.scanDriver(site, "Sipho Dube", "8501015009089");
        VisitFlowTest.takePhoto(site);

        // Nothing was admitted, so there is no candidate and no preview: the exit is booked
        // directly on submit.
        assertNull(site.click(R.id.btnMainActivity_Submit));

        String exitId = site.onlyChild("complexExits");
        Exit exit = new Exit(GateSite.read("exits/" + exitId));
        // An empty visitId marks an exit tied to no visit.
        assertEquals("", exit.getVisitId());
        assertEquals("Sipho Dube", exit.getName());
        assertEquals(site.complexId, exit.getComplexId());
        // The approval dialog in exit mode: no warning to send
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.Approve_btnSendWarning).getVisibility());
        // The photo path appears later than the exit itself. waitUntil polls up to 500 times, 10
        // ms apart, and does not fail on timeout; the next assertion reports it.
        GateSite.waitUntil(() -> GateSite.read("exits/" + exitId + "/images/0/path").exists());
        assertTrue(GateSite.read("exits/" + exitId + "/images/0/path").getValue().toString().contains("images/exits/" + exitId + "/"));
    }

    @Test
    public void exitByPreApprovalCodeClosesThePreApprovedVisit() {
        GateSite site = new GateSite("exit-code@example.com", GateSite.flags("usesExit", "usesPreApproval"), false);
        // Code 6620 is seeded as the visitor's pre-approval; entering it in entry mode admits the
        // visit.
        String preApprovalId = VisitFlowTest.seedPreApproval(site, 6620, "Ruth Moyo");
        VisitFlowTest.enterCode(site, "6620");
        String visitId = site.onlyChild("complexVisits");
        assertTrue(GateSite.read("visitsToMatch/" + site.complexId + "/preApproval/" + preApprovalId + "/" + visitId).exists());

        leaving(site);
        VisitFlowTest.enterCode(site, "6620");
        // Entering a code submits on its own, so the preview is taken from the activities
        // MainActivity started rather than from a click.
        ShadowActivity.IntentForResult previewStarted = shadowOf(site.main).getNextStartedActivityForResult();
        Activity preview = preview(previewStarted);
        preview.findViewById(R.id.VisitPreview_BtnProcessMatch).performClick();
        site.answer(previewStarted, preview);

        String exitId = site.onlyChild("complexExits");
        assertEquals(visitId, GateSite.read("exits/" + exitId + "/visitId").getValue());
        assertEquals("exited", GateSite.read("visits/" + visitId + "/status").getValue());
        assertEquals("preapproval", GateSite.read("visits/" + visitId + "/exit/match").getValue());
        assertFalse(GateSite.read("visitsToMatch/" + site.complexId + "/preApproval/" + preApprovalId + "/" + visitId).exists());
    }

    @Test
    public void guardGoingOnWithoutAMatchBooksAnExitAndLeavesTheVisitOpen() {
        GateSite site = new GateSite("exit-nomatch@example.com", GateSite.flags("usesExit", "scanDriver"), true);
        String visitId = admit(site, "Jane Doe", "8001015009087");

        leaving(site);
        VisitFlowTest.scanDriver(site, "Jane Doe", "8001015009087");
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Submit);
        Activity preview = preview(started);
        // No match: the guard books the exit without tying it to the admitted visit.
        preview.findViewById(R.id.VisitPreview_BtnProcessNoMatch).performClick();
        site.answer(started, preview);

        String exitId = site.onlyChild("complexExits");
        Exit exit = new Exit(GateSite.read("exits/" + exitId));
        assertEquals("", exit.getVisitId());
        assertEquals("Jane Doe", exit.getName());
        assertEquals("approved", GateSite.read("visits/" + visitId + "/status").getValue());
        // The visit stays approved and indexed, so a later exit can still be matched to it.
        assertTrue(GateSite.read("visitsToMatch/" + site.complexId + "/userName/Jane Doe/" + visitId).exists());
    }

    @Test
    public void nothingIsBookedOutWithoutAnythingToMatchOrWhenThePreviewIsCancelled() {
        GateSite site = new GateSite("exit-none2@example.com", GateSite.flags("usesExit", "scanDriver"), true);
        String visitId = admit(site, "Jane Doe", "8001015009087");

        leaving(site);
        // Without a scan there is nothing to reconcile: no screen starts and a toast explains it.
        assertNull(site.click(R.id.btnMainActivity_Submit));
        assertEquals("Exit not reconcilable", ShadowToast.getTextOfLatestToast());
        assertFalse(GateSite.read("complexExits/" + site.complexId).exists());

        VisitFlowTest.scanDriver(site, "Jane Doe", "8001015009087");
        ShadowActivity.IntentForResult started = site.click(R.id.btnMainActivity_Submit);
        Activity preview = preview(started);
        // Cancel must leave the database untouched: no exit node, and the visit still approved.
        preview.findViewById(R.id.VisitPreview_BtnCancel).performClick();
        site.answer(started, preview);
        assertFalse(GateSite.read("complexExits/" + site.complexId).exists());
        assertEquals("approved", GateSite.read("visits/" + visitId + "/status").getValue());
    }
}
