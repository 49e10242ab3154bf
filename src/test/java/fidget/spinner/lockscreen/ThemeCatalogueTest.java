/*
 * Drives the theme picker activity under Robolectric through its nine category tabs and checks
 * what a tap on a theme does: a download behind a progress dialog, the row written to the app's
 * database, two counter posts to the tab's host, and the start of ChangeThemeActivity_fidget. The
 * ThemeServer stub serves the theme images and keeps the counters, and its counts outlive each
 * test, so the tests compare counts before and after a tap rather than absolute values. Tests that
 * need a held, failing or length-less answer point a theme's row at a HeldHost, or at a URL the
 * stub answers with 404. Background work is awaited by polling the database, the counters or the
 * dialog, idling the main looper so the results posted there run.
 */
package fidget.spinner.lockscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.fragment.AbstractFragment;
import fidget.spinner.lockscreen.fragment.AllFragment;
import fidget.spinner.lockscreen.fragment.DiamondFragment;
import fidget.spinner.lockscreen.fragment.HolidayFragment;
import fidget.spinner.lockscreen.fragment.LoveFragment;
import fidget.spinner.lockscreen.fragment.OthersFragment;
import fidget.spinner.lockscreen.fragment.ReligionFragment;
import fidget.spinner.lockscreen.fragment.SeasonFragment;
import fidget.spinner.lockscreen.fragment.SportFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeCatalogueTest {

    /**
     * Expected page titles; the index is the select_tab value, and themes() passes the same index
     * to DBHelper as the category, so all three arrays must keep this order.
     */
    static final String[] TITLES = {"All", "Love", "Abstract", "Season", "Holiday", "Religion", "Sport", "Others", "Diamond"};
    /**
     * RecyclerView id of each tab's grid, in the same order as TITLES.
     */
    static final int[] LISTS = {R.id.list_theme_all, R.id.list_theme_love, R.id.list_theme_abstract, R.id.list_theme_season,
            R.id.list_theme_holiday, R.id.list_theme_religion, R.id.list_theme_sport, R.id.list_theme_others, R.id.list_theme_diamond};
    /** The counter base of each tab's fragment, where the server is asked for its counts. */
    static final String[] HOSTS = {AllFragment.HOST_URL, LoveFragment.HOST_URL, AbstractFragment.HOST_URL, SeasonFragment.HOST_URL,
            HolidayFragment.HOST_URL, ReligionFragment.HOST_URL, SportFragment.HOST_URL, OthersFragment.HOST_URL, DiamondFragment.HOST_URL};

    /**
     * DBHelper opened on this context reads and writes the same rows the activity shows, which
     * lets tests rewrite a theme and see a download's result.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test of the class, so one server and its counters serve every test.
     */
    @BeforeClass
    public static void startThemeServer() throws Exception {
        try {
            ThemeServer.start(80);
        } catch (BindException alreadyListening) {
            // A theme server started earlier in this JVM, or by hand, serves the tests.
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the pager and grids
     * are laid out and getChildAt(position) returns a real cell.
     */
    private static SetThemeActivity_fidget openTab(int tab) {
        Intent intent = new Intent().putExtra("select_tab", tab);
        return Robolectric.buildActivity(SetThemeActivity_fidget.class, intent).setup().get();
    }

    private ArrayList<Theme_Detail_Item> themes(int tab) {
        // Tab 0 is All and reads every theme; any other tab reads the category whose number equals
        // the tab index.
        return tab == 0 ? new DBHelper(app).getAllTheme() : new DBHelper(app).getThemeDetail(tab);
    }

    /** Points a theme's catalogue row at another URL, as if the catalogue had shipped it so. */
    private void moveTheme(Theme_Detail_Item theme, String url) {
        // Every test calls this before openTab for that tab, so the grid it opens holds the
        // rewritten URL.
        ContentValues values = new ContentValues();
        values.put("theme_url", url);
        new DBHelper(app).updateRecord("rma_table_theme_detail", values, "theme_id", String.valueOf(theme.getTheme_id()));
    }

    /** Runs the main looper until the download dialog closes, as the task's end closes it. */
    private static void awaitClosed(Dialog dialog) throws Exception {
        // At most 400 rounds of 50 ms, about 20 s; the main looper is idled each round because the
        // results the download posts to it run only when the test idles it. On timeout this
        // returns silently and the caller's own assert fails.
        for (int i = 0; i < 400 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A theme host of the test's own: each theme URL answers a few PNG bytes, without a length, once let through. */
    static class HeldHost {
        /**
         * Released once for each request the handler receives, so a test can wait until the app's
         * download has reached the host.
         */
        final Semaphore asked = new Semaphore(0);
        /**
         * The handler waits for one permit per request before answering; releasing permits ahead
         * of time lets requests through at once.
         */
        final Semaphore answers = new Semaphore(0);
        /**
         * Port 0 lets the system pick a free port, which url() reads back.
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        HeldHost() throws IOException {
            server.createContext("/", exchange -> {
                asked.release();
                // Holds this exchange until the test releases a permit.
                answers.acquireUninterruptibly();
                // Length 0 makes the body chunked, so no Content-Length is sent.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Only the first four bytes of the PNG signature, enough for the download
                    // test's check that a stored image starts with 0x89.
                    out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
                }
            });
            // The server keeps running on its own threads until a test stops it with stop(0) in
            // its finally block.
            server.start();
        }

        String url() {
            return "http://localhost:" + server.getAddress().getPort() + "/theme.png";
        }
    }

    /**
     * Robolectric's connectivity shadow then reports no active network. The order matters:
     * offlineNoticeClosesAndTheGridStays calls this before openTab so the activity starts offline,
     * while offlineTapDownloadsNothing calls it after, so only the tap meets it.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A GET of a counter URL answers the stored count as plain text without adding to it; a
     * non-numeric body throws NumberFormatException, and an error status makes openStream throw
     * IOException.
     */
    private static int count(String host, String endpoint, int themeId) throws Exception {
        try (InputStream in = new URL(host + endpoint + "?theme_id=" + themeId).openStream()) {
            return Integer.parseInt(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Each tap on a theme is expected to add one to each of these two counters.
     */
    private static final String[] COUNTERS = {"update_plock_theme_count.php", "updatesingle_plock_theme_count.php"};

    /** Both counters of a theme, as the server has them (it may have counted earlier runs too). */
    private static int[] counts(String host, int themeId) throws Exception {
        return new int[]{count(host, COUNTERS[0], themeId), count(host, COUNTERS[1], themeId)};
    }

    /**
     * Polls only the second counter, up to 200 rounds of 50 ms (about 10 s), then asserts both
     * counters exactly. For example, before {3, 5} with added 2 must end at {5, 7}, so a missing
     * or an extra post to either counter fails.
     */
    private static void awaitCounts(String host, int themeId, int[] before, int added) throws Exception {
        for (int i = 0; i < 200 && count(host, COUNTERS[1], themeId) < before[1] + added; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new int[]{before[0] + added, before[1] + added}, counts(host, themeId));
    }

    /**
     * Reopens the database on each pass so that the row written by the background download is
     * seen; up to 400 rounds of 50 ms, about 20 s, before failing. The returned row carries the
     * stored image bytes.
     */
    private Theme_Detail_Item awaitDownload(int themeId) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Theme_Detail_Item item : new DBHelper(app).getAllTheme()) {
                if (item.getTheme_id() == themeId && item.getDownload_flag() == 1) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("theme " + themeId + " was not downloaded");
    }

    /** Nine titled tabs in select_tab order, opening on the select_tab extra (0 without it). */
    @Test
    public void tabsInSelectTabOrder() {
        // Built with no select_tab extra, so the pager must open on tab 0.
        ViewPager pager = Robolectric.buildActivity(SetThemeActivity_fidget.class).setup().get().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(TITLES.length, pager.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], pager.getAdapter().getPageTitle(i));
        }
        // select_tab 5 must open on index 5, the Religion page.
        assertEquals(5, ((ViewPager) openTab(5).findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** Each tab lists its category's themes (All every theme), placeholders before a download. */
    @Test
    public void eachTabListsItsCategory() {
        for (int tab = 0; tab < LISTS.length; tab++) {
            RecyclerView list = openTab(tab).findViewById(LISTS[tab]);
            // All shows every theme and each category three; with eight categories that is 8 × 3 =
            // 24.
            assertEquals(tab == 0 ? 24 : 3, list.getAdapter().getItemCount());
            View cell = list.getChildAt(0);
            // Robolectric's drawable shadow reports the resource the drawable was loaded from,
            // here the placeholder of a theme not yet downloaded.
            assertEquals(R.drawable.theme_placeholder, shadowOf(((ImageView) cell.findViewById(R.id.imgView_theme)).getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, cell.findViewById(R.id.imgView_select).getVisibility());
        }
    }

    /** Offline, the no-internet dialog shows, its button closes it, and the grid is still there. */
    @Test
    public void offlineNoticeClosesAndTheGridStays() {
        goOffline();
        SetThemeActivity_fidget activity = openTab(0);
        // The dialog shown while the activity started offline.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_try_again).performClick();
        assertFalse(dialog.isShowing());
        // The grid keeps its 24 rows after the dialog closes.
        assertEquals(24, ((RecyclerView) activity.findViewById(R.id.list_theme_all)).getAdapter().getItemCount());
    }

    /** In every tab a tap downloads the theme, counts it and opens it; a second tap only opens and counts. */
    @Test
    public void downloadInEveryTabThenOpenWithoutDownloading() throws Exception {
        for (int tab = 0; tab < LISTS.length; tab++) {
            // The All tab taps its third theme, so that the Love tab's first is still to download.
            int position = tab == 0 ? 2 : 0;
            SetThemeActivity_fidget activity = openTab(tab);
            RecyclerView list = activity.findViewById(LISTS[tab]);
            int themeId = themes(tab).get(position).getTheme_id();
            // Taken before the tap because the server's counts include earlier tests and runs.
            int[] before = counts(HOSTS[tab], themeId);
            list.getChildAt(position).performClick();

            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertEquals("Downloading...", ((TextView) progress.findViewById(R.id.txt_msg_progress)).getText().toString());
            // Waits until the background download has written download_flag 1; the idle after it
            // lets the posted end of the task close the dialog and start the next activity.
            Theme_Detail_Item stored = awaitDownload(themeId);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            // ThemeServer sends a Content-Length, so a finished download leaves the bar at 100;
            // compare the length-less case below, which leaves it at 0.
            assertEquals(100f, ((CircleProgressBar_fidget) progress.findViewById(R.id.progressBar1)).progress, 0f);

            // Robolectric's shadow hands back the intent the activity started and removes it, so
            // the next call sees only later starts.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChangeThemeActivity_fidget.class.getName(), opened.getComponent().getClassName());
            assertEquals(themeId, opened.getIntExtra("theme_id", 0));
            assertEquals(tab, opened.getIntExtra("select_tab", -1));
            // The image_url extra carries the stored bytes, not a URL.
            assertArrayEquals(stored.getTheme_back(), opened.getByteArrayExtra("image_url"));
            // ThemeServer's images are real PNGs, whose first byte is 0x89.
            assertEquals((byte) 0x89, stored.getTheme_back()[0]);
            awaitCounts(HOSTS[tab], themeId, before, 1);

            // The intent is read straight after this click with no looper idle, so for a stored
            // theme the activity must be started within the click itself rather than after a
            // download.
            list.getChildAt(position).performClick();
            opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(themeId, opened.getIntExtra("theme_id", 0));
            assertArrayEquals(stored.getTheme_back(), opened.getByteArrayExtra("image_url"));
            // Two taps in all, so each counter must stand at its count before the first tap plus
            // 2.
            awaitCounts(HOSTS[tab], themeId, before, 2);
            shadowOf(Looper.getMainLooper()).idle();
            View cell = list.getChildAt(position);
            // After the idle the cell shows the stored image as a bitmap and marks the theme with
            // the select icon.
            assertTrue(((ImageView) cell.findViewById(R.id.imgView_theme)).getDrawable() instanceof BitmapDrawable);
            assertEquals(View.VISIBLE, cell.findViewById(R.id.imgView_select).getVisibility());
        }
    }

    /** Cancelling the download dialog goes to the theme tabs on that tab; the download still stores the theme and opens nothing. */
    @Test
    public void cancellingTheDownloadGoesBackToTheTab() throws Exception {
        HeldHost host = new HeldHost();
        try {
            for (int tab = 0; tab < LISTS.length; tab++) {
                // Row 2 of All and row 1 of each category.
                int position = tab == 0 ? 2 : 1;
                Theme_Detail_Item theme = themes(tab).get(position);
                // The download now waits at the held host until the test releases an answer.
                moveTheme(theme, host.url());
                SetThemeActivity_fidget activity = openTab(tab);
                ((RecyclerView) activity.findViewById(LISTS[tab])).getChildAt(position).performClick();
                // Ensures the download has reached the host before the dialog is cancelled, so the
                // cancel happens mid-download.
                assertTrue(host.asked.tryAcquire(20, TimeUnit.SECONDS));
                // Cancels as the back key would, not through a button.
                ShadowDialog.getLatestDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
                // Cancelling must start the theme tabs again on the same tab.
                Intent back = shadowOf(activity).getNextStartedActivity();
                assertEquals(SetThemeActivity_fidget.class.getName(), back.getComponent().getClassName());
                assertEquals(tab, back.getIntExtra("select_tab", -1));
                // Lets the held request answer so the download can finish after the cancel.
                host.answers.release();
                awaitDownload(theme.getTheme_id());
                // The task that stored the theme is active until it has handed on its result.
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                for (int i = 0; i < 400 && pool.getActiveCount() > 0; i++) {
                    Thread.sleep(50);
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Although the download finished and stored the theme, no
                // ChangeThemeActivity_fidget may start once the dialog was cancelled.
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            host.server.stop(0);
        }
    }

    /** A download that fails stores nothing, opens nothing, closes its dialog and lets the grid take taps again. */
    @Test
    public void aFailedDownloadOpensNothing() throws Exception {
        for (int tab = 0; tab < LISTS.length; tab++) {
            int position = tab == 0 ? 2 : 0;
            Theme_Detail_Item theme = themes(tab).get(position);
            // A path ending in .gone is neither a .png nor a counter, so ThemeServer answers 404
            // and the download fails.
            moveTheme(theme, theme.getTheme_url().replace(".png", ".gone"));
            SetThemeActivity_fidget activity = openTab(tab);
            RecyclerView list = activity.findViewById(LISTS[tab]);
            list.getChildAt(position).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            awaitClosed(progress);
            assertFalse(progress.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The failed download must leave the row not downloaded.
            assertEquals(0, themes(tab).get(position).getDownload_flag());
            // The grid must take taps again once the failed download ends.
            assertTrue(list.isEnabled());
        }
    }

    /** A theme served without a length still downloads, with the progress bar left at 0, never below. */
    @Test
    public void aDownloadOfUnknownLengthKeepsTheBarAtZero() throws Exception {
        HeldHost host = new HeldHost();
        // Nine permits, one per tab, so each tab's request is answered at once instead of being
        // held.
        host.answers.release(LISTS.length);
        try {
            for (int tab = 0; tab < LISTS.length; tab++) {
                int position = tab == 0 ? 2 : 0;
                moveTheme(themes(tab).get(position), host.url());
                SetThemeActivity_fidget activity = openTab(tab);
                ((RecyclerView) activity.findViewById(LISTS[tab])).getChildAt(position).performClick();
                Dialog progress = ShadowDialog.getLatestDialog();
                awaitClosed(progress);
                // HeldHost sends no Content-Length, so the bar has no total to measure against and
                // must stay at 0.
                assertEquals(0f, ((CircleProgressBar_fidget) progress.findViewById(R.id.progressBar1)).progress, 0f);
                assertEquals(ChangeThemeActivity_fidget.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            host.server.stop(0);
        }
    }

    /** Offline, a tap shows the no-internet dialog and downloads nothing. */
    @Test
    public void offlineTapDownloadsNothing() {
        // Opened while online, so the startup offline check does not show its dialog; only the tap
        // meets the missing network.
        SetThemeActivity_fidget activity = openTab(1);
        goOffline();
        ((RecyclerView) activity.findViewById(R.id.list_theme_love)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is not a progress dialog, so no download started.
        assertFalse(dialog instanceof ProgressDialog);
        assertNotNull(dialog.findViewById(R.id.btn_try_again));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The Love tab's first theme must still be marked not downloaded.
        assertEquals(0, new DBHelper(app).getThemeDetail(1).get(0).getDownload_flag());
    }
}
