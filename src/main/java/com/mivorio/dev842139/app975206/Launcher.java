/*
 * Fills a list with the label strings in TITLES, resolved when the screen is created, and starts
 * the screen in SCREENS at the same index when an entry is tapped.
 */
package com.mivorio.dev842139.app975206;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: one entry per screen, labelled with the screen's title, that opens it.
 */
public class Launcher extends ListActivity {
    /**
     * SCREENS and TITLES are parallel: entry i of TITLES labels SCREENS[i], so both arrays must
     * keep the same length and order.
     */
    static final Class<?>[] SCREENS = {
            Website735764.class,
            Audio534383.class,
            Audio534384.class,
            Audio534385.class,
            Audio534388.class,
            Audio534396.class,
    };
    static final int[] TITLES = {
            R.string.Website735764_activity_title,
            R.string.Audio534383_activity_title,
            R.string.Audio534384_activity_title,
            R.string.Audio534385_activity_title,
            R.string.Audio534388_activity_title,
            R.string.Audio534396_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped position is the adapter index, which equals the TITLES index its label came
        // from.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
