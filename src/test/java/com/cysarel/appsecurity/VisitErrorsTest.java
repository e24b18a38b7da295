/*
 * Checks MainActivity's visit errors list. Visits are written to the database for complex
 * cx-errors, and that complex is stored as the one the guard logged into before sign-in. The test
 * then opens NotMyVisitActivity from MainActivity's button, reads the house names in its
 * RecyclerView rows, and clicks one row to open VisitActivity. Only visits from the last 48 hours
 * that are marked not-my-visit or have a warning should be listed.
 */
package com.cysarel.appsecurity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysarel.appsecurity.helper.AppConstants;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's "Visit errors": the site's visits of the last 48 hours with a warning or marked
 * "not my visit", each opening its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitErrorsTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void recentFlaggedVisitsAreListedAndOpenTheirDetail() {
        long now = System.currentTimeMillis();
        // Four visits cover each case: one not-my-visit an hour old, one warned two hours old, one
        // not-my-visit 50 hours old (outside 48 hours), and one with neither flag. Only House 7
        // and House 9 should be listed.
        visit("v-notmine", now - HOUR, AppConstants.NOTMYVISIT_STATUS, false, "House 7");
        visit("v-warning", now - 2 * HOUR, AppConstants.APPROVED_STATUS, true, "House 9");
        visit("v-old", now - 50 * HOUR, AppConstants.NOTMYVISIT_STATUS, false, "House 3");
        visit("v-ordinary", now - HOUR, AppConstants.APPROVED_STATUS, false, "House 5");
        // The guard chose this site earlier.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("LoggedIntoComplexId", "cx-errors").commit();
        MainActivity main = AppHost.launchAndSignIn("errors@example.com", "Vic").get();

        main.findViewById(R.id.btnMainActivity_VisitErrors).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotMyVisitActivity.class.getName(), intent.getComponent().getClassName());
        NotMyVisitActivity errors = Robolectric.buildActivity(NotMyVisitActivity.class, intent).setup().get();
        // Runs main-looper work due within 100 ms, letting the database results reach the list
        // before its rows are read.
        idle();

        RecyclerView list = errors.findViewById(R.id.Visit_lvVisitHistory);
        List<String> houses = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            houses.add(((TextView) list.getChildAt(i).findViewById(R.id.House_Description)).getText().toString());
        }
        // Sorted because the test does not depend on the order the list shows visits in.
        houses.sort(null);
        assertEquals(List.of("House 7", "House 9"), houses);
        // With visits present, the no-visits notice stays hidden.
        assertEquals(View.INVISIBLE, errors.findViewById(R.id.Visit_txtNoVisits).getVisibility());

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Clicks the House 7 row, the not-my-visit one, so its detail should show that status.
            if (((TextView) row.findViewById(R.id.House_Description)).getText().toString().equals("House 7")) row.performClick();
        }
        ShadowActivity.IntentForResult detail = shadowOf(errors).getNextStartedActivityForResult();
        assertEquals(VisitActivity.class.getName(), detail.intent.getComponent().getClassName());
        VisitActivity visit = Robolectric.buildActivity(VisitActivity.class, detail.intent).setup().get();
        // The detail view's text is gathered from all nested views, so the check does not depend
        // on its layout.
        assertTrue(texts(visit.findViewById(R.id.VisitView_Details)).contains("House 7"));
        assertTrue(texts(visit.findViewById(R.id.VisitView_Details)).contains(AppConstants.NOTMYVISIT_STATUS));
    }

    /** A visit of the site and its card in complexVisits, as the visit flow writes them. */
    private static void visit(String id, long time, String status, boolean hasWarning, String house) {
        // The paths are written in one updateChildren call: the visit's own fields under visits,
        // plus its time under complexVisits/cx-errors, which links it to the complex.
        Map<String, Object> update = new HashMap<>();
        update.put("/complexVisits/cx-errors/" + id + "/time", time);
        update.put("/visits/" + id + "/time", time);
        update.put("/visits/" + id + "/status", status);
        update.put("/visits/" + id + "/hasWarning", hasWarning);
        update.put("/visits/" + id + "/houseDescription", house);
        update.put("/visits/" + id + "/complexId", "cx-errors");
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: a nested group's texts come before any later siblings, in layout order.
            if (child instanceof ViewGroup) result.addAll(texts((ViewGroup) child));
            if (child instanceof TextView) result.add(((TextView) child).getText().toString());
        }
        return result;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
