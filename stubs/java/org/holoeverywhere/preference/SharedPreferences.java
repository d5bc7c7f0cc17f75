// Stand-in for HoloEverywhere, written for this project: its SharedPreferences, keyed by
// string-resource ids, over the context's default Android shared preferences.
package org.holoeverywhere.preference;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferences {

    private final Context context;

    public SharedPreferences(Context context) {
        this.context = context;
    }

    private android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(int keyId, String defValue) {
        return preferences().getString(context.getString(keyId), defValue);
    }

    public int getInt(int keyId, int defValue) {
        return preferences().getInt(context.getString(keyId), defValue);
    }

    public Editor edit() {
        return new Editor(preferences().edit());
    }

    public class Editor {
        private final android.content.SharedPreferences.Editor editor;

        private Editor(android.content.SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** A null value removes the key. */
        public Editor putString(int keyId, String value) {
            editor.putString(context.getString(keyId), value);
            return this;
        }

        public Editor putInt(int keyId, int value) {
            editor.putInt(context.getString(keyId), value);
            return this;
        }

        /** Writes the changes; false when the write failed. */
        public boolean commit() {
            return editor.commit();
        }
    }
}
