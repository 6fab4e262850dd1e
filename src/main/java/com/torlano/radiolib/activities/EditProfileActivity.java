/*
 * Lets the signed-in user edit their radio profile: name, avatar, color, gender, birthday,
 * country, city and intro. Two copies of the model's user are taken on create: one is edited, and
 * the other is the baseline that finish() compares against to decide whether to ask before
 * closing. Each field opens an in-layout panel over a shared backdrop view. The panel's OK handler
 * writes into the edited copy and refreshes the matching summary view, and the panel's cancel
 * handler slides it away. onClickOK validates the edited copy and sends it through
 * model.apiUpdateProfile, closing the screen only on success.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioProfile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen shown full-size on phones and as a fixed-size floating window on tablets. At most one
 * field panel is expected to be visible at a time, and back presses and outside taps close that
 * panel before they close the screen.
 */
public class EditProfileActivity extends ParentActivity {

    /**
     * Header avatar and name, refreshed by updateUser whenever the name, avatar or color changes,
     * so the header always reflects the edited copy.
     */
    private ImageView userImage;
    private TextView userName;

    /**
     * Summary views in the profile list, one per editable field. Each one is rewritten only by the
     * handler that commits that field.
     */
    private TextView profile_name;
    private ImageView profile_avatar;
    private ImageView profile_color;
    private ImageView profile_gender;
    private TextView profile_age;
    private ImageView profile_country;
    private TextView profile_city;
    private TextView profile_intro;

    /**
     * Backdrop shown behind whichever field panel is open and hidden again when that panel's
     * slide-up animation ends.
     */
    private View backView;
    /**
     * The eight field panels are views inside this activity's layout, not separate windows. Their
     * visibility is the only record of which panel is open, and the back, outside-tap and backdrop
     * handlers read it in this fixed order.
     */
    private View nameDialog;
    private View avatarDialog;
    private View colorDialog;
    private View genderDialog;
    private View ageDialog;
    private View countryDialog;
    private View cityDialog;
    private View introDialog;

    private EditText nameField;

    private DatePicker agePicker;

    private ListView countryList;

    private EditText cityField;

    private EditText introField;

    private TextView okButton;

    /**
     * The working copy that every edit handler writes into and that onClickOK sends to the server.
     */
    private RadioProfile profile;
    /**
     * Baseline used by finish() to detect unsaved edits. After a successful save it is pointed at
     * profile itself, so the two compare equal and the screen closes without a prompt.
     */
    private RadioProfile profile_before;

    /**
     * Non-null only while a save request is in flight, and cleared in the completion callback.
     */
    private ProgressDialog progress;

    /**
     * Parses and writes birthdays as "yyyy-MM-dd" in GMT, so a stored day maps to one fixed
     * instant whatever the device time zone is.
     */
    private SimpleDateFormat inputDateFormatter;

    //*********************************************************************************************

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On tablets the activity is a floating window, so a touch outside the decor view's hit
        // rect counts as a tap outside the window. Reacting only on ACTION_UP makes one tap act
        // once instead of on both down and up. If a panel is open the tap closes it; otherwise it
        // goes through finish(), which may ask about unsaved edits. Returning true consumes the
        // event so nothing beneath sees it.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        boolean tapOutside = !(dialogBounds.contains((int)ev.getX(), (int)ev.getY()));
        if (onTablet && ev.getAction() == MotionEvent.ACTION_UP && tapOutside) {
            if (nameDialog.getVisibility()==View.VISIBLE) {
                onClickCancelName(null);
            } else if (avatarDialog.getVisibility()==View.VISIBLE) {
                onClickCancelAvatar(null);
            } else if (colorDialog.getVisibility()==View.VISIBLE) {
                onClickCancelColor(null);
            } else if (genderDialog.getVisibility()==View.VISIBLE) {
                onClickCancelGender(null);
            } else if (ageDialog.getVisibility()==View.VISIBLE) {
                onClickCancelAge(null);
            } else if (countryDialog.getVisibility()==View.VISIBLE) {
                onClickCancelCountry(null);
            } else if (cityDialog.getVisibility()==View.VISIBLE) {
                onClickCancelCity(null);
            } else if (introDialog.getVisibility()==View.VISIBLE) {
                onClickCancelIntro(null);
            } else {
                finish();
            }
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a user there is nothing to edit: the screen closes at once, before the copies
        // below and the change check of this class's finish().
        if (model.user == null) {
            super.finish();
            return;
        }

        // Two separate RadioProfile instances are built from the same user, so editing profile
        // leaves profile_before untouched for the change check.
        profile = new RadioProfile(model.user);
        profile_before = new RadioProfile(model.user);

        if (onTablet) {
            // The tablet window is a 500 by 500 square in density-independent units. For example,
            // at density 2.0 it is 1000 by 1000 pixels.
            int width = (int) (500 * getScreenDensity());
            int height = (int) (500 * getScreenDensity());
            LayoutInflater inflater = getLayoutInflater();
            setContentView(inflater.inflate(R.layout.activity_edit_profile, null), new ViewGroup.LayoutParams(width, height));
            // Turning off the platform's close-on-outside-touch leaves outside taps to
            // dispatchTouchEvent, which closes an open panel first and prompts about unsaved
            // edits.
            setFinishOnTouchOutside(false);
        } else {
            setContentView(R.layout.activity_edit_profile);
        }

        userImage = (ImageView) findViewById(R.id.user_image);
        userName = (TextView) findViewById(R.id.user_name);
        profile_name = (TextView) findViewById(R.id.profile_name);
        profile_avatar = (ImageView) findViewById(R.id.profile_avatar);
        profile_color = (ImageView) findViewById(R.id.profile_color);
        profile_gender = (ImageView) findViewById(R.id.profile_gender);
        profile_age = (TextView) findViewById(R.id.profile_age);
        profile_country = (ImageView) findViewById(R.id.profile_country);
        profile_city = (TextView) findViewById(R.id.profile_city);
        profile_intro = (TextView) findViewById(R.id.profile_intro);

        backView = findViewById(R.id.profile_background);
        nameDialog = findViewById(R.id.name_dialog);
        avatarDialog = findViewById(R.id.avatar_dialog);
        colorDialog = findViewById(R.id.color_dialog);
        genderDialog = findViewById(R.id.gender_dialog);
        ageDialog = findViewById(R.id.age_dialog);
        countryDialog = findViewById(R.id.country_dialog);
        cityDialog = findViewById(R.id.city_dialog);
        introDialog = findViewById(R.id.intro_dialog);

        nameField = (EditText) findViewById(R.id.name_field);

        agePicker = (DatePicker) findViewById(R.id.age_picker);

        countryList = (ListView) findViewById(R.id.country_list);

        cityField = (EditText) findViewById(R.id.city_field);
        introField = (EditText) findViewById(R.id.intro_field);

        okButton = (TextView) findViewById(R.id.profile_OK);

        // City and intro alignment is swapped for Arabic so text sits on the reading side of each
        // row.
        profile_city.setGravity(model.isArabic()? Gravity.LEFT : Gravity.RIGHT);
        profile_intro.setGravity(model.isArabic()? Gravity.RIGHT : Gravity.LEFT);

        // Enter on the name field commits it, as the panel's OK button does. Acting only on key-up
        // avoids committing twice per press, and returning true stops the key from reaching the
        // field.
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onClickOkName(null);
                    return true;
                }
                return false;
            }
        });

        // Enter on the city field commits the city in the same way. The intro field has no such
        // listener here.
        cityField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onClickOkCity(null);
                    return true;
                }
                return false;
            }
        });

        // Input Date Formatter
        inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("GMT");
        inputDateFormatter.setTimeZone(tz);

        // updateUser needs userImage and userName, so it must run after the lookups above.
        updateUser();

        profile_name.setText(profile.getName());
        profile_name.setGravity(model.isArabic()? Gravity.LEFT : Gravity.RIGHT);

        // In night resources the avatar is tinted light gray so it stays visible on a dark
        // background.
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));

        if (getResources().getBoolean(R.bool.isNight)) {
            profile_avatar.setColorFilter(Color.LTGRAY);
        }

        // SRC_IN keeps the swatch's shape and paints it fully in the profile color.
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);

        // Only "M" and "F" get their own icon, and any other stored value shows the unknown-gender
        // icon.
        if (profile.getGender().equals("M")) {
            profile_gender.setImageResource(R.drawable.gender_m);
        } else if (profile.getGender().equals("F")) {
            profile_gender.setImageResource(R.drawable.gender_f);
        } else {
            profile_gender.setImageResource(R.drawable.gender_u);
        }

        updateAge();
        updateCountry();

        profile_city.setText(profile.getCity());

        profile_intro.setText(profile.getIntro());

        // The adapter is also the list's click listener, so one object both draws the rows and
        // applies the chosen country to the profile.
        countryList.setAdapter(new ListCountriesAdapter(this, model.getCountriesArray()));
        countryList.setOnItemClickListener((ListCountriesAdapter)countryList.getAdapter());

        agePicker.setMinDate(-2208988800000L);  // 01/01/1900
        // at least 13 years (13 * 365 days) old
        agePicker.setMaxDate(System.currentTimeMillis() - 409968000000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //*********************************************************************************************

    private void updateUser() {
        // The header uses the edited copy, not the saved user, so unsaved changes show at once. An
        // empty name is shown as "???" so the header is never blank.
        userImage.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        String name = profile.getName();
        if (name.length() == 0) {
            userName.setText("???");
        } else {
            userName.setText(name);
        }
        int colorInt = model.getColorFromColorString(profile.getColor());
        // The same color int tints both the avatar image and the name text.
        userImage.setColorFilter(colorInt);
        userName.setTextColor(colorInt);
    }

    /**
     * Shows the whole age in years, or an empty label when there is no birthday, the placeholder
     * "0000-00-00" is stored, or the string does not parse.
     */
    private void updateAge() {
        String ds = profile.getBirthday();
        if (ds == null || ds.length() <= 0 || ds.equals("0000-00-00")) {
            profile_age.setText("");
            return;
        }
        Date date_of_birth = null;
        try {
            date_of_birth = inputDateFormatter.parse(ds);
        } catch (ParseException e) {
            // do nothing
        }
        if (date_of_birth == null) {
            profile_age.setText("");
            return;
        }

        // The birthday was parsed as midnight GMT, so it is read back in GMT too.
        Calendar cb = Calendar.getInstance(inputDateFormatter.getTimeZone());
        cb.setTimeInMillis(date_of_birth.getTime());
        Calendar cn = Calendar.getInstance();
        cn.setTimeInMillis(System.currentTimeMillis());
        // The age is the year difference, less one if this year's birthday is still to come. For
        // example, with a year gap of 24, birth month and current month equal, and birth day 15
        // against today 14, m is 0 and d is -1, so the age is 23.
        int y = cn.get(Calendar.YEAR) - cb.get(Calendar.YEAR);
        int m = cn.get(Calendar.MONTH) - cb.get(Calendar.MONTH);
        int d = cn.get(Calendar.DAY_OF_MONTH) - cb.get(Calendar.DAY_OF_MONTH);
        int age = (m < 0 || (m == 0 && d < 0)) ? y - 1 : y;

        String str = age + " " + getString(R.string.profile_years);
        profile_age.setText(str);
    }

    private void updateCountry() {
        if (profile.getCountry() == null || profile.getCountry().length() <= 0) {
            profile_country.setImageResource(R.drawable.country_unknown);
            return;
        }

        String file = profile.getCountry() + "@2x.png";
        Bitmap bitmap = null;

        try {
            InputStream flagStream = getAssets().open(model.getAssetPathOfFlagImages() + file);
            bitmap = BitmapFactory.decodeStream(flagStream);
            flagStream.close();
        }  catch (Throwable e) {
            // do nothing
        }

        if (bitmap != null) {
            profile_country.setImageBitmap(bitmap);
        } else {
            profile_country.setImageResource(R.drawable.country_unknown);
        }
    }

    //*********************************************************************************************

    public void onClickOK(View v) {
        // The checks run in order and the first failure alone is reported. An empty name gets its
        // own message, separate from names of one or two characters.
        if (profile.getName().length() == 0) {
            dialogAlert(getString(R.string.err_profile), getString(R.string.select_name));
            return;
        }

        if (profile.getName().length() < 3) {
            dialogAlert(getString(R.string.err_profile), getString(R.string.err_name_size));
            return;
        }

        if (profile.getAvatar() == null || profile.getAvatar().length() == 0) {
            dialogAlert(getString(R.string.err_profile), getString(R.string.select_avatar));
            return;
        }

        if (profile.getColor() == null || profile.getColor().length() == 0) {
            dialogAlert(getString(R.string.err_profile), getString(R.string.select_color));
            return;
        }

        // Hiding the OK button and showing a non-cancelable spinner keeps a second save from
        // starting while this one runs.
        okButton.setClickable(false);
        okButton.setVisibility(View.GONE);
        progress = new ProgressDialog(EditProfileActivity.this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.profile_connecting));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.show();
        model.apiUpdateProfile(profile, new Model.OKErrorOnCompletionListener() {
            @Override
            public void onCompletion(boolean completed, boolean isOK, int errNo, String errStr) {
                // The callback can arrive after the user has left the screen, so UI work happens
                // only while the activity is alive.
                if (!isFinishing() && !isDestroyedCompat()) {
                    dismissDialogSafely(progress);
                    progress = null;
                    if (isOK) {
                        // Making the baseline the same object as the edited copy makes didChange
                        // return false, so the following finish() closes without the unsaved-edits
                        // prompt.
                        profile_before = profile;
                        finish();
                    } else {
                        // Text from the server takes priority. Otherwise errNo values 1, 2 and 3
                        // map to specific messages, and any other value falls back to a message
                        // chosen by whether the server answered.
                        if (errStr != null && errStr.length() > 0) {
                            dialogAlert(getString(R.string.title_sorry), errStr);
                        } else {
                            if (errNo == 1) {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_forbidden);
                            } else if (errNo == 2) {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_used);
                            } else if (errNo == 3) {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_toomany);
                            } else {
                                if (completed) {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                                } else {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                }
                            }
                        }
                        // The OK button comes back only after a failure, so the user can retry
                        // after reading the alert.
                        if (!isOK) {
                            okButton.setVisibility(View.VISIBLE);
                            okButton.setClickable(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the name panel with the field pre-filled from the edited copy and the cursor at the
     * end, and raises the keyboard so typing can start at once.
     */
    public void onClickName(View v) {
        backView.setVisibility(View.VISIBLE);
        nameDialog.setVisibility(View.VISIBLE);
        nameField.setText(profile.getName());
        nameField.requestFocus();
        nameField.setSelection(nameField.getText().length());
        showKeyboard();
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        nameDialog.startAnimation(slideDown);
    }

    /**
     * Opens the avatar panel. In night resources each of the twelve avatar choices is tinted light
     * gray every time the panel opens, and ids missing from the layout are skipped.
     */
    public void onClickAvatar(View v) {
        backView.setVisibility(View.VISIBLE);
        avatarDialog.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.isNight)) {
            int[] avatarIds = { R.id.img_avatar_1, R.id.img_avatar_2, R.id.img_avatar_3, R.id.img_avatar_4,
                    R.id.img_avatar_5, R.id.img_avatar_6, R.id.img_avatar_7, R.id.img_avatar_8,
                    R.id.img_avatar_9, R.id.img_avatar_10, R.id.img_avatar_11, R.id.img_avatar_12 };
            for (int avatarId : avatarIds) {
                ImageView avatarView = (ImageView) findViewById(avatarId);
                if (avatarView != null) {
                    avatarView.setColorFilter(Color.LTGRAY);
                }
            }
        }
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        avatarDialog.startAnimation(slideDown);
    }

    public void onClickColor(View v) {
        backView.setVisibility(View.VISIBLE);
        colorDialog.setVisibility(View.VISIBLE);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        colorDialog.startAnimation(slideDown);
    }

    public void onClickGender(View v) {
        backView.setVisibility(View.VISIBLE);
        genderDialog.setVisibility(View.VISIBLE);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        genderDialog.startAnimation(slideDown);
    }

    /**
     * Before the age panel opens, the picker is set to the stored birthday read in GMT, the same
     * zone it was parsed in, so the day does not shift. An empty, placeholder or unparseable
     * birthday starts the picker at 1 January 2000.
     */
    public void onClickAge(View v) {
        if (profile.getBirthday() == null || profile.getBirthday().length() <= 0 || profile.getBirthday().equals("0000-00-00")) {
            agePicker.updateDate(2000, Calendar.JANUARY, 1);
        } else {
            Date date_of_birth = null;
            try {
                date_of_birth = inputDateFormatter.parse(profile.getBirthday());
            } catch (ParseException e) {
                // do nothing
            }
            if (date_of_birth != null) {
                Calendar cb = Calendar.getInstance(inputDateFormatter.getTimeZone());
                cb.setTimeInMillis(date_of_birth.getTime());
                // Calendar.MONTH is zero-based like the picker's month argument, so it is passed
                // unchanged.
                agePicker.updateDate(cb.get(Calendar.YEAR), cb.get(Calendar.MONTH), cb.get(Calendar.DAY_OF_MONTH));
            } else {
                agePicker.updateDate(2000, Calendar.JANUARY, 1);
            }
        }
        backView.setVisibility(View.VISIBLE);
        ageDialog.setVisibility(View.VISIBLE);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        ageDialog.startAnimation(slideDown);
    }

    /**
     * The stored country is preselected only when the list has no selection yet, which leaves an
     * existing selection in place when the panel is reopened.
     */
    public void onClickCountry(View v) {
        backView.setVisibility(View.VISIBLE);
        countryDialog.setVisibility(View.VISIBLE);
        if (countryList.getSelectedItemPosition() < 0) {
            ((ListCountriesAdapter)countryList.getAdapter()).setSelection(profile.getCountry());
        }
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        countryDialog.startAnimation(slideDown);
    }

    public void onClickCity(View v) {
        backView.setVisibility(View.VISIBLE);
        cityDialog.setVisibility(View.VISIBLE);
        cityField.setText(profile.getCity());
        cityField.requestFocus();
        cityField.setSelection(cityField.getText().length());
        showKeyboard();
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        cityDialog.startAnimation(slideDown);
    }

    public void onClickIntro(View v) {
        backView.setVisibility(View.VISIBLE);
        introDialog.setVisibility(View.VISIBLE);
        introField.setText(profile.getIntro());
        introField.requestFocus();
        introField.setSelection(introField.getText().length());
        showKeyboard();
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_down);
        introDialog.startAnimation(slideDown);
    }

    /**
     * Each avatar handler stores its number as a string id, refreshes the summary icon and the
     * header, then closes the panel. The twelve handlers below differ only in that id.
     */
    public void onClickAvatar1(View v) {
        profile.setAvatar("1");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar2(View v) {
        profile.setAvatar("2");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar3(View v) {
        profile.setAvatar("3");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar4(View v) {
        profile.setAvatar("4");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar5(View v) {
        profile.setAvatar("5");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar6(View v) {
        profile.setAvatar("6");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar7(View v) {
        profile.setAvatar("7");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar8(View v) {
        profile.setAvatar("8");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar9(View v) {
        profile.setAvatar("9");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar10(View v) {
        profile.setAvatar("10");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar11(View v) {
        profile.setAvatar("11");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    public void onClickAvatar12(View v) {
        profile.setAvatar("12");
        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));
        updateUser();
        onClickCancelAvatar(v);
    }

    /**
     * Each color handler stores a fixed six-character color string in the profile, which onClickOK
     * sends to the server. It then repaints the swatch and the header and closes the panel. The
     * six handlers differ only in the string.
     */
    public void onClickColor1(View v) {
        profile.setColor("E45757");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    public void onClickColor2(View v) {
        profile.setColor("64BC7D");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    public void onClickColor3(View v) {
        profile.setColor("6282C3");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    public void onClickColor4(View v) {
        profile.setColor("E17BDB");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    public void onClickColor5(View v) {
        profile.setColor("EF9122");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    public void onClickColor6(View v) {
        profile.setColor("8661CB");
        profile_color.setColorFilter(model.getColorFromColorString(profile.getColor()), PorterDuff.Mode.SRC_IN);
        updateUser();
        onClickCancelColor(v);
    }

    /**
     * Only "F" and "M" can be chosen here. Other gender values come only from the profile loaded
     * at start.
     */
    public void onClickGenderF(View v) {
        profile.setGender("F");
        profile_gender.setImageResource(R.drawable.gender_f);
        onClickCancelGender(v);
    }

    public void onClickGenderM(View v) {
        profile.setGender("M");
        profile_gender.setImageResource(R.drawable.gender_m);
        onClickCancelGender(v);
    }

    /**
     * Goes through the overridden finish(), so unsaved edits still trigger the confirmation.
     */
    public void onClickClose(View v) {
        finish();
    }

    /**
     * Null-safe string comparison. Two nulls count as unchanged, while null against any string,
     * even "", counts as changed.
     */
    private boolean didChange(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return false;
        }
        if ((s1 == null && s2 != null) || (s1 != null && s2 == null)) {
            return true;
        }
        return !s1.equals(s2);
    }

    /**
     * True as soon as any of the eight editable fields differs, checked in order and stopping at
     * the first difference.
     */
    private boolean didChange(RadioProfile p1, RadioProfile p2) {
        return didChange(p1.getName(),p2.getName()) ||
                didChange(p1.getAvatar(),p2.getAvatar()) ||
                didChange(p1.getColor(),p2.getColor()) ||
                didChange(p1.getGender(),p2.getGender()) ||
                didChange(p1.getBirthday(),p2.getBirthday()) ||
                didChange(p1.getCountry(),p2.getCountry()) ||
                didChange(p1.getCity(),p2.getCity()) ||
                didChange(p1.getIntro(),p2.getIntro());
    }

    @Override
    public void finish() {
        if (didChange(profile, profile_before)) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(EditProfileActivity.this);
            builder.setTitle(getString(R.string.profile_alert_close_title));
            builder.setMessage(getString(R.string.profile_alert_close_body));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // super.finish() is called directly so that confirming does not run the change
                    // check and reopen this dialog.
                    EditProfileActivity.super.finish();
                    if (onTablet) {
                        // The exit animation must be set right after finishing to replace the
                        // default transition: a zoom on tablets, a slide down on phones.
                        overridePendingTransition(0,R.anim.zoom_to_center);
                    } else {
                        overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
                    }
                }
            });
            // Cancel only dismisses the dialog, so editing continues with all changes kept.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            super.finish();
            if (onTablet) {
                overridePendingTransition(0, R.anim.zoom_to_center);
            } else {
                overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the first open panel in the same order used for outside taps, and leaves the
        // screen only when no panel is open.
        if (nameDialog.getVisibility()==View.VISIBLE) {
            onClickCancelName(null);
        } else if (avatarDialog.getVisibility()==View.VISIBLE) {
            onClickCancelAvatar(null);
        } else if (colorDialog.getVisibility()==View.VISIBLE) {
            onClickCancelColor(null);
        } else if (genderDialog.getVisibility()==View.VISIBLE) {
            onClickCancelGender(null);
        } else if (ageDialog.getVisibility()==View.VISIBLE) {
            onClickCancelAge(null);
        } else if (countryDialog.getVisibility()==View.VISIBLE) {
            onClickCancelCountry(null);
        } else if (cityDialog.getVisibility()==View.VISIBLE) {
            onClickCancelCity(null);
        } else if (introDialog.getVisibility()==View.VISIBLE) {
            onClickCancelIntro(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles taps on the backdrop. It closes the open panel and does nothing when no panel is
     * open.
     */
    public void onClickBack(View v) {
        if (nameDialog.getVisibility()==View.VISIBLE) {
            onClickCancelName(v);
        } else if (avatarDialog.getVisibility()==View.VISIBLE) {
            onClickCancelAvatar(v);
        } else if (colorDialog.getVisibility()==View.VISIBLE) {
            onClickCancelColor(v);
        } else if (genderDialog.getVisibility()==View.VISIBLE) {
            onClickCancelGender(v);
        } else if (ageDialog.getVisibility()==View.VISIBLE) {
            onClickCancelAge(v);
        } else if (countryDialog.getVisibility()==View.VISIBLE) {
            onClickCancelCountry(v);
        } else if (cityDialog.getVisibility()==View.VISIBLE) {
            onClickCancelCity(v);
        } else if (introDialog.getVisibility()==View.VISIBLE) {
            onClickCancelIntro(v);
        }
    }

    public void onClickOkName(View v) {
        // The name is trimmed before its length is checked, so spaces do not count. Three or more
        // characters are required, and a shorter name leaves the panel open with an alert.
        String s = nameField.getText().toString().trim();
        if (s.length() >= 3) {
            profile.setName(s);
            updateUser();
            profile_name.setText(s);
            onClickCancelName(v);
        } else {
            dialogAlert(getString(R.string.err_profile), getString(R.string.err_name_size));
        }
    }

    public void onClickCancelName(View v) {
        // The panel stays VISIBLE while it slides up and is set to GONE, together with the
        // backdrop, only when the animation ends, so the slide-up plays in full. Until then the
        // visibility checks still see this panel as open.
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                nameDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        nameDialog.startAnimation(slideUp);
        hideKeyboard();
    }

    /**
     * Avatar, color, gender and country panels have no text field, so their cancel handlers do not
     * hide the keyboard.
     */
    public void onClickCancelAvatar(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                avatarDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        avatarDialog.startAnimation(slideUp);
    }

    public void onClickCancelColor(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                colorDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        colorDialog.startAnimation(slideUp);
    }

    public void onClickCancelGender(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                genderDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        genderDialog.startAnimation(slideUp);
    }

    public void onClickOkAge(View v) {
        // The picker's month is zero-based, so 1 is added. For example, month index 4 is written
        // as "05". The pattern matches inputDateFormatter, and Locale.US keeps the digits ASCII so
        // the parser can read them back.
        profile.setBirthday(String.format(Locale.US, "%04d-%02d-%02d", agePicker.getYear(), agePicker.getMonth()+1, agePicker.getDayOfMonth()));
        updateAge();
        onClickCancelAge(v);
    }

    public void onClickCancelAge(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                ageDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        ageDialog.startAnimation(slideUp);
    }

    public void onClickCancelCountry(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                countryDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        countryDialog.startAnimation(slideUp);
    }

    /**
     * The city is trimmed and stored even when empty, and unlike the name it has no minimum
     * length.
     */
    public void onClickOkCity(View v) {
        String s = cityField.getText().toString().trim();
        profile.setCity(s);
        profile_city.setText(s);
        onClickCancelCity(v);
    }

    public void onClickCancelCity(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                cityDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        cityDialog.startAnimation(slideUp);
        hideKeyboard();
    }

    /**
     * The intro is stored trimmed and may be empty, like the city.
     */
    public void onClickOkIntro(View v) {
        String s = introField.getText().toString().trim();
        profile.setIntro(s);
        profile_intro.setText(s);
        onClickCancelIntro(v);
    }

    public void onClickCancelIntro(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.profile_dialog_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                introDialog.setVisibility(View.GONE);
                backView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        introDialog.startAnimation(slideUp);
        hideKeyboard();
    }

    /**
     * Adapter for the Country selection list view.
     */
    private class ListCountriesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Holds its own reference from Model.getInstance() for the flag asset path.
         */
        private Model model = Model.getInstance();

        private Context context;
        /**
         * Pairs of country code (first), used for flag file names and stored in the profile, and
         * display name (second), shown in the row.
         */
        private ArrayList<Pair<String,String>> list;

        private LayoutInflater inflater;

        public ListCountriesAdapter(Context context, ArrayList<Pair<String,String>> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the ListView shows no rows instead of failing.
            return (list != null) ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ((list != null) && (position < list.size())) ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions and a null list return no view instead of throwing.
            if (list == null || position >= list.size()) {
                return null;
            }

            ViewHolder holder;
            // Rows are inflated once and then recycled. The ViewHolder stored in the row's tag
            // saves the child lookups on later binds.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_country, null);
                holder = new ViewHolder();
                holder.flag = (ImageView) convertView.findViewById(R.id.country_image);
                holder.name = (TextView) convertView.findViewById(R.id.country_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Pair<String,String> pair = list.get(position);

            String code = pair.first;
            String name = pair.second;

            holder.name.setText(name);

            // Country Flags

            String file = code + "@2x.png";
            Bitmap bitmap = null;

            try {
                InputStream flagStream = context.getAssets().open(model.getAssetPathOfFlagImages() + file);
                bitmap = BitmapFactory.decodeStream(flagStream);
                flagStream.close();
            }  catch (Throwable e) {
                // do nothing
            }

            if (bitmap != null) {
                holder.flag.setImageBitmap(bitmap);
            } else {
                holder.flag.setImageResource(R.drawable.country_unknown);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
            // A tap stores the row's country code in the edited copy, refreshes the summary flag
            // and closes the panel.
            Pair<String,String> pair = list.get(position);
            profile.setCountry(pair.first);
            updateCountry();
            onClickCancelCountry(null);
        }

        /**
         * Finds the row whose code matches and selects it in the outer activity's country list.
         * Empty codes and empty lists leave the selection unchanged.
         */
        public void setSelection(String code) {
            if (code == null || code.length() <= 0) {
                return;
            }
            if (list == null || list.size() <= 0) {
                return;
            }
            for (int i=0;i<list.size();i++) {
                if (code.equals(list.get(i).first)) {
                    countryList.setSelection(i);
                }
            }
        }

        /**
         * Caches a row's flag and label views so recycled rows skip the child lookups.
         */
        class ViewHolder {
            ImageView flag;
            TextView name;
        }
    }
}
