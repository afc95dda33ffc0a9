/*
 * Drives the app's web page screens and its file download service end to end under Robolectric,
 * against pages and files served under MEDIA. Robolectric's WebView only records calls, so serve
 * and follow act as the engine: they fetch the shown URL over HTTP and feed the page's registered
 * WebViewClient, WebChromeClient or DownloadListener, so each page step is a load request followed
 * by serve. The file-chooser tests open the chooser through the chrome client, tap a row of the
 * menu dialog and answer the activity it started with receiveResult, collecting what the page's
 * ValueCallback receives. The download tests drive DownloadService through a ServiceController
 * with intents from download and action, then check its listener events, notifications, files on
 * disk and install intent; AppHost.settle runs after every test.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.framework.manager.IDownloadServiceStatueListener;
import com.ximalaya.ting.android.framework.service.DownloadService;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.activity.WebActivityNew;
import com.ximalaya.ting.android.htc.fragment.web.WebFragment;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import openapi.OpenApiServer;

/**
 * The web page and the file download service, run from their starts on the stand-in server's
 * data (the library-only calls are in framework/LibraryCallsTest, the HLS segment retries in
 * player/HlsDownloadThreadTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndLibraryJobsTest {
    /**
     * Base of every URL the tests load; paths under it (/web, /audio, /cover) are answered by the
     * test server, and fetch reads the same bytes to compare with what the app wrote.
     */
    private static final String MEDIA = "http://media.openapi.test";

    /** The stand-in's bytes for a URL, fetched directly. */
    static byte[] fetch(String url) throws Exception {
        // No status check is made: for an error status getInputStream throws, so a failing URL
        // fails the test instead of yielding empty bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /**
     * Plays the WebView engine's part (Robolectric's WebView only records calls): fetches the URL
     * the view shows and reports the page through the page's clients, or hands a file that is not
     * a page to the download listener.
     */
    private static void serve(WebView view) throws Exception {
        ShadowWebView web = shadowOf(view);
        String url = view.getUrl();
        // A connection used only for headers: the content type decides between page and download,
        // and fetch opens its own connection for the body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String type = c.getContentType();
        // As a real engine does, anything that is not HTML goes to the download listener instead
        // of being shown.
        if (!type.startsWith("text/html")) {
            c.disconnect();
            // The user agent is passed empty; Content-Disposition is null when the server sends
            // none, and getContentLength is -1 when the length is unknown.
            web.getDownloadListener().onDownloadStart(url, "", c.getHeaderField("Content-Disposition"), type, c.getContentLength());
            return;
        }
        String html = new String(fetch(url), StandardCharsets.UTF_8);
        // Pushes to history only when the current entry is not already this URL; after a back
        // press the shadow has already moved to the earlier entry, so serving it again adds no
        // duplicate and the later back press still sees one entry left.
        WebHistoryItem shown = view.copyBackForwardList().getCurrentItem();
        if (shown == null || !url.equals(shown.getUrl())) {
            web.pushEntryToHistory(url);
        }
        // Callbacks go in a real engine's order (started, full progress, title, finished), so the
        // page's title bar sees the title only after the load began.
        web.getWebViewClient().onPageStarted(view, url, null);
        web.getWebChromeClient().onProgressChanged(view, 100);
        // The non-greedy match takes only the first title element; a page without one gets no
        // onReceivedTitle call at all.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find()) {
            web.getWebChromeClient().onReceivedTitle(view, title.group(1));
        }
        web.getWebViewClient().onPageFinished(view, url);
    }

    /** A tap on a link in the page: the engine asks the page's client, then loads what it chose. */
    private static void follow(WebView view, String url) throws Exception {
        // The client's boolean answer is ignored: serve then loads whatever URL the view now
        // holds, so a client that calls loadUrl itself picks the next page, and one that does not
        // leaves serve reloading the current URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        serve(view);
    }

    /**
     * Depth-first search for the first view whose content description equals the text;
     * String.valueOf turns a missing description into "null", so such views never match a real
     * label. Returns null when nothing matches.
     */
    private static View described(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first ViewPager with an adapter whose page titles include tab; a
     * pager without an adapter is not matched, but as a ViewGroup its children are still searched.
     */
    private static ViewPager pagerWith(View view, String tab) {
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                if (tab.contentEquals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                    return pager;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = pagerWith(((ViewGroup) view).getChildAt(i), tab);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String title(View page) {
        // page must contain R.id.title_tv; otherwise findViewById gives null and the cast call
        // throws NullPointerException.
        return ((TextView) page.findViewById(R.id.title_tv)).getText().toString();
    }

    @After
    public void settle() throws Exception {
        // Called after each test, whether it passed or failed.
        AppHost.settle();
    }

    @Test
    public void webPageFromBannerLinkLoadsShowsTitleGoesBack() throws Exception {
        // Robolectric records started activities without launching them, so the intent from the
        // About banner is checked and then replayed into WebActivityNew by hand.
        MainActivity main = AppHost.launch();
        // waitFor's result is asserted, so a banner that never appears fails here rather than with
        // a NullPointerException on the next line.
        assertTrue(AppHost.waitFor(() -> described(main.getWindow().getDecorView(), "About") != null));
        described(main.getWindow().getDecorView(), "About").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivityNew.class.getName(), intent.getComponent().getClassName());
        WebActivityNew activity = Robolectric.buildActivity(WebActivityNew.class, intent).setup().get();
        // getRootView gives the whole window, from which title() finds the title bar's TextView.
        View page = activity.findViewById(R.id.title_bar).getRootView();
        WebView view = (WebView) activity.findViewById(R.id.web_view);
        // not an external link: the app's name and version go into the query
        assertTrue(view.getUrl(), view.getUrl().startsWith(MEDIA + "/web/about.html?app=tingcar&version="));
        // Before any page is served, the title bar shows the raw URL.
        assertEquals(view.getUrl(), title(page));
        serve(view);
        assertEquals("About", title(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.next_img).getVisibility());

        follow(view, MEDIA + "/web/tips.html");
        assertEquals("Listening tips", title(page));
        // With history behind it, back goes to the previous page rather than closing; serve is
        // needed again because the shadow only moves its history and reports nothing to the
        // clients.
        activity.onBackPressed();
        serve(view);
        assertEquals("About", title(page));
        assertFalse(activity.isFinishing());
        // With a single history entry left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPageFileChooserAsksThroughMenuDialog() throws Exception {
        // The page is opened directly by EXTRA_URL and never served; the chooser needs only the
        // chrome client that setup installed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivityNew.class)
                .putExtra(WebFragment.EXTRA_URL, MEDIA + "/web/about.html");
        WebActivityNew activity = Robolectric.buildActivity(WebActivityNew.class, intent).setup().get();
        WebView view = (WebView) activity.findViewById(R.id.web_view);
        final List<Object> answers = new CopyOnWriteArrayList<>();
        ValueCallback<Uri> callback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                answers.add(String.valueOf(value));
            }
        };
        // The three-argument openFileChooser is the form whose callback takes a single Uri.
        shadowOf(view).getWebChromeClient().openFileChooser(callback, "image/*", "");
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = (ListView) menu.findViewById(R.id.listview);
        // The menu has two rows; row 0, 从相册选择, dismisses the dialog and starts an ACTION_PICK for
        // a result.
        assertEquals("从相册选择", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_item)).getText());
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(menu.isShowing());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the user backs out of the gallery: the page gets its answer (none)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("[null]", answers.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws: the picked file is read for real
    public void webPageInStackGetsWhatItsPickerAnswers() throws Exception {
        // The page sits in MainActivity's page stack here, so the pick results are delivered to
        // main, not to a separate web activity.
        final MainActivity main = AppHost.launch();
        WebView view = openTipsInPageStack(main).getWebView();
        final List<String> answers = new CopyOnWriteArrayList<>();
        ValueCallback<Uri> callback = value -> answers.add(String.valueOf(value));
        // the gallery's picked image: a content URI whose row names the file
        File image = new File(main.getCacheDir(), "picked.png");
        // Id 7 gets a cursor naming the image file; id 8 below has none.
        Uri picked = galleryRow(main, image, 7);
        Intent pick = pickFromGallery(main, view, callback);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The answer arrives asynchronously, and it is a file URI of a readable file rather than
        // the content URI that was picked.
        assertTrue(AppHost.waitFor(() -> !answers.isEmpty()));
        assertTrue(answers.get(0), new File(URI.create(answers.get(0))).isFile());
        // backed out: the page gets none, and its next request asks again
        shadowOf(main).receiveResult(pickFromGallery(main, view, callback), Activity.RESULT_CANCELED, null);
        assertEquals("null", answers.get(1));
        Intent next = pickFromGallery(main, view, callback);
        // a pick with no row behind it, and none in the media store: the page gets none
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/8")));
        assertEquals("null", answers.get(2));
        // a documents provider's picks, by a plain id and by a path: the media store has no such
        // row, and the page gets none
        ResolveInfo docs = new ResolveInfo();
        docs.providerInfo = new ProviderInfo();
        docs.providerInfo.authority = "docs.test";
        // Makes docs.test resolve as a provider for the DocumentsContract provider intent, so the
        // two URIs below are offered as document URIs.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), docs);
        // One pick by the plain id 7 and one by the encoded path primary:DCIM/x.png; subList(3, 5)
        // holds the fourth and fifth answers.
        shadowOf(main).receiveResult(pickFromGallery(main, view, callback), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs.test/document/7")));
        shadowOf(main).receiveResult(pickFromGallery(main, view, callback), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs.test/document/primary%3ADCIM%2Fx.png")));
        assertEquals(List.of("null", "null"), answers.subList(3, 5));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webPageInStackAnswersForNamesWithoutExtensionAndUnreadableShots() throws Exception {
        final MainActivity main = AppHost.launch();
        WebView view = openTipsInPageStack(main).getWebView();
        final List<String> answers = new CopyOnWriteArrayList<>();
        ValueCallback<Uri> callback = value -> answers.add(String.valueOf(value));
        // a picked image named without extension, in a folder whose name has a dot: its copy is answered
        File image = new File(main.getCacheDir(), "shots.d/picked");
        Uri picked = galleryRow(main, image, 8);
        shadowOf(main).receiveResult(pickFromGallery(main, view, callback), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppHost.waitFor(() -> !answers.isEmpty()));
        // The answer is a copy beside the picked file, named by appending "_copy" to its path,
        // here shots.d/picked_copy.
        assertEquals(Uri.fromFile(new File(image.getPath() + "_copy")).toString(), answers.get(0));
        // a shot the camera left unreadable: none is answered, and the shot stays as it was
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(view).getWebChromeClient().openFileChooser(callback, "image/*", "");
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Row 1 is the camera; its intent carries the target Uri under "output", the key of
        // MediaStore.EXTRA_OUTPUT.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        File file = new File(((Uri) shot.getParcelableExtra("output")).getPath());
        // Text in place of an image makes the shot fail to decode as a picture.
        Files.write(file.toPath(), "not a picture".getBytes());
        // RESULT_OK with no data, as a camera writing to EXTRA_OUTPUT returns; the shot can only
        // be found through the output file.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> answers.size() == 2));
        assertEquals("null", answers.get(1));
        assertEquals("not a picture", new String(Files.readAllBytes(file.toPath())));
    }

    /** The rank tab's Tips banner: a web page in MainActivity's page stack. */
    private static WebFragment openTipsInPageStack(MainActivity main) throws Exception {
        // The pager is found by its 排行 tab title, and page 3 is shown so that its Tips banner can
        // be found.
        pagerWith(main.getWindow().getDecorView(), "排行").setCurrentItem(3);
        assertTrue(AppHost.waitFor(() -> described(main.getWindow().getDecorView(), "Tips") != null));
        described(main.getWindow().getDecorView(), "Tips").performClick();
        // The banner opens the page asynchronously in the manage fragment's stack; the returned
        // fragment is the top of that stack.
        assertTrue(AppHost.waitFor(() -> main.getManageFragment().getCurrentFragment() instanceof WebFragment));
        return (WebFragment) main.getManageFragment().getCurrentFragment();
    }

    /** The page's file input asks through the menu dialog; 从相册选择 starts the gallery. */
    /** An 8x8 image written to the file, and the gallery's content URI whose row names it. */
    private static Uri galleryRow(MainActivity main, File image, int id) throws Exception {
        // Creates parent folders such as shots.d; the mkdirs result is ignored.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real PNG so that decoding the picked file succeeds; the tests that call this run
            // in NATIVE graphics mode, where Bitmap compresses for real.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The id only keeps the URIs of different picks apart.
        Uri picked = Uri.parse("content://gallery.test/images/" + id);
        // Every column reads as the file path and a first row always exists, so any query the app
        // makes on this URI finds the path; close does nothing.
        shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor() {
            public int getColumnIndex(String column) { return 0; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return image.getPath(); }
            public void close() { }
        });
        return picked;
    }

    /**
     * Opens the chooser, requires the menu dialog to be showing, taps row 0 and returns the intent
     * started for a result, for the caller to answer with receiveResult.
     */
    private static Intent pickFromGallery(Activity activity, WebView view, ValueCallback<Uri> callback) {
        shadowOf(view).getWebChromeClient().openFileChooser(callback, "image/*", "");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = (ListView) menu.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Reading the record consumes it, so each call returns the pick just made.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void webPageInStackStartsDownloadService() throws Exception {
        final MainActivity main = AppHost.launch();
        WebFragment fragment = openTipsInPageStack(main);
        View page = fragment.getView();
        // The fragment's WebView is served like any other, which fills in the title.
        serve(fragment.getWebView());
        assertEquals("Listening tips", title(page));
        // banner type 8: no back/forward bar
        assertEquals(View.GONE, page.findViewById(R.id.bottom_menu_bar).getVisibility());

        String file = MEDIA + "/audio/102001.mp3";
        // The MP3's type is not HTML, so serve hands it to the download listener, which starts
        // DownloadService with the URL.
        follow(fragment.getWebView(), file);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(file, started.getStringExtra("download_url"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("开始下载!"));
        // the page was the file itself: it leaves the stack
        assertEquals(0, main.getManageFragment().getFragmentCount());
    }

    @Test
    public void webPageInStackHidesItsBarWhenAskedAndNamesDownloadsByTheirHeader() throws Exception {
        final MainActivity main = AppHost.launch();
        Bundle args = new Bundle();
        args.putString(WebFragment.EXTRA_URL, MEDIA + "/web/tips.html");
        // With this flag false, the fragment's title bar is hidden.
        args.putBoolean(WebFragment.WEB_TITLE_BAR_VISIBLE, false);
        main.startFragment(WebFragment.class, args);
        assertTrue(AppHost.waitFor(() -> main.getManageFragment().getCurrentFragment() instanceof WebFragment));
        WebFragment fragment = (WebFragment) main.getManageFragment().getCurrentFragment();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.title_bar).getVisibility());

        // files a link in the page leads to, with a header that names them or not
        WebView view = fragment.getWebView();
        serve(view);
        follow(view, MEDIA + "/web/about.html");
        Application app = RuntimeEnvironment.getApplication();
        // Drains every service start recorded so far, so the next getNextStartedService returns
        // the one from the listener call below.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        String file = MEDIA + "/audio/102001.mp3";
        // A Content-Disposition with filename=moon.mp3 yields that name in file_name; "inline"
        // names no file, and the extra is then empty, not null.
        shadowOf(view).getDownloadListener().onDownloadStart(file, "", "attachment; filename=moon.mp3", "audio/mpeg", 31200);
        assertEquals("moon.mp3", shadowOf(app).getNextStartedService().getStringExtra("file_name"));
        shadowOf(view).getDownloadListener().onDownloadStart(file, "", "inline", "audio/mpeg", 31200);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(file, started.getStringExtra("download_url"));
        assertEquals("", started.getStringExtra("file_name"));
    }

    /**
     * Control intent for a running transfer, keyed by its URL; the tests send pauseAction,
     * resumeAction and cancleAction with it.
     */
    private static Intent action(String action, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("actionName", action).putExtra("downloadUrl", url);
    }

    /**
     * Start intent; file_name "moon" has no extension, and the tests expect the file as moon.apk
     * in save_path, with an install view started after success.
     */
    private static Intent download(String url, File dir) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("download_url", url)
                .putExtra("file_name", "moon").putExtra("save_path", dir.getPath()).putExtra("isAutoNotifyInstall", true);
    }

    /**
     * Applies the notification's custom RemoteViews to a throwaway FrameLayout and collects their
     * texts, so assertions read what the user would see; contentView must be set.
     */
    private static List<String> shown(Notification n) {
        Context app = RuntimeEnvironment.getApplication();
        return AppHost.texts(n.contentView.apply(app, new FrameLayout(app)));
    }

    @Test
    public void downloadServicePausesResumesCancelsThenOffersInstall() throws Exception {
        OpenApiServer server = TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: a mounted card and the system's type for APKs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The install intent's type is checked against this mapping below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        final ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        final DownloadService service = controller.get();
        final List<String> events = new CopyOnWriteArrayList<>();
        service.addDownloadStatueListener(new IDownloadServiceStatueListener() {
            public void onStartCallBack(String url) { events.add("start"); }
            public void onPauseCallBack(String url) { events.add("pause"); }
            public void onDownloadSuccessCallBack(String url, String path) { events.add("ok " + path); }
            public void onDownloadErrorCallBack(String url) { events.add("error"); }
            public void onRemoveCallBack(String url) { events.add("remove"); }
            public void onServiceBindSuccess() { }
        });
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final File dir = new File(app.getExternalFilesDir(null), "apk");
        final File apk = new File(dir, "moon.apk");
        final String url = MEDIA + "/audio/101001.mp3";
        // A set audio rate keeps the transfer running long enough to pause it; finally sets it
        // back to 0 even when an assertion fails.
        server.setAudioRate(8000);
        try {
            controller.withIntent(download(url, dir)).startCommand(0, 1);
            // Waits until the first task reports at least 20 percent before reading the
            // notification.
            assertTrue(AppHost.waitFor(() -> service.getTasks().get(0).updatePercentage >= 20));
            List<String> progress = shown(shadowOf(nm).getAllNotifications().get(0));
            assertEquals("moon.apk", progress.get(0));
            // The text is like "30%"; stripping the sign leaves the number.
            int percent = Integer.parseInt(progress.get(1).replace("%", ""));
            // the shown percentage follows the bytes written
            assertEquals(100 * apk.length() / 31200, percent, 6);

            // Each startCommand takes a new start id, as the system would give.
            controller.withIntent(action("pauseAction", url)).startCommand(0, 2);
            assertTrue(AppHost.waitFor(() -> events.contains("pause")));
            assertEquals(DownloadService.STATUS_PAUSE, service.getStatueByUrl(url));
            // The paused file is only part of the whole.
            assertTrue(apk.length() < 31200);
            assertTrue(shown(shadowOf(nm).getAllNotifications().get(0)).contains("继续"));

            controller.withIntent(action("resumeAction", url)).startCommand(0, 3);
            assertTrue(AppHost.waitFor(() -> events.contains("ok " + apk.getPath())));
            assertTrue(service.getTasks().isEmpty());
            byte[] bytes = Files.readAllBytes(apk.toPath());
            // ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes: the whole
            // file arrived across the pause and resume.
            assertEquals(new String(fetch(url), StandardCharsets.ISO_8859_1), new String(bytes, StandardCharsets.ISO_8859_1));
            Notification done = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("下载成功 ,点击打开", shadowOf(done).getContentText());
            // isAutoNotifyInstall makes the service start the install view itself, as well as
            // placing it in the notification's content intent.
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(apk), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(Uri.fromFile(apk), shadowOf(done.contentIntent).getSavedIntent().getData());
            assertTrue(SharedPreferencesUtil.getInstance(app).getString("downloaded_already").contains(apk.getPath()));

            final String other = MEDIA + "/audio/102001.mp3";
            final File dir2 = new File(dir, "other");
            // A second transfer in a nested folder, cancelled while running.
            controller.withIntent(download(other, dir2)).startCommand(0, 4);
            assertTrue(AppHost.waitFor(() -> service.getTasks().get(0).updatePercentage >= 10));
            controller.withIntent(action("cancleAction", other)).startCommand(0, 5);
            assertTrue(AppHost.waitFor(() -> events.contains("remove")));
            assertTrue(service.getTasks().isEmpty());
            assertFalse(new File(dir2, "moon.apk").exists());
            // The cancelled transfer's notification is removed; only the finished one is left.
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
        } finally {
            server.setAudioRate(0);
        }
    }

    /** The service's callbacks to a listener, in order. */
    private static List<String> listen(DownloadService service) {
        // A CopyOnWriteArrayList because the callbacks may come from the service's transfer
        // threads while the test reads the list.
        final List<String> events = new CopyOnWriteArrayList<>();
        service.addDownloadStatueListener(new IDownloadServiceStatueListener() {
            public void onStartCallBack(String url) { events.add("start"); }
            public void onPauseCallBack(String url) { events.add("pause"); }
            public void onDownloadSuccessCallBack(String url, String path) { events.add("ok " + path); }
            public void onDownloadErrorCallBack(String url) { events.add("error"); }
            public void onRemoveCallBack(String url) { events.add("remove"); }
            public void onServiceBindSuccess() { }
        });
        return events;
    }

    @Test
    public void downloadServiceTakesAWholeAnswerOverItsPartAndReportsWithoutNotification() throws Exception {
        TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        List<String> events = listen(controller.get());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a game's part is kept to go on from; covers come whole, with 200, whatever the range
        File dir = new File(app.getExternalFilesDir(null), "game");
        File apk = new File(dir, "moon.apk");
        dir.mkdirs();
        // A partial file is already on disk before the cover is downloaded over it.
        Files.write(apk.toPath(), "partial".getBytes(StandardCharsets.US_ASCII));
        String cover = MEDIA + "/cover/c1.png";
        controller.withIntent(download(cover, dir).putExtra("is_game_apk", true)).startCommand(0, 1);
        assertTrue(AppHost.waitFor(() -> events.contains("ok " + apk.getPath())));
        // Exact equality shows the partial bytes were replaced, not kept in front of the answer.
        assertArrayEquals(fetch(cover), Files.readAllBytes(apk.toPath()));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
        // The notification count is recorded so the quiet download can be shown to add none.
        int shown = shadowOf(nm).getAllNotifications().size();

        // without the notification the result still reaches the listeners and the install offer
        String url = MEDIA + "/audio/102001.mp3";
        File quiet = new File(new File(dir, "quiet"), "moon.apk");
        // showInNotification false: no notification, yet the listener event, the install view and
        // the downloaded_already entry still follow.
        controller.withIntent(download(url, quiet.getParentFile()).putExtra("showInNotification", false)).startCommand(0, 2);
        assertTrue(AppHost.waitFor(() -> events.contains("ok " + quiet.getPath())));
        assertArrayEquals(fetch(url), Files.readAllBytes(quiet.toPath()));
        assertEquals(Uri.fromFile(quiet), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(SharedPreferencesUtil.getInstance(app).getString("downloaded_already").contains(quiet.getPath()));
        assertEquals(shown, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void downloadServicePausedAndResumedAtOnceWritesTheFileOnce() throws Exception {
        OpenApiServer server = TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        final DownloadService service = controller.get();
        List<String> events = listen(service);
        File apk = new File(new File(app.getExternalFilesDir(null), "resume"), "moon.apk");
        String url = MEDIA + "/audio/101001.mp3";
        // Fetched before the rate is set, so the reference bytes come at once.
        byte[] whole = fetch(url);
        server.setAudioRate(8000);
        try {
            // a game's part is kept, so the resumed transfer goes on from the bytes on disk
            controller.withIntent(download(url, apk.getParentFile()).putExtra("is_game_apk", true)).startCommand(0, 1);
            assertTrue(AppHost.waitFor(() -> service.getTasks().get(0).updatePercentage >= 20));
            // pause and resume at once, while the transfer waits for its next bytes
            controller.withIntent(action("pauseAction", url)).startCommand(0, 2);
            controller.withIntent(action("resumeAction", url)).startCommand(0, 3);
            assertTrue(AppHost.waitFor(() -> events.contains("ok " + apk.getPath())));
            assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
            // Exactly one success event: pausing and resuming at once does not leave two transfers
            // both finishing the file.
            assertEquals(1, events.stream().filter(e -> e.startsWith("ok ")).count());
        } finally {
            server.setAudioRate(0);
        }
    }
}
