/*
 * Lets the driver edit the server address. start fills the input once per created view. It uses
 * serverAddress, or, when that is null or empty, the saved preference with def_server as fallback,
 * and stores the result back in serverAddress. Accept stores the trimmed input. Reset stores
 * def_server and calls setServerUrl with it. All three buttons hide the keyboard and go to
 * getNextFragment. onCreate sends the driver to the main screen when an auth token exists.
 */
package org.zalnevex.taxi.driver.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.SharedPreferences;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;

/**
 * Edits the server address held in taxMeter.serverAddress. It is not put on the back stack and is
 * not rebuilt on rotation.
 */
public class ServerChangeFragment extends BaseFragment {
    protected Button cancelButton;
    protected Button acceptButton;
    protected Button resetButton;
    protected EditText serverInput;
    protected ViewGroup rootView;
    /**
     * Reset in createView so start fills the input once per new view; later starts keep what the
     * driver has typed.
     */
    protected boolean initialized = false;


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_change_server, container, false);
        serverInput = (EditText) rootView.findViewById(R.id.server);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        acceptButton = (Button) rootView.findViewById(R.id.accept);
        resetButton = (Button) rootView.findViewById(R.id.reset);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden using the clicked button's window token after focus moves
                // to it.
                view.requestFocus();
                activity.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Cancel leaves serverAddress unchanged.
                activity.showFragment(getNextFragment());
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are dropped, so an input of only spaces counts as
                // empty.
                String server = String.valueOf(serverInput.getText()).trim();

                boolean cancel = false;

                // Check for a valid server
                if (server.length() == 0) {
                    serverInput.setError(activity.getString(R.string.change_server_server_required));
                    cancel = true;
                } else {
                    // Clears an error left by an earlier empty attempt.
                    serverInput.setError(null);
                }

                // An empty value shows an error and keeps the screen open. A non-empty value is
                // only stored in serverAddress; setServerUrl is not called here.
                if (!cancel) {
                    CustomApplication.instance.taxMeter.serverAddress = server;
                    view.requestFocus();
                    activity.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    activity.showFragment(getNextFragment());
                }
            }
        });

        // Устанавливаем управления сервером по-умолчанию
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike accept, the default address is both stored and passed to setServerUrl.
                CustomApplication.instance.taxMeter.serverAddress = activity.getString(R.string.def_server);         //Получаем стандартный адрес
                CustomApplication.instance.taxMeter.setServerUrl(CustomApplication.instance.taxMeter.serverAddress);

                view.requestFocus();
                activity.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                activity.showFragment(getNextFragment());
            }
        });

        // A rebuilt view starts blank, so the next start fills it again.
        initialized = false;

        return rootView;
    }

    @Override
    public boolean addsToBackStack() {
        return false;
    }

    @Override
    public void start() {
        super.start();

        if (!initialized) {
            // The preference is read only when no address is held yet; a non-empty serverAddress
            // is shown as it is.
            if (CustomApplication.instance.taxMeter.serverAddress == null || CustomApplication.instance.taxMeter.serverAddress.length() == 0) {
                SharedPreferences sp = CustomApplication.instance.getPreferences();      //Получаем стандартные настройки
                // The saved value under key_server is used, falling back to def_server when none
                // is stored.
                CustomApplication.instance.taxMeter.serverAddress = sp.getString(R.string.key_server, activity.getString(R.string.def_server));
            }
            serverInput.setText(CustomApplication.instance.taxMeter.serverAddress);
            initialized = true;
        }
    }

    protected Fragment getNextFragment() {
        // Returns to trackerState.previousFragment when it is set, and to login otherwise.
        return CustomApplication.instance.trackerState.previousFragment == null ? activity.loginFragment : CustomApplication.instance.trackerState.previousFragment;
    }

    @Override
    public boolean rebuildsOnRotation() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an auth token, this screen is skipped and the main screen is shown.
        if (CustomApplication.instance.taxMeter.authToken != null) {
            activity.showFragment(activity.homeFragment);
        }
    }
}
