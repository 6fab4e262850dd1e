/*
 * Drives the account flow through four panels that replace one another: a choice between signup
 * and login, an email entry, a code entry and the logged-in profile. currentAction records whether
 * the typed email belongs to a signup ('S') or a login ('L'), and onClickOkEmail uses it to call
 * model.apiSignup or model.apiLogin before switching to the code panel, whose code goes to
 * model.apiValidateEmail. onCreate picks the starting panel from model.user, and a receiver for
 * the user-updated broadcast refreshes the profile header until onDestroy unregisters it. Every
 * network callback returns early once the activity is finishing or destroyed, so no view is
 * touched after the screen has gone.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;

public class AccountActivity extends ParentActivity {

    /**
     * The four flow panels; each transition makes the next panel visible and sets the one it
     * leaves to GONE.
     */
    private View select_view;
    private View email_view;
    private View code_view;
    private View profile_view;

    // Views
    private EditText emailField, codeField;
    private TextView email_title, code_title, code_email;

    // Profile
    private ImageView userImage;
    private TextView userName;
    /**
     * Created and registered once in onCreate and set back to null in onDestroy, so the null check
     * prevents a second registration.
     */
    private BroadcastReceiver userUpdatedReceiver;

    // Layouts
    private View tempo_layout, account_layout, progress_layout;

    // State
    private char currentAction;



    // Method -----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Same fixed 500-unit square as the about screen on tablets; phones use the layout's own
        // size.
        if (onTablet) {
            ViewGroup.LayoutParams layout=new ViewGroup.LayoutParams((int)(500f*getScreenDensity()), (int)(500f*getScreenDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.activity_account,null),layout);
        }
        else {
            setContentView(R.layout.activity_account);
        }

        select_view=findViewById(R.id.select_view);
        profile_view=findViewById(R.id.profile_view);
        email_view=findViewById(R.id.email_view);
        code_view=findViewById(R.id.code_view);

        emailField= (EditText)findViewById(R.id.email_field);
        codeField= (EditText)findViewById(R.id.code_field);

        email_title=(TextView)findViewById(R.id.email_title);
        code_title=(TextView)findViewById(R.id.code_title);
        code_email=(TextView)findViewById(R.id.code_email);

        userImage=(ImageView)findViewById(R.id.user_image);
        userName=(TextView)findViewById(R.id.user_name);
        tempo_layout=findViewById(R.id.tempo_layout);
        account_layout=findViewById(R.id.account_layout);
        progress_layout=findViewById(R.id.progress_layout);
        // The progress overlay starts hidden and is shown only while an api call is waiting for
        // its callback.
        progress_layout.setVisibility(View.GONE);


        // Enter key handlers
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter submits and the press is ignored, so one keystroke
                // gives one submission; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    onClickOkEmail(v);
                    return true;
                }
                return false;
            }
        });

        codeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    onClickOkCode(v);
                    return true;
                }
                return false;
            }
        });

        // Starting panel: a user with a non-empty token is still waiting for a code, so the code
        // panel opens; a user with an empty token is logged in and sees the profile; no user at
        // all gives the signup/login choice.
        if (model.user != null) {
            if (model.user.getToken().length() > 0) {
                // Validate login/signup
                code_view.setVisibility(View.VISIBLE);
                select_view.setVisibility(View.GONE);
                email_view.setVisibility(View.GONE);
                profile_view.setVisibility(View.GONE);
                // The title follows the pending action: 'S' signup, 'L' login, 'R' validation; any
                // other value keeps the layout's title text.
                if (model.user.getAction()=='S') {
                    code_title.setText(R.string.code_title_signup);
                }
                else if (model.user.getAction()=='L') {
                    code_title.setText(R.string.code_title_login);
                }
                else if (model.user.getAction()=='R') {
                    code_title.setText(R.string.code_title_validate);
                }
                currentAction=model.user.getAction();
                code_email.setText(model.user.getEmail());
                // After 400 ms the code field takes focus and the keyboard opens; the runnable
                // first checks the activity is still alive because it may have been closed during
                // the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((isFinishing()) || (isDestroyedCompat())) return;
                        codeField.requestFocus();
                        showKeyboard();
                    }
                }, 400);

            }
            else {
                // User logged
                profile_view.setVisibility(View.VISIBLE);
                code_view.setVisibility(View.GONE);
                select_view.setVisibility(View.GONE);
                email_view.setVisibility(View.GONE);
                currentAction=0; // None
            }
        }
        else {
            // No user yet
            select_view.setVisibility(View.VISIBLE);
            code_view.setVisibility(View.GONE);
            email_view.setVisibility(View.GONE);
            profile_view.setVisibility(View.GONE);
            currentAction=0; // None
        }

        // Fills the profile header whichever panel was chosen; with no user it repeats the reset
        // to the choice panel done just above.
        updateUser();

        // User agreement
        ViewGroup agreement_bloc=(ViewGroup)findViewById(R.id.agreement_bloc);
        // The agreement overlay stays until accepted, and its text is the "eula" resource read
        // through Model.readFromResource.
        if (model.getAgreementAccepted()) {
            agreement_bloc.setVisibility(View.GONE);
        }
        else {
            agreement_bloc.setVisibility(View.VISIBLE);
            TextView agreement_text=(TextView)findViewById(R.id.agreement_text);
            agreement_text.setText(Model.readFromResource(this,"eula"));
        }

        // REGISTER Bradcast Receiver
        if (userUpdatedReceiver==null) {
            userUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (G.BROADCAST_USER_UPDATED.equals(intent.getAction())) {
                        updateUser();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(G.BROADCAST_USER_UPDATED);
            // RECEIVER_NOT_EXPORTED means only broadcasts sent from this app reach the receiver.
            ContextCompat.registerReceiver(this, userUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        }


    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reads model.getUser() on each call so a broadcast refresh sees the latest values. An empty
     * name shows as "???", the avatar name is mapped to a drawable id by the model, and one color
     * parsed from the user's color string tints both the image and the name. The real account
     * block replaces the placeholder block and the email line is filled.
     */
    private void updateUser() {
        // Set user
        if (model.getUser()!=null) {
            String name = model.getUser().getName();
            if (name.length() == 0) {
                userName.setText("???");
            } else {
                userName.setText(name);
            }
            String avatar = model.getUser().getAvatar();
            userImage.setImageResource(model.getResourceIdOfAvatar(avatar));
            int color= model.getColorFromColorString(model.getUser().getColor());
            userImage.setColorFilter(color);
            userName.setTextColor(color);
            account_layout.setVisibility(View.VISIBLE);
            tempo_layout.setVisibility(View.GONE);
            TextView account_email=(TextView)findViewById(R.id.account_email);
            String email = model.getUser().getEmail();
            account_email.setText(email);
        }
        else {
            // No user yet
            select_view.setVisibility(View.VISIBLE);
            code_view.setVisibility(View.GONE);
            email_view.setVisibility(View.GONE);
            profile_view.setVisibility(View.GONE);
            currentAction=0; // None
        }

    }

    /**
     * The about screen opens over this one, zooming from the center on tablets and scaling open on
     * phones, while this screen plays the no-move animation.
     */
    public void onClickAbout(View v) {
        hideKeyboard();
        startActivity(new Intent(this,AboutActivity.class));
        if (onTablet) {
            overridePendingTransition(R.anim.zoom_from_center,R.anim.activity_no_mouve);
        }
        else {
            overridePendingTransition(R.anim.activity_scale_open,R.anim.activity_no_mouve);
        }
    }


    /**
     * Signup and login share the email panel; only the title and currentAction differ, and
     * onClickOkEmail reads currentAction to choose the api call.
     */
    public void onClickSignup(View v) {
        email_view.setVisibility(View.VISIBLE);
        select_view.setVisibility(View.GONE);
        email_title.setText(R.string.email_title_signup);
        currentAction='S'; // Signup
        emailField.setText("");
        emailField.requestFocus();
        showKeyboard();

    }

    public void onClickLogin(View v) {
        email_view.setVisibility(View.VISIBLE);
        select_view.setVisibility(View.GONE);
        email_title.setText(R.string.email_title_login);
        currentAction='L'; // Login
        emailField.setText("");
        emailField.requestFocus();
        showKeyboard();
    }


    public void onClickValidate(View v) {
    }

    /**
     * Asks for confirmation before logging out; only the OK button calls model.apiLogout, and
     * Cancel just closes the dialog.
     */
    public void onClickLogout(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.logout_alert_title));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.logout_alert_message));
        alertDialog.setCancelable(true);
        // On pressing OK button
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The overlay goes up before the call and comes down in the callback whatever the
                // result.
                progress_layout.setVisibility(View.VISIBLE);

                model.apiLogout(new Model.OKErrorOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean completed, boolean ok, int error_code, String error_message) {

                        if ((isFinishing()) || (isDestroyedCompat()))
                            return;

                        progress_layout.setVisibility(View.GONE);


                        // A successful logout returns from the profile to the signup/login choice.
                        if (ok) {
                            profile_view.setVisibility(View.GONE);
                            select_view.setVisibility(View.VISIBLE);
                        } else {
                            // Error
                            if ((error_message != null) && (error_message.length() > 0)) {
                                dialogAlert(getString(R.string.title_sorry), error_message);
                            } else {
                                if (completed) {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                                } else {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                }
                            }
                        }
                    }
                });
            }
        });

        // On pressing Cancel button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * Delete, update and profile screens slide up from the bottom on phones and zoom from the
     * center on tablets.
     */
    public void onClickDeleteAccount(View v) {
        startActivity(new Intent(this,DeleteAccountActivity.class));
        if (onTablet) {
            overridePendingTransition(R.anim.zoom_from_center,R.anim.activity_no_mouve);
        }
        else {
            overridePendingTransition(R.anim.activity_enter_up,R.anim.activity_no_mouve);
        }
    }


    public void onClickUpdate(View v) {
        startActivity(new Intent(this,EditProfileActivity.class));
        if (onTablet) {
            overridePendingTransition(R.anim.zoom_from_center,R.anim.activity_no_mouve);
        }
        else {
            overridePendingTransition(R.anim.activity_enter_up,R.anim.activity_no_mouve);
        }
    }

    public void onClickProfile(View v) {
        // Taps do nothing without a logged user; otherwise the profile screen receives this user's
        // uuid, name, avatar and color as extras.
        if ((model.user!=null) && (model.user.isLogged())) {
            Intent i=new Intent(this,ProfileActivity.class);
            i.putExtra(ProfileActivity.EXTRA_UUID,model.user.getUuid());
            i.putExtra(ProfileActivity.EXTRA_NAME,model.user.getName());
            i.putExtra(ProfileActivity.EXTRA_AVATAR,model.user.getAvatar());
            i.putExtra(ProfileActivity.EXTRA_COLOR,model.user.getColor());
            startActivity(i);
            if (onTablet) {
                overridePendingTransition(R.anim.zoom_from_center,R.anim.activity_no_mouve);
            }
            else {
                overridePendingTransition(R.anim.activity_enter_up,R.anim.activity_no_mouve);
            }
        }
    }



    /**
     * Returns to the choice panel and resets currentAction, so an OK on the email panel afterwards
     * would call no api.
     */
    public void onClickCancelEmail(View v) {
        hideKeyboard();
        email_view.setVisibility(View.GONE);
        select_view.setVisibility(View.VISIBLE);
        currentAction=0;
    }

    /**
     * Validation is minimal: empty input is ignored silently, and any text without '@' is refused
     * with the signup_error_code_1 message even during a login. For example "bob" raises the alert
     * while "a@" passes on to the server.
     */
    public void onClickOkEmail(View v) {
        // verify the email
        final String email = emailField.getText().toString().trim();
        if (email.length()==0) return;

        if (!email.contains("@")) {
            dialogAlert(R.string.title_sorry, R.string.signup_error_code_1);
            return;
        }

        hideKeyboard();

        // The email is final so the callbacks can show the same address on the code panel.
        if (currentAction=='S') {
            progress_layout.setVisibility(View.VISIBLE);

            model.apiSignup(email, new Model.OKErrorOnCompletionListener() {
                @Override
                public void onCompletion(boolean completed, boolean ok, int error_code, String error_message) {

                    if ((isFinishing()) || (isDestroyedCompat())) return;

                    progress_layout.setVisibility(View.GONE);

                    // On success the code panel replaces the email panel with the signup title and
                    // a cleared code field; focus and keyboard move there only when the user
                    // dismisses the code-sent dialog.
                    if (ok) {
                        email_view.setVisibility(View.GONE);
                        code_view.setVisibility(View.VISIBLE);
                        code_title.setText(R.string.code_title_signup);
                        code_email.setText(email);
                        codeField.setText("");
                        dialogAlert(R.string.title_code_sent, R.string.message_code_sent, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                codeField.requestFocus();
                                showKeyboard();
                            }
                        });
                    }
                    else {
                        // Error
                        if (error_code==1) {
                            dialogAlert(R.string.title_sorry,R.string.signup_error_code_1);
                        }
                        else if (error_code==2) {
                            dialogAlert(R.string.title_sorry,R.string.signup_error_code_2);
                        }
                        else if ((error_message!=null) && (error_message.length() > 0)) {
                            dialogAlert(getString(R.string.title_sorry), error_message);
                        } else {
                            if (completed) {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                            } else {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                            }
                        }
                    }
                }
            });
        }
        else if (currentAction=='L') {
            progress_layout.setVisibility(View.VISIBLE);

            model.apiLogin(email, new Model.OKErrorOnCompletionListener() {
                @Override
                public void onCompletion(boolean completed, boolean ok, int error_code, String error_message) {
                    if ((isFinishing()) || (isDestroyedCompat())) return;

                    progress_layout.setVisibility(View.GONE);

                    // Same switch to the code panel as for signup, but with the login title.
                    if (ok) {
                        email_view.setVisibility(View.GONE);
                        code_view.setVisibility(View.VISIBLE);
                        code_title.setText(R.string.code_title_login);
                        code_email.setText(email);
                        codeField.setText("");
                        dialogAlert(R.string.title_code_sent, R.string.message_code_sent, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                codeField.requestFocus();
                                showKeyboard();
                            }
                        });
                    }
                    else {
                        // Error
                        if (error_code==1) {
                            dialogAlert(R.string.title_sorry,R.string.login_error_code_1);
                        }
                        else if (error_code==2) {
                            dialogAlert(R.string.title_sorry,R.string.login_error_code_2);
                        }
                        else if ((error_message!=null) && (error_message.length() > 0)) {
                            dialogAlert(getString(R.string.title_sorry), error_message);
                        } else {
                            if (completed) {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                            } else {
                                dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Besides returning to the choice panel, this asks the model to cancel the pending login so
     * the code step is dropped.
     */
    public void onClickCancelCode(View v) {
        hideKeyboard();
        code_view.setVisibility(View.GONE);
        model.cancelLogin();
        select_view.setVisibility(View.VISIBLE);
        currentAction=0;
    }

    /**
     * An empty code is ignored. The same call validates signup, login and 'R' codes, since
     * currentAction is not read here.
     */
    public void onClickOkCode(View v) {
        // verify the code
        final String code = codeField.getText().toString().trim();
        if (code.length()==0) return;

        hideKeyboard();

        progress_layout.setVisibility(View.VISIBLE);

        model.apiValidateEmail(code, new Model.OKErrorOnCompletionListener() {
            @Override
            public void onCompletion(boolean completed, boolean ok, int error_code, String error_message) {

                if ((isFinishing()) || (isDestroyedCompat())) return;

                progress_layout.setVisibility(View.GONE);

                // On success the profile panel replaces the code panel and updateUser refreshes
                // the header from the model's user.
                if (ok) {
                    code_view.setVisibility(View.GONE);
                    profile_view.setVisibility(View.VISIBLE);
                    currentAction=0;
                    updateUser();
                }
                else {
                    // Error

                    if (error_code==1) {
                        dialogAlert(R.string.title_sorry,R.string.validate_error_code_1);
                    }
                    else if ((error_message!=null) && (error_message.length() > 0)) {
                        dialogAlert(getString(R.string.title_sorry), error_message);
                    } else {
                        if (completed) {
                            dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                        } else {
                            dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                        }
                    }
                }
            }
        });
    }

    /**
     * The keyboard is hidden before the confirmation dialog; only OK calls model.apiResendCode.
     */
    public void onClickResend(View v) {
        hideKeyboard();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.resend_alert_title));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.resend_alert_message));
        alertDialog.setCancelable(true);
        // On pressing OK button
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                progress_layout.setVisibility(View.VISIBLE);
                model.apiResendCode(new Model.OKErrorOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean completed, boolean ok, int error_code, String error_message) {
                        if ((isFinishing()) || (isDestroyedCompat())) return;

                        progress_layout.setVisibility(View.GONE);

                        // Success shows the code-sent dialog again, this time with no click
                        // handler, so focus stays where it was.
                        if (ok) {
                            dialogAlert(R.string.title_code_sent, R.string.message_code_sent );
                        }
                        else {
                            // Error
                            if ((error_message!=null) && (error_message.length() > 0)) {
                                dialogAlert(getString(R.string.title_sorry), error_message);
                            } else {
                                if (completed) {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_unknown);
                                } else {
                                    dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                }
                            }
                        }
                    }
                });

            }
        });

        // On pressing Cancel button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.create().show();

    }


    public void onClickReject(View v) {
        finish();
    }

    /**
     * Accepting hides the overlay and stores the flag, so onCreate skips the agreement next time;
     * rejecting closes the screen.
     */
    public void onClickAccept(View v) {
        ViewGroup agreement_bloc=(ViewGroup)findViewById(R.id.agreement_bloc);
        agreement_bloc.setVisibility(View.GONE);
        model.setAgreementAccepted(true);
    }

    public void onClickClose(View v) {
        finish();
    }


    /**
     * Back on the email panel returns to the choice panel instead of closing; on any other panel
     * the screen closes through finish.
     */
    @Override
    public void onBackPressed() {
        if (email_view.getVisibility()==View.VISIBLE) {
            onClickCancelEmail(null);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The keyboard is hidden before finishing, and the exit animation is set after
        // super.finish: slide down on phones, zoom to center on tablets.
        hideKeyboard();
        super.finish();
        if (onTablet) {
            overridePendingTransition(0,R.anim.zoom_to_center);
        }
        else {
            overridePendingTransition(0, R.anim.activity_out_down);
        }
    }


    @Override
    protected void onDestroy() {

        // Unregister BroadcastReceivers
        if (userUpdatedReceiver!=null) {
            unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver=null;
        }

        super.onDestroy();

    }

}
