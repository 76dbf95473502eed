/*
 * Runs the search path end to end: the activity starts ServiceExUaSearch, which fetches result
 * pages over HTTP and hands rows back to the screen. A local HttpServer answers instead of the
 * real site. Every request is routed to it through the JVM-wide http.proxyHost and http.proxyPort
 * properties, and stopSite stops the server and clears both properties. One test serves the
 * catalogue file through SearchSite, another serves a hand-built page, and the last calls myFormat
 * directly with no network.
 */
package com.blogspot.obvania.exuasearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import site.SearchSite;

@RunWith(RobolectricTestRunner.class)
public class ServiceExUaSearchTest {

    /**
     * Set by proxyTo so stopSite can stop whichever server a test started; stays null for tests
     * that start none.
     */
    private HttpServer server;

    @Before
    public void clearCachedRows() {
        ActivityExUaSearch.resultViews.clear();
    }

    @After
    public void stopSite() {
        if (server != null) server.stop(0);
        // These properties are JVM-wide; left set, they would send later HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The site's fixed address is reached through a proxy on loopback, as the README runs it. */
    private void proxyTo(HttpServer site) {
        server = site;
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Reads the port actually bound, which matters when the server was asked for port 0.
        System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
    }

    @Test
    public void searchButtonShowsNumberedRowsFromAllThreePages() throws Exception {
        // Port 0 lets the OS pick a free port.
        proxyTo(SearchSite.start(0, Paths.get("stubs/site/catalogue.txt")));
        // A stale saved row is stored first; the count of exactly 12 afterwards shows the search
        // replaces it instead of appending.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_results_string", "OldpApAphttp://www.ex.ua/1pApApoldpApAp-1rArAr").commit();
        ActivityExUaSearch activity = RunApp.launch().get();
        RunApp.search(activity, "rock");

        LinearLayout results = activity.findViewById(R.id.ll_results);
        // Rows from the three pages form one list numbered across pages, so index 3 shows "4" and
        // the last, index 11, shows "12".
        assertEquals(12, results.getChildCount());
        View row = results.getChildAt(3);
        assertEquals("4", RunApp.text(row, R.id.tvPageNumber));
        assertEquals("Rock", RunApp.text(row, R.id.tvName));
        assertEquals("www.ex.ua/106", RunApp.text(row, R.id.tvLink));
        assertEquals("It's the slow side of rock", RunApp.text(row, R.id.tvDescription));
        row = results.getChildAt(11);
        assertEquals("12", RunApp.text(row, R.id.tvPageNumber));
        assertEquals("Rock Guitar Lessons", RunApp.text(row, R.id.tvName));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        // The notification text now carries the query.
        assertEquals("rock", RunApp.notification().extras.getString(Notification.EXTRA_TEXT));

        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("save_results_string", "");
        // String.split drops the trailing empty piece after the last row separator, so 12 pieces
        // means 12 rows.
        assertEquals(12, saved.split("rArAr").length);
        // The substring ends just after the field separator that precedes the first row separator.
        // That covers the first row's name, link and description but not its color.
        assertEquals("Rock Classics LivepApAphttp://www.ex.ua/101pApApConcert recordings of the great rock bands, 1970spApAp",
                saved.substring(0, saved.lastIndexOf("pApAp", saved.indexOf("rArAr")) + 5));
    }

    @Test
    public void enterSearchesTrimmedTextAndEmptyQueryStartsNothing() {
        ActivityExUaSearch activity = RunApp.launch().get();
        TextView box = activity.findViewById(R.id.MultiAutoCompleteTextView1);
        // Surrounding spaces and the newline are trimmed before the query is sent and before it is
        // saved under "save".
        box.setText("  linux mint\n");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("linux mint", started.getStringExtra("search_string"));
        assertEquals("linux mint", PreferenceManager.getDefaultSharedPreferences(activity).getString("save", null));

        // An empty query starts no service, so RunApp.search finds nothing to run.
        RunApp.search(activity, "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void viewAndAdBlocksAreSkippedWithoutUsingANumber() throws Exception {
        // Placeholders fill, in order, the link id, the bold name, and extra markup before the
        // small tag.
        String row = "<tr><td><a href='/%s'><b>%s</b></a><br><a href='/u'>u</a>%s<small><span>s</span></small><p>d<p><a href='/view_comments/1'>0</a>\n";
        // Four blocks: a viewed block with a /view/ link, One, a block with a div whose id starts
        // admixer_, then Two.
        byte[] page = ("<table>\n" + String.format(row, "7", "Viewed", "<a href='/view/7'>v</a>")
                + String.format(row, "1", "One", "") + String.format(row, "8", "Ad", "<div id='admixer_1'></div>")
                + String.format(row, "2", "Two", "")).getBytes(StandardCharsets.UTF_8);
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets this same page, so each of the three page requests yields One and Two
        // again, 6 rows in all.
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        proxyTo(site);
        ActivityExUaSearch activity = RunApp.launch().get();
        RunApp.search(activity, "any");

        LinearLayout results = activity.findViewById(R.id.ll_results);
        assertEquals(6, results.getChildCount());
        // Numbers run 1 to 6 without gaps, so the skipped blocks use up no number.
        for (int i = 0; i < 6; i++) {
            assertEquals("" + (i + 1), RunApp.text(results.getChildAt(i), R.id.tvPageNumber));
            assertEquals(i % 2 == 0 ? "One" : "Two", RunApp.text(results.getChildAt(i), R.id.tvName));
        }
    }

    @Test
    public void myFormatDecodesEntitiesAndStripsTags() {
        ServiceExUaSearch service = new ServiceExUaSearch();
        // Entities are decoded, &quot; becomes two single quotes, and <br> becomes a newline.
        assertEquals("a > b < c", service.myFormat("a &gt; b &lt; c"));
        assertEquals("it's ''q''", service.myFormat("it&#39;s &quot;q&quot;"));
        assertEquals("one\ntwo", service.myFormat("one<br>two"));
        // Here &amp;, &nbsp; and &middot; each become a space, not their characters, and &#201; is
        // dropped.
        assertEquals("x y z w", service.myFormat("x&amp;y&nbsp;z&middot;w&#201;"));
        // The decoded "<i>" is then stripped like a real tag, so decoding comes before tag
        // removal.
        assertEquals("bold   and", service.myFormat("<b>bold</b> &lt;i&gt;and"));
        // The "@EX.UA" tail is blanked out with spaces.
        assertEquals("mail   site", service.myFormat("mail@EX.UA site"));
    }
}
