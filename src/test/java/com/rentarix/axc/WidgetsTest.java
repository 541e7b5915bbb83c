/*
 * Checks two widgets. ColumnGridLayoutManager keeps its given span count until laid out and then
 * picks one from the list's width. CustomCheckboxPreference must let its bound title view use more
 * than one line.
 */
package com.rentarix.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The two widgets, each with its example. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    public void theGridTakesTheColumnCountNearestTheTargetWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // 2160 px wide on a 1080 px screen: the target column is 540 px wide
        activity.setContentView(list, new ViewGroup.LayoutParams(2160, 400));
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Once layout runs on the main looper, 2160 / 540 gives 4 columns.
        assertEquals(4, manager.getSpanCount());

        // Attached again, it adjusts from the given 2 columns, not from the 4 it chose
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list, new ViewGroup.LayoutParams(2160, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void aLongTitleIsNotHeldToOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String title = "Keep downloaded tracks on this device after they have been played";
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, title).build());
        LinearLayout row = new LinearLayout(activity);
        TextView titleView = new TextView(activity);
        titleView.setId(android.R.id.title);
        // The title is set to a single line first, so the check below shows that binding lifted
        // it.
        titleView.setSingleLine(true);
        row.addView(titleView);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(android.R.id.checkbox);
        row.addView(checkBox);

        // The holder finds views by id in the row, so the row's views carry android's title and
        // checkbox ids.
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        assertEquals(title, titleView.getText().toString());
        assertTrue(titleView.getMaxLines() > 1);
    }
}
