/*
 * Tests the floating player TubeService: the overlay window it adds, how touches move, tap or
 * resize it, its buttons, links clicked inside its WebView, its foreground notification, its
 * screen-off behaviour and rotation. start() only creates the service, which then reads the video
 * from the PlayingSong preferences, so storeVideo must run before it. The notification's title,
 * author and picture come from requests to OEmbedServer, started once for the JVM before this
 * class; finishFetches is what lets those background fetches finish before assertions. The static
 * helpers are also used by LoadYoutubeTest.
 */
package com.mirolin.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import youtube.OEmbedServer;

@RunWith(RobolectricTestRunner.class)
public class TubeServiceTest {
    private ServiceController<TubeService> controller;
    private TubeService service;
    /**
     * The overlay's root view, taken as the last view added to the WindowManager during create.
     */
    private View player;

    /**
     * Runs before any test in this class; the server ignores later starts, so test classes sharing
     * the JVM still get a single server.
     */
    @BeforeClass
    public static void startOEmbedStandIn() throws Exception {
        OEmbedServer.start();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preferences through which LoadYoutube and the player pass on the current video and
     * playlist.
     */
    static SharedPreferences playing() {
        return app().getSharedPreferences("PlayingSong", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the service created right after sees the id.
     */
    static void storeVideo(String id) {
        playing().edit().putString("playingID", id).putBoolean("isPlaylist", false).commit();
    }

    /**
     * The views added through the WindowManager, in the order they were added, so the last one is
     * the newest overlay.
     */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Lets the notification fetches queued so far finish and deliver their results. */
    static void finishFetches() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The fetches deliver their results through the main thread, so the looper is idled after
        // the latch opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String notifiedTitle(TubeService service) {
        // Null when the service never went to the foreground, as with a video the oEmbed server
        // does not know.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    static String playerPage(View player) {
        // The HTML last given to loadDataWithBaseURL on the player's WebView; comparing it shows
        // which video the player embeds.
        return shadowOf((WebView) player.findViewById(R.id.tray_opener)).getLastLoadDataWithBaseURL().data;
    }

    private void start() {
        // Only onCreate runs; onStartCommand is delivered later by hand where a test needs it.
        controller = Robolectric.buildService(TubeService.class).create();
        service = controller.get();
        player = windows().get(windows().size() - 1);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) player.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time are both 0 and no meta keys are set; recycle hands the event back to
        // the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Always one move between down and up; a 20-pixel drag still counts as a tap, while 31 pixels
     * already moves the window.
     */
    private static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    private void tap(int id) {
        drag(player.findViewById(id), 20, 20);
    }

    /**
     * The service's receiver runs on the main looper, so idling it makes the broadcast handled
     * before the assertions.
     */
    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayPlaysTheStoredVideoWithTheBridge() {
        storeVideo("dQw4w9WgXcQ");
        app().getSharedPreferences("SettingsOfApp", Context.MODE_PRIVATE).edit().putString("videoQuality", "hd720").commit();
        start();

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Width is the screen width divided by 1.5 and cut to an int, height half the screen
        // width; a 320-pixel screen gives 213 by 160.
        assertEquals((int) (screenWidth / 1.5), window().width);
        assertEquals(screenWidth / 2, window().height);
        // The stored videoQuality hd720 ends up in the embed URL as vq=hd720.
        assertTrue(playerPage(player).contains("src=https://www.youtube.com/embed/dQw4w9WgXcQ?vq=hd720&enablejsapi=1 "));
        // The page's JavaScript reaches the service through a WebHelper registered as Application;
        // its state calls are logged under the ChangeState tag.
        WebHelper bridge = (WebHelper) shadowOf((WebView) player.findViewById(R.id.tray_opener)).getJavascriptInterface("Application");
        bridge.setPlayerState(1);
        assertEquals("set to playing", ShadowLog.getLogsForTag("ChangeState").get(0).msg);
    }

    @Test
    public void bridgeNamesEachPlayerState() {
        // Codes and names are paired by index; 4 is not a known state here, so it is logged with
        // an empty name.
        int[] codes = {-1, 0, 1, 2, 3, 5, 4};
        String[] names = {"unstarted", "ended", "playing", "paused", "buffering", "video cued", ""};
        for (int i = 0; i < codes.length; i++) {
            ShadowLog.clear();
            new WebHelper(app()).setPlayerState(codes[i]);
            // playerState is static and keeps the last code set, even across WebHelper objects.
            assertEquals(codes[i], WebHelper.playerState);
            assertEquals("set to " + names[i], ShadowLog.getLogsForTag("ChangeState").get(0).msg);
        }
    }

    @Test
    public void dragMovesTheWindowAndAShortReleaseIsATap() {
        start();
        int x = window().x, y = window().y, width = window().width;
        // Dragging the root moves the window by the finger's displacement, 150 and 80 here.
        drag(player, 150, 80);
        assertEquals(x + 150, window().x);
        assertEquals(y + 80, window().y);

        // A drag that starts on a button still moves the window, 150 plus 31 gives x + 181, and
        // leaves the width alone.
        drag(player.findViewById(R.id.imgmusic), 31, 0);
        assertEquals(x + 181, window().x);
        assertEquals(width, window().width);

        // The same button tapped instead of dragged switches to the small music window, 200 high.
        tap(R.id.imgmusic);
        assertEquals(200, window().height);
    }

    @Test
    public void buttonsSwitchPlayersAndFullScreenRefusesMoves() {
        start();
        int width = window().width, height = window().height;
        tap(R.id.imgmusic);
        assertEquals(200, window().height);
        // The music window is fixed at 355 by 200, with the option bar hidden and the music bar
        // shown.
        assertEquals(355, window().width);
        assertEquals(View.GONE, player.findViewById(R.id.options).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.music).getVisibility());

        tap(R.id.music);
        assertEquals(width, window().width);
        assertEquals(height, window().height);
        assertEquals(View.VISIBLE, player.findViewById(R.id.options).getVisibility());

        tap(R.id.imglock);
        assertEquals(View.VISIBLE, player.findViewById(R.id.imgmini).getVisibility());
        // In full screen the width becomes the screen height.
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, window().width);
        int x = window().x;
        // A drag in full screen does not move the window; a toast asks to leave full screen first.
        drag(player, 200, 0);
        assertEquals(x, window().x);
        assertEquals("Exit Full Screen To Move", ShadowToast.getTextOfLatestToast());

        tap(R.id.imgmini);
        assertEquals(width, window().width);
        drag(player, 200, 0);
        assertEquals(x + 200, window().x);

        tap(R.id.imggotoapp);
        Intent goToApp = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoadYoutube.class.getName(), goToApp.getComponent().getClassName());
        // The activity is started from the service's context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((goToApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tap(R.id.imgclose);
        // Close only stops the service; its window goes away in destroy, as the next two lines
        // show.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows().contains(player));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void handleResizesTheWindow() {
        start();
        int width = window().width, height = window().height;
        drag(player.findViewById(R.id.resize), 100, -40);
        // Width grows by the horizontal drag and height follows the vertical one, 100 and -40
        // here.
        assertEquals(width + 100, window().width);
        assertEquals(height - 40, window().height);
    }

    @Test
    public void handleOfASmallWindowMinimisesIt() {
        start();
        // On the default screen the window starts below 480 pixels high, so touching the handle
        // minimises it at once.
        assertTrue(window().height < 480);
        touch(player.findViewById(R.id.resize), MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals("Window is Minimised", ShadowToast.getTextOfLatestToast());
        assertEquals(200, window().height);
        assertEquals(View.VISIBLE, player.findViewById(R.id.music).getVisibility());
    }

    @Test
    public void linksInsideThePlayer() throws Exception {
        storeVideo("dQw4w9WgXcQ");
        start();
        finishFetches();
        WebView web = player.findViewById(R.id.tray_opener);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A watch link returns false yet the service stores the new id as a single video and
        // rebuilds the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.youtube.com/watch?v=abcdefghijk"));
        assertEquals("abcdefghijk", playing().getString("playingID", null));
        assertFalse(playing().getBoolean("isPlaylist", true));
        // No videoQuality is stored here, and this embed has no vq parameter at all.
        assertTrue(playerPage(player).contains("src=https://www.youtube.com/embed/abcdefghijk?enablejsapi=1 "));
        // Changing the video fetches its details again; Second Song is the title the oEmbed server
        // keeps for this id.
        finishFetches();
        assertEquals("Second Song", notifiedTitle(service));

        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLabc"));
        assertEquals("list=PLabc", playing().getString("PlayListID", null));
        // With a list parameter the embed URL gets listType=playlist and the list part before
        // enablejsapi.
        assertTrue(playerPage(player).contains("src=https://www.youtube.com/embed/dQw4w9WgXcQ?listType=playlist&list=PLabc&enablejsapi=1 "));

        String page = playerPage(player);
        // Embed links and links to other sites return true and leave the page alone; assertSame
        // shows the page was not loaded again.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/embed/abcdefghijk"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
        assertSame(page, playerPage(player));
    }

    @Test
    public void notificationShowsTheVideoAndItsCloseButtonStopsTheService() throws Exception {
        storeVideo("dQw4w9WgXcQ");
        start();
        finishFetches();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The RemoteViews are inflated into a real view so the texts and picture the notification
        // shows can be read.
        View shown = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Floating Test Song", ((TextView) shown.findViewById(R.id.notifTitle)).getText().toString());
        assertEquals("Test Channel", ((TextView) shown.findViewById(R.id.notifAuthor)).getText().toString());
        // The picture is the thumbnail the oEmbed server returns for this video.
        assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.notifIcon)).getDrawable()).getBitmap());

        // The close button's pending intent starts TubeService again; delivering that intent to
        // the running service makes it stop itself.
        shown.findViewById(R.id.notifClose).performClick();
        Intent close = shadowOf(app()).getNextStartedService();
        assertEquals(TubeService.class.getName(), close.getComponent().getClassName());
        controller.withIntent(close).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownVideoLeavesNoNotificationButStillPlays() throws Exception {
        storeVideo("unknownvid1");
        start();
        finishFetches();

        // The oEmbed server answers 404 for this id, so no notification is posted, but the player
        // page is built anyway.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(playerPage(player).contains("embed/unknownvid1?"));
    }

    @Test
    public void screenOffHoldsLocksAndMinimisesUntilScreenOnOrUnlock() {
        start();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // wifiLock is private, so it is read by reflection; wakeLock is reachable directly.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(service.wakeLock.isHeld());
        assertTrue(wifiLock.isHeld());
        // Screen-off also minimises the window to the 200-pixel music size.
        assertEquals(200, window().height);

        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(service.wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Unlocking releases the locks taken at screen-off, as screen-on does.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(service.wakeLock.isHeld());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Read again after this screen-off, so the checks below use the lock the service holds
        // now.
        wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        controller.destroy();
        assertFalse(service.wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
        // Destroy also unregisters the StateReceiver, so no broadcast reaches the stopped service.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof TubeService.StateReceiver));
    }

    @Test
    public void rotationResetsAWindowThatNoLongerFits() {
        start();
        tap(R.id.imglock);
        int fullWidth = window().width;

        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers only changes the configuration, so the service's callback is called
        // directly with it.
        service.onConfigurationChanged(app().getResources().getConfiguration());
        // The full-screen window is kept when the new orientation still fits it.
        assertEquals(fullWidth, window().width);

        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(app().getResources().getConfiguration());
        // Back in portrait the full-screen width no longer fits, so the window returns to its
        // start width of screen width over 1.5.
        assertEquals((int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5), window().width);
    }
}
