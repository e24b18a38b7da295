/*
 * Builds a form screen with one input row for each capture-item definition received in the
 * launching intent. What the user enters is kept as a list of visit items keyed by title, and that
 * list is returned once every mandatory field has a value. onResume rebuilds all rows from the
 * sorted definitions and fills each one from the current values. Text, number and option fields
 * write back on every change, while signature, temperature, date and time values come back through
 * callbacks that call setValue and then redraw through onResume. Only one temperature receiver is
 * kept, and it is released in onPause.
 */
package com.cysarel.appsecurity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cysarel.appsecurity.Interfaces.ITemperatureReceiver;
import com.cysarel.appsecurity.helper.AppConstants;
import com.cysarel.appsecurity.helper.ChainwayTemperatureReceiver;
import com.cysarel.appsecurity.helper.DatePickerFragment;
import com.cysarel.appsecurity.helper.ImageHelper;
import com.cysarel.appsecurity.helper.SharedPreferenceHelper;
import com.cysarel.appsecurity.helper.TimePickerFragment;
import com.cysarel.appsecurity.model.ComplexCaptureItem;
import com.cysarel.appsecurity.model.VisitCaptureItem;
import com.cysarel.appsecurity.ui.SignatureActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureItemsActivity extends AppCompatActivity implements ITemperatureReceiver {
    /**
     * Captured values, looked up by title; the list starts as whatever the caller sent, is changed
     * in place by setValue and is the only list returned on save.
     */
    private ArrayList<VisitCaptureItem> mVisitCaptureItems;
    /**
     * Field definitions that drive the form; createInputFieldsLayout sorts this list in place by
     * sequence number.
     */
    private ArrayList<ComplexCaptureItem> mComplexCaptureItems;

    private LinearLayout mInputFieldsLayout;
    private Button mBtnSave;
    /**
     * At most one receiver exists at a time; a Scan press replaces it and onPause cleans it up.
     */
    private ChainwayTemperatureReceiver mChainwayTemperatureReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (SharedPreferenceHelper.getUseLightTheme(this))
            setTheme(R.style.AppTheme_Light);
        else
            setTheme(R.style.AppTheme_Dark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_items);

        setTitle("Additional Items");

        // Both lists are used later without null checks, so the launching intent has to carry both
        // extras.
        mVisitCaptureItems = getIntent().getParcelableArrayListExtra("VisitCaptureItems");
        mComplexCaptureItems = getIntent().getParcelableArrayListExtra("ComplexCaptureItems");

        mInputFieldsLayout = findViewById(R.id.CaptureItem_dialogContent);
        mBtnSave = findViewById(R.id.CaptureItem_Save);

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the visit items go back to the caller, not the definitions; if validation
                // fails, the screen stays open and shows a toast.
                if (areCaptureItemsValid()) {
                    Intent i = new Intent();
                    i.putParcelableArrayListExtra("VisitCaptureItems", mVisitCaptureItems);

                    setResult(RESULT_CANCELED, i);
                    finish();
                } else
                    Toast.makeText(CaptureItemsActivity.this, "Please capture all required (*) fields", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks every item without stopping early and returns false if any mandatory field is empty.
     * Example: with definitions A* and B and only B captured, getValue("A") returns "" and the
     * result is false.
     */
    private boolean areCaptureItemsValid() {
        boolean result = true;

        for (VisitCaptureItem visitCaptureItem : mVisitCaptureItems) {
            if (visitCaptureItem.getValue().isEmpty() && visitCaptureItem.getIsMandatory())
                result = false;
        }

        // A mandatory field the user never touched has no visit item yet, so the definitions are
        // checked too.
        for (ComplexCaptureItem complexCaptureItem : mComplexCaptureItems) {
            if (complexCaptureItem.getIsMandatory() && getValue(complexCaptureItem.getTitle()).isEmpty())
                result = false;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows are rebuilt from scratch on every resume so that values set elsewhere (signature
        // result, picker, scan) appear, and the old views are removed first so rows are not
        // duplicated.
        mInputFieldsLayout.removeAllViews();
        createInputFieldsLayout(this, mInputFieldsLayout, mComplexCaptureItems);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing the receiver here drops any scan still in progress; the next rebuild in
        // onResume creates a new one.
        if (mChainwayTemperatureReceiver != null) {
            mChainwayTemperatureReceiver.cleanUp();
            mChainwayTemperatureReceiver = null;
        }
    }

    /**
     * Writes the value to every visit item with this title. If none exists yet, a new one is built
     * from the matching definition and appended. A title that matches no definition is ignored, so
     * nothing is stored for it.
     */
    private void setValue(String title, String value) {
        boolean valueSet = false;
        for (VisitCaptureItem item : mVisitCaptureItems) {
            if (title.equals(item.getTitle())) {
                item.setValue(value);
                valueSet = true;
            }
        }

        if (!valueSet) {
            ComplexCaptureItem complexItem = getItem(title);
            if (complexItem != null) {
                VisitCaptureItem newItem = new VisitCaptureItem(complexItem);
                newItem.setValue(value);
                mVisitCaptureItems.add(newItem);
            }
        }
    }

    /**
     * Returns the value of the first visit item with this title, or "" when the field has not been
     * captured; callers treat "" as empty.
     */
    private String getValue(String title) {
        for (VisitCaptureItem item : mVisitCaptureItems) {
            if (title.equals(item.getTitle())) {
                return item.getValue();
            }
        }

        return "";
    }

    /**
     * Returns the first definition whose title matches, or null if none does; if titles repeat,
     * the first one wins.
     */
    private ComplexCaptureItem getItem(String title) {
        ComplexCaptureItem ret = null;

        for (ComplexCaptureItem item : mComplexCaptureItems) {
            if (title.equals(item.getTitle())) {
                ret = item;
                break;
            }
        }

        return ret;
    }

    private void createInputFieldsLayout(final Context context, LinearLayout layout, List<ComplexCaptureItem> items) {
        if (items.size() > 0) {
            // Sorts the caller's list itself in ascending sequence-number order, so the row order
            // and the shared list order match; a null entry compares as equal.
            Collections.sort(items, (o1, o2) -> {
                if ((o1 != null) && (o2 != null)) {
                    return Integer.compare(o1.getSequenceNo(), o2.getSequenceNo());
                }

                return 0;
            });

            // Each capture type is tested with its own if rather than else-if. A type that matches
            // none of them gets only a title row. Date, Date2359, DateTime and Time all fall into
            // the Date/Time branch at the end.
            for (final ComplexCaptureItem mci : items) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final TextView txtTitle = new TextView(context);
                // Mandatory fields get a trailing asterisk, the marker named in the save toast.
                if (mci.getIsMandatory()) {
                    txtTitle.setText(String.format("%s *", mci.getTitle()));
                } else {
                    txtTitle.setText(mci.getTitle());
                }
                txtTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                txtTitle.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(txtTitle);

                if (mci.getCaptureType().equals("Text")) {
                    final EditText txtValue = new EditText(context);
                    txtValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The text is filled in before the watcher is attached, so the prefill does
                    // not call setValue.
                    if (!getValue(mci.getTitle()).equals("")) {
                        txtValue.setText(getValue(mci.getTitle()));
                    }

                    txtValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Stores the text after every edit, so the list matches the field even
                            // if the screen pauses before save.
                            setValue(mci.getTitle(), editable.toString());
                        }
                    });

                    row.addView(txtValue);
                }
                if (mci.getCaptureType().equals("Number")) {
                    final EditText txtValue = new EditText(context);
                    txtValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The phone input class brings up a dial pad instead of a full keyboard;
                    // whatever is typed is stored as text.
                    txtValue.setInputType(InputType.TYPE_CLASS_PHONE);
                    txtValue.setSingleLine(true);
                    txtValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    if (!getValue(mci.getTitle()).equals("")) {
                        txtValue.setText(getValue(mci.getTitle()));
                    }

                    txtValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            setValue(mci.getTitle(), editable.toString());
                        }
                    });

                    row.addView(txtValue);
                }
                if (mci.getCaptureType().equals("Option")) {
                    final Spinner txtValue = new Spinner(context);

                    ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, mci.getOptions());
                    txtValue.setAdapter(optionsAdapter);


                    // Restores the saved choice by index. If several options equal the value, the
                    // last one is selected. A value that matches no option leaves the first option
                    // shown.
                    if (!getValue(mci.getTitle()).equals("")) {
                        String value = getValue(mci.getTitle());
                        int i = 0;
                        for (String option : mci.getOptions()) {
                            if (option.equals(value))
                                txtValue.setSelection(i);
                            i++;
                        }
                    }

                    // Android also reports the spinner's initial selection through onItemSelected,
                    // so the option shown first is stored without a tap and counts as a value for
                    // validation.
                    txtValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            setValue(mci.getTitle(), parent.getSelectedItem().toString());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            setValue(mci.getTitle(), "");
                        }
                    });

                    row.addView(txtValue);
                }
                if (mci.getCaptureType().equals("Signature")) {
                    final ImageView sign = new ImageView(context);
                    sign.setId(mci.getSequenceNo());

                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    float density = context.getResources().getDisplayMetrics().density;

                    // Divides the screen width in pixels by the density and uses that number as
                    // the pixel size of a square image. Example: 1080 px at density 3.0 gives 360,
                    // so the image is 360 by 360 pixels.
                    width = (int)(width/density);

                    sign.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                    sign.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The image stays hidden until a signature value exists; the block below makes
                    // it visible.
                    sign.setVisibility(View.GONE);

                    final Button btn = new Button(context);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    btn.setText("Click to sign");
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CaptureItemsActivity.this, SignatureActivity.class);
                            // Each signature field has its own file, named after its sequence
                            // number, so signing one field leaves the others' images alone.
                            intent.putExtra("CameraResultFileName", mci.getSequenceNo() + ".signature.jpg");
                            intent.putExtra("CaptureItemTitle", mci.getTitle());

                            // SIGNATURE_REQUEST is not checked in onActivityResult, so every result
                            // is handled as a signature result.
                            startActivityForResult(intent, AppConstants.SIGNATURE_REQUEST);
                        }
                    });

                    row.addView(sign);
                    row.addView(btn);

                    // The stored value is a file name, resolved inside the CharlieTempImages
                    // directory through ImageHelper.
                    if (!getValue(mci.getTitle()).isEmpty()) {
                        String signatureFile = getValue(mci.getTitle());
                        try {
                            File imageFile = new ImageHelper(context).setDirectoryName("CharlieTempImages").getFile(signatureFile);
                            final Uri path = Uri.fromFile(imageFile);

                            //   Wait 1 second before loading the signature image
                            Timer timer = new Timer();
                            // A TimerTask runs on the timer's own thread, so the Glide call is
                            // posted back to the UI thread.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    CaptureItemsActivity.this.runOnUiThread(() -> {
                                        // Skipping the memory cache and signing the request with
                                        // the current time makes Glide reload the file each time,
                                        // so a re-signed image saved under the same name shows its
                                        // new content. Both listener callbacks return false, which
                                        // leaves the handling of the error or the image to Glide.
                                        Glide.with(context)
                                                .load(path)
                                                .skipMemoryCache(true)
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .listener(new RequestListener<Uri, GlideDrawable>() {
                                                    @Override
                                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                        return false;
                                                    }
                                                })
                                                .into(sign);
                                    });
                                }
                            }, 1000L);

                            // The view becomes visible right away, so it sits empty for about a
                            // second until the delayed load finishes.
                            sign.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            Log.e(CaptureItemsActivity.class.getSimpleName(), ex.getLocalizedMessage());
                        }
                    }
                }
                if (mci.getCaptureType().equals("Temperature")) {
                    // No text watcher is attached, so only a scan result reaches setValue, and the
                    // field shows that value after the next rebuild.
                    final EditText txtValue = new EditText(context);
                    txtValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    if (!getValue(mci.getTitle()).equals("")) {
                        txtValue.setText(getValue(mci.getTitle()));
                    }

                    Button btn = new Button(context);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    btn.setText("Scan");
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The receiver reports under the title it was made with, so it is
                            // made again for the field whose Scan was pressed.
                            if (mChainwayTemperatureReceiver != null) {
                                mChainwayTemperatureReceiver.cleanUp();
                            }
                            mChainwayTemperatureReceiver = new ChainwayTemperatureReceiver(CaptureItemsActivity.this, CaptureItemsActivity.this, mci.getTitle());

                            // This activity was given to the receiver as its ITemperatureReceiver,
                            // and onTemperatureResult stores a reading under the title the
                            // receiver was created with.
                            mChainwayTemperatureReceiver.getTemperature();
                        }
                    });

                    row.addView(txtValue);
                    row.addView(btn);

                    //  Initialize the temperature receiver
                    if (mChainwayTemperatureReceiver == null) {
                        // Only the first Temperature row in sort order gets a receiver here, tied
                        // to its own title; other rows get one when their Scan button is pressed.
                        mChainwayTemperatureReceiver = new ChainwayTemperatureReceiver(CaptureItemsActivity.this, CaptureItemsActivity.this, mci.getTitle());
                    }
                }
                if (mci.getCaptureType().startsWith("Date") || mci.getCaptureType().startsWith("Time")) {
                    final EditText txtValue = new EditText(context);
                    txtValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    setInputTypeForDateTime(txtValue, mci.getCaptureType());

                    // The field is not focusable, so a tap runs the click listener and opens a
                    // picker instead of the keyboard.
                    txtValue.setFocusable(false);

                    if (!getValue(mci.getTitle()).equals("")) {
                        txtValue.setText(getValue(mci.getTitle()));
                    }
                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DateFormat formatter = getDateFormatter(mci.getCaptureType());

                            // Date2359 opens the date picker with add2359 set, and Time opens the
                            // time picker with no starting time. Every other Date or DateTime type
                            // opens a plain date picker.
                            if (mci.getCaptureType().equals("Date2359")) {
                                showDatePickerDialog(true, mci.getTitle(), formatter);
                            } else if (mci.getCaptureType().equals("Time")) {
                                showTimePickerDialog(null, mci.getTitle(), formatter);
                            } else {
                                showDatePickerDialog(false, mci.getTitle(), formatter);
                            }
                        }
                    });
                    row.addView(txtValue);

                    // DateTime fields also get a button that picks the time for the date already
                    // stored.
                    if (mci.getCaptureType().equals("DateTime")) {
                        Button btn = new Button(context);
                        btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        btn.setText("Edit Time");
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DateFormat formatter = getDateFormatter(mci.getCaptureType());

                                Date date = new Date();
                                try {
                                    // If the stored value does not parse, for example while it is
                                    // still empty, the error is logged and the picker starts at
                                    // the current time.
                                    date = formatter.parse(getValue(mci.getTitle()));
                                } catch (Exception ex) {
                                    Log.e("", ex.getLocalizedMessage());
                                }

                                showTimePickerDialog(date, mci.getTitle(), formatter);
                            }
                        });
                        row.addView(btn);
                    }
                }

                layout.addView(row);
            }
        }

        // Keeps the soft keyboard hidden when the screen appears, including after each rebuild.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The system back button finishes the signature screen with no intent: nothing changes.
        if (data == null) return;

        if (resultCode == RESULT_CANCELED) {
            // RESULT_CANCELED with the extras is the success path, matching how the activities
            // here return their results.
            setValue(data.getStringExtra("CaptureItemTitle"), data.getStringExtra("SignatureResult"));
        } else {
            // Any result code other than RESULT_CANCELED, when it comes with data, clears the
            // field.
            setValue(data.getStringExtra("CaptureItemTitle"), "");
        }
    }

    @Override
    public void onTemperatureResult(String title, String temperature) {
        // Calls onResume directly to rebuild the rows, so the scanned value appears in its field.
        setValue(title, temperature);

        onResume();
    }

    @Override
    public void onTemperatureError(final String message) {
        CaptureItemsActivity.this.runOnUiThread(() -> Toast.makeText(CaptureItemsActivity.this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * The delegate formats the picked time with the formatter for the field's type, stores it
     * under the title it receives, and rebuilds the rows; currentValue is null for Time fields and
     * the parsed value for DateTime.
     */
    private void showTimePickerDialog(Date currentValue, String dataObjectCaptureTypeTitle, DateFormat formatter) {
        TimePickerFragment pickerFragment = new TimePickerFragment();
        pickerFragment.setDelegate((time, title) -> {
            setValue(title, formatter.format(time));

            onResume();
        });
        pickerFragment.setDate(currentValue);
        pickerFragment.show(getSupportFragmentManager(), dataObjectCaptureTypeTitle);
    }

    /**
     * add2359 is passed straight to the picker and is true only for Date2359 fields; the chosen
     * date is formatted, stored and redrawn the same way as a time.
     */
    private void showDatePickerDialog(final boolean add2359, final String dataObjectCaptureTypeTitle, final DateFormat formatter) {
        DatePickerFragment pickerFragment = new DatePickerFragment();
        pickerFragment.setDelegate((date, title) -> {
            setValue(title, formatter.format(date));

            onResume();
        });
        pickerFragment.setAdd2359(add2359);
        pickerFragment.show(getSupportFragmentManager(), dataObjectCaptureTypeTitle);
    }

    /**
     * These input types affect display only; the fields are not focusable, so their values come
     * from the pickers.
     */
    private void setInputTypeForDateTime(EditText editText, String type) {
        if (type.equals("Time")) {
            editText.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
        } else if (type.equals("DateTime")) {   //  DateTime
            editText.setInputType(InputType.TYPE_NULL);
        } else {    //  Date
            editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
        }
    }

    private DateFormat getDateFormatter(String type) {
        DateFormat formatter;

        if (type.equals("Time")) {
            formatter = AppConstants.TIME_FORMATTER;
        } else if (type.equals("DateTime")) {   //  DateTime
            formatter = AppConstants.DATE_FORMATTER;
        } else {    //  Date
            formatter = AppConstants.DATE_ONLY_FORMATTER;
        }

        return formatter;
    }
}
