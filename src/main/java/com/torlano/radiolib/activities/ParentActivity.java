/*
 * Base activity that binds the shared Model singleton in onCreate and reports lifecycle steps to
 * it. It also mirrors the started and destroyed state in fields that subclasses can read. During
 * creation it detects tablets and watches and colors both system bars. The remaining helpers
 * convert between pixels and density-independent points using the application display metrics.
 * They also build alert dialogs, which are skipped once the activity is finishing. Keyboard,
 * progress-dialog and activity-start calls are wrapped so that failures never throw.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.Model;

/**
 * Base activity that reports its creation, start, stop and destruction to the shared Model and
 * locks phones to portrait.
 */
public class ParentActivity extends FragmentActivity {
    /**
     * Read from the sw600dp boolean resource, so the resource qualifiers, not a size check in
     * code, decide what counts as a tablet.
     */
    protected boolean onTablet = false;

    protected Model model;

    /**
     * Request code passed to the Play services error dialog opened from dialogAlertGcmError.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Starts as true, so it reads as started even before the first onStart runs.
     */
    protected boolean isStarted = true;
    protected boolean isDestroyed = false;

    protected boolean onWatch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses use model right after calling super.onCreate, so it must be assigned here
        // before anything else.
        model = Model.getInstance(this);

        model.onCreateActivity(this);

        onTablet = getResources().getBoolean(R.bool.sw600dp);
        if (!onTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Check for wear
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Masking keeps only the UI mode type bits and drops the night-mode bits, so the
            // comparison with the watch type is exact.
            int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
            onWatch = (uiModeType == Configuration.UI_MODE_TYPE_WATCH);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the translucent status flag must be cleared and the
            // system-bar-background flag set before setStatusBarColor has any effect.
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        model.onStartActivity(this);

        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        model.onStopActivity(this);

        isStarted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isDestroyed is set before super.onDestroy, and the model is notified after it.
        isDestroyed = true;
        super.onDestroy();
        model.onDestroyActivity(this);
    }

    public int pointsToPixels(int points) {
        float screenDensity = getScreenDensity();
        // Multiplies by density and truncates; for example 48 points at density 2.0 gives 96 px.
        return (int)((float)points * screenDensity);
    }

    public int pixelsToPoints(int pixels) {
        float screenDensity = getScreenDensity();
        // Divides by density and truncates; for example 97 px at density 2.0 gives 48 points.
        return (int)((float)pixels / screenDensity);
    }

    public DisplayMetrics getDisplayMetrics() {
        // Uses the application context's metrics rather than the activity window's.
        return getApplicationContext().getResources().getDisplayMetrics();
    }

    public float getScreenDensity() {
        return getDisplayMetrics().density;
    }

    public int getScreenWidthInPixels() {
        return getDisplayMetrics().widthPixels;
    }
    
    public int getScreenHeightInPixels() {
        return getDisplayMetrics().heightPixels;
    }

    public int getScreenWidthInPoints() {
        DisplayMetrics metrics = getDisplayMetrics();
        // For example, 1080 px at density 2.625 gives 411 points.
        return (int) ((float)metrics.widthPixels / metrics.density);
    }

    public int getScreenHeightInPoints() {
        DisplayMetrics metrics = getDisplayMetrics();
        return (int) ((float)metrics.heightPixels / metrics.density);
    }

    public int getSmallestWidthInPoints() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Uses the shorter side, so the result does not change with orientation.
        return (int) ((float)Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    public void dialogAlert(String title, String message, DialogInterface.OnClickListener listener) {
        // Showing a dialog on a finishing or destroyed activity fails because its window is gone,
        // so the call does nothing in that case.
        if (isFinishing() || isDestroyedCompat()) return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(true);

        // A null listener makes the OK button simply dismiss the dialog.
        dialogBuilder.setPositiveButton(R.string.ok, listener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public void dialogAlert(String title, String message) {
        dialogAlert(title, message, null);
    }

    public void dialogAlert(int title, int message, DialogInterface.OnClickListener listener) {
        dialogAlert(getString(title), getString(message), listener);
    }

    public void dialogAlert(int title, int message) {
        dialogAlert(title, message, null);
    }

    /**
     * Method to display the dialog of owner app not installed
     */
    public void dialogAlertGcmError(final int resultCode) {
        // Unlike dialogAlert, this only checks isFinishing.
        if (isFinishing()) return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(R.string.cgm_error_title);
        dialogBuilder.setMessage(R.string.cgm_error_message);
        dialogBuilder.setCancelable(true);

        // Set up the buttons
        dialogBuilder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Install button hands the result code to Play services, which shows its own
                // resolution dialog tied to PLAY_SERVICES_RESOLUTION_REQUEST.
                GoogleApiAvailability.getInstance().getErrorDialog(ParentActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        dialogBuilder.create().show();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, so calling this while the keyboard is already open
        // hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the decor view's root, so the keyboard is hidden regardless
        // of which view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    protected void dismissDialogSafely(ProgressDialog progressDialog) {
        // Dismissing only when showing avoids needless calls, and any exception from dismiss, for
        // example after the window is gone, is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {}
        }
    }

    public boolean isDestroyedCompat() {
        return isDestroyed();
    }

    protected boolean myStartActivity(Intent intent) {
        try {
            // Returns false instead of throwing when startActivity fails, for example when no
            // activity handles the intent.
            startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
