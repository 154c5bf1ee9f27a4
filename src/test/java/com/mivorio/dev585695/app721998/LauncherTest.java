/*
 * Starts the launcher activity with a main/launcher intent and checks its list against the
 * activity_000_classes string array. There must be one row per class name. Each row must be
 * labelled with the string resource named after the class's simple name plus _activity_title. A
 * tap on each row must start an activity whose component is that class. checkActivities(true)
 * makes a start fail when the tapped activity cannot be resolved.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program's start: the launcher lists the screens by title and starts the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensByTitleAndStartsTheOneTapped() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(launcher.getApplication()).checkActivities(true);
        String[] classNames = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(classNames.length, list.getAdapter().getCount());
        for (int i = 0; i < classNames.length; i++) {
            // The simple name is the text after the last dot, so a.b.Foo becomes Foo and is looked
            // up as Foo_activity_title. A name with no dot gives lastIndexOf -1 and is used whole.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            String title = launcher.getString(launcher.getResources().getIdentifier(
                    simpleName + "_activity_title", "string", launcher.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i).toString());

            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the oldest recorded start, so each tap's intent is read
            // before the next tap adds another.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classNames[i], started.getComponent().getClassName());
        }
    }
}
