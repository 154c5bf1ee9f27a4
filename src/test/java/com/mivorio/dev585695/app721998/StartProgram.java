/*
 * Sets up MainActivity through a launcher intent or, when the screen system property names a class
 * in this package, that activity with an empty intent. Before that it binds a freshly created
 * AudioService, so screens that bind to it receive its binder. The decor view is then measured and
 * laid out at exactly 480 by 800 pixels, drawn into a bitmap and saved as PNG. Finally every
 * visible non-empty TextView in the tree is printed, depth first.
 */
package com.mivorio.dev585695.app721998;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, the host here: opens the manifest's launcher activity (or
 * the screen named by -Dscreen=ClassName), writes target/screen.png and prints the texts it shows.
 * Run: mvn -q test -Dtest=StartProgram [-Dscreen=Html69490]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The empty default means no screen was named, which keeps MainActivity.
        String screen = System.getProperty("screen", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mivorio.dev585695.app721998");
        Class<? extends Activity> type = MainActivity.class;
        if (!screen.isEmpty()) {
            // The name is resolved in this class's package. forName throws if the class is
            // missing, and asSubclass throws ClassCastException if it is not an Activity.
            type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
            // A named screen gets a plain intent with no action or category.
            intent = new Intent();
        }
        // Must run before the activity is set up, so a bindService during its creation finds the
        // registered binder.
        bindAudioService();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during setup before the view is measured.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // EXACTLY fixes the size whatever the layout params say, so it matches the 480 by 800
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
        printTexts(root);
    }

    /** The host's part of bindService: the audio screens get the running AudioService's binder. */
    static AudioService bindAudioService() {
        Application application = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for the AudioService component receives this binder from onBind.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    private static void printTexts(View view) {
        // isShown leaves out views that are hidden themselves or through an ancestor.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
