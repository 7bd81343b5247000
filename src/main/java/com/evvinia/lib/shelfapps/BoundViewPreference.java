/*
 * A Preference that remembers the view it was last bound to and that view's widget frame, then
 * hands the frame to an optional listener after each bind.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class BoundViewPreference extends Preference {

    public View boundView=null;
    public View widgetFrame=null;
    // notified with the widget frame each time the view is bound
    public OnPreferenceChangeListener changeListener = null;

    public BoundViewPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);
        boundView=view;
        // Cleared first so a null view never leaves the previous row's frame in place.
        widgetFrame=null;
        if (view!=null){
            widgetFrame = view.findViewById(android.R.id.widget_frame);
        }

        OnPreferenceChangeListener listener = changeListener;
        if (listener!=null)
            listener.onPreferenceChange(this,widgetFrame);
    }
}
