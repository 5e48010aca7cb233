/*
 * Checks the column grid layout manager and the custom checkbox preference under Robolectric.
 * layOut puts the manager on a RecyclerView in a started activity and asserts the span count
 * before any layout. It then idles the main looper, so that layout runs and the manager can rework
 * its columns from the measured width. On the wide configuration the count changes to what fits
 * the width; on the default one it stays at the preferred count.
 */
package com.miletia.mongoose.sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private ColumnGridLayoutManager layOut(int preferredSpans, int expectedBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, preferredSpans);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Before the first layout pass, the manager reports the preferred count it was built with.
        assertEquals(expectedBeforeLayout, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "sw600dp-w850dp-h600dp-xhdpi")
    public void wideScreenFitsColumnsToWidth() {
        // 1700 px wide, grid width 600dp = 1200 px: 3 preferred columns aim at 400 px, 4 fit best.
        ColumnGridLayoutManager manager = layOut(3, 3);
        assertEquals(4, manager.getSpanCount());
        // Attached again, it still aims at the preferred 3 columns' width.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void narrowScreenKeepsPreferredColumns() {
        assertEquals(3, layOut(3, 3).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The holder wraps item, whose child with the platform title id is the view the preference
        // changes.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // The title starts single-line; binding must lift the limit to Integer.MAX_VALUE lines so
        // that long titles wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
