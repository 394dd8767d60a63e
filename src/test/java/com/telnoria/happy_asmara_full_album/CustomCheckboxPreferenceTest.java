/*
 * Checks that CustomCheckboxPreference, when bound to a view that holds a single-line
 * android.R.id.title, lifts the title's line limit to Integer.MAX_VALUE so a long title wraps.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout view = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts at one line, so the assertion shows that the binding itself removed the
        // limit.
        title.setSingleLine(true);
        view.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks for offline use only while on a Wi-Fi network");

        // createInstanceForTests wraps the bare layout, so onBindViewHolder finds the title by id
        // without inflating the preference's own layout.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
