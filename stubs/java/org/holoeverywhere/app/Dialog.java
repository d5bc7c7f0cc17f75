// Stand-in for HoloEverywhere, written for this project: its Dialog. It stands on AppCompat's
// AlertDialog so that AlertDialog here, which must be a Dialog, gets the real alert layout.
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.support.v7.app.AlertDialog {

    protected Dialog(Context context) {
        super(context);
    }
}
