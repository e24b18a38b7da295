package com.cysarel.appsecurity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.model.Visit;
import com.cysarel.appsecurity.model.VisitCaptureItem;
import com.bumptech.glide.Glide;

import java.util.Locale;

/**
 * Shows details of currently selected visit.
 */
public class VisitActivity extends AppCompatActivity {

    /**
     * Currently selected visit.
     */
    private Visit mVisit;

    /**
     * UI controls
     */
    private ImageView imgVisit;
    private LinearLayout lvDetails;

    /**
     * Called when the activity is started.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Selects color scheme theme from shared preferences.
        if (SharedPreferenceHelper.getUseLightTheme(this)) {
            // The theme is set before super.onCreate and setContentView so the inflated views take
            // this theme's attributes.
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }

        //Executes superclass method (for code inherited from superclass).
        super.onCreate(savedInstanceState);

        //Sets layout.
        setContentView(R.layout.activity_visit);

        //Sets title.
        setTitle("Visit Detail");

        //Gets data from intent.
        mVisit = getIntent().getParcelableExtra("Visit");

        //Assigns controls.
        imgVisit = findViewById(R.id.VisitView_Image);
        lvDetails = findViewById(R.id.VisitView_Details);

        //Binds UI to currently selected visit.
        bindUiToCurrentVisit();
    }

    /**
     * Populates visit details.
     */
    private void bindUiToCurrentVisit() {

        //Loads visit.
        Visit v =  mVisit;
        // A missing "Visit" extra leaves mVisit null, and then no details are shown.
        if (v != null) {

            //Shows visit image.
            imgVisit.setVisibility(View.VISIBLE);

            //Loads image into view.
            Glide.with(this).load(v.getImageUrl()).into(imgVisit);

            //Sets visit details.
            createDetailItem("destination", v.getHouseDescription());
            // %tT has no explicit index, so it takes the first ordinary argument, the same date as
            // %1$, giving text like "5 Mar 14:07:09" with the day not zero-padded.
            createDetailItem("calendar", String.format(Locale.getDefault(), "%1$te %1$tb %tT", v.getVisitTimeAsDate()));
            // A width of 1 never truncates, and a null status prints as "null", so this row is
            // always shown.
            createDetailItem("", String.format("%1s", v.getStatus()));

            //Shows vehicle data, if present.
            if (v.getVehicle() != null) {
                // Each value must be non-null, because createDetailItem calls equals on its
                // content, and an empty value adds no row.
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
                // Titles of 7 or more characters keep their first 7, for example "Comments"
                // becomes "Comment", while shorter ones are padded to 7, for example "Ref" becomes
                // "Ref    ".
                for (VisitCaptureItem vci : v.getVisitCaptureItems()) {
                    String title;

                    //Formats title, left aligned.
                    if (vci.getTitle().length() >= 7) {
                        title = vci.getTitle().substring(0, 7);
                    } else {
                        title = vci.getTitle();
                        for (int i = vci.getTitle().length(); i < 7; i++) {
                            title = title.concat(" ");
                        }
                    }

                    // getTitle must be non-null, since its length is read above, while a null
                    // value prints as "null".
                    createDetailItem("", String.format("%1s : %2s", title.toUpperCase(), vci.getValue()));
                }
            }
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
            // The content must not be null, and an empty string adds no row at all.
            ImageView iv = new ImageView(this);

            //Sets layout properties.
            iv.setLayoutParams(new LinearLayout.LayoutParams(42, 42));
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            // This must follow setLayoutParams, because the margins are written into those
            // LinearLayout params.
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
