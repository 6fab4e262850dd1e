/*
 * Base fragment that caches the shared Model and a tablet flag in onCreate and mirrors its started
 * state. It forwards keyboard and alert requests to the hosting ParentActivity, and only does so
 * while it is attached. brandGlowEffect tints the platform overscroll drawables with a given
 * color.
 */
package com.torlano.radiolib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.Model;

public class ParentFragment extends Fragment {
    protected boolean onTablet;

    protected Model model;

    protected boolean isStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is non-null here because onCreate runs while the fragment is attached.
        model = Model.getInstance(getActivity());
        onTablet = getResources().getBoolean(R.bool.sw600dp);
    }

    public float getScreenDensity() {
        Context context = getActivity();
        // When the fragment is detached, the model's application context supplies the density
        // instead.
        if (context == null && model != null) {
            context = model.getAppContext();
        }
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showKeyboard() {
        // The cast assumes that the host activity extends ParentActivity.
        ParentActivity parentActivity = (ParentActivity) getActivity();
        if (parentActivity != null) {
            parentActivity.showKeyboard();
        }
    }

    public void hideKeyboard() {
        ParentActivity parentActivity = (ParentActivity) getActivity();
        if (parentActivity != null) {
            parentActivity.hideKeyboard();
        }
    }

    public ParentActivity getParentActivity() {
        return (ParentActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    protected void dismissDialogSafely(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {}
        }
    }

    static void brandGlowEffect(Context context, @ColorInt int brandColor) {
        //glow color
        int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId != 0) {
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            if (androidGlow != null) {
                // SRC_IN keeps the drawable's shape and alpha but replaces its color with
                // brandColor.
                androidGlow.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
            }
        }

        //edge color
        int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = ContextCompat.getDrawable(context, edgeDrawableId);
            if (androidEdge != null) {
                androidEdge.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void dialogAlert(String title, String message) {
        // getParentActivity returns null when the fragment is not added, so the alert is skipped
        // in that case.
        if (isAdded()) {
            getParentActivity().dialogAlert(title, message);
        }
    }

    public void dialogAlert(int title, int message) {
        if (isAdded()) {
            getParentActivity().dialogAlert(title, message);
        }
    }
}
