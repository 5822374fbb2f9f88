/*
 * Drives the web page screen the way a user reaches it, by tapping its row in the launcher, and
 * checks what its WebView client, download listener, menu and back key do. openFromLauncher clicks
 * the row, takes the intent the launcher started, optionally adds a navigation page extra and
 * builds the screen from that intent. The webView and client helpers pull the WebView and the
 * client Robolectric recorded for it. Links are fed to the client's shouldOverrideUrlLoading, and
 * the activities they start are read back one by one from the activity's shadow.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage854891Test {
    /**
     * The start page, expected whenever no navigation page is given or the given one is refused.
     */
    private static final String HOME = "file:///android_asset/Custompage854891/index.html";

    /** Opens the web page screen from the launcher, as a tap on its row does. */
    private static Custompage854891 openFromLauncher(String navigationPage) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The list is measured and laid out by hand so its row views exist; without a layout
        // getChildAt has no child to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 4 is this screen's row, as the launcher test below checks.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Custompage854891.class.getName(), intent.getComponent().getClassName());
        // The extra goes onto the launcher's own intent, so the screen receives it as if the
        // launcher had sent it.
        if (navigationPage != null)
            intent.putExtra("com.mivorio.dev455392.app959679.NAVIGATION_PAGE", navigationPage);
        return Robolectric.buildActivity(Custompage854891.class, intent).setup().get();
    }

    private static WebView webView(Custompage854891 page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Custompage854891 page) {
        return shadowOf(webView(page)).getWebViewClient();
    }

    @Test
    public void launcherListsTheScreensAndOpensTheWebPageWithItsTitleAndPage() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The launcher is expected to list five screens, the playlist first and this page last.
        assertEquals(5, list.getCount());
        assertEquals("Morning Playlist", list.getItemAtPosition(0));
        assertEquals("Custom Page", list.getItemAtPosition(4));

        Custompage854891 page = openFromLauncher(null);
        assertEquals("Custom Page", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        assertEquals(HOME, shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void aNavigationPageLoadsOnlyInsideItsAssetFolder() {
        // A page inside the folder is appended to the folder's URL, while a path that climbs out
        // with .. falls back to HOME.
        assertEquals("file:///android_asset/Custompage854891/about.html", shadowOf(webView(openFromLauncher("/about.html"))).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView(openFromLauncher("/../webkit/x.html"))).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppThatHandlesThem() {
        Custompage854891 page = openFromLauncher(null);
        WebViewClient client = client(page);
        WebView view = webView(page);
        // Each case holds the link, the action of the intent it should start and the data
        // expected; the tel case expects the spaces taken out of the number.
        String[][] cases = {
                {"tel:+1 555 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"whatsapp://send", Intent.ACTION_VIEW, "whatsapp://send"},
        };
        for (String[] link : cases) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], Uri.parse(link[2]), started.getData());
        }
        // A plain web link stays in the WebView: the client returns false and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:8765/page.html"));
        // Null here also shows no link in the loop started a second activity, since each started
        // intent was taken off the queue.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aMissingAppGivesItsToast() {
        Custompage854891 page = openFromLauncher(null);
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // screen's missing-app handling runs; each scheme is expected to have its own toast text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "tel:123"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(webView(page), "mailto:a@b.c");
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndAConnectionErrorOffersRetry() {
        Custompage854891 page = openFromLauncher(null);
        WebView view = webView(page);
        // The client is told a page started so the screen records it as current; the loadUrl that
        // follows changes the WebView's last URL, so the refresh has to use the recorded one.
        client(page).onPageStarted(view, "http://127.0.0.1:8765/news.html", null);
        view.loadUrl("about:blank");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("http://127.0.0.1:8765/news.html", shadowOf(view).getLastLoadedUrl());

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the view is expected to be blanked and
        // a dialog shown whose positive button retries.
        client(page).onReceivedError(view, -2, "offline", "http://127.0.0.1:8765/news.html");
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Anything the click posted to the main looper runs before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8765/news.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Custompage854891 page = openFromLauncher(null);
        WebView view = webView(page);
        // Two history entries give back exactly one step to take.
        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory("file:///android_asset/Custompage854891/about.html");
        assertTrue(view.canGoBack());
        // The first press steps back through the history instead of leaving the screen.
        pressBack(page);
        assertFalse(view.canGoBack());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    private static void pressBack(Custompage854891 page) {
        // Both key down and key up are sent, as a device sends them, so a handler on either event
        // sees the press.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadIsHandedToAnAppThatViewsItsType() {
        Custompage854891 page = openFromLauncher(null);
        // The listener is called as the WebView would call it for a download; only the URL and the
        // MIME type matter to the checks.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart("http://127.0.0.1:8765/files/morning_tone.mp3", "", "", "audio/mpeg", 8615);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("audio/mpeg", started.getType());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Custompage854891 page = openFromLauncher(null);
        // Up is expected to be handled, start the launcher and finish this screen.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
