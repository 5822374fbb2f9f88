/*
 * Used as a screenshot and text dump rather than a check, since it makes no assertions. After each
 * activity is built, show() runs pending main-looper work and lays the window out at 480 by 800,
 * so drawing and text reading see a finished layout. AudioService and AudioCacheService are
 * registered as bindable with Host. The StubServer is started before anything else and stopped in
 * finally.
 */
package com.mivorio.dev455392.app959679;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The app's start under Robolectric, its host here: launches the launcher screen with the stand-in
 * server running, opens the screen named by -Dscreen=ClassName from it if given, draws the screen
 * to target/start.png and prints its visible texts. Run: mvn -B -q test -Dtest=StartApp [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        Host host = new Host().bindable(AudioService.class, AudioCacheService.class);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The first screen's class comes from the package's launch intent, so the tool follows
            // whatever activity the manifest marks as launcher.
            Activity activity = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                ListView list = (ListView) activity.findViewById(R.id.list);
                String[] classes = activity.getResources().getStringArray(R.array.launcher_classes);
                // Clicks each list row whose launcher_classes entry ends with the requested simple
                // class name, taking list position i to match array index i.
                for (int i = 0; i < classes.length; i++)
                    if (classes[i].endsWith("." + screen))
                        list.performItemClick(list.getChildAt(i), i, i);
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                // The screen is shown again after host.run(2000), so the drawing reflects whatever
                // that run changed.
                host.run(2000);
                show(activity);
            }
            File png = new File("target/start.png");
            // Bitmap size matches the 480 by 800 layout forced in show().
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + activity.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
            printTexts(activity.getWindow().getDecorView());
        } finally {
            host.destroyServices();
            server.stop();
        }
    }

    /**
     * Idles the main looper before and after layout, so both posted startup work and work
     * triggered by layout have run. EXACTLY specs force the decor view to 480 by 800.
     */
    private static Activity show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first walk that skips whole subtrees not shown and prints each non-empty TextView
     * text, including Buttons as TextView subclasses, indented by two spaces.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
