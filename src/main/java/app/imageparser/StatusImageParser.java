/*
 * Loads image search result pages in three hidden WebViews, pulls each rendered page's HTML back
 * through a JavaScript bridge, parses it with Jsoup and publishes the outcome on the default
 * EventBus. loadImageList fetches a grid of images plus filter labels, while loadImageDetail and
 * downloadImage fetch a page whose fragment selects one image and read its panel with related
 * tiles. Each WebView's client injects a script on page finish that calls the showSource of the
 * matching bridge class, and that method builds a ResultBundle or a failure event. Every page
 * start arms a 90 s timeout on a main-looper Handler, and finish or main-frame error callbacks
 * remove it. Flags, keys and caches set by one call are read later by these callbacks and bridges,
 * so they live in the single shared instance.
 */
package app.imageparser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririrel.statussaver.MApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

import app.model.ListLoadFailedEvent;
import app.model.ImageLabel;
import app.model.ImageResult;
import app.model.DetailLoadFailedEvent;
import app.model.DownloadFailedEvent;
import app.model.ResultBundle;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UserAgent;

/**
 * Single instance reached through getInstance. Each public load method owns one WebView and
 * returns at once; its results arrive later as EventBus posts from the bridge classes below.
 */
public class StatusImageParser {

    /**
     * Armed 90 s after each download page start. It reports failure only if the page is still
     * below full progress, and unlike the list timeout it clears no loading flag.
     */
    private Runnable downloadTimeout = new Runnable() {
        @Override
        public void run() {
            // If the page reached 100 by the time this runs, the timeout does nothing, so a late
            // timeout never reports a load that completed.
            if (downloadWebView != null && downloadWebView.getProgress() < 100) {
                downloadWebView.stopLoading();
                downloadWebView.clearCache(true);
                EventBus.getDefault().post(new DownloadFailedEvent());
            }
        }
    };
    /**
     * Scheduled with a 5 s delay by DownloadImageInterface when a parsed page lacks the detail
     * panel, and removed when a later parse finds it.
     */
    private Runnable downloadError = () -> {
        Logger.logError("StatusImgParser", "downloadError");
        EventBus.getDefault().post(new DownloadFailedEvent());
    };
    /**
     * The list timeout reports failure as a ListLoadFailedEvent carrying the current reloading flag.
     */
    private Runnable listTimeout = new Runnable() {
        @Override
        public void run() {
            // Also clears the app-wide imageListLoading flag, so the in-flight guard in
            // loadImageList lets the next request through after a timeout.
            if (listWebView != null && listWebView.getProgress() < 100) {
                listWebView.stopLoading();
                listWebView.clearCache(true);
                // Carries the queryChanged value of the request that failed, so receivers can tell
                // a reload failure from a plain load failure.
                ListLoadFailedEvent holder = new ListLoadFailedEvent(reloading);
                EventBus.getDefault().post(holder);
                MApp.getInstance().setImageListLoading(false);
            }
        }
    };
    /**
     * The detail timeout reports failure by posting a DetailLoadFailedEvent.
     */
    private Runnable detailTimeout = new Runnable() {
        @Override
        public void run() {
            // Same completion check as the other timeouts: a finished page is never reported as
            // failed.
            if (detailWebView != null && detailWebView.getProgress() < 100) {
                detailWebView.stopLoading();
                detailWebView.clearCache(true);
                EventBus.getDefault().post(new DetailLoadFailedEvent());
            }
        }
    };

    /**
     * Set true by each loadImageList call so the first page finish injects the HTML script;
     * ImageListInterface sets it back to true when a parsed page has no tiles, which lets the next
     * finish inject again.
     */
    private boolean firstPage = true;
    /**
     * The queryChanged argument of the latest loadImageList call, copied into every list
     * ResultBundle and ListLoadFailedEvent.
     */
    private boolean reloading = false;
    private boolean hasCache = false;
    /**
     * imageItems and tagList hold the default-list snapshot that loadImageList serves from memory;
     * they are appended to once, together with setting hasCache.
     */
    private List<ImageResult> imageItems = new ArrayList<>();
    private List<ImageLabel> tagList = new ArrayList<>();
    /**
     * Written from the bridge thread and handed out by getImageUrlCache, hence the synchronized
     * wrapper. It maps an image id to the first main-image src parsed for it.
     */
    private Map<String, String> imageUrlCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * searchKey is the id of the most recent loadImageDetail request; pageKey is copied from it
     * when a detail page finishes and is the key ImageDetailInterface writes under.
     */
    private String searchKey;
    private String pageKey;
    /**
     * True when the latest list request had no query and no label; only such a parse may fill the
     * in-memory cache.
     */
    private boolean defaultList;

    /**
     * Main-looper Handler that schedules every timeout and downloadError; release sets it to null.
     */
    private Handler mainHandler;
    /**
     * Each WebView is created on the first call of its load method and reused afterwards with its
     * client and bridge kept.
     */
    private WebView downloadWebView, listWebView, detailWebView;

    /**
     * Only SingletonHolder calls this, once, so mainHandler is always null here and a Handler
     * bound to the main looper is always created, whichever thread runs the initialization.
     */
    private StatusImageParser() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * The holder class is initialized on the first call, and JVM class initialization makes that
     * creation happen once even with concurrent callers.
     */
    public static StatusImageParser getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Builds a URL from the four inputs, points detailWebView at it and returns; the result comes
     * later from ImageDetailInterface as a ResultBundle with only selected set, or a
     * DetailLoadFailedEvent. synchronized keeps two calls from interleaving their writes of
     * searchKey and their loadUrl calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public synchronized void loadImageDetail(String actualQuery, String imgRc, String imgDii, ImageLabel imageLabel) {

        // Keys imageUrlCache by the id of the image the panel shows: imgDii when given, else
        // imgRc. Callers look the cache up by that data id.
        if (!StringUtils.isEmpty(imgDii)) {
            searchKey = imgDii;
        } else {
            searchKey = imgRc;
        }

        // URL rules: with no query the base search is used, otherwise "for" plus the query is
        // added; a label with an href replaces the whole path with that href, a label without one
        // adds a chips parameter built from its text; imgrc is always in the fragment and imgdii
        // only when given.
        String url;
        if (StringUtils.isEmpty(actualQuery)) {

            if (StringUtils.isEmpty(imgDii)) {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=%s", imgRc);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en&chips=q:whatsapp+status+quotes,g_1:%s&hl=en#imgrc=%s", imageLabel.getLabel().replace(" ", "+"), imgRc);
                    } else {
                        // The href is appended straight after the host with no separator, so it
                        // must start with "/"; in this branch the query is not used at all.
                        url = String.format("https://www.google.com%s#imgrc=%s", imageLabel.getLabelHref(), imgRc);
                    }
                }

            } else {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=%s&imgdii=%s", imgRc, imgDii);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en&chips=q:whatsapp+status+quotes,g_1:%s&hl=en#imgrc=%s&imgdii=%s", imageLabel.getLabel().replace(" ", "+"), imgRc, imgDii);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s&imgdii=%s", imageLabel.getLabelHref(), imgRc, imgDii);
                    }
                }

            }

        } else {

            // Only spaces are replaced. Example: actualQuery "good morning", imgRc "abc", no
            // imgDii and no label give
            // "...q=whatsapp+status+quotes+for+good+morning&tbm=isch&hl=en#imgrc=abc".
            String q = actualQuery.replace(" ", "+");
            if (StringUtils.isEmpty(imgDii)) {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en#imgrc=%s", q, imgRc);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+for+%s,g_1:%s&hl=en#imgrc=%s", q, q, imageLabel.getLabel().replace(" ", "+"), imgRc);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s", imageLabel.getLabelHref(), imgRc);
                    }
                }

            } else {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en#imgrc=%s&imgdii=%s", q, imgRc, imgDii);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+for+%s,g_1:%s&hl=en#imgrc=%s&imgdii=%s", q, q, imageLabel.getLabel().replace(" ", "+"), imgRc, imgDii);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s&imgdii=%s", imageLabel.getLabelHref(), imgRc, imgDii);
                    }
                }

            }

        }

        // Logger.logError is used for all trace output in this class, not only for errors.
        Logger.logError("StatusImgParser", "url: " + url);

        // On a first call the WebView is built and configured once; on later calls only its cache
        // is cleared before the new URL is loaded.
        if (detailWebView == null) {
            detailWebView = new WebView(MApp.getAppContext());
            WebSettings webSettings = detailWebView.getSettings();
            // JavaScript must be on both for the results page to render its tiles and for the
            // injected javascript: URL that sends the HTML to the bridge.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(false);
            webSettings.setNeedInitialFocus(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            // Together with clearCache on reuse, this makes every request fetch the page afresh
            // rather than reuse a stored copy.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            // The user agent string comes from UserAgent, so the page is served in the layout that
            // the class names in the bridges expect.
            webSettings.setUserAgentString(UserAgent.getUserAgent());

            detailWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Pushes the rendered HTML to ImageDetailInterface.showSource.
                    // JavascriptInterface methods run on a WebView background thread, not the main
                    // thread, which is why showSource is synchronized. The page is cached under the
                    // key of the request it finished for, even if a newer request has started.
                    pageKey = searchKey;
                    // The object name in this script must match the name passed to
                    // addJavascriptInterface below, or the call silently reaches nothing.
                    view.loadUrl("javascript:window.load_image_detail.showSource" +
                            "(document.getElementsByTagName('html')[0].innerHTML);");
                    super.onPageFinished(view, url);
                    Logger.logError("StatusImgParser", "onPageFinished: ");
                    if (mainHandler != null) {
                        // A finished page cancels every pending detail timeout, including ones
                        // armed by earlier page starts in the same load.
                        mainHandler.removeCallbacks(detailTimeout);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Logger.logError("StatusImgParser", "onPageStarted: ");
                    if (mainHandler != null) {
                        // Each page start, including navigations reloaded by
                        // shouldOverrideUrlLoading, queues another copy of the runnable; a single
                        // removeCallbacks removes all of them.
                        mainHandler.postDelayed(detailTimeout, 90000);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Logger.logError("StatusImgParser", "onReceivedError: ");
                    // An image or script of the page that fails to load does not fail the page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    // Only a main-frame failure reaches here; it cancels the timeout so the
                    // failure is not reported twice.
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(detailTimeout);
                        EventBus.getDefault().post(new DetailLoadFailedEvent());
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base WebViewClient implementation cancels the request, so the page does
                    // not load and failure is reported at once.
                    super.onReceivedSslError(view, handler, error);
                    Logger.logError("StatusImgParser", "onReceivedSslError: ");
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(detailTimeout);
                        EventBus.getDefault().post(new DetailLoadFailedEvent());
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loads the target URL in this same WebView and returns true, so navigation
                    // never leaves to an outside browser and the client callbacks keep running.
                    view.loadUrl(url);
                    Logger.logError("StatusImgParser", "shouldOverrideUrlLoading: ");
                    return true;
                }
            });
            // Exposes ImageDetailInterface to page scripts as window.load_image_detail.
            detailWebView.addJavascriptInterface(new ImageDetailInterface(), "load_image_detail");
        } else {
            detailWebView.clearCache(true);
        }

        // pageKey is not updated here but at page finish, so the cache key follows the request
        // whose page finished.
        detailWebView.loadUrl(url);
    }

    /**
     * Uses the same URL rules as loadImageDetail but its own WebView and bridge; it leaves
     * searchKey and imageUrlCache untouched, reports results as a ResultBundle with selected set
     * and failures as DownloadFailedEvent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public synchronized void downloadImage(String actualQuery, String imgRc, String imgDii, ImageLabel imageLabel) {

        String url;
        if (StringUtils.isEmpty(actualQuery)) {

            if (StringUtils.isEmpty(imgDii)) {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=%s", imgRc);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en&chips=q:whatsapp+status+quotes,g_1:%s&hl=en#imgrc=%s", imageLabel.getLabel().replace(" ", "+"), imgRc);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s", imageLabel.getLabelHref(), imgRc);
                    }
                }

            } else {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en#imgrc=%s&imgdii=%s", imgRc, imgDii);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en&chips=q:whatsapp+status+quotes,g_1:%s&hl=en#imgrc=%s&imgdii=%s", imageLabel.getLabel().replace(" ", "+"), imgRc, imgDii);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s&imgdii=%s", imageLabel.getLabelHref(), imgRc, imgDii);
                    }
                }

            }

        } else {

            String q = actualQuery.replace(" ", "+");
            if (StringUtils.isEmpty(imgDii)) {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en#imgrc=%s", q, imgRc);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+for+%s,g_1:%s&hl=en#imgrc=%s", q, q, imageLabel.getLabel().replace(" ", "+"), imgRc);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s", imageLabel.getLabelHref(), imgRc);
                    }
                }

            } else {

                if (imageLabel == null) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en#imgrc=%s&imgdii=%s", q, imgRc, imgDii);
                } else {
                    if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                        url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+for+%s,g_1:%s&hl=en#imgrc=%s&imgdii=%s", q, q, imageLabel.getLabel().replace(" ", "+"), imgRc, imgDii);
                    } else {
                        url = String.format("https://www.google.com%s#imgrc=%s&imgdii=%s", imageLabel.getLabelHref(), imgRc, imgDii);
                    }
                }

            }

        }

        Logger.logError("StatusImgParser", "url: " + url);

        // Unlike the detail WebView, a reused download WebView is first stopped and cleared of
        // form data, history, find matches, SSL choices and cache.
        if (downloadWebView == null) {
            downloadWebView = new WebView(MApp.getAppContext());
            WebSettings webSettings = downloadWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(false);
            webSettings.setNeedInitialFocus(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUserAgentString(UserAgent.getUserAgent());

            downloadWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Logger.logError("StatusImgParser", "onPageFinished: ");
                    // Sends the page HTML to DownloadImageInterface, registered below under the
                    // name "download_image".
                    view.loadUrl("javascript:window.download_image.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                    super.onPageFinished(view, url);
                    if (downloadTimeout != null) {
                        mainHandler.removeCallbacks(downloadTimeout);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Logger.logError("StatusImgParser", "onPageStarted: ");
                    // Every page start queues another 90 s timeout; removeCallbacks in the finish
                    // and error callbacks removes all queued copies.
                    mainHandler.postDelayed(downloadTimeout, 90000);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Logger.logError("StatusImgParser", "onReceivedError: ");
                    // An image or script of the page that fails to load does not fail the page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    // Subresource failures returned above; a main-frame failure posts
                    // DownloadFailedEvent and drops the pending timeout.
                    EventBus.getDefault().post(new DownloadFailedEvent());
                    if (downloadTimeout != null) {
                        mainHandler.removeCallbacks(downloadTimeout);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base implementation cancels the request, so the SSL failure ends the
                    // load and is reported straight away.
                    super.onReceivedSslError(view, handler, error);
                    Logger.logError("StatusImgParser", "onReceivedSslError: ");
                    EventBus.getDefault().post(new DownloadFailedEvent());
                    if (downloadTimeout != null) {
                        mainHandler.removeCallbacks(downloadTimeout);
                    }
                }

                // Keeps every navigation inside this WebView so its callbacks and bridge stay in
                // charge.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            downloadWebView.addJavascriptInterface(new DownloadImageInterface(), "download_image");
        } else {
            // Halts any previous request first so its page does not keep loading alongside the new
            // one.
            downloadWebView.stopLoading();
            downloadWebView.clearFormData();
            downloadWebView.clearHistory();
            downloadWebView.clearMatches();
            downloadWebView.clearSslPreferences();
            downloadWebView.clearCache(true);
        }

        downloadWebView.loadUrl(url);
    }

    /**
     * Not synchronized; concurrent calls are held off by the imageListLoading flag instead.
     * Results arrive as a ResultBundle with items and labels, failures as a ListLoadFailedEvent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadImageList(String actualQuery, ImageLabel imageLabel, boolean queryChanged) {

        // Acts as an in-flight guard. imageListLoading is set true after loadUrl below, and cleared by the
        // first page finish, by error callbacks, by the list timeout and by ImageListInterface, so
        // a call made while a list load is running is dropped.
        if (MApp.getInstance().isImageListLoading()) {
            return;
        }

        // The cached list is served only for the default query, with no label and no query change.
        // hasCache is set once, by the first successful parse of that list, and nothing shown here
        // clears it.
        if (!queryChanged && StringUtils.isEmpty(actualQuery) && imageLabel == null && hasCache) {
            // When hasCache is set but the stored list is empty, nothing is posted here and the
            // method falls through to a fresh network load.
            if (imageItems.size() > 0) {
                ResultBundle bundle = new ResultBundle();
                bundle.setItems(imageItems);
                bundle.setImages(tagList);
                bundle.setLoading(false);
                // Served from memory, so the bundle reports loading false whatever queryChanged
                // was.
                EventBus.getDefault().post(bundle);
                return;
            }
        }

        // Reset so the first page finish of this request pushes its HTML to the bridge.
        firstPage = true;
        // reloading and defaultList describe this request and are read later by the callbacks and
        // by ImageListInterface.
        reloading = queryChanged;
        defaultList = StringUtils.isEmpty(actualQuery) && imageLabel == null;

        // With a query and a label without href, the query is added without "for", unlike the
        // detail URLs. Example: query "love" and label "sad" give
        // "...q=whatsapp+status+quotes+love&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+love,g_1:sad&hl=en".
        String url;
        if (StringUtils.isEmpty(actualQuery)) {
            if (imageLabel == null) {
                url = "https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en";
            } else if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                url = String.format("https://www.google.com/search?q=whatsapp+status+quotes&tbm=isch&hl=en&chips=q:whatsapp+status+quotes,g_1:%s&hl=en", imageLabel.getLabel().replace(" ", "+"));
            } else {
                // A label's href replaces the whole path and query, so the href must start with
                // "/".
                url = String.format("https://www.google.com%s", imageLabel.getLabelHref());
            }
        } else {
            String q = actualQuery.replace(" ", "+");
            if (imageLabel == null) {
                url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+for+%s&tbm=isch&hl=en", q);
            } else {
                if (StringUtils.isEmpty(imageLabel.getLabelHref())) {
                    url = String.format("https://www.google.com/search?q=whatsapp+status+quotes+%s&tbm=isch&hl=en&chips=q:whatsapp+status+quotes+%s,g_1:%s&hl=en", q, q, imageLabel.getLabel().replace(" ", "+"));
                } else {
                    url = String.format("https://www.google.com%s", imageLabel.getLabelHref());
                }
            }
        }

        Logger.logError("StatusImgParser", "url: " + url);

        // The list WebView only turns on JavaScript and no-cache mode, so it keeps the default
        // user agent, unlike the other two.
        if (listWebView == null) {
            listWebView = new WebView(MApp.getAppContext());
            listWebView.getSettings().setJavaScriptEnabled(true);
            listWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            listWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Logger.logError("StatusImgParser", "onPageFinished: ");
                    // Only the first finished page pushes its HTML to the bridge. Later finishes
                    // come from navigations reloaded in shouldOverrideUrlLoading and only cancel
                    // the timeout. Every finish cancels it, so it cannot fire into a later load.
                    if (firstPage) {
                        // The loading flag is cleared as soon as the script is sent, before the
                        // bridge has parsed anything; the bridge clears it again when it finishes.
                        view.loadUrl("javascript:window.load_image_list.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                        firstPage = false;
                        MApp.getInstance().setImageListLoading(false);
                        mainHandler.removeCallbacks(listTimeout);
                    } else {
                        if (listTimeout != null) {
                            mainHandler.removeCallbacks(listTimeout);
                        }
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Logger.logError("StatusImgParser", "onPageStarted: ");
                    // Armed on every page start of the list WebView; any page finish removes all
                    // queued copies.
                    mainHandler.postDelayed(listTimeout, 90000);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Logger.logError("StatusImgParser", "onReceivedError: ");
                    // An image or script of the page that fails to load does not fail the page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    // Main-frame failure: cancel the timeout, report the failure with the
                    // reloading flag and release the in-flight guard.
                    if (listTimeout != null) {
                        mainHandler.removeCallbacks(listTimeout);
                    }
                    EventBus.getDefault().post(new ListLoadFailedEvent(reloading));
                    MApp.getInstance().setImageListLoading(false);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    Logger.logError("StatusImgParser", "onReceivedSslError: ");
                    if (listTimeout != null) {
                        mainHandler.removeCallbacks(listTimeout);
                    }
                    // The base implementation cancels the request, so the guard is released and
                    // the failure reported here.
                    MApp.getInstance().setImageListLoading(false);
                    EventBus.getDefault().post(new ListLoadFailedEvent(reloading));
                }

                // Keeps each navigation inside this WebView
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            // Exposes ImageListInterface to page scripts as window.load_image_list.
            listWebView.addJavascriptInterface(new ImageListInterface(), "load_image_list");
        } else {
            // On reuse only the cache is cleared; the client, bridge and history stay.
            listWebView.clearCache(true);
        }

        listWebView.loadUrl(url);
        // Marks a list load as in flight so later calls return early until a callback, the timeout
        // or the bridge clears the flag.
        MApp.getInstance().setImageListLoading(true);
    }

    /**
     * Returns the live synchronized map itself; code that iterates it should hold the map's lock,
     * as Collections.synchronizedMap requires.
     */
    public Map<String, String> getImageUrlCache() {
        return imageUrlCache;
    }

    /**
     * Sets the handler to null and destroys each WebView that exists; the fields still point at
     * the destroyed WebViews, and the constructor does not run again to make a new handler.
     */
    public void release() {
        if (mainHandler != null) {
            mainHandler = null;
        }
        if (listWebView != null) {
            listWebView.destroy();
        }
        if (downloadWebView != null) {
            downloadWebView.destroy();
        }
        if (detailWebView != null) {
            detailWebView.destroy();
        }
    }

    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized, which happens on the first
         * getInstance call.
         */
        private static StatusImageParser INSTANCE = new StatusImageParser();

        private static StatusImageParser getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Bridge for the download page, called from the injected script with the page HTML.
     * synchronized keeps overlapping parses from interleaving their handling of downloadError.
     */
    public final class DownloadImageInterface {
        @JavascriptInterface
        public synchronized void showSource(String html) {
            // The panel is the first element found with the detail-panel class; its absence means
            // the selected image is not yet shown.
            org.jsoup.nodes.Element body = Jsoup.parse(html).body();
            org.jsoup.nodes.Element panel = body.getElementsByClass("tvh9oe BIB1wf").first();
            // Panel found: any pending downloadError is dropped, then thumbnail, host, title and
            // source link are copied into the result only when non-empty, so empty page values
            // leave the ImageResult fields untouched.
            if (panel != null) {
                if (downloadError != null) {
                    mainHandler.removeCallbacks(downloadError);
                }
                ImageResult ir = new ImageResult();
                ir.setDownloadStatus("wait");
                org.jsoup.select.Elements image = panel.getElementsByClass("n3VNCb").eq(0);
                String host = panel.getElementsByClass("S4aXnb").eq(0).text();
                String title = panel.getElementsByClass("eYbsle").eq(0).text();
                // Elements.attr returns the attribute of the first matched element that has it, or
                // an empty string when none does.
                String sourceUrl = panel.getElementsByClass("ZsbmCf").attr("href");
                // Each related tile becomes one ImageResult in the selected result's list, in page
                // order.
                ArrayList<org.jsoup.nodes.Element> tiles = panel.getElementsByClass("isv-r PNCib MSM1fd BUooTd");
                String src = image.attr("src");
                if (!StringUtils.isEmpty(src)) {
                    ir.setThumbUrl(src);
                }
                if (!StringUtils.isEmpty(host)) {
                    ir.setHost(host);
                }
                if (!StringUtils.isEmpty(title)) {
                    ir.setImageName(title);
                }
                if (!StringUtils.isEmpty(sourceUrl)) {
                    ir.setSourceUrl(sourceUrl);
                }
                List<ImageResult> list = new ArrayList<>();
                // No related tiles: the selected result is posted without its list being set.
                if (tiles.size() == 0) {
                    ResultBundle bundle = new ResultBundle();
                    bundle.setSelected(ir);
                    EventBus.getDefault().post(bundle);
                    return;
                }
                for (org.jsoup.nodes.Element tile : tiles) {
                    ImageResult related = new ImageResult();
                    related.setDownloadStatus("wait");
                    // A tile's data-id is copied only when non-empty, so a tile without it yields
                    // a result with no data id.
                    String dii = tile.attr("data-id");
                    String tileSrc = tile.getElementsByClass("rg_i Q4LuWd tx8vtf").eq(0).attr("src");
                    String tileTitle = tile.getElementsByClass("WGvvNb").eq(0).text();
                    String tileHost = tile.getElementsByClass("fxgdke").eq(0).text();
                    if (!StringUtils.isEmpty(dii)) {
                        related.setDataId(dii);
                    }
                    if (!StringUtils.isEmpty(tileSrc)) {
                        related.setThumbUrl(tileSrc);
                    }
                    if (!StringUtils.isEmpty(tileTitle)) {
                        related.setImageName(tileTitle);
                    }
                    if (!StringUtils.isEmpty(tileHost)) {
                        related.setHost(tileHost);
                    }
                    list.add(related);
                }
                ir.setList(list);
                ResultBundle bundle2 = new ResultBundle();
                bundle2.setSelected(ir);
                EventBus.getDefault().post(bundle2);
                return;
            }
            // No panel: the pending downloadError is removed before being posted again below.
            if (downloadError != null) {
                mainHandler.removeCallbacks(downloadError);
            }
            Logger.logError("StatusImgParser", "emptyRunnable: ");
            // If no detail panel is found, DownloadFailedEvent is posted after 5000 ms. The
            // removeCallbacks just above restarts the 5 s wait on every empty parse, and a later
            // parse that finds the panel cancels it.
            mainHandler.postDelayed(downloadError, 5000);
        }
    }

    /**
     * Parses detail pages like DownloadImageInterface but also records the main image src in
     * imageUrlCache, and on a missing panel posts an empty result at once instead of a delayed
     * failure.
     */
    private final class ImageDetailInterface {

        ImageDetailInterface() {
        }

        @JavascriptInterface
        public synchronized void showSource(String html) {
            org.jsoup.nodes.Element body = Jsoup.parse(html).body();
            org.jsoup.nodes.Element panel = body.getElementsByClass("tvh9oe BIB1wf").first();
            if (panel != null) {
                ImageResult ir = new ImageResult();
                ir.setDownloadStatus("wait");
                org.jsoup.select.Elements image = panel.getElementsByClass("n3VNCb").eq(0);
                String host = panel.getElementsByClass("S4aXnb").eq(0).text();
                String title = panel.getElementsByClass("eYbsle").eq(0).text();
                String sourceUrl = panel.getElementsByClass("ZsbmCf").attr("href");
                ArrayList<org.jsoup.nodes.Element> tiles = panel.getElementsByClass("isv-r PNCib MSM1fd BUooTd");
                String src = image.attr("src");
                if (!StringUtils.isEmpty(src)) {
                    ir.setThumbUrl(src);
                    // Only the first src seen for a key is stored; later parses for the same
                    // pageKey do not overwrite it.
                    if (!imageUrlCache.containsKey(pageKey)) {
                        imageUrlCache.put(pageKey, src);
                    }
                }
                if (!StringUtils.isEmpty(host)) {
                    ir.setHost(host);
                }
                if (!StringUtils.isEmpty(title)) {
                    ir.setImageName(title);
                }
                if (!StringUtils.isEmpty(sourceUrl)) {
                    ir.setSourceUrl(sourceUrl);
                }
                List<ImageResult> list = new ArrayList<>();
                // No related tiles: the selected result is posted without a list, after the cache
                // has already been updated.
                if (tiles.size() == 0) {
                    ResultBundle bundle = new ResultBundle();
                    bundle.setSelected(ir);
                    EventBus.getDefault().post(bundle);
                    return;
                }
                for (org.jsoup.nodes.Element tile : tiles) {
                    ImageResult related = new ImageResult();
                    related.setDownloadStatus("wait");
                    String dii = tile.attr("data-id");
                    String tileSrc = tile.getElementsByClass("rg_i Q4LuWd tx8vtf").eq(0).attr("src");
                    String tileTitle = tile.getElementsByClass("WGvvNb").eq(0).text();
                    String tileHost = tile.getElementsByClass("fxgdke").eq(0).text();
                    if (!StringUtils.isEmpty(dii)) {
                        related.setDataId(dii);
                    }
                    if (!StringUtils.isEmpty(tileSrc)) {
                        related.setThumbUrl(tileSrc);
                    }
                    if (!StringUtils.isEmpty(tileTitle)) {
                        related.setImageName(tileTitle);
                    }
                    if (!StringUtils.isEmpty(tileHost)) {
                        related.setHost(tileHost);
                    }
                    list.add(related);
                }
                ir.setList(list);
                ResultBundle bundle2 = new ResultBundle();
                bundle2.setSelected(ir);
                EventBus.getDefault().post(bundle2);
                return;
            }
            // Panel not found: a bundle whose selected ImageResult has no fields set tells
            // receivers the image could not be read.
            ResultBundle bundle3 = new ResultBundle();
            bundle3.setSelected(new ImageResult());
            EventBus.getDefault().post(bundle3);
        }
    }


    private final class ImageListInterface {

        ImageListInterface() {
        }

        /**
         * Runs on the WebView's bridge thread and writes shared fields such as firstPage, hasCache
         * and the cache lists without locking.
         */
        @JavascriptInterface
        public void showSource(String html) {
            try {
                List<ImageResult> list = new ArrayList<>();
                List<ImageLabel> labels = new ArrayList<>();
                org.jsoup.nodes.Element body = Jsoup.parse(html).body();
                // Each filter chip becomes an ImageLabel with its text and, when found, its href
                // for building later request URLs.
                ArrayList<org.jsoup.nodes.Element> chips = body.getElementsByClass("PKhmud sc-it tzVsfd");
                for (org.jsoup.nodes.Element chip : chips) {
                    ImageLabel label = new ImageLabel();
                    String labelText = chip.getElementsByClass("hIOe2").text();
                    String labelHref = chip.getElementsByClass("F9PbJd IJRrpb xKddTc").attr("href");
                    // When the first anchor class yields no href, a second class is tried; when
                    // both are empty, labelHref stays unset and requests use the chips parameter
                    // built from the label text.
                    if (StringUtils.isEmpty(labelHref)) {
                        labelHref = chip.getElementsByClass("F9PbJd IJRrpb").attr("href");
                    }
                    // Turns a literal "&amp;" into "&" so the href can be appended straight to the
                    // host when a label is chosen.
                    labelHref = labelHref.replace("&amp;", "&");
                    label.setLabel(labelText);
                    if (!StringUtils.isEmpty(labelHref)) {
                        label.setLabelHref(labelHref);
                    }
                    labels.add(label);
                }
                // Each result tile becomes one ImageResult carrying data id, title, host and
                // thumbnail, each set only when non-empty.
                ArrayList<org.jsoup.nodes.Element> tiles = body.getElementsByClass("isv-r PNCib MSM1fd BUooTd");
                // Example: a page with 0 tiles sets firstPage true, so the next page finish
                // injects the script again; a page with 20 tiles sets it false and later finishes
                // only cancel the timeout.
                firstPage = tiles.size() == 0;
                for (org.jsoup.nodes.Element tile : tiles) {
                    ImageResult ir = new ImageResult();
                    ir.setDownloadStatus("wait");
                    String dii = tile.attr("data-id");
                    ArrayList<org.jsoup.nodes.Element> titles = tile.getElementsByClass("WGvvNb");
                    String title = "";
                    if (titles != null && titles.size() > 0) {
                        title = tile.getElementsByClass("WGvvNb").first().text();
                    }
                    String host = tile.getElementsByClass("fxgdke").eq(0).text();
                    org.jsoup.select.Elements image = tile.getElementsByClass("rg_i Q4LuWd tx8vtf").eq(0);
                    // data-src is preferred and src is used only when data-src is empty; a tile
                    // with neither gets no thumbnail URL.
                    String src = image.attr("data-src");
                    if (StringUtils.isEmpty(src)) {
                        src = image.attr("src");
                    }
                    if (!StringUtils.isEmpty(src)) {
                        ir.setThumbUrl(src);
                    }
                    if (!StringUtils.isEmpty(dii)) {
                        ir.setDataId(dii);
                    }
                    if (!StringUtils.isEmpty(title)) {
                        ir.setImageName(title);
                    }
                    if (!StringUtils.isEmpty(host)) {
                        ir.setHost(host);
                    }
                    list.add(ir);
                }
                ResultBundle bundle = new ResultBundle();
                bundle.setItems(list);
                bundle.setImages(labels);
                // The bundle's loading flag repeats queryChanged of the request, unlike the cached
                // path, which always sends false.
                bundle.setLoading(reloading);
                EventBus.getDefault().post(bundle);
                // The cache is filled only from the first successful parse of the default list.
                // Other queries are posted but never stored.
                if (!hasCache && defaultList) {
                    imageItems.addAll(list);
                    tagList.addAll(labels);
                    hasCache = true;
                }
                MApp.getInstance().setImageListLoading(false);
            } catch (Exception e) {
                EventBus.getDefault().post(new ListLoadFailedEvent(reloading));
                MApp.getInstance().setImageListLoading(false);
            }
        }
    }

}
