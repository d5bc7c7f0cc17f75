/*
 * Login screen that fills the login form from saved preferences, checks the fields and sends the
 * credentials through LoginCommand. The submit button only validates and then shows the
 * AlarmInputDialog. login repeats the check with per-field messages, sets the API base URL, stores
 * the login and optionally the password on the shared taxMeter, shows progress and starts the
 * command. The command's broadcast, or an auth token already present when start runs, reaches
 * handleLoginResult. That method saves the session to preferences and moves to the home screen, or
 * shows the error text when no token is present. The register link opens the registration page in
 * the web view screen.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.LoginCommand;
import org.zalnevex.taxi.driver.dialogs.AlarmInputDialog;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.services.NotificationService;

public class LoginFragment extends BaseFragment
{
    protected ViewGroup rootView;
    protected TextView errorView;
    protected EditText loginInput;
    protected EditText passwordInput;
    protected CheckBox savePasswordBox;
    protected Button submitButton;
    protected TextView registerLink;
    /**
     * Receives the LoginCommand broadcast; in handleLoginResult the token on taxMeter, not the
     * error extra, decides success.
     */
    protected final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleLoginResult(intent.getStringExtra("EXTRA_ERROR"),
                    intent.getStringExtra("EXTRA_ADDITIONAL_MESSAGE"));
        }
    };
    protected AlarmInputDialog alarmDialog;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_auth, container, false);
        this.errorView = (TextView) this.rootView.findViewById(R.id.error);
        this.loginInput = (EditText) this.rootView.findViewById(R.id.login);
        this.passwordInput = (EditText) this.rootView.findViewById(R.id.password);
        this.savePasswordBox = (CheckBox) this.rootView.findViewById(R.id.save_password);
        this.submitButton = (Button) this.rootView.findViewById(R.id.action);
        this.registerLink = (TextView) this.rootView.findViewById(R.id.register);
        SharedPreferences preferences = CustomApplication.instance.getPreferences();
        // A null or empty server address is filled from the saved server preference, falling back
        // to the default server string.
        if (CustomApplication.instance.taxMeter.serverAddress == null || CustomApplication.instance.taxMeter.serverAddress.length() == 0)
        {
            CustomApplication.instance.taxMeter.serverAddress = preferences.getString(R.string.key_server,
                    this.activity.getString(R.string.def_server));
        }
        this.loginInput.setText(preferences.getString(R.string.key_login, ""));
        this.passwordInput.setText(preferences.getString(R.string.key_password, ""));
        // The save box starts checked only when a non-empty password was saved, since an unchecked
        // save stores an empty password.
        this.savePasswordBox.setChecked(preferences.getString(R.string.key_password, "").length() != 0);
        this.submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // String.valueOf guards against null text, and trimming makes input of only spaces
                // count as empty.
                boolean loginEmpty = String.valueOf(LoginFragment.this.loginInput.getText()).trim().length() == 0;
                boolean passwordEmpty = String.valueOf(LoginFragment.this.passwordInput.getText()).trim().length() == 0;
                if (!loginEmpty)
                {
                    LoginFragment.this.loginInput.setError(null);
                }
                else
                {
                    LoginFragment.this.loginInput.setError(LoginFragment.this.getString(R.string.auth_valid_fields_message));
                }
                if (!passwordEmpty)
                {
                    LoginFragment.this.passwordInput.setError(null);
                }
                else
                {
                    LoginFragment.this.passwordInput.setError(LoginFragment.this.getString(R.string.auth_valid_fields_message));
                }
                // The dialog is shown only with both fields filled and no login already in
                // progress; each field's error is set or cleared on its own above.
                if (LoginFragment.this.progressDialog == null && !loginEmpty && !passwordEmpty)
                {
                    LoginFragment.this.alarmDialog.show(LoginFragment.this.activity.getSupportFragmentManager());
                }
            }
        });
        this.registerLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.requestFocus();
                LoginFragment.this.activity.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String serverUrl = CustomApplication.instance.taxMeter.serverAddress;
                // Resolves the server the same way createView does when the address is empty,
                // without storing the result on taxMeter.
                if (serverUrl == null || serverUrl.length() == 0)
                {
                    serverUrl = CustomApplication.instance.getPreferences().getString(R.string.key_server, LoginFragment.this.activity.getString(R.string.def_server));
                }
                // The base URL is set before the registration URL is requested from ApiClient.
                ApiClient.setBaseUrl(0, serverUrl);
                LoginFragment.this.activity.webViewFragment.url = ApiClient.getRegistrationUrl();
                LoginFragment.this.activity.showFragment(LoginFragment.this.activity.webViewFragment);
            }
        });
        return this.rootView;
    }

    public void login()
    {
        boolean loginEmpty = String.valueOf(this.loginInput.getText()).trim().length() == 0;
        boolean passwordEmpty = String.valueOf(this.passwordInput.getText()).trim().length() == 0;
        // Same check as the submit click, but with separate required messages for login and
        // password.
        if (!loginEmpty)
        {
            this.loginInput.setError(null);
        }
        else
        {
            this.loginInput.setError(this.activity.getString(R.string.auth_login_required));
        }
        if (!passwordEmpty)
        {
            this.passwordInput.setError(null);
        }
        else
        {
            this.passwordInput.setError(this.activity.getString(R.string.auth_password_required));
        }
        // The base URL is set and the error text hidden even when validation fails and no command
        // is sent.
        ApiClient.setBaseUrl(0, CustomApplication.instance.taxMeter.serverAddress);
        this.errorView.setVisibility(View.GONE);
        if (!loginEmpty && !passwordEmpty)
        {
            String loginText = String.valueOf(this.loginInput.getText()).trim();
            String password = String.valueOf(this.passwordInput.getText()).trim();
            CustomApplication.instance.taxMeter.login = loginText;
            // LoginCommand gets the full password below, but taxMeter keeps it only when the save
            // box is checked. handleLoginResult later writes this value to preferences, so an
            // unchecked box erases a saved password.
            CustomApplication.instance.taxMeter.password = this.savePasswordBox.isChecked() ? password : "";
            this.submitButton.requestFocus();
            this.activity.inputMethodManager.hideSoftInputFromWindow(this.submitButton.getWindowToken(), 0);
            showLoginProgress();
            LoginCommand.start(loginText, password);
        }
    }

    @Override
    public boolean addsToBackStack()
    {
        return false;
    }

    @Override
    public void start()
    {
        super.start();
        this.broadcastManager.registerReceiver(errorReceiver, new IntentFilter("local:LoginCommand"));
        // A login command still queued from before gets its progress dialog back.
        if (CommandQueue.containsPending(LoginCommand.class))
        {
            showLoginProgress();
        }
        // An existing token counts as a successful login and leads straight to home.
        if (CustomApplication.instance.taxMeter.authToken != null)
        {
            handleLoginResult(null, null);
        }
    }

    protected void handleLoginResult(String error, String additionalMessage)
    {
        // The dialog is closed first on both success and failure.
        dismissProgress();
        if (CustomApplication.instance.taxMeter.authToken != null)
        {
            // Clears isUpdated on the shared driver state before the session data is saved.
            CustomApplication.instance.taxMeter.isUpdated = false;
            SharedPreferences.Editor editor = CustomApplication.instance.getPreferences().edit();
            editor.putString(R.string.key_auth_token, CustomApplication.instance.taxMeter.authToken);
            editor.putInt(R.string.key_user_id, CustomApplication.instance.taxMeter.userId);
            editor.putString(R.string.key_full_name, CustomApplication.instance.taxMeter.fullName);
            editor.putString(R.string.key_login, CustomApplication.instance.taxMeter.login);
            editor.putString(R.string.key_password, CustomApplication.instance.taxMeter.password);
            // A failed commit only shows a toast; the login still goes on to the home screen.
            if (!editor.commit())
            {
                DriverUtils.showToast(R.string.common_write_error);
            }
            CustomApplication.instance.taxMeter.setServerUrl(CustomApplication.instance.taxMeter.serverAddress);
            NotificationService.setEnabled(true);
            this.activity.showFragment(this.activity.homeFragment);
            // Without the save box, the password field is emptied, so the password is not shown
            // when the form returns.
            if (!this.savePasswordBox.isChecked())
            {
                passwordInput.setText("");
            }
        }
        else
        {
            // LoginCommand.errorMessage builds the shown text from the error and the additional
            // message.
            this.errorView.setText(LoginCommand.errorMessage(error, additionalMessage));
            this.errorView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean showLoginProgress()
    {
        return showProgress(R.string.auth_logging);
    }

    @Override
    public void stop()
    {
        this.broadcastManager.unregisterReceiver(this.errorReceiver);
        super.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With a token already present, the home screen is requested as soon as the fragment is
        // created, before any view exists.
        if (CustomApplication.instance.taxMeter.authToken != null)
        {
            this.activity.showFragment(this.activity.homeFragment);
        }
        // One dialog instance per fragment, reused by every submit click.
        this.alarmDialog = AlarmInputDialog.newInstance();
    }
}
