/*
 * Shows a floating overlay window whose WebView plays a YouTube embed, keeps the service in the
 * foreground with a notification for the current video, and lets the user drag, resize, shrink or
 * enlarge the window. The video ID, playlist ID and playlist flag live in the "PlayingSong"
 * preferences: onCreate reads them to build the first page and to start startActivityNotif, which
 * fetches oEmbed metadata and a thumbnail off the main thread and then posts the notification.
 * When the WebView meets a watch link, setBrowseData stores the new IDs, posts a new notification
 * and reloads the page. The touch listeners all change the one shared params object and the
 * isLocked flag. StateReceiver takes wake and Wi-Fi locks while the screen is off.
 */
package com.mirolin.floatingtube;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TubeService extends Service {

    private WindowManager windowManager;
    private Context mContext;
    TextView tv;

    /**
     * Root of the overlay, inflated from player_video. It is added to the window in
     * createyoutubeView and removed in onDestroy. After addView, its getLayoutParams() is the same
     * object as params, so size writes through either one reach the window on the next
     * updateViewLayout.
     */
    private RelativeLayout videoLoder;
    /**
     * WebView that hosts the player page. Its client sends watch links to setBrowseData instead of
     * letting them open.
     */
    private WebView tray_opener;

    /**
     * "PlayingSong" preferences, holding playingID, PlayListID and isPlaylist.
     */
    private SharedPreferences sharedPreferences;
    /**
     * "SettingsOfApp" preferences, read for videoQuality here and for minifloatsize in
     * setMusicPlayer.
     */
    private SharedPreferences settingPreference;
    /**
     * Writes to "PlayingSong". setBrowseData reads its commits straight back through
     * sharedPreferences, which works because commit writes synchronously.
     */
    SharedPreferences.Editor editor;

    StateReceiver mScreenStateReceiver;
    private AudioManager audio;
    private WifiManager wifiManager;

    /**
     * Serves three purposes: the value of the "CLOSEIT" extra, the request code of the close
     * PendingIntent, and the foreground notification ID below Android O.
     */
    private static final int PAUSE = 20;
    /**
     * The one LayoutParams instance shared by every touch listener. x and y give the window
     * position from the top-left corner, and width and height give its size.
     */
    private WindowManager.LayoutParams params;
    /**
     * True while the imglock full-screen landscape mode is on. Drags and resizes are refused while
     * it is set.
     */
    private Boolean isLocked = false;
    /**
     * Set to false by setMusicPlayer and to true by setVideoPlayer.
     */
    boolean isVideoPlayer;


    private RelativeLayout frame;


    /**
     * Makes the resize listener show its "Exit Full Screen" toast only once per gesture. It is
     * cleared on ACTION_UP.
     */
    Boolean toastMsg = false;
    long screenHeight;

    /**
     * Created in startActivityNotif.onPostExecute before startMyOwnForeground runs, and
     * startMyOwnForeground also sets its small icon.
     */
    Notification.Builder mBuilder;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    /**
     * On Android O and later, creates a silent channel whose ID is the package name and whose name
     * is "title-author". It then fills the custom widget layout with a close button, the
     * thumbnail, the author and the title, and calls startForeground with ID 2. Below O it does
     * nothing, because the caller uses startForeground(PAUSE, …) there. A missing "author_name" or
     * "title" key throws, the exception is printed, and the service does not become foreground.
     */
    private void startMyOwnForeground(JSONObject jsonResponse, Bitmap icon) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {


                String title="",author="";
                author=jsonResponse.getString("author_name");
                title=jsonResponse.getString("title");
                // A fixed channel ID means every track reuses one channel, and only the channel's
                // display name follows the current video.
                String NOTIFICATION_CHANNEL_ID = getPackageName();

                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title + "-" + author, NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.widget);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setSmallIcon(R.drawable.logo);
            else
                mBuilder.setSmallIcon(R.drawable.logo);

            // Tapping the close button sends this intent back to the service. onStartCommand sees
            // CLOSEIT equal to PAUSE and stops the service.
            Intent closeIntent = new Intent(getApplicationContext(), TubeService.class);
            closeIntent.putExtra("CLOSEIT", PAUSE);
            // Close dialog listener
            mRemoteViews.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(getApplicationContext(), PAUSE, closeIntent, 0));
            mRemoteViews.setImageViewBitmap(R.id.notifIcon, icon);
            mRemoteViews.setTextViewText(R.id.notifAuthor, author);
            mRemoteViews.setTextViewText(R.id.notifTitle, title);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContent(mRemoteViews)
                        .setPriority(NotificationManager.IMPORTANCE_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                // The foreground ID here is 2, while pre-O devices use PAUSE (20) in
                // onPostExecute.
                startForeground(2, notification);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().getInt("CLOSEIT") == PAUSE){
                    stopSelf();
                }
            }
        }
        return START_NOT_STICKY;
    }


    /**
     * Takes an oEmbed URL as args[0]. It downloads the JSON and the thumbnail in the background
     * and builds the notification on the main thread. onCreate and setBrowseData each start a new
     * instance, so every video change posts the foreground notification again.
     */
    private class startActivityNotif extends AsyncTask<String, String, String> {

        Bitmap icon;
        /**
         * Thumbnail stream. It is kept as a field only so it can be closed after decoding.
         */
        InputStream in;

        /**
         * Returns the whole response body, with a newline after each line, or null after a
         * malformed URL or an I/O error. The thumbnail is fetched here as well, because network
         * access on the main thread is refused. icon stays null when the JSON is invalid or has no
         * thumbnail_url.
         */
        protected String doInBackground(String... args) {

            URL url;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                url = new URL(args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine = "";
                StringBuffer response = new StringBuffer();
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine + "\n");
                    Log.d("Response: ", "> " + inputLine);
                }
                String res=response.toString();
                // An empty body skips the thumbnail fetch, and onPostExecute then ignores the
                // empty result.
                if (res != null && !res.equals("") && !res.isEmpty()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(res);
                        // getString throws JSONException for a missing key. That is caught below,
                        // and the body is still returned without an icon.
                        String thumbnailUrl = jsonResponse.getString("thumbnail_url");
                        url = new URL(thumbnailUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        in = connection.getInputStream();
                        // decodeStream gives null when the bytes are not an image, which leaves
                        // the notification without a picture.
                        icon = BitmapFactory.decodeStream(in);
                        in.close();
                        connection.disconnect();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return response.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after one of the caught exceptions, once the finally block has closed
            // the connection and the reader.
            return null;
        }

        /**
         * Runs on the main thread. A null or empty result posts nothing. Any JSON or notification
         * failure is printed and swallowed, and the service keeps its previous foreground state.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("") && !result.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    String author = jsonResponse.getString("author_name");
                    String title = jsonResponse.getString("title");
                    RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.widget);
                    // This builder and the RemoteViews filled below are what pre-O devices show.
                    // On O and later, startMyOwnForeground builds its own views from the same JSON
                    // and icon.
                    mBuilder = new Notification.Builder(mContext).setContent(mRemoteViews);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        mBuilder.setSmallIcon(R.drawable.logo);
                    else
                        mBuilder.setSmallIcon(R.drawable.logo);

                    Intent closeIntent = new Intent(getApplicationContext(), TubeService.class);
                    closeIntent.putExtra("CLOSEIT", PAUSE);
                    // Close dialog listener
                    mRemoteViews.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(getApplicationContext(), PAUSE, closeIntent, 0));
                    mRemoteViews.setImageViewBitmap(R.id.notifIcon, icon);
                    mRemoteViews.setTextViewText(R.id.notifAuthor, author);
                    mRemoteViews.setTextViewText(R.id.notifTitle, title);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startMyOwnForeground(jsonResponse, icon);
                    else
                        startForeground(PAUSE, mBuilder.build());


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Both prefs are loaded first, because the oEmbed request and createyoutubeView read
     * playingID, with a fixed default ID when none is stored. The screen receiver is registered
     * last, once the overlay it resizes exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        sharedPreferences = getSharedPreferences("PlayingSong", MODE_PRIVATE);
        settingPreference = getSharedPreferences("SettingsOfApp", MODE_PRIVATE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        editor = getSharedPreferences("PlayingSong", MODE_PRIVATE).edit();

        // The stored ID is concatenated into the query without URL encoding.
        new startActivityNotif().execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" + sharedPreferences.getString("playingID", "P35eS__LG8g") + "&format=json");

        createyoutubeView();

        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);

        mScreenStateReceiver = new StateReceiver();
        // Screen on and off broadcasts reach only receivers registered at runtime, so this dynamic
        // registration is required. onDestroy unregisters it.
        registerReceiver(mScreenStateReceiver, theFilter);
    }



    @Override
    public void onDestroy() {
        // Tears down in order: the overlay window, then the WebView, then the receiver, then any
        // locks still held because the screen was off.
        super.onDestroy();
        if (videoLoder != null)
            windowManager.removeView(videoLoder);

        if (tray_opener != null) {
            // Installing a plain client first stops the interception callbacks from calling
            // setBrowseData while the WebView is torn down.
            tray_opener.setWebViewClient(new WebViewClient());
            tray_opener.loadUrl("");
            tray_opener.stopLoading();
            tray_opener.destroy();
        }

        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
        }
        // The locks are normally released by StateReceiver. This covers a stop that happens while
        // the screen is still off.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i("wakeLock", "wakeLock Release");
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            Log.i("wifiLock", "wifiLock Release");
        }
    }


    /**
     * Builds the overlay, configures the WebView and loads the player page. It then adds the view
     * to the window, sizes it and attaches the touch listeners. addView must come before the size
     * writes through videoLoder.getLayoutParams(), because addView makes those the same object as
     * params.
     */
    private void createyoutubeView() {

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        int LAYOUT_FLAG;
        // Android O and later only allow TYPE_APPLICATION_OVERLAY for app overlays. Older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        videoLoder = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.player_video, null);
        videoLoder.setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));


        // NOT_FOCUSABLE lets key and input-method events go to the app underneath. NOT_TOUCH_MODAL
        // passes touches outside the window through to the screen below.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                PixelFormat.TRANSLUCENT);


        frame=videoLoder.findViewById(R.id.frame);
        frame.setVisibility(View.INVISIBLE);

        tray_opener = videoLoder.findViewById(R.id.tray_opener);

        tray_opener.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("URL override", url + " is loading");
                // Embed URLs are blocked so the player page stays in place. Any other URL goes to
                // setBrowseData, which returns false only for a watch link it has taken over, and
                // true, which blocks the navigation, for everything else.
                if (url.contains("embed")) {
                    return true;
                } else {
                    return setBrowseData(url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.w("onLoad URL", url);
                setBrowseData(url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.w("URL onPageFinished", url + " is loading");
                super.onPageFinished(view, url);
                // After each page load, clicks the first large play button in the page. If there
                // is no such element, the script fails inside the page only.
                String url_load = "javascript:(function() { document.getElementsByClassName('ytp-large-play-button ytp-button')[0].click(); })()";
                tray_opener.loadUrl(url_load);
            }
        });

        tray_opener.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        tray_opener.setWebChromeClient(new WebChromeClient());
        tray_opener.getSettings().setJavaScriptEnabled(true);
        // Allows playback without a user gesture, which the page's onPlayerReady relies on when it
        // calls playVideo.
        tray_opener.getSettings().setMediaPlaybackRequiresUserGesture(false);
        tray_opener.getSettings().setAppCacheEnabled(true);
        // Exposes WebHelper to the page as "Application". onPlayerStateChange calls it with each
        // player state number.
        tray_opener.addJavascriptInterface(new WebHelper(getApplicationContext()), "Application");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            tray_opener.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            tray_opener.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        String path=null;

        // PlayListID is appended directly after "&", so it must be a full "list=…" query pair, as
        // the default value shows.
        if (sharedPreferences.getBoolean("isPlaylist", false)) {
            path = "https://www.youtube.com/embed/" + sharedPreferences.getString("playingID", "P35eS__LG8g") +
                    "?vq="+settingPreference.getString("videoQuality","default")+
                    "&listType=playlist&" +
                    sharedPreferences.getString("PlayListID", "list=PL2E2FA6F41120FD6D") +
                    "&enablejsapi=1";
        } else {
            path = "https://www.youtube.com/embed/" + sharedPreferences.getString("playingID", "P35eS__LG8g") +
                    "?vq="+settingPreference.getString("videoQuality","default")+
                    "&enablejsapi=1";
        }

        // The page wraps the embed in an iframe and loads the iframe API script. When the API is
        // ready, it attaches YT.Player to that iframe, starts playback and forwards each state
        // change to Application.setPlayerState.
        tray_opener.loadDataWithBaseURL("https://www.youtube.com/player_api", "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "</head>\n" +
                "<body>\n" +
                "<style>body { margin:0; }</style>\n"+
                "<iframe id=\"mainIframe\"  style=\"position: absolute; height: 100%; border: none\" width=\"100%\" height=\"100%\" src=" + path + " frameborder=\"0\" allowfullscreen></iframe>\n" +
                "</body>\n" +
                "<script type=\"text/javascript\">\n" +
                "  var tag = document.createElement('script');\n" +
                "  tag.id = 'iframe-demo';\n" +
                "  tag.src = 'https://www.youtube.com/iframe_api';\n" +
                "  var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                "  firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                "  var player;\n" +
                "  function onYouTubeIframeAPIReady() {\n" +
                "    player = new YT.Player('mainIframe', {\n" +
                "        events: {\n" +
                "          'onReady': onPlayerReady,\n" +
                "          'onStateChange': onPlayerStateChange\n" +
                "        }\n" +
                "    });\n" +
                "  }\n" +
                "  function onPlayerReady(event) {\n" +
                "    player.playVideo();\n" +
                "  }\n" +
                " \n"+
                "  function onPlayerStateChange(event) {\n" +
                "    alert(event.data);\n" +
                "    Application.setPlayerState(event.data);\n" +
                "  }\n" +
                "</script>"+
                "</html>\n" , "text/html", null,    null);
        // Top-left gravity makes params.x and params.y plain offsets from the screen corner, so
        // MovingView can add drag deltas to them directly.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.windowAnimations = android.R.style.Animation_Translucent;
        windowManager.addView(videoLoder, params);


        // On a 1080-px-wide display this gives a 720 by 540 window, a 4:3 shape that
        // setVideoPlayer restores later.
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        int height = Resources.getSystem().getDisplayMetrics().widthPixels / 2;

        videoLoder.getLayoutParams().width = width;
        videoLoder.getLayoutParams().height = height;

        if (height < width) {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        } else {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        }
        videoLoder.findViewById(R.id.options).setBackgroundResource(R.drawable.border);
        windowManager.updateViewLayout(videoLoder, params);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }

        try {

            // Each button gets its own MovingView. Dragging on any of them moves the window, while
            // a short tap runs that button's action, chosen by view ID.
            videoLoder.findViewById(R.id.imggotoapp).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.music).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imglock).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imgmusic).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imgmini).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imgclose).setOnTouchListener(new MovingView());
            // Resizes the window by adding the finger's travel since ACTION_DOWN to the size
            // recorded then.
            videoLoder.findViewById(R.id.resize).setOnTouchListener(new View.OnTouchListener() {
                float initialX;
                float initialY;
                float initialTouchX;
                float initialTouchY;
                int tempX;
                int tempY;

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Checked on every event. On a 720-px-wide display the start size is 480 by
                    // 360, and 360 is below 480, so the first touch switches to the mini player
                    // instead of resizing. On a 1080-px display, 720 by 540 passes the check.
                    if (videoLoder.getLayoutParams().height < 480 || videoLoder.getLayoutParams().width < 270) {
                        Toast.makeText(mContext, "Window is Minimised", Toast.LENGTH_SHORT).show();
                        setMusicPlayer();
                        return false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            //remember the initial size.
                            initialX = params.width;
                            initialY = params.height;
                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            Log.w("init touch", "X=" + initialTouchX + " Y=" + initialTouchY);
                            Log.w("init height", "X=" + initialX + " Y=" + initialY);
                            return true;
                        case MotionEvent.ACTION_UP:
                            toastMsg = false;
                            windowManager.updateViewLayout(videoLoder, params);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (isLocked) {
                                if (!toastMsg) {
                                    toastMsg = true;
                                    Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                            //Calculate the new width and height of the view.
                            params.width = (int) (initialX + (int) (event.getRawX() - initialTouchX));
                            params.height = (int) (initialY + (int) (event.getRawY() - initialTouchY));

                            Log.w("init touch", "X=" + event.getRawX() + " Y=" + event.getRawY());
                            Log.w("height", "X=" + params.width + " Y=" + params.height);

                            videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;

                            windowManager.updateViewLayout(videoLoder, params);

                            return true;
                    }
                    return false;
                }
            });

            // The root also gets a MovingView, so a drag anywhere on the window moves it.
            videoLoder.setOnTouchListener(new MovingView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true, which blocks the load, for anything that is not a watch URL with "v=", and for
     * watch URLs of 150 characters or more. For an accepted URL, it stores the IDs, posts a new
     * notification, reloads the player page and returns false. Unlike createyoutubeView, this page
     * has no vq quality parameter.
     */
    private boolean setBrowseData(String url) {
        if (url.contains("youtube.com/watch") && url.contains("v=")) {
            if (url.length() < 150) {
                String idList = null, ID = null;
                // The video ID is extracted inside this branch only when the URL mentions a list.
                // Each ID first goes through the LoadYoutube extract method, with the getXfromURL
                // method as the fallback when that gives null.
                if (url.contains("list")) {
                    idList = LoadYoutube.extractPlayList(url);
                    Log.w("idList", "Reg=" + idList);
                    if (idList == null) {
                        idList = LoadYoutube.getListIDfromURL(url);
                    }
                    ID = LoadYoutube.extractYTId(url);
                    Log.w("IDBy", "Reg=" + ID);
                    if (ID == null) {
                        ID = LoadYoutube.getIDfromURL(url);
                    }
                }
                // If the URL mentioned "list" but no playlist ID was found, the else branch
                // extracts the video ID again and stores the video as a single item.
                if (idList != null) {
                    editor.putString("playingID", ID);
                    editor.putString("PlayListID", idList);
                    editor.putBoolean("isPlaylist", true);
                    Log.w("DATA", "playID=" + ID + "\nPlaylistID" + idList);
                    // commit is synchronous, so the reads of sharedPreferences below already see
                    // the new ID and flag.
                    editor.commit();

                } else {
                    ID = LoadYoutube.extractYTId(url);
                    Log.w("IDBy", "Reg=" + ID);
                    if (ID == null) {
                        ID = LoadYoutube.getIDfromURL(url);
                    }
                    editor.putString("playingID", ID);
                    editor.putBoolean("isPlaylist", false);
                    editor.commit();

                }

                // Refreshes the notification title, author and thumbnail for the newly stored
                // video.
                new startActivityNotif().execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" + sharedPreferences.getString("playingID", "P35eS__LG8g") + "&format=json");

                String embedUrl="";
                if (sharedPreferences.getBoolean("isPlaylist", false)) {

                    embedUrl = "https://www.youtube.com/embed/" + sharedPreferences.getString("playingID", "P35eS__LG8g") +
                            "?listType=playlist&" +
                            sharedPreferences.getString("PlayListID", "list=PL2E2FA6F41120FD6D") +
                            "&enablejsapi=1";
                } else {
                    embedUrl = "https://www.youtube.com/embed/" + sharedPreferences.getString("playingID", "P35eS__LG8g")
                            + "?enablejsapi=1";
                }
                tray_opener.loadDataWithBaseURL("https://www.youtube.com/player_api", "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "<style>body { margin:0; }</style>\n"+
                        "<iframe id=\"mainIframe\"  style=\"position: absolute; height: 100%; border: none\" width=\"100%\" height=\"100%\" src=" + embedUrl + " frameborder=\"0\" allowfullscreen></iframe>\n" +
                        "</body>\n" +
                        "<script type=\"text/javascript\">\n" +
                        "  var tag = document.createElement('script');\n" +
                        "  tag.id = 'iframe-demo';\n" +
                        "  tag.src = 'https://www.youtube.com/iframe_api';\n" +
                        "  var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                        "  firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                        "  var player;\n" +
                        "  function onYouTubeIframeAPIReady() {\n" +
                        "    player = new YT.Player('mainIframe', {\n" +
                        "        events: {\n" +
                        "          'onReady': onPlayerReady,\n" +
                        "          'onStateChange': onPlayerStateChange\n" +
                        "        }\n" +
                        "    });\n" +
                        "  }\n" +
                        "  function onPlayerReady(event) {\n" +
                        "    player.playVideo();\n" +
                        "  }\n" +
                        " \n"+
                        "  function onPlayerStateChange(event) {\n" +
                        "    alert(event.data);\n" +
                        "    Application.setPlayerState(event.data);\n" +
                        "  }\n" +
                        "</script>"+
                        "</html>\n", "text/html", null, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Shrinks the window to a 16:9 mini player of minifloatsize pixels in height. The default 200
     * gives 355 by 200, since 3200 / 9 is truncated. It also hides the options bar and resize
     * handle, shows the music view and clears isLocked.
     */
    private void setMusicPlayer() {
        int floatingSize = mContext.getSharedPreferences("SettingsOfApp", MODE_PRIVATE).getInt("minifloatsize", 200);
        isLocked = false;
        videoLoder.getLayoutParams().height = floatingSize;
        videoLoder.getLayoutParams().width = (floatingSize * 16) / 9;
        videoLoder.findViewById(R.id.options).setVisibility(View.GONE);
        videoLoder.findViewById(R.id.resize).setVisibility(View.GONE);
        videoLoder.findViewById(R.id.music).setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(videoLoder, params);
        // Disabling the handle keeps it from resizing while it is hidden.
        videoLoder.findViewById(R.id.resize).setEnabled(false);
        isVideoPlayer = false;
    }

    /**
     * Restores the start size from createyoutubeView, which is two thirds by one half of the
     * display width, and shows the options bar and resize handle again.
     */
    private void setVideoPlayer() {
        int height = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        videoLoder.getLayoutParams().width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        videoLoder.getLayoutParams().height = height;
        videoLoder.findViewById(R.id.options).setVisibility(View.VISIBLE);
        videoLoder.findViewById(R.id.resize).setVisibility(View.VISIBLE);
        videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        videoLoder.findViewById(R.id.music).setVisibility(View.GONE);
        windowManager.updateViewLayout(videoLoder, params);
        videoLoder.findViewById(R.id.resize).setEnabled(true);
        isVideoPlayer = true;
    }


    /**
     * After any rotation, the window goes back to the video size only if it no longer fits inside
     * the new display. For example, a 2340-px-wide full-screen window no longer fits a 1080-px
     * portrait width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoLoder.getLayoutParams().width > Resources.getSystem().getDisplayMetrics().widthPixels || videoLoder.getLayoutParams().height > Resources.getSystem().getDisplayMetrics().heightPixels)
                setVideoPlayer();
        } else if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            if (videoLoder.getLayoutParams().width > Resources.getSystem().getDisplayMetrics().widthPixels || videoLoder.getLayoutParams().height > Resources.getSystem().getDisplayMetrics().heightPixels)
                setVideoPlayer();
        }
    }

    /**
     * When the screen turns off, acquires a partial wake lock and a full Wi-Fi lock and switches
     * to the mini player. When the user unlocks or the screen turns on, releases whichever locks
     * are held.
     */
    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.i("wakelock", "Wakelock Release");
                }
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                    Log.i("wifiLock", "wifiLock Release");
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // keep playback alive while the screen is off
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Both lock tags use the package name, so the locks can be told apart in system
                // diagnostics.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.mirolin.floatingtube" + ":MyWakelockTag");
                wakeLock.acquire();
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.mirolin.floatingtube" + ":MyWifiTag");
                wifiLock.acquire();
                Log.i("wakelock", "Wakelock Start");
                // Shrinks the window so that only the small player is left when the screen comes
                // back.
                setMusicPlayer();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.i("wakelock", "Wakelock Release");
                }
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                    Log.i("wifiLock", "wifiLock Release");
                }
            }
        }
    }

    /**
     * Held only from a screen-off broadcast until screen-on, user-present or onDestroy. Each
     * screen-off replaces both lock fields with new lock objects.
     */
    public PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Looks up the platform "status_bar_height" dimension by name. It returns 0 when the resource
     * is missing, and full-screen mode then uses the whole short side.
     */
    public int getStatusBarHeight() {

        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A drag moves the window by the finger's travel. A release within 30 px of the press counts
     * as a tap and runs the action for the touched view's ID. All instances share params, isLocked
     * and videoLoder with the resize listener.
     */
    public class MovingView implements View.OnTouchListener {


        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private float zoomX;
        private float zoomY;
        private float initialX2;
        private float initialY2;
        WindowManager.LayoutParams paramsT = params;
        int mode = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    //remember the initial position.
                    initialX = params.x;
                    initialY = params.y;
                    //get the touch location
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // a release farther than 30px from the press is a drag, not a click
                    if (initialTouchX + 30 < event.getRawX() || initialTouchX - 30 > event.getRawX() ||
                            initialTouchY + 30 < event.getRawY() || initialTouchY - 30 > event.getRawY()) {
                        // A drag release only shows a toast when locked. Either way it consumes
                        // the event, so no button action runs. For example, a press at (100,100)
                        // released at (125,90) is a tap, while a release at (140,100) is a drag.
                        if (isLocked) {
                            Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return true;
                    }

                    switch (v.getId()) {
                        case R.id.imgclose:
                            // Stopping the service runs onDestroy, which removes the overlay and
                            // releases the WebView and the locks.
                            stopSelf();
                            break;
                        case R.id.imgmusic:
                            setMusicPlayer();
                            break;

                        case R.id.imggotoapp:
                            setVideoPlayer();
                            isLocked = false;
                            // A start from a service needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP
                            // reuses the activity if it is already at the top.
                            Intent i = new Intent(TubeService.this, LoadYoutube.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            break;


                        case R.id.imglock:
                            // Enters full screen: forces the window to sensor landscape, hides the
                            // options bar, shows the minimise button and sizes the window to fill
                            // the display.
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            isLocked = true;
                            windowManager.updateViewLayout(videoLoder, params);



                            videoLoder.findViewById(R.id.options).setVisibility(View.GONE);
                            videoLoder.findViewById(R.id.imgmini).setVisibility(View.VISIBLE);


                            // The display metrics may still describe the portrait layout when this
                            // runs, so the longer side is always used as the width. For example,
                            // 1080 by 2340 with a 63-px status bar gives 2340 by 1017.
                            if (Resources.getSystem().getDisplayMetrics().heightPixels > Resources.getSystem().getDisplayMetrics().widthPixels) {
                                videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().heightPixels;
                                videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().widthPixels - getStatusBarHeight();
                            } else {
                                videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                                videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight();
                            }

                            windowManager.updateViewLayout(videoLoder, params);
                            break;

                        case R.id.music:
                            setVideoPlayer();
                            break;
                        // Leaves full screen: clears the lock, swaps the minimise button back for
                        // the options bar, and returns rotation to the user's setting before
                        // restoring the video size.
                        case R.id.imgmini:
                            isLocked = false;
                            videoLoder.findViewById(R.id.imgmini).setVisibility(View.GONE);
                            videoLoder.findViewById(R.id.options).setVisibility(View.VISIBLE);
                            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                            windowManager.updateViewLayout(videoLoder, params);
                            setVideoPlayer();
                            break;
                    }


                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored in full-screen mode, so the window stays pinned.
                    if (isLocked) {
                        return true;
                    }
                    Log.w("MOVE VIDEO", "X=" + params.x + " Y=" + params.y);

                    //Calculate the X and Y coordinates of the view.
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);

                    //Update the layout with new X & Y coordinate
                    windowManager.updateViewLayout(videoLoder, params);
                    return true;
            }
            return false;
        }
    }
}
