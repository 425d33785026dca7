package com.mirolin.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LoadYoutubeTest {

    @Test
    public void loadsTheSiteWhenPermitted() {
        ShadowSettings.setCanDrawOverlays(true);
        LoadYoutube activity = Robolectric.buildActivity(LoadYoutube.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
    }
}
