/*
 * Builds an activity entirely in code, with no layout file. A vertical LinearLayout splits the
 * height evenly between a RecyclerView of sound titles and a frame holding the Settings fragment.
 * open sets Robolectric's qualifiers, creates the activity and idles the main looper. Only after
 * that do spanCount and preferenceTitle read the laid-out views, so they rely on open having
 * returned.
 */
package com.miletia.squirrel.sounds;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example screen for the two controls, doing the part of the app's screens that are not in the
 * project: a grid of the app's sounds laid out by a ColumnGridLayoutManager of 3 columns, and a
 * settings list with one CustomCheckboxPreference.
 */
public class ExampleScreen extends AppCompatActivity {
    /**
     * Robolectric qualifier strings giving width, height, orientation and density, passed to open.
     */
    static final String PORTRAIT = "w1080dp-h1920dp-port-mdpi";
    static final String LANDSCAPE = "w1920dp-h1080dp-land-mdpi";
    /**
     * Key under which the checkbox preference's value is kept.
     */
    static final String PREFERENCE_KEY = "download_on_mobile_network";

    RecyclerView grid;
    /**
     * One fragment per screen, created with the activity, so preferenceRow can reach its list once
     * onCreate has added it.
     */
    private final Settings settings = new Settings();

    /** Opens the screen in the given configuration, as Android does, and lays it out. */
    static ExampleScreen open(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // setup takes the activity through create, start and resume, so onCreate has added the
        // fragment by the time it returns.
        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        // Runs the work posted to the main thread, such as layout passes, so the list rows exist
        // when preferenceRow reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        grid = new RecyclerView(this);
        // The 3 is the column count passed to ColumnGridLayoutManager; spanCount reads back what
        // the manager reports.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(new SoundAdapter(getResources().getStringArray(R.array.sound_titles)));
        // Height 0 with weight 1 on both children gives the grid and the settings equal halves of
        // the screen.
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout settingsFrame = new FrameLayout(this);
        // The fragment transaction needs the container's id; generateViewId gives one that does
        // not clash with the resource ids.
        settingsFrame.setId(View.generateViewId());
        layout.addView(settingsFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // commitNow adds the fragment at once, so its preference list exists before onCreate
        // returns rather than on a later looper pass.
        getSupportFragmentManager().beginTransaction().add(settingsFrame.getId(), settings).commitNow();
    }

    int spanCount() {
        // The cast holds only because ColumnGridLayoutManager is a GridLayoutManager.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /** The row of the preference in the settings list. */
    View preferenceRow() {
        // Child 0 is the first row shown; with one preference on the screen that is its row, and
        // it is null before the list is laid out.
        return settings.getListView().getChildAt(0);
    }

    TextView preferenceTitle() {
        // android.R.id.title is the id of the TextView in which the preference layout shows the
        // title.
        return (TextView) preferenceRow().findViewById(android.R.id.title);
    }

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Builds the screen in code rather than from an XML resource, holding only the one
            // CustomCheckboxPreference.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey(PREFERENCE_KEY);
            // The isSingleLine check in the landscape screen is run against this long title.
            preference.setTitle("Download sounds over the mobile network too, not only over Wi-Fi, which may cost money");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    /**
     * Shows one plain TextView per title; the item count follows the length of the titles array.
     */
    private static class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;

        SoundAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is needed.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
