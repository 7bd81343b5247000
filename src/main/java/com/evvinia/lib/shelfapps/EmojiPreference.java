/*
 * A preference row that shows a minimum and a maximum emoji taken from its FieldInfo. onBindView
 * keeps the bound row view and redraws the icons. updateIcons can be called again after info or
 * showDetails change. It does nothing until both info and a bound view exist, and it skips any
 * icon view the layout lacks.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class EmojiPreference extends Preference {
    public FieldInfo info;
    /**
     * When false, the maximum emoji is hidden and only its empty placeholder can show.
     */
    public boolean showDetails = true;
    public View boundView = null;

    public EmojiPreference(Context context) {
        super(context);
    }

    public void updateIcons() {
        if (info == null)
            return;
        if (boundView == null)
            return;
        View widgetView = boundView.findViewById(android.R.id.widget_frame);
        if (widgetView == null)
            return;

        View missingEmoji = widgetView.findViewById(ResourceIds.minEmojiEmpty);
        // A minimum value of 0 shows the empty placeholder instead of an image.
        if (missingEmoji != null)
            missingEmoji.setVisibility(info.minValue == 0 ? View.VISIBLE : View.GONE);

        View minEmoji = widgetView.findViewById(ResourceIds.minEmoji);
        if (minEmoji != null) {
            ((ImageEmojiView) minEmoji).setImageResource(info.minValue);
            minEmoji.setVisibility(info.minValue == 0 ? View.GONE : View.VISIBLE);
        }
        View missingEmoji2 = widgetView.findViewById(ResourceIds.maxEmojiEmpty);
        if (missingEmoji2 != null)
            missingEmoji2.setVisibility((info.maxValue == 0 && !showDetails) ? View.VISIBLE : View.GONE);

        View maxEmoji = widgetView.findViewById(ResourceIds.maxEmoji);
        if (maxEmoji != null) {
            ((ImageEmojiView) maxEmoji).setImageResource(info.maxValue);
            // The maximum image needs a nonzero value and details turned on.
            maxEmoji.setVisibility(info.maxValue == 0 || !showDetails ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Stored so updateIcons can run later without a fresh bind.
        boundView = view;
        updateIcons();
    }
}
