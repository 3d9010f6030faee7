/*
 * Robolectric tests drive MainActivity and check what it does through shadows of its WebView, the
 * DownloadManager, the package manager and the intents it starts. Shared helpers: launch builds a
 * fresh, fully set-up activity, webView wraps its WebView in a shadow, and startDownload fires the
 * WebView's download listener so later assertions can read the enqueued request and the follow-up
 * broadcast. Each test works on its own newly launched activity, so registrations made before a
 * launch are what that activity sees.
 */
package com.eldelin.katebrowserinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APK_URL = "https://katemobile.ru/files/KateMobile.apk";

    /**
     * Uses the app's own launch intent, so the activity gets the same Intent as a home-screen
     * start; setup() moves it through creation to the resumed, visible state.
     */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void startShowsKateMobileSiteAndAdBanner() {
        MainActivity activity = launch();
        WebView view = activity.findViewById(R.id.webView);
        ShadowWebView wv = shadowOf(view);
        assertTrue(wv.getLastLoadDataWithBaseURL().data.contains("Загрузка контента"));
        assertEquals("https://katemobile.ru/", wv.getLastLoadedUrl());
        // Both URLs are reported as handled, but differently: a same-site link is loaded into the
        // WebView itself, so the last loaded URL changes to it.
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(view, "https://katemobile.ru/faq"));
        assertEquals("https://katemobile.ru/faq", wv.getLastLoadedUrl());
        // The APK link leaves the last loaded URL unchanged and is sent out as a started activity
        // Intent whose data is that URL.
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/app.apk"));
        assertEquals("https://katemobile.ru/faq", wv.getLastLoadedUrl());
        assertEquals("http://example.com/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void kateMobileButtonShownWhenInstalledAndStartsIt() {
        // With no launchable activity registered yet, the button is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, launch().findViewById(R.id.brun).getVisibility());

        ComponentName kate = new ComponentName("com.perm.kate", "com.perm.kate.MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An activity plus a MAIN/LAUNCHER filter makes that package launchable; a second launch
        // is needed because the first activity was set up before this registration.
        pm.addActivityIfNotPresent(kate);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(kate, filter);
        MainActivity activity = launch();
        View brun = activity.findViewById(R.id.brun);
        assertEquals(View.VISIBLE, brun.getVisibility());
        brun.performClick();
        assertEquals(kate, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    static MainActivity startDownload() {
        MainActivity activity = launch();
        // Empty user agent and content disposition and zero content length; only the URL and the
        // APK MIME type carry data.
        webView(activity).getDownloadListener().onDownloadStart(APK_URL, "", "", "application/vnd.android.package-archive", 0);
        return activity;
    }

    @Test
    public void downloadLinkEnqueuesApkIntoDownloadFolder() {
        MainActivity activity = startDownload();
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/KateMobile.apk"));
        // A second URL with a query string and an empty MIME type still ends up as the same stored
        // file name, and it is enqueued as a separate request at index 1.
        webView(activity).getDownloadListener().onDownloadStart(APK_URL + "?v=2", "", "", "", 0);
        assertTrue(shadowOf(dm.getRequest(1)).getDestination().getPath().endsWith("/Download/KateMobile.apk"));
        assertTrue(webView(activity).getLastLoadDataWithBaseURL().data.contains("Выполняется загрузка Kate Mobile"));
    }

    @Test
    public void downloadCompleteOpensApkForInstall() {
        MainActivity activity = startDownload();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The completion broadcast is delivered on the main looper; idling runs it before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView(activity).getLastLoadDataWithBaseURL().data.contains("Загрузка завершена"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("/Download/KateMobile.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void filenameSplitsPathNameAndExtension() {
        // Not set up: an instance is needed only as the outer object for the inner Filename class.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Splitting the APK URL at its last '/' gives the path ending in "/files" and
        // "KateMobile.apk", which the '.' then splits into name "KateMobile" and extension "apk".
        MainActivity.Filename apk = activity.new Filename(APK_URL, '/', '.');
        assertEquals("KateMobile", apk.filename());
        assertEquals("apk", apk.extension());
        assertEquals("https://katemobile.ru/files", apk.path());
        // With no '.' after the last '/', the extension is empty and the whole last segment is the
        // name.
        MainActivity.Filename bare = activity.new Filename("https://katemobile.ru/files/KateMobile", '/', '.');
        assertEquals("KateMobile", bare.filename());
        assertEquals("", bare.extension());
        // The two-argument form takes no extension separator, and here the extension also comes
        // out empty.
        MainActivity.Filename plain = activity.new Filename("/sdcard/Download/KateMobile", '/');
        assertEquals("KateMobile", plain.filename());
        assertEquals("", plain.extension());
        assertEquals("/sdcard/Download", plain.path());
    }
}
