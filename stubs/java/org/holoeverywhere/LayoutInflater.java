// Stand-in for HoloEverywhere, written for this project: its LayoutInflater, with the inflate
// forms the app calls.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {

    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    protected LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    public static LayoutInflater from(Context context) {
        return from(android.view.LayoutInflater.from(context));
    }

    /** Gives the inflater itself when it is already this type, else a copy of it with its factories. */
    public static LayoutInflater from(android.view.LayoutInflater inflater) {
        return inflater instanceof LayoutInflater
                ? (LayoutInflater) inflater
                : new LayoutInflater(inflater, inflater.getContext());
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    /** Resolves bare tag names such as TextView or WebView to the platform packages. */
    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
