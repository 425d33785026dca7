/*
 * Hosts the mobile YouTube site in a WebView. When the page loads a watch URL, it pulls out the
 * video ID and any playlist ID, saves them in the "PlayingSong" preferences and starts
 * TubeService, showing an interstitial ad first if one is ready. On API 23+, onCreate checks the
 * overlay permission, and the site loads only once it is granted, either at once or later through
 * onActivityResult. TryToConnectToYouTube sets up the refresh gesture and the WebViewClient before
 * the first load. The static ID helpers try a regex first and fall back to substring parsing, and
 * the banner's visibility follows whether TubeService is running.
 */
package com.mirolin.floatingtube;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadYoutube extends AppCompatActivity {
    WebView youtubeView;
    final Context context = this;
    Button btnretry;

    int permissionCode;
    public int OVERLAY_PERMISSION_REQ_CODE = 12345;
    public int OVERLAY_PERMISSION_REQ_BACKTO_ACT_CODE = 23456;

    String VID, PID;
    /**
     * Built in TryToConnectToYouTube and reused by the WebViewClient to stop and start
     * TubeService, so it is null until the site has been loaded once.
     */
    Intent serviceIntent;
    ProgressDialog progressBar;

    public static int OVERLAY_PERMISSION_REQ = 1234;
    SharedPreferences settingPreference;

    ProgressBar progressBarLoading;
    private AdView mAdView;
    SharedPreferences preferences;
    /**
     * Editor for the private "PlayingSong" preferences, set in onCreate; onLoadResource writes
     * playingID, PlayListID and isPlaylist through it.
     */
    SharedPreferences.Editor editor;

    private SwipeRefreshLayout swipe_container;
    private InterstitialAd mInterstitialAd;
    private RelativeLayout adLayout;
    /**
     * Counts intercepted watch URLs; onLoadResource requests a fresh interstitial on every sixth
     * one and then resets it to 0.
     */
    private int adsTimesLoad = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_youtube);
        swipe_container = findViewById(R.id.swipe_container);
        youtubeView = findViewById(R.id.webview);
        progressBarLoading = findViewById(R.id.spin_kit);

        editor = getSharedPreferences("PlayingSong", MODE_PRIVATE).edit();

        adLayout = findViewById(R.id.adViewContainer);

        mAdView = findViewById(R.id.adView);
        // The banner is requested at once, but CheckServiceAndAds below may hide it straight away
        // if TubeService is already running.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        btnretry = findViewById(R.id.taptorefresh);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button is only shown by showNointernetDialog, so tapping it re-checks
                // connectivity and either rebuilds the WebView setup or shows the toast again.
                if (isNetworkAvailable()) {
                    btnretry.setVisibility(View.GONE);
                    TryToConnectToYouTube();
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    handler.postDelayed(runnable, 10000);

                } else {
                    showNointernetDialog();
                }
            }
        });
        /* check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                /* if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                /* request permission via start activity for result */
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            } else {
                LoadYoutubeWebsite();
            }
        } else {
            LoadYoutubeWebsite();
        }

        CheckServiceAndAds();


    }

    /**
     * Shows or hides both the banner container and the AdView, looking either view up again if its
     * field is null, so ads appear only while TubeService is not running; runs from onCreate and
     * onResume.
     */
    private void CheckServiceAndAds(){
        if (isMyServiceRunning(TubeService.class)) {
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }else{
                adLayout = findViewById(R.id.adViewContainer);
                if (adLayout != null) {
                    adLayout.setVisibility(View.GONE);
                }
            }
            if (mAdView != null) mAdView.setVisibility(View.GONE);
            else{
                mAdView = findViewById(R.id.adView);
                if (mAdView != null) mAdView.setVisibility(View.GONE);
            }
        } else {
            if (adLayout != null) {
                adLayout.setVisibility(View.VISIBLE);
            }else{
                adLayout = findViewById(R.id.adViewContainer);
                if (adLayout != null) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
            if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
            else{
                mAdView = findViewById(R.id.adView);
                if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
            }
        }

    }
    /**
     * Loads the site only when a network is active; otherwise it shows the toast and the retry
     * button, which calls TryToConnectToYouTube directly.
     */
    private void LoadYoutubeWebsite() {
        if (isNetworkAvailable()) {

            TryToConnectToYouTube();
        } else {
            showNointernetDialog();
        }

    }

    private void TryToConnectToYouTube() {
        // A pull-to-refresh reloads the current page only while it is on youtube.com, for example
        // after an error has left the view on about:blank; any other URL sends it back to the
        // mobile home page.
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (youtubeView.getUrl().contains("youtube.com")){
                    youtubeView.loadUrl(youtubeView.getUrl());
                }else{
                    youtubeView.loadUrl("https://m.youtube.com");
                }
            }
        });
        // Created before the client is attached, because onLoadResource uses it to stop and start
        // the service.
        serviceIntent = new Intent(LoadYoutube.this, TubeService.class);
        youtubeView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("shouldOverrideUrl", url + " is loading");
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                //Handle Error
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    progressBarLoading.setVisibility(View.GONE);

                    showNointernetDialog();
                    view.loadUrl("about:blank");
                }
                else if (request.isForMainFrame() && !request.getUrl().toString().contains("accounts.google.com"))
                {
                    progressBarLoading.setVisibility(View.GONE);

                    showNointernetDialog();
                    view.loadUrl("about:blank");

                }
            }


            // Every resource URL passes through here; only watch URLs carrying "v=" trigger a
            // hand-off to the service.
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.w("URL", url);
                String idPlaylist = null;
                String videoId = null;

                if (url.contains("youtube.com/watch") && url.contains("v=")) {
                    // Any running service is stopped first, so the start call below begins
                    // playback of the new IDs.
                    if (isMyServiceRunning(TubeService.class)) {
                        stopService(serviceIntent);
                    }
                    // Any occurrence of "list" counts as a playlist; the regex result comes first
                    // and getListIDfromURL is used only when the regex returns null.
                    if (url.contains("list")) {
                        //for playList
                        idPlaylist = extractPlayList(url);
                        Log.w("idList", "Reg=" + idPlaylist);
                        if (idPlaylist == null) idPlaylist = getListIDfromURL(url);
                        videoId = extractYTId(url);

                        Log.w("IDBy", "Reg=" + videoId);
                        if (videoId == null) videoId = getIDfromURL(url);
                        if (videoId == null) youtubeView.loadUrl("http://youtube.com");
                    }
                    // With no playlist ID, the video ID is extracted again and the playlist flag
                    // is cleared. commit() writes synchronously, so the values are stored before
                    // startService below runs.
                    if (idPlaylist == null) {
                        videoId = extractYTId(url);
                        Log.w("IDBy", "Reg=" + videoId);
                        if (videoId == null) videoId = getIDfromURL(url);
                        if (videoId == null) youtubeView.loadUrl("http://youtube.com");
                        editor.putString("playingID", videoId);
                        editor.putBoolean("isPlaylist", false);
                        editor.commit();
                    }else{
                        editor.putString("playingID", videoId);
                        editor.putString("PlayListID", idPlaylist);
                        editor.putBoolean("isPlaylist", true);
                        Log.w("DATA", "playID=" + videoId + "\nPlaylistID" + idPlaylist);
                        editor.commit();

                    }

                    // Going back leaves the WebView on the page the user came from instead of
                    // playing the video inside it.
                    youtubeView.goBack();
                    adsTimesLoad++;
                    // Example: after the sixth watch URL since the last reset, the counter reaches
                    // 6, a new ad is requested, and the counter drops back to 0.
                    if(adsTimesLoad == 6){
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        adsTimesLoad = 0;
                    }
                    Log.i("adsTimesLoad", "adstimeload:-" + adsTimesLoad);

                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                    }else{
                        adLayout = findViewById(R.id.adViewContainer);
                        if (adLayout != null) {
                            adLayout.setVisibility(View.GONE);
                        }
                    }

                    if (mAdView != null) mAdView.setVisibility(View.GONE);
                    else{
                        mAdView = findViewById(R.id.adView);
                        if (mAdView != null) mAdView.setVisibility(View.GONE);
                    }

                    // Each outcome ends in startService: at once when no ad is loaded, or from the
                    // listener when the shown ad closes or fails to load. The listener is set
                    // again on every watch URL.
                    if (mInterstitialAd != null) {
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {

                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                Log.i("Ads", "onAdFailedToLoad");
                                startService(serviceIntent);
                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdClosed() {
                                // Code to be executed when the interstitial ad is closed.
                                Log.i("Ads", "onAdClosed,adstimeload:-" + adsTimesLoad);
                                startService(serviceIntent);
                            }
                        });
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            startService(serviceIntent);
                        }
                    }else{
                        // If the field is null, a new interstitial is created and loaded for later
                        // use, and the service starts without waiting for it.
                        mInterstitialAd = new InterstitialAd(getApplicationContext());
                        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        startService(serviceIntent);

                    }
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading spinner stays up from page start until onPageFinished, or until an
                // error hides it.
                progressBarLoading.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.w("onPageFinished", url + " is loading");
                super.onPageFinished(view, url);
                progressBarLoading.setVisibility(View.GONE);
                // Stops the pull-to-refresh indicator that the refresh gesture started.
                if (swipe_container.isRefreshing()){
                    swipe_container.setRefreshing(false);
                }
            }
        });
        // JavaScript is enabled before the first load because the mobile site needs it to render
        // and play.
        youtubeView.getSettings().setJavaScriptEnabled(true);
        youtubeView.loadUrl("https://m.youtube.com/");
    }

    public static String getListIDfromURL(String url) {
        String strlist;
        // The slice starts at "list=" itself. For ".../watch?v=x&list=PLabc&index=2" this gives
        // "list=PLabc&index=2", so the returned value is "list=PLabc". Throws if the URL has no
        // "list=".
        String strpostlist = url.substring(url.indexOf("list="));
        try {
            // With no '&' after the list, indexOf returns -1 and substring(0, -1) throws.
            strlist = strpostlist.substring(0, strpostlist.indexOf("&"));
        } catch (StringIndexOutOfBoundsException e) {
            // no '&' after the list id: the list runs to the end of the URL
            strlist = strpostlist;
        }

        Log.w("LIST_ID", "is " + strlist);
        return strlist;
    }

    public static String getIDfromURL(String url) {
        String strID;
        // lastIndexOf means that when a URL holds several "v=" parameters, the last one is used.
        int indexId = url.lastIndexOf("v=");
        // "v=" plus an 11-character ID is 13 characters: for "...watch?v=abcdefghijk" the
        // substring is "v=abcdefghijk" and the result is "abcdefghijk". When the URL ends fewer
        // than 11 characters after "v=", the result is null.
        strID = url.substring(indexId, Math.min(indexId + 13, url.length()));
        Log.w("ID", "is " + strID);
        if (strID.length() == 13) {
            strID = strID.replace("v=", "");
        } else {
            strID = null;
        }

        return strID;
    }
    public static String extractYTId(String ytUrl) {
        String vId = null;
        // matches() needs the whole URL to fit the pattern. When it does not, the ID comes from
        // getIDfromURL and its fixed 11-character slice.
        String regex = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|watch\\?v%3D|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
        Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        } else {
            vId = getIDfromURL(ytUrl);
        }

        return vId;
    }

    public static String extractPlayList(String ytUrl) {

        String pId = null;
        // Returns null whenever the whole URL does not match; onLoadResource then falls back to
        // getListIDfromURL.
        Pattern pattern = Pattern.compile(
                "/(?:youtube\\.com.*(?:\\?|&)(?:list)=)((?!videoseries)[a-zA-Z0-9_]*)/g", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            pId = matcher.group(1);
        }
        return pId;
    }

    /**
     * Only a toast and the retry button are shown; no dialog is opened, despite the method name.
     */
    public void showNointernetDialog() {
        Toast.makeText(context, "No Internet Connection! Please Check Internet and Try again later.", Toast.LENGTH_LONG).show();
        btnretry.setVisibility(View.VISIBLE);
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available, so a load can start and
        // then fail in onReceivedError.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On API 23+, both branches do the same check. For other request codes,
        // needPermissionDialog does nothing, so a denial there leaves the page unloaded. Below 23,
        // no request code loads anything here.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    needPermissionDialog(requestCode);
                } else {
                    LoadYoutubeWebsite();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                needPermissionDialog(requestCode);
            } else {
                LoadYoutubeWebsite();
            }
        }

    }

    /**
     * The dialog can't be dismissed by tapping outside it. OK reopens the overlay settings, and
     * the result comes back through onActivityResult, so the loop repeats until the permission is
     * granted or Cancel is tapped. Cancel leaves the site unloaded.
     */
    private void needPermissionDialog(final int requestCode) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You need to grant the permission.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Compares fully qualified class names against the running-service list that ActivityManager
     * reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always opens the quit dialog and consumes the event, so it never navigates
        // back in the WebView history.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder quitDialog = new AlertDialog.Builder(
                        this);
                quitDialog.setTitle(Html.fromHtml("<font color='#000000'>Floating Tube</font>"));
                quitDialog.setMessage(Html.fromHtml("<font color='#000000'>Are You Sure You Want To Quit?</font>"));

                quitDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Killing the process ends the app outright, which also removes
                        // TubeService if it runs in this process.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        LoadYoutube.this.finish();
                    }
                });
                // Opens a store listing with ACTION_VIEW and leaves the quit dialog's choice to
                // the user on return.
                quitDialog.setNeutralButton("More App", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                                        startActivity(intent);
                                    }
                                });
                quitDialog.show();

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the service on each resume, so ads reappear once playback in TubeService has
        // stopped.
        CheckServiceAndAds();
    }
}
