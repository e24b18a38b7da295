package com.cysarel.appsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitCaptureItem;
import com.cysarel.appsecurity.model.VisitMatchResult;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Shows details of currently selected visit.
 */
public class VisitPreviewActivity extends AppCompatActivity {

    /**
     * Index of currently selected visit.
     */
    private Integer mCurrentVisitIndex = 0;

    /**
     * Visit to preview.
     */
    private VisitMatchResult mCurrentMatchedResult;

    /**
     * Current visits.
     */
    private ArrayList<VisitMatchResult> mMatchedVisits;

    /**
     * UI controls
     */
    private Button btnNextVisit;
    /**
     * These buttons are kept as fields because bindUiToCurrentVisit enables and disables them on
     * every navigation.
     */
    private Button btnPreviousVisit;
    private Button btnProcessMatch;
    private ImageView imgVisit;
    private LinearLayout lvDetails;
    private TextView txtNoVisitsFound;

    /**
     * Called when the activity is started.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Selects color scheme theme from shared preferences.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        //Executes superclass method (for code inherited from superclass).
        super.onCreate(savedInstanceState);

        //Sets layout.
        setContentView(R.layout.activity_visit_preview);

        //Initialises class variables.
        mMatchedVisits = new ArrayList<VisitMatchResult>();

        //Gets data from intent.
        mMatchedVisits = getIntent().getParcelableArrayListExtra("Visits");

        //Sorts visits latest to earliest.
        sort();

        //Selects first visit if there is one.
        if (mMatchedVisits.size() > 0) {
            // With an empty list mCurrentMatchedResult stays null, and binding then shows the
            // no-visits message and disables every button.
            mCurrentVisitIndex = 0;
            mCurrentMatchedResult = mMatchedVisits.get(mCurrentVisitIndex);
        }

        //Assigns controls and sets event handlers.
        Button btnCancel = findViewById(R.id.VisitPreview_BtnCancel);

        btnProcessMatch = findViewById(R.id.VisitPreview_BtnProcessMatch);

        Button btnProcessNoMatch = findViewById(R.id.VisitPreview_BtnProcessNoMatch);

        btnPreviousVisit = findViewById(R.id.VisitPreview_BtnPreviousVisit);

        btnNextVisit = findViewById(R.id.VisitPreview_BtnNextVisit);

        imgVisit = findViewById(R.id.VisitPreview_Image);

        lvDetails = findViewById(R.id.VisitPreview_Details);

        txtNoVisitsFound = findViewById(R.id.VisitPreview_NoVisits);


        //Handles processing of visit match associated with the current visit.
        btnProcessMatch.setOnClickListener(v -> {

            //Assigns current match to result.
            Intent result = new Intent();
            // This passes the visit currently shown, which follows the previous and next
            // navigation.
            result.putExtra("ExitMatchVisit", mCurrentMatchedResult);

            //Returns to the calling activity with the selected visit.
            setResult(RESULT_CANCELED, result);

            //Finishes (closes) activity.
            finish();
        });

        //Handles cancel button.
        btnCancel.setOnClickListener(v -> {
            //Returns to the calling activity with the cancel result code.
            setResult(16, null);

            //Finishes (closes) activity.
            finish();
        });

        //Handles processing of no visit match.
        btnProcessNoMatch.setOnClickListener(v -> {

            //Returns to the calling activity without a selected visit.
            setResult(RESULT_CANCELED, null);

            //Finishes (closes) activity.
            finish();
        });

        //Handles previous visit button.
        btnPreviousVisit.setOnClickListener(v -> {
            //Requests previous visit.
            if (mCurrentVisitIndex > 0) {
                // The index stays within 0 and size-1, which matches the enabled state set during
                // binding.
                mCurrentVisitIndex--;
                mCurrentMatchedResult = mMatchedVisits.get(mCurrentVisitIndex);

                //Populates visit details.
                bindUiToCurrentVisit();
            }
        });

        //Handles next visit button.
        btnNextVisit.setOnClickListener(v -> {
            //Requests next visit.
            if (mCurrentVisitIndex < mMatchedVisits.size() - 1) {
                mCurrentVisitIndex++;
                mCurrentMatchedResult = mMatchedVisits.get(mCurrentVisitIndex);

                //Populates visit details.
                bindUiToCurrentVisit();
            }
        });

        //Binds UI to currently selected visit.
        bindUiToCurrentVisit();
    }

    /**
     * Sorts matched visits, most recent to least recent.
     */
    private void sort() {

        //Sorts visits in descending order (latest-to-earliest).
        Collections.sort(mMatchedVisits, (lhs, rhs) -> {
            // A pair is ordered only when both visits are present; otherwise they compare as
            // equal.
            if (lhs.getVisit() != null && rhs.getVisit() != null) {

                //Compares device times.
                if (lhs.getVisit().getDeviceTime() > rhs.getVisit().getDeviceTime()) {
                    return -1;
                } else {
                    if (lhs.getVisit().getDeviceTime() < rhs.getVisit().getDeviceTime()) {
                        return 1;
                    }
                }
            }

            //Returns 0 (equality) if either is null or the times are equal.
            return 0;
        });
    }

    /**
     * Populates visit details.
     */
    private void bindUiToCurrentVisit() {

        //Loads visit; a match without a visit is shown as no visit.
        if (mCurrentMatchedResult != null && mCurrentMatchedResult.getVisit() != null) {
            Visit v = mCurrentMatchedResult.getVisit();

            //Clears existing layouts.
            lvDetails.removeAllViews();

            //Hides no visits message.
            txtNoVisitsFound.setVisibility(View.GONE);

            //Shows visit image.
            imgVisit.setVisibility(View.VISIBLE);

            //Loads image into view.
            Glide.with(this).load(v.getImageUrl()).into(imgVisit);

            //Sets visit details.
            createDetailItem("destination", v.getHouseDescription());
            // The unindexed %tT reuses the first argument, giving text like "5 Mar 14:07:09".
            createDetailItem("calendar", String.format(Locale.getDefault(), "%1$te %1$tb %tT", v.getVisitTimeAsDate()));
            createDetailItem("", String.format("%1s", v.getStatus()));

            //Shows vehicle data, if present.
            if (v.getVehicle() != null) {
                createDetailItem("vehicle", v.getVehicle().getRegistration());
                createDetailItem("vehicle", v.getVehicle().getMake());
                createDetailItem("vehicle", v.getVehicle().getColour());
            }

            //Shows visitor data, if present.
            if (v.getVisitor() != null) {
                createDetailItem("visitor", v.getVisitor().getName());
            }

            //Show additional fields, pre-determined and free text.
            if (v.getVisitCaptureItems() != null && v.getVisitCaptureItems().size() > 0) {
                for (VisitCaptureItem vci : v.getVisitCaptureItems()) {
                    String title;

                    //Formats title, left aligned.
                    if (vci.getTitle().length() >= 7) {
                        // Titles of 7 or more characters keep their first 7, while shorter ones
                        // are padded with spaces to 7.
                        title = vci.getTitle().substring(0, 7);
                    } else {
                        title = vci.getTitle();
                        for (int i = vci.getTitle().length(); i < 7; i++) {
                            title = title.concat(" ");
                        }
                    }

                    createDetailItem("", String.format("%1s : %2s", title.toUpperCase(), vci.getValue()));
                }
            }

            //Sets button enabled/disabled state.
            if (mCurrentVisitIndex <= 0) {
                // The button states mirror the bounds checked in the click handlers, so with one
                // visit both buttons are disabled.
                btnPreviousVisit.setEnabled(false);
            } else {
                btnPreviousVisit.setEnabled(true);
            }

            if (mCurrentVisitIndex >= mMatchedVisits.size() - 1) {
                btnNextVisit.setEnabled(false);
            } else {
                btnNextVisit.setEnabled(true);
            }

            // The match button is re-enabled here because the else branch may have disabled it.
            btnProcessMatch.setEnabled(true);

        } else {

            //Shows no visits error.
            txtNoVisitsFound.setVisibility(View.VISIBLE);


            // In this branch the details and image left from earlier are not cleared.
            btnNextVisit.setEnabled(false);

            btnPreviousVisit.setEnabled(false);

            btnProcessMatch.setEnabled(false);
        }
    }

    /**
     * Creates the details content as individual views.
     *
     * @param iconName String
     * @param content String
     */
    private void createDetailItem(String iconName, String content) {

        //Displays content and icon if they are present (some visits do not have optional values).
        if (!content.equals("")) {

            //Creates layout and image views.
            LinearLayout layout = new LinearLayout(this);
            ImageView iv = new ImageView(this);

            //Sets layout properties.
            iv.setLayoutParams(new LinearLayout.LayoutParams(42, 42));
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            // This relies on the LinearLayout params set above, which support margins.
            setMargins(iv, 0, 1, 3, 1);

            //Assigns appropriate icon to image view. The default is the information icon.
            switch (iconName) {
                case "calendar":
                    iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_calendar));
                    break;
                case "destination":
                    iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_home));
                    break;
                case "vehicle":
                    iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_car));
                    break;
                case "visitor":
                    iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account));
                    break;
                default:
                    iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_information));
                    break;
            }

            //Creates textview and sets content.
            TextView tv = new TextView(this);
            tv.setText(content);

            //Adds controls to layout.
            layout.addView(iv);
            layout.addView(tv);

            //Adds layout to outer layout.
            lvDetails.addView(layout);
        }
    }

    /**
     * Sets margins for selected view.
     *
     * @param v View
     * @param l int
     * @param t int
     * @param r int
     * @param b int
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        // Views without margin-capable params are left unchanged.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
}
