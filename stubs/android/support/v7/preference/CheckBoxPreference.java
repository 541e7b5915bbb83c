/*
 * Stand-in for preference-v7's CheckBoxPreference (the library is not served): its title
 * (android:title) and its checked state (read from the default shared preferences under
 * android:key) are bound to its row, in android.R.id.title and android.R.id.checkbox.
 */
package android.support.v7.preference;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckBoxPreference {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private CharSequence title;
    private boolean checked;

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            String key = attrs.getAttributeValue(ANDROID, "key");
            title = attrs.getAttributeValue(ANDROID, "title");
            // Unlike the library, a key with no stored value leaves this unchecked, ignoring
            // android:defaultValue, and the title is the raw attribute string, not a resolved
            // resource.
            checked = key != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        }
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        View titleView = holder.findViewById(android.R.id.title);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(title);
        }
        View checkbox = holder.findViewById(android.R.id.checkbox);
        if (checkbox instanceof Checkable) {
            ((Checkable) checkbox).setChecked(checked);
        }
    }

}
