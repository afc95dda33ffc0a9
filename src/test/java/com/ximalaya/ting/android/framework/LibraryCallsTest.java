/*
 * Robolectric tests that drive library entry points as a caller would. The entry points cover the
 * lite downloader (resume, and a full-body reply), the fragment page stack, location fixes,
 * delayed and menu dialogs, message links, a floating list header, batch bitmap compression, grid
 * refresh and load-more, and the carrier free-flow check. Network tests first call
 * TestHost.startServer, which points the JVM's HTTP at a local server. Callback results go into
 * CopyOnWriteArrayList so they can be added from any thread, and each test asserts on the boolean
 * AppHost.waitFor returns. Delays on the main looper are advanced with idle, not waited out.
 */
package com.ximalaya.ting.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.framework.download.DownloadLiteManager;
import com.ximalaya.ting.android.framework.fragment.ManageFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.BitmapUtils;
import com.ximalaya.ting.android.framework.util.FreeFlowUtil;
import com.ximalaya.ting.android.framework.util.MyLocationManager;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.framework.view.dialog.MenuDialog;
import com.ximalaya.ting.android.framework.view.dialog.MyProgressDialog;
import com.ximalaya.ting.android.framework.view.refreshload.IRefreshLoadMoreListener;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreGridView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.AppHost;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.fragment.setting.AboutInfoFragment;
import com.ximalaya.ting.android.htc.fragment.setting.DownloadAndCacheSizeFragment;
import com.ximalaya.ting.android.htc.fragment.setting.RepeatSettingFragment;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls the library offers and the app itself doesn't make, each made as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * The host is reached only through the proxy TestHost.startServer sets, so any test fetching
     * this URL starts the server first.
     */
    private static final String AUDIO = "http://media.openapi.test/audio/101001.mp3";

    /**
     * Moves the main looper's clock forward by ms and runs every message that falls due, so timed
     * posts fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads arg1 out of a "what arg1 arg2" transcript entry; for example "3 47 16" gives 47.
     */
    private static int percent(String progress) {
        return Integer.parseInt(progress.split(" ")[1]);
    }

    @Test
    public void downloadLiteResumesWithProgressMessages() throws Exception {
        TestHost.startServer();
        // The download folder comes from getExternalFilesDir, so external storage is reported as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what == DownloadLiteManager.MESSAGE_COMPLETED
                        ? "done " + msg.getData().getString(DownloadLiteManager.MSG_DATA_FILEPATH)
                        : msg.what + " " + msg.arg1 + " " + msg.arg2);
            }
        };
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("lite");
        File file = new File(dir, "seg.mp3");
        // Completion carries the Uri.fromFile form of the target, a file: URI, not the plain path.
        String done = "done " + Uri.fromFile(file);
        // duration 2: the first 64 KiB * 2 / 8 = 16 KiB (and the byte at 16384)
        DownloadLiteManager.getInstance().download(AUDIO, dir.getPath(), "seg.mp3", 2, handler);
        assertTrue(AppHost.waitFor(() -> messages.contains(done)));
        // The range end is inclusive: bytes 0 through 16384 make 16385 bytes.
        assertEquals(16385, file.length());
        // percentages of the range asked for, its KiB in arg2
        assertTrue(messages.get(0), percent(messages.get(0)) < 10 && messages.get(0).endsWith(" 16"));
        // The next-to-last entry is the final progress message, because the last one is the
        // completion.
        assertTrue(percent(messages.get(messages.size() - 2)) >= 95);
        // Cleared so that index 0 below is the first message of the second download.
        messages.clear();
        // The file already holds 16385 bytes from the first call, and the larger duration asks for
        // more, so this call continues after them.
        DownloadLiteManager.getInstance().download(AUDIO, dir.getPath(), "seg.mp3", 4, handler);
        assertTrue(AppHost.waitFor(() -> messages.contains(done)));
        // resumed after the bytes on disk: the percentages are of the whole file
        assertTrue(messages.get(0), percent(messages.get(0)) > 52 && messages.get(0).endsWith(" 30"));
        assertTrue(percent(messages.get(messages.size() - 2)) >= 95);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (InputStream in = new URL(AUDIO).openStream()) {
            in.transferTo(whole);
        }
        // Equality with the whole body fetched directly shows the resumed bytes were appended at
        // the right offset, with no gap or overlap, and reached the end.
        assertTrue(Arrays.equals(whole.toByteArray(), Files.readAllBytes(file.toPath())));
    }

    @Test
    public void downloadLiteStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
        TestHost.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<Integer> done = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message codes are kept; this test checks the file's bytes, not the
                // progress.
                done.add(msg.what);
            }
        };
        // covers are served whole, with 200, whatever range is asked for
        String cover = "http://media.openapi.test/cover/c1.png";
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("lite");
        File file = new File(dir, "cover.png");
        // Seeds a short stale file, so the downloader has bytes on disk to resume after.
        Files.write(file.toPath(), "partial".getBytes());
        // duration 8: a limit of 64 KiB, past the cover's size
        DownloadLiteManager.getInstance().download(cover, dir.getPath(), "cover.png", 8, handler);
        assertTrue(AppHost.waitFor(() -> done.contains(DownloadLiteManager.MESSAGE_COMPLETED)));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (InputStream in = new URL(cover).openStream()) {
            in.transferTo(whole);
        }
        // Equality with the whole cover shows the stale bytes were discarded, not kept in front of
        // the 200 body.
        assertTrue(Arrays.equals(whole.toByteArray(), Files.readAllBytes(file.toPath())));
    }

    @Test
    public void pageStackKeepsItsPagesPastCollectedEntriesAndANullStart() throws Exception {
        MainActivity main = AppHost.launch();
        ManageFragment stack = main.getManageFragment();
        Fragment about = new AboutInfoFragment();
        Fragment sizes = new DownloadAndCacheSizeFragment();
        Fragment repeat = new RepeatSettingFragment();
        stack.startFragment(about);
        stack.startFragment(sizes);
        stack.startFragment(repeat);
        // Lets the three page transactions and their transitions finish before the stack is
        // checked.
        idle(500);
        // a start without a page leaves the stack as it is
        stack.startFragment((Fragment) null);
        assertEquals(3, stack.getFragmentCount());
        assertSame(repeat, stack.getCurrentFragment());

        // the middle page was collected: cleaning for low memory keeps only the top page
        stack.mStacks.set(1, new SoftReference<Fragment>(null));
        // The top page is kept through the cleaning even though an entry below it lost its page.
        stack.cleanFragmentsAsLowMemory();
        idle(500);
        assertEquals(1, stack.getFragmentCount());
        assertSame(repeat, stack.getCurrentFragment());
        assertTrue(repeat.isAdded());

        // back over a collected top page drops it and shows the page below
        stack.mStacks.add(new SoftReference<Fragment>(null));
        // The back press sees a cleared reference on top; afterwards the count is back to 1 and
        // the same page is current.
        main.onBackPressed();
        assertEquals(1, stack.getFragmentCount());
        assertSame(repeat, stack.getCurrentFragment());
        // With a page still on the stack, back does not finish the activity.
        assertFalse(main.isFinishing());
        AppHost.settle();
    }

    @Test
    public void locationLastFixAndOneUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the manager is created, and the GPS
        // provider is enabled with a last fix ready.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(31.2);
        last.setLongitude(121.5);
        // Timestamped now, so this fix counts as the current last one.
        last.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        final MyLocationManager location = MyLocationManager.getInstance(app);
        try {
            // Waited for, not read at once, because the manager may pick up the last fix
            // asynchronously.
            assertTrue(AppHost.waitFor(() -> location.getMyLocation() != null));
            assertEquals(121.5, location.getLongitude(), 1e-9);
            // The expected text is the hex of the raw float bits, longitude first, then latitude,
            // joined by a comma.
            assertEquals(Integer.toHexString(Float.floatToIntBits(121.5f)) + "," + Integer.toHexString(Float.floatToIntBits(31.2f)),
                    location.getMyLocationStr());

            final List<Location> fixes = new CopyOnWriteArrayList<>();
            location.setLocationCallBack(fixes::add);
            location.requestUpdateLocation(true);
            Location next = new Location(LocationManager.GPS_PROVIDER);
            next.setLatitude(30.0);
            next.setLongitude(120.0);
            // Stamped 5 s after the first fix, so this update is strictly later.
            next.setTime(System.currentTimeMillis() + 5000);
            shadowOf(lm).simulateLocation(next);
            // Exactly one fix reaches the callback for the single requested update.
            assertTrue(AppHost.waitFor(() -> fixes.size() == 1));
            assertEquals(120.0, location.getLongitude(), 1e-9);
            // one fix was asked for: the updates stop
            assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        } finally {
            // In finally, so the singleton's listeners are removed even when an assertion fails.
            location.destory();
        }
    }

    @Test
    public void progressDialogShowsAfterDelayUnlessDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyProgressDialog dialog = new MyProgressDialog(activity);
        dialog.setMessage("正在上传");
        dialog.delayShow();
        // At 700 ms the dialog is still pending; after 200 more, at 900 ms, it shows, so the delay
        // falls between the two.
        idle(700);
        assertFalse(dialog.isShowing());
        idle(200);
        assertTrue(dialog.isShowing());
        // Only the message was set, yet a title is filled in by default.
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("正在上传", ((TextView) dialog.findViewById(R.id.msg_tv)).getText().toString());
        dialog.dismiss();

        MyProgressDialog late = new MyProgressDialog(activity);
        late.delayShow();
        // Dismissing before the delay ends cancels the pending show; 1000 ms later it still has
        // not appeared.
        late.dismiss();
        idle(1000);
        assertFalse(late.isShowing());
    }

    @Test
    public void menuDialogOnPadIsWidened() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument picks the wide layout: 350 dp, converted by dp2px for the device
        // density, against 280 dp without it.
        MenuDialog pad = new MenuDialog(activity, Arrays.asList("a", "b"), true);
        pad.show();
        assertEquals(BaseUtil.dp2px(activity, 350), pad.findViewById(R.id.context_ll).getLayoutParams().width);
        MenuDialog phone = new MenuDialog(activity, Arrays.asList("a", "b"), false);
        phone.show();
        assertEquals(BaseUtil.dp2px(activity, 280), phone.findViewById(R.id.context_ll).getLayoutParams().width);
    }

    @Test
    public void menuDialogMarksARowChosenBeforeItShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuDialog menu = new MenuDialog(activity, Arrays.asList("a", "b"));
        // Marked before show, so the marker must survive building the list.
        menu.showListNewIcon(1);
        menu.show();
        ListView list = (ListView) menu.findViewById(R.id.listview);
        // getView with a null convertView builds each row fresh, so rows 0 and 1 are checked
        // independently.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.new_feature).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.new_feature).getVisibility());
    }

    @Test
    public void dialogMessageLinksGoToTheUrlCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> urls = new CopyOnWriteArrayList<>();
        new DialogBuilder(activity).setMessage("See <a href=\"http://media.openapi.test/web/tips.html\">tips</a>")
                .setUrlCallback(urls::add).showConfirm();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_tv);
        // LinkMovementMethod is what makes the spans clickable in a TextView.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        // The callback gets the href exactly once.
        assertEquals(Arrays.asList("http://media.openapi.test/web/tips.html"), urls);
    }

    @Test
    public void floatHeaderOfAListBuiltWithModeAndStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefreshLoadMoreListView list = new RefreshLoadMoreListView(activity, PullToRefreshBase.Mode.PULL_FROM_START,
                PullToRefreshBase.AnimationStyle.FLIP);
        LinearLayout header = new LinearLayout(activity);
        View section = new View(activity);
        section.setId(R.id.title_tv);
        header.addView(section);
        View clone = list.buildFloatHeader(header, R.id.title_tv, android.R.layout.simple_list_item_1, new RelativeLayout(activity));
        // With status bar padding on, the cloned header is expected to get the status bar height
        // as its top padding.
        list.setPaddingForStatusBar(true);
        list.setIsShowLastSoundInfo(true);
        // a header 300 high, its 100-high section scrolled 200 past the top
        header.layout(0, -500, 100, -200);
        // In list coordinates the section spans -300 to -200, entirely above the list's top edge.
        section.layout(0, 200, 100, 300);
        // A scroll with first visible item 1, 2 visible and 3 in total triggers the floating
        // clone.
        list.onScroll(list.getRefreshableView(), 1, 2, 3);
        assertEquals(View.VISIBLE, clone.getVisibility());
        assertEquals(BaseUtil.getStatusBarHeight(activity), clone.getPaddingTop());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the files are decoded for real
    public void bitmapsCompressInBatchAndRoundToASquare() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8x8 PNG, decoded for real in native graphics mode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = new File(activity.getCacheDir(), "notes.jpg");
        // A text file with a picture extension, so decoding fails despite its name.
        Files.write(text.toPath(), "not a picture".getBytes());
        final List<Map<String, Uri>> results = new CopyOnWriteArrayList<>();
        BitmapUtils.compressImages(Arrays.asList(image.getPath(), text.getPath()), true, (map, canDelete) -> results.add(map));
        assertTrue(AppHost.waitFor(() -> !results.isEmpty()));
        // the file that is no picture is left out, and left as it was
        assertEquals(Collections.singletonMap(image.getPath(), Uri.fromFile(image)), results.get(0));
        assertEquals("not a picture", new String(Files.readAllBytes(text.toPath())));

        // A 300x200 bitmap rounded at size 100 comes back as a 100x100 square.
        Bitmap round = BitmapUtils.getRoundedDrawable(activity, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 100).getBitmap();
        assertEquals(100, round.getWidth());
        assertEquals(100, round.getHeight());
    }

    @Test
    public void gridRefreshesThenLoadsMoreUntilNoneLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefreshLoadMoreGridView grid = new RefreshLoadMoreGridView(activity);
        final List<String> calls = new CopyOnWriteArrayList<>();
        grid.setOnRefreshLoadMoreListener(new IRefreshLoadMoreListener() {
            public void onRefresh() { calls.add("refresh"); }
            public void onMore() { calls.add("more"); }
        });
        GridView view = grid.getRefreshableView();
        // a pull from the top
        grid.setRefreshing(true);
        // setRefreshing(true) reports onRefresh at once, before any data arrives.
        assertEquals(Arrays.asList("refresh"), calls);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("1", "2", "3", "4")));
        grid.onRefreshComplete(true);
        // Completing with more available enables pulling from both ends.
        assertEquals(PullToRefreshBase.Mode.BOTH, grid.getMode());
        // the grid comes to rest with its last item shown: once, not again while loading
        grid.onScroll(view, 0, 4, 4);
        grid.onScrollStateChanged(view, 0);
        // 0 is AbsListView's idle scroll state; a second rest while loading does not ask for more
        // again.
        grid.onScrollStateChanged(view, 0);
        assertEquals(Arrays.asList("refresh", "more"), calls);
        grid.onRefreshComplete(false);
        // Completing with nothing more leaves only pull-from-top, so later rests do not load.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid.getMode());
        grid.onScrollStateChanged(view, 0);
        assertEquals(Arrays.asList("refresh", "more"), calls);
    }

    /** The carrier's check on mobile data (Robolectric's default network), from a SIM of the operator. */
    private static List<Integer> checkCarrier(String operator, boolean numberKnown) throws Exception {
        TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        // The subscriber id starts with the operator code, so it matches the SIM operator set
        // above.
        shadowOf(tm).setSubscriberId(operator + "1234567890");
        shadowOf(tm).setLine1Number("18612345678");
        FreeFlowUtil flow = FreeFlowUtil.getInstance();
        flow.init(app);
        // Saving the number and subscriber id ahead of time skips the number lookup; without them
        // the lookup runs against the local server.
        if (numberKnown) {
            flow.savePhoneNumber("18612345678");
            flow.saveIMSI(operator + "1234567890");
        }
        final List<Integer> stops = new CopyOnWriteArrayList<>();
        flow.setFlowProxyListener(stops::add);
        // The check runs asynchronously; each stop code it reports goes to the stops list.
        flow.useFreeFlow(true, 0);
        assertTrue(AppHost.waitFor(() -> !stops.isEmpty()));
        // The listener is removed so that later checks do not report into this list.
        flow.removeFlowProxyListener();
        return stops;
    }

    private static void assertNoProxy(int orderStatus) {
        FreeFlowUtil flow = FreeFlowUtil.getInstance();
        assertEquals(orderStatus, flow.getOrderStatus());
        assertFalse(flow.isNeedFreeFlowProxy());
        assertNull(flow.getConfigNecessary());
        // No proxy anywhere: free-flow is not needed, there is no proxy config, and the shared
        // OkHttp client has no proxy.
        assertNull(BaseCall.getOkHttpClient().getProxy());
    }

    @Test
    public void unicomNotOrderedSetsNoProxy() throws Exception {
        // Exactly one automatic stop, and no proxy set up.
        assertEquals(Arrays.asList(FreeFlowUtil.TYPE_STOP_AUTO), checkCarrier("46001", true));
        assertNoProxy(FreeFlowUtil.NO_ORDER_STATUS);
    }

    @Test
    public void telecomNotOrderedSetsNoProxy() throws Exception {
        assertEquals(Arrays.asList(FreeFlowUtil.TYPE_STOP_AUTO), checkCarrier("46003", true));
        assertNoProxy(FreeFlowUtil.NO_ORDER_STATUS);
    }

    @Test
    public void telecomNumberLookupWithoutAnswerEndsTheCheck() throws Exception {
        // the stand-in has no number lookup: its error body lacks the lookup's answer
        assertEquals(Arrays.asList(FreeFlowUtil.TYPE_STOP_AUTO), checkCarrier("46003", false));
        // A lookup without an answer leaves the saved phone number empty.
        assertEquals("", FreeFlowUtil.getInstance().getSavedPhoneNumber());
        // The order state could not be learned, so the status is unknown rather than not ordered.
        assertNoProxy(FreeFlowUtil.UNKNOWN_STATUS);
    }
}
