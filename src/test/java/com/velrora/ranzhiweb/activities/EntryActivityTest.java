/*
 * Robolectric tests for the entry screen, run against a local HTTP stub server that the entry
 * check reaches over the loopback address. They cover a first start with no saved entry, following
 * it from the entry screen through the saved result into MainActivity and a later restart. They
 * also cover the red messages for an empty, malformed, unreachable or versionless address, and a
 * saved entry shown prefilled. Each test gets a fresh server, which is stopped afterwards.
 */
package com.velrora.ranzhiweb.activities;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.WebEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

import stubs.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    private HttpServer server;
    private App app;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of a free port to the system, and address() reads it back. The
        // first test expects the screen to report version 4.2 from this server.
        server = StubServer.start(0, "4.2");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String address(HttpServer server) {
        // The same string is typed on the entry screen and later compared with the URL the web
        // view loaded.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Types the text, clicks Enter and waits for the server check to end. */
    private static TextView enter(EntryActivity activity, String text) throws InterruptedException {
        Button button = activity.findViewById(R.id.button_enter);
        ((EditText) activity.findViewById(R.id.input_address)).setText(text);
        button.performClick();
        // The button text turning back to text_enter marks the end of the check. The loop gives up
        // after 200 rounds of 25 ms, about five seconds, and idles the main looper each round so
        // the background task's result is delivered.
        for (int i = 0; i < 200 && !button.getText().toString().equals(activity.getString(R.string.text_enter)); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return activity.findViewById(R.id.text_message);
    }

    @Test
    public void startWithoutEntryAsksForOneThenLoadsTheCheckedServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved entry, MainActivity opens the entry screen for a result on its own.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryActivity.REQUEST_CODE, opened.requestCode);
        assertEquals(EntryActivity.class.getName(), opened.intent.getComponent().getClassName());

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, opened.intent).setup().get();
        assertEquals("1.0", ((TextView) entry.findViewById(R.id.text_app_version)).getText().toString());
        Button button = entry.findViewById(R.id.button_enter);
        ((EditText) entry.findViewById(R.id.input_address)).setText("h");
        // One character leaves Enter disabled and two enable it.
        assertFalse(button.isEnabled());
        ((EditText) entry.findViewById(R.id.input_address)).setText("ht");
        assertTrue(button.isEnabled());

        TextView message = enter(entry, address(server));
        assertEquals(entry.getString(R.string.text_entry_version_format, "4.2"), message.getText().toString());
        // A successful check shows the server's version in green, then finishes the screen with
        // RESULT_OK.
        assertEquals(entry.getResources().getColor(R.color.colorGreen), message.getCurrentTextColor());
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        // The result is handed back by hand, and MainActivity then loads the saved address.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(address(server), shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        // The saved entry outlives the screen: a new start loads it without asking.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(restarted).getNextStartedActivityForResult());
        assertEquals(address(server), shadowOf((WebView) restarted.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void badAddressesGiveTheirRedMessageAndSaveNothing() throws Exception {
        HttpServer noVersion = StubServer.start(0, "");
        // Binding port 0 and closing it at once gives a port where nothing listens, so the version
        // request cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Each pair holds the typed text and the message it must show: empty text, text that is no
        // URL, an address with no server behind it, and a server whose reply yields no version.
        Object[][] cases = {
                {"", R.string.text_address_required},
                {"not a url", R.string.text_address_error},
                {"http://127.0.0.1:" + closed.getLocalPort() + "/", R.string.text_address_not_valid},
                {address(noVersion), R.string.text_address_not_valid},
        };
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // One screen serves every case, so each failed check must leave it ready for the next
        // Enter.
        for (Object[] c : cases) {
            TextView message = enter(entry, (String) c[0]);
            assertEquals(entry.getString((Integer) c[1]), message.getText().toString());
            assertEquals(entry.getResources().getColor(R.color.colorRed), message.getCurrentTextColor());
        }
        noVersion.stop(0);
        assertFalse(entry.isFinishing());
        // After all four failures the screen is still open and no entry has been stored.
        assertNull(app.getEntry());
    }

    @Test
    public void savedEntryIsShownWithAnUpArrow() {
        app.saveEntry(new WebEntry(address(server), "4.2"));
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals(address(server), ((EditText) entry.findViewById(R.id.input_address)).getText().toString());
        // The saved address is prefilled and the action bar shows home-as-up.
        assertTrue((entry.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
