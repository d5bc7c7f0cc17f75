// Stand-in for HoloEverywhere, written for this project: its DialogFragment, on the support
// DialogFragment. The platform onAttach and onCreateView lead to the overloads taking
// HoloEverywhere's types.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class DialogFragment extends android.support.v4.app.DialogFragment {

    public enum DialogType {
        AlertDialog
    }

    /** The alert type shows the fragment as a floating dialog rather than as an embedded view. */
    public void setDialogType(DialogType type) {
        setShowsDialog(type == DialogType.AlertDialog);
    }

    public void show(FragmentManager manager) {
        show(manager, null);
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            onAttach((Activity) activity);
        }
    }

    /** Called on attach to a HoloEverywhere activity. */
    public void onAttach(Activity activity) {
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(LayoutInflater.from(inflater), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
