/*
 * Checks the example screen's controls. Its grid shows 3 columns in portrait and 5 in landscape,
 * and the landscape count stays 5 even while a ColumnGridLayoutManager asking for 3 columns is
 * installed. The checkbox preference's title wraps, and a click on its row stores true under the
 * preference key.
 */
package com.miletia.squirrel.sounds;

import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void gridKeepsItsColumnsInPortraitAndFitsTheirWidthInLandscape() {
        assertEquals(3, ExampleScreen.open(ExampleScreen.PORTRAIT).spanCount());

        ExampleScreen landscape = ExampleScreen.open(ExampleScreen.LANDSCAPE);
        assertEquals(5, landscape.spanCount());
        RecyclerView.LayoutManager laidOut = landscape.grid.getLayoutManager();
        // A manager asking for 3 columns is swapped in and the original is then restored; the span
        // count is expected to stay 5 through both swaps.
        landscape.grid.setLayoutManager(new ColumnGridLayoutManager(landscape, 3));
        assertEquals(5, landscape.spanCount());
        landscape.grid.setLayoutManager(laidOut);
        assertEquals(5, landscape.spanCount());
    }

    @Test
    public void checkboxTitleWrapsAndAClickIsKept() {
        ExampleScreen screen = ExampleScreen.open(ExampleScreen.PORTRAIT);
        assertFalse(screen.preferenceTitle().isSingleLine());

        screen.preferenceRow().performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean(ExampleScreen.PREFERENCE_KEY, false));
    }
}
