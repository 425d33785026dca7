/*
 * Takes the launch intent the package manager gives for this app, loads the activity class that
 * intent names, and builds it through Robolectric's full setup with the overlay permission already
 * granted. It then prints the activity's title, its short class name and the last URL its WebView
 * was told to load.
 */
package com.mirolin.floatingtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: Robolectric hosts the app. This does what a phone does on a tap of the app's icon,
 * with the overlay permission granted and a network connected, and prints what the app loaded.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Set before setup, so the answer is already in place while the activity goes through its
        // start-up.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The launcher activity must have a view with this id; otherwise findViewById gives null
        // and the shadowOf call below cannot work.
        WebView web = activity.findViewById(R.id.webview);
        System.out.println(activity.getTitle() + " started " + launch.getComponent().getShortClassName()
                + " and loaded " + shadowOf(web).getLastLoadedUrl());
    }
}
