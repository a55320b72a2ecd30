/*
 * Runs one app screen under Robolectric as a host program rather than a check. It starts the
 * content server, registers the two services as bindable on an AppHost, finds the requested screen
 * among the package's launcher activities and creates it with that launch intent. It then waits
 * for the screen to settle, prints its title and the texts inside two view groups, and writes a
 * 480x800 PNG of the window. The screen comes from the system property screen, defaulting to
 * Audio456900, and a name with no launcher entry ends the run with IllegalArgumentException.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: host glue, not a test. Launches a screen as a phone's launcher would, through its
 * MAIN/LAUNCHER entry, with the content server running, lets it settle, prints what it shows and
 * saves a PNG of it. Run with
 * mvn -q test -Dtest=ScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio456903]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio456900");
        AppHost.startContentServer();
        AppHost host = new AppHost();
        host.bindable(AudioService.class);
        host.bindable(AudioCacheService.class, new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START",
                null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        // Matches on the class name after a dot, so Audio456900 does not match a class named
        // XAudio456900; if several entries match, the last one wins.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                // Copies the launcher intent, keeping ACTION_MAIN and CATEGORY_LAUNCHER, and pins
                // it to the matched class.
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        // Loads the class named by the resolved component, so any launcher screen can start
        // without being named in code; asSubclass throws ClassCastException if it is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist before settle and the prints.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.settle(3000);
        View root = activity.getWindow().getDecorView();
        // Prefers the support action bar's title when the activity has one, because that is what
        // an AppCompat screen shows; otherwise it uses the window title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen: " + screen + "\nTitle: " + title);
        print(activity.findViewById(R.id.recycler), "Row");
        print(activity.findViewById(R.id.music_controls), "Controls");

        // Measured and laid out with EXACTLY specs before drawing, so the picture has the fixed
        // size of the bitmap whatever size the test display has.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create
        // folders, so target must already exist, as it does when run through Maven from the
        // project root.
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    /**
     * Prints one labelled line per direct child of a view group. A null or non-group view prints
     * nothing, so a screen without recycler or music_controls just skips that part.
     */
    private static void print(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                StringBuilder line = new StringBuilder();
                collect(group.getChildAt(i), line);
                // trim only drops the outer spaces, so texts A and B print as "A | B |", keeping
                // the final separator.
                if (line.length() > 0) {
                    System.out.println(label + ": " + line.toString().trim());
                }
            }
        }
    }

    /**
     * Depth-first walk that skips hidden subtrees: a TextView with text adds that text and a
     * separator, a group recurses into its children, and any other view adds its content
     * description in brackets. A TextView with empty text is no ViewGroup, so it adds its content
     * description if it has one.
     */
    private static void collect(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), line);
            }
        } else if (view.getContentDescription() != null) {
            line.append('[').append(view.getContentDescription()).append("] ");
        }
    }
}
