/*
 * Base for the app's dialogs. It fixes the dialog type to AlertDialog and keeps the host as
 * MainActivity, so subclasses can reach its fragments and helpers.
 */
package org.zalnevex.taxi.driver.dialogs;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.zalnevex.taxi.driver.activities.MainActivity;

public abstract class MainDialogFragment extends DialogFragment {
    protected MainActivity activity;

    public MainDialogFragment() {
        setDialogType(DialogType.AlertDialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        this.activity = (MainActivity) activity;
    }
}
