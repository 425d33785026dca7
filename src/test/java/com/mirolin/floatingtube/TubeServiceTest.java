package com.mirolin.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TubeServiceTest {

    @Test
    public void smoke() {
        TubeService service = Robolectric.buildService(TubeService.class).create().get();
        System.out.println("PARAMS " + service.getClass());
    }
}
