/*
 * Drives the LoadYoutube activity under Robolectric and checks what it does at start-up, how it
 * reacts to its WebView callbacks and how it hands videos to TubeService. Every test calls launch
 * first, which sets the overlay answer, runs setup and keeps the controller, activity and WebView
 * that the other helpers read. Robolectric's WebView fetches nothing, so the tests call the
 * installed WebViewClient's callbacks directly with made-up URLs, requests and errors. A watch
 * link reaches TubeService through the PlayingSong preferences and a service start intent, which
 * are read back with TubeServiceTest's static helpers. Toast counts and the queues of started or
 * stopped intents are checked per test, so each assertion sees only what that test caused.
 */
package com.mirolin.floatingtube;

import static com.mirolin.floatingtube.TubeServiceTest.app;
import static com.mirolin.floatingtube.TubeServiceTest.playerPage;
import static com.mirolin.floatingtube.TubeServiceTest.playing;
import static com.mirolin.floatingtube.TubeServiceTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoadYoutubeTest {
    /**
     * Compared with equals against the latest toast, so it must match the activity's text exactly.
     */
    private static final String NO_INTERNET = "No Internet Connection! Please Check Internet and Try again later.";

    private ActivityController<LoadYoutube> controller;
    private LoadYoutube activity;
    private WebView web;

    /**
     * Changing the overlay answer after setup has no effect on start-up; the permission test
     * instead changes it before delivering the activity result.
     */
    private void launch(boolean permitted) {
        ShadowSettings.setCanDrawOverlays(permitted);
        controller = Robolectric.buildActivity(LoadYoutube.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    /**
     * The client the activity installed on its WebView; the tests call its callbacks themselves
     * because the WebView loads nothing here.
     */
    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * An AlertDialog shows its message in the view with android.R.id.message, so this reads the
     * text the activity passed to the dialog.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only the URL and the main-frame flag vary; the error test uses them to show which failed
     * requests the activity reacts to.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Always a host-lookup failure; the tests vary only the request it is paired with.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /**
     * Replaces the whole list of running services the ActivityManager shadow reports, so false
     * leaves no service running at all, and true lists only TubeService.
     */
    private static void setRunningPlayer(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), TubeService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void loadsTheSiteWhenPermitted() {
        launch(true);
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The request must carry OVERLAY_PERMISSION_REQ_CODE, because the activity's result handling
     * is reached only through receiveResult with that request's intent.
     */
    @Test
    public void asksForTheOverlayPermissionUntilItIsGranted() {
        launch(false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(activity.OVERLAY_PERMISSION_REQ_CODE, request.requestCode);
        assertNull(shadowOf(web).getLastLoadedUrl());

        // A cancelled result with the permission still missing brings up the dialog rather than a
        // load.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to grant the permission.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog passes a button click to its listener through a main-thread message, so the
        // looper is idled before looking for the next request.
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        // The shadow's answer changes before the result arrives; the load that follows shows the
        // activity acts on the granted permission.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkOrOnAnErrorItOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the same test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the activity treats the device as offline: it toasts, shows the
        // tap-to-refresh view and loads nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(true);
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.taptorefresh));
        assertNull(shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.taptorefresh).performClick();
        // One toast came at launch and one from this tap, since the network is still missing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.taptorefresh).performClick();
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.taptorefresh));

        // A main-frame error on another host and an error on an image request both leave the page
        // and the refresh view untouched.
        client().onReceivedError(web, request("https://accounts.google.com/ServiceLogin", true), error());
        client().onReceivedError(web, request("https://i.ytimg.com/vi/P35eS__LG8g/default.jpg", false), error());
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.taptorefresh));

        // Only a main-frame failure of the site itself blanks the page with about:blank, shows the
        // refresh view again and repeats the toast.
        client().onReceivedError(web, request("https://m.youtube.com/", true), error());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.taptorefresh));
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerFollowsPageLoadsAndPullToRefreshReloads() {
        launch(true);
        client().onPageStarted(web, "https://m.youtube.com/", null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        client().onPageFinished(web, "https://m.youtube.com/");
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read; renaming that field in the support library breaks this line.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        // Pull-to-refresh reloads the URL the WebView is on, for example the trending feed here.
        web.loadUrl("https://m.youtube.com/feed/trending");
        refresh.onRefresh();
        assertEquals("https://m.youtube.com/feed/trending", shadowOf(web).getLastLoadedUrl());
        // From about:blank the refresh goes to the site's home instead, written without a trailing
        // slash, as the assertion shows.
        web.loadUrl("about:blank");
        refresh.onRefresh();
        assertEquals("https://m.youtube.com", shadowOf(web).getLastLoadedUrl());

        // The page-finished callback also ends a refresh that is still showing.
        swipe.setRefreshing(true);
        client().onPageFinished(web, "https://m.youtube.com");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void watchLinksArePlayedInTheFloatingPlayer() {
        launch(true);
        // Lets the activity's goBack calls be counted; each of the three watch links below leads
        // to one, which gives the 3 asserted later.
        shadowOf(web).setCanGoBack(true);
        // Each row holds a URL, the video id and the playlist part; in the first row the playlist
        // part stops at the next ampersand, so index=2 is left out.
        String[][] links = {
                {"https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLmiddle&index=2", "dQw4w9WgXcQ", "list=PLmiddle"},
                {"https://m.youtube.com/watch?v=abcdefghijk&list=PLlast", "abcdefghijk", "list=PLlast"},
        };
        for (String[] link : links) {
            client().onLoadResource(web, link[0]);
            assertEquals(link[1], playing().getString("playingID", null));
            assertEquals(link[2], playing().getString("PlayListID", null));
            assertTrue(playing().getBoolean("isPlaylist", false));

            // getNextStartedService removes the intent from the queue, so the assertNull at the
            // end sees only what the image URL started.
            Intent started = shadowOf(app()).getNextStartedService();
            assertEquals(TubeService.class.getName(), started.getComponent().getClassName());
            // The service is built from the very intent the activity sent and then destroyed, so
            // each pass inspects the window that pass added.
            ServiceController<TubeService> player = Robolectric.buildService(TubeService.class, started).create();
            // No videoQuality setting is stored in this test, which gives vq=default; the trailing
            // space makes the match fail if anything follows enablejsapi=1.
            assertTrue(playerPage(windows().get(windows().size() - 1))
                    .contains("embed/" + link[1] + "?vq=default&listType=playlist&" + link[2] + "&enablejsapi=1 "));
            player.destroy();
        }

        client().onLoadResource(web, "https://m.youtube.com/watch?v=P35eS__LG8g");
        assertEquals("P35eS__LG8g", playing().getString("playingID", null));
        // A link without a list parameter stores isPlaylist as false.
        assertFalse(playing().getBoolean("isPlaylist", true));
        assertEquals(TubeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(3, shadowOf(web).getGoBackInvocations());
        // Starting the player also hides the banner container.
        assertEquals(View.GONE, visibility(R.id.adViewContainer));

        // A thumbnail request is not a watch link, so no service is started for it.
        client().onLoadResource(web, "https://i.ytimg.com/vi/P35eS__LG8g/default.jpg");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void bannerHidesWhileThePlayerRunsAndARunningPlayerIsReplaced() {
        // Must precede launch, since the banner is hidden at start-up when TubeService is already
        // listed as running.
        setRunningPlayer(true);
        launch(true);
        assertEquals(View.GONE, visibility(R.id.adViewContainer));
        assertEquals(View.GONE, visibility(R.id.adView));

        client().onLoadResource(web, "https://m.youtube.com/watch?v=abcdefghijk");
        // A running player is stopped before the new one starts; the stopped and started queues
        // show both.
        assertEquals(TubeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(TubeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        setRunningPlayer(false);
        // Pause then resume makes the activity check again, now with no service running, and show
        // the banner.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(R.id.adViewContainer));
        assertEquals(View.VISIBLE, visibility(R.id.adView));
    }

    @Test
    public void backAsksBeforeQuittingAndMoreAppOpensTheStore() {
        launch(true);
        // onKeyDown returns true, so the back key is consumed and the activity stays while the
        // dialog asks.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are You Sure You Want To Quit?", message(dialog));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idled for the same reason as with the permission dialog: the neutral button reaches its
        // listener through a main-thread message.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The neutral button opens the store's developer page with a plain VIEW intent.
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", store.getDataString());
    }

    @Test
    public void aVideoIdShorterThanElevenCharactersIsNoId() {
        // The value after v= has five characters, fewer than the eleven a video id needs, so no id
        // is returned.
        assertNull(LoadYoutube.extractYTId("https://m.youtube.com/watch?v=short"));
    }
}
