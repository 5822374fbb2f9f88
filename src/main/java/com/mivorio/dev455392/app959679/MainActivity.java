/*
 * Lists the titles of the app's screens and, on a tap, starts the activity whose class name is at
 * the same position in a second resource array. Returning true from isToolbarEnabled makes the
 * base onCreate install the toolbar.
 */
package com.mivorio.dev455392.app959679;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists its screens by title and opens the one tapped. */
public class MainActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // This array must match the titles array in order and length, because a tap's position
        // indexes it directly; it is final so the listener can read it.
        final String[] screens = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(MainActivity.this, screens[position]));
            }
        });
    }
}
