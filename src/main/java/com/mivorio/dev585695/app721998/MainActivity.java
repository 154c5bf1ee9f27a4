/*
 * Builds the launcher list from activity_000_classes, showing each activity's label and starting
 * the tapped one by class name.
 */
package com.mivorio.dev585695.app721998;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The program's start: lists the screens named in activity_000_classes and opens the one tapped. */
public class MainActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the launcher layout, so R.id.list can be found below.
        super.onCreate(savedInstanceState);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        List<CharSequence> titles = new ArrayList<>();
        for (String className : classNames) {
            try {
                // The label comes from the activity's declaration in the package.
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, className), 0)
                        .loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package manager does not know is shown by its class name.
                titles.add(className);
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Titles were added one per class in the same order, so the position indexes
                // classNames directly.
                startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
            }
        });
    }
}
