/*
 * Shows the Kate Mobile website in a WebView, downloads the file the page offers, and opens it
 * with an ACTION_VIEW intent when the download finishes. The download listener saves the file's
 * base name and extension in shared fields. The completion receiver later reads those fields to
 * rebuild the saved file's path and pick a MIME type, so it depends on the listener having run
 * first. A button launches the installed app, but it is only shown when a launchable activity for
 * that package is found at startup.
 */
package com.eldelin.katebrowserinstaller;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
    Handler hand;
    WebView wv;
    long fsize = 0;
    /**
     * Set by the download listener from the URL path and read later by the completion receiver.
     * They stay null until a download has started.
     */
    String dfilename, extension;
    Button brun;
    final int STATUS_LOAD=65022;
    final int END_LOAD=1036302;
    final int EN_WRITE_SDCARD=250606661;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        wv = findViewById(R.id.webView);

        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        // Wide viewport together with scale 1 makes the WebView open at its smallest zoom, so a
        // wide page fits the screen width.
        wv.getSettings().setUseWideViewPort(true);
        wv.setInitialScale(1);


        String mimeType = "text/html";
        String encoding = "UTF-8";
        String htmlContent = "<font  size=40> Загрузка контента...  <hr> <br> Приложение  Kate Moble  будет установлено из  из официального сайта katemobile.ru" +
                "                                                                                                                                                                                                                                " +
                "Если приложение не установилось - попробуйте зайти в настройки ->безопасность->пункт[неизвестные источники] - отметить галочкой и повторить установку <font></br>";
        // Placeholder message shown until the loadUrl call below replaces it with the live site.
        wv.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
        brun = findViewById(R.id.brun);
        // Visibility is decided once, in onCreate, so installing the app while this screen is open
        // does not reveal the button.
        if (isPackageInstalled(getApplicationContext(), "com.perm.kate")) {
            brun.setVisibility(brun.VISIBLE);
        } else {
            brun.setVisibility(brun.INVISIBLE);
        }
        brun.setOnClickListener(this);

        wv.loadUrl("https://katemobile.ru/");
        // Installed after loadUrl, so it governs link clicks and redirects but not this first
        // request.
        wv.setWebViewClient(new WebViewClientDemo());

        wv.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri source = Uri.parse(url);
                // For the path "/files/kate.apk", filename() returns "kate" and extension()
                // returns "apk". For "/dl/latest" they return "latest" and "".
                Filename downloadFile = new Filename(source.getPath(), '/', '.');
                dfilename = downloadFile.filename();
                extension = downloadFile.extension();
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(source);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle("Loading ... ")
                        .setDescription(" download file "+dfilename+"."+extension)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dfilename+"."+extension);
                dm.enqueue(request);
                String mimeType = "text/html";
                String encoding = "UTF-8";
                String htmlContent = "<font  size=40> Выполняется загрузка Kate Mobile ...<hr> <br>"
                        + "Приложение  Kate Moble  будет установлено из  из официального сайта katemobile.ru" +
                        "                                                                                                                                                                                                                                " +
                        "Если приложение не установилось - попробуйте зайти в настройки ->безопасность->пункт[неизвестные источники] - отметить галочкой и повторить установку <font></br>";
                wv.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
            }
        });

      // The filter matches any DownloadManager completion, not only the one enqueued here.
      MyDownloadCompleteReceiver br = new MyDownloadCompleteReceiver();
        registerReceiver(br, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));



        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    public class MyDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                String mimeType = "text/html";
                String encoding = "UTF-8";
                String htmlContent = "<font  size=40> Загрузка завершена <hr> <br>"
                        + "Если приложение не установилось - попробуйте зайти в настройки ->безопасность->пункт[неизвестные источники] - отметить галочкой и повторить установку <font>";
                wv.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
                Intent myIntent = new Intent(Intent.ACTION_VIEW);

                // The name is rebuilt from the shared fields rather than looked up by download id.
                // If a second download starts before the first one finishes, this opens the latest
                // name.
                File file = new File(Environment.getExternalStorageDirectory() + "/Download/"+dfilename+"."+extension);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // The MIME type comes from the extension alone, and is null when the extension is
                // empty or not known to MimeTypeMap.
                String type = mime.getMimeTypeFromExtension(extension);
                myIntent.setDataAndType(Uri.fromFile(file), type);
                startActivity(myIntent);

            }
        }
    }
    /**
     * Returns false when the package has no launch intent, or when no activity resolves that
     * intent with MATCH_DEFAULT_ONLY. Otherwise it returns true.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean found = true;
        PackageManager pm = context.getPackageManager();

        Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
        if (mainIntent == null) {
            found = false;
        } else {
            List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {

            } else {
                found = false;
            }
        }
        return found;
    }
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // An explicit component, so it fails if the app does not expose this exact activity name.
        intent.setClassName("com.perm.kate", "com.perm.kate.MainActivity");
        startActivity(intent);
    }
    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri link = Uri.parse(url);
            String host = link.getHost();
            // Exact host or a true subdomain stays in the WebView. "evilkatemobile.ru" fails both
            // tests and goes to an outside app, and so does a URL with no host.
            if ("katemobile.ru".equals(host) || (host != null && host.endsWith(".katemobile.ru")))
                view.loadUrl(url);
            else
                startActivity(new Intent(Intent.ACTION_VIEW, link));
            // Returning true tells the WebView not to load the URL itself, since both branches
            // already handled it.
            return true;
        }
    }

    /**
     * Splits a path string by the last path separator and the last extension separator. The
     * two-argument constructor uses '\0' to mean there is no extension separator.
     */
    public class Filename {
        private String fullPath;
        private char pathSeparator, extensionSeparator;
        public Filename(String str, char sep, char ext) {
            fullPath = str;
            pathSeparator = sep;
            extensionSeparator = ext;
        }
        public Filename(String str, char sep) {
            fullPath = str;
            pathSeparator = sep;
            extensionSeparator ='\0';
        }
        public String extension() {
            int dot = fullPath.lastIndexOf(extensionSeparator);
            // A dot that comes before the last separator belongs to a directory name. In that case
            // dot is set to the last index, so the result is an empty string.
            if(extensionSeparator == '\0' || dot < fullPath.lastIndexOf(pathSeparator))
                dot = fullPath.length()-1;
            return fullPath.substring(dot + 1);
        }
        public String filename() { // gets filename from full path
            int dot = fullPath.lastIndexOf(extensionSeparator);
            if(extensionSeparator == '\0')
                dot = fullPath.length()-1;
            int sep = fullPath.lastIndexOf(pathSeparator);
            // With no usable dot, the whole last path segment is returned. Otherwise the text
            // between the last separator and the dot is returned.
            return (extensionSeparator == '\0' || dot < sep) ? fullPath.substring(sep + 1) :
                    fullPath.substring(sep + 1, dot);
        }
        public String path() {
            int sep = fullPath.lastIndexOf(pathSeparator);
            // Everything before the last separator, without the separator itself. For
            // "/files/kate.apk" this is "/files".
            return fullPath.substring(0, sep);
        }
    }
}
