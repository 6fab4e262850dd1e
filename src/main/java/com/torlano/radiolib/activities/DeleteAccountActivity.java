/*
 * Shows an account-deletion warning loaded from the "delete_account" resource text and a delete
 * button. The button opens a confirmation dialog whose delete choice calls model.apiDeleteAccount.
 * On success the screen is left via onBackPressed; otherwise an error alert is shown. On tablets
 * the content is a fixed square scaled by screen density.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.Model;

public class DeleteAccountActivity extends ParentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (onTablet) {
      // A 500-unit square scaled by density, e.g. density 2.0 gives 1000 by 1000 pixels.
      final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (getScreenDensity() * 500f), (int) (getScreenDensity() * 500f));
      final View v = getLayoutInflater().inflate(R.layout.activity_delete_account, null);
      setContentView(v, params);
    } else {
      setContentView(R.layout.activity_delete_account);
    }

    final TextView warning = findViewById(R.id.warningText);
    warning.setText(Model.readFromResource(this, "delete_account"));

    final Button btnDeleteAccount = findViewById(R.id.btnDeleteAccount);
    btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(DeleteAccountActivity.this)
          .setTitle(getString(R.string.delete_account_alert_title))
          .setMessage(getString(R.string.delete_account_alert_message))
          .setNegativeButton(R.string.cancel, null)
          .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              model.apiDeleteAccount(new Model.OKErrorOnCompletionListener() {
                @Override
                public void onCompletion(boolean aborted, boolean ok, int error_code, String error_msg) {
                  // The result can arrive after the screen is closing or destroyed; it is then
                  // dropped so that no dialog is shown on a dead activity.
                  if (!isFinishing() && !isDestroyedCompat()) {
                    if (ok) {
                      onBackPressed();
                    } else if (error_msg != null && error_msg.length() > 0) {
                      final String title = getString(R.string.title_sorry);
                      dialogAlert(title, error_msg);
                    } else {
                      if (aborted) dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                      else dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                    }
                  }
                }
              });
            }
          })
          .show();
      }
    });
  }

  public void onClickClose(View v) {
    finish();
  }

  @Override
  public void finish() {
    super.finish();
    // The exit animation matches the device type: a zoom to centre on tablets, a slide down on
    // phones.
    if (onTablet) {
      overridePendingTransition(0, R.anim.zoom_to_center);
    } else {
      overridePendingTransition(0, R.anim.activity_out_down);
    }
  }
}
