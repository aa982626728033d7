/*
 * Robolectric tests drive the setup screen through its server field and Connect button, then check
 * the saved "server" preference and the URL the WebView loads. Typed addresses are checked without
 * a network. Company codes are resolved against a stub that each test starts before launch(). The
 * connect helper waits until the lookup finishes before any assertion runs, and every failing case
 * asserts that no "server" preference was saved.
 */
package com.selnonia.office;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The setup screen, connecting with an address, connecting with a company code
public class SetupTest extends AppTest {
    /**
     * Both views are looked up again on every call rather than cached, so go() can return null
     * once a successful connect has left the setup screen.
     */
    EditText field() { return app.findViewById(R.id.server); }
    Button go() { return app.findViewById(R.id.go); }

    @Test public void firstStartShowsSetupWithTrialAndHelpLinks() {
        launch();
        assertEquals("Connect", go().getText().toString());
        // Each link must start an ACTION_VIEW intent, and startsWith("http") accepts both http and
        // https schemes.
        for (int id : new int[] { R.id.trial, R.id.help }) {
            app.findViewById(id).performClick();
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertTrue(i.getData().getScheme().startsWith("http"));
        }
    }

    @Test public void connectCleansSavesAndOpensTheAddress() {
        launch();
        // Clicking with an empty field must keep the setup screen and save nothing.
        go().performClick();
        assertNotNull(field());
        assertFalse(prefs.contains("server"));

        field().setText(" 127.0.0.1:8080/m/ ");
        go().performClick();
        assertEquals("http://127.0.0.1:8080", prefs.getString("server", ""));
        WebView w = web();
        assertEquals("http://127.0.0.1:8080/m", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" CyanOfficeApp/4.6"));
        assertNotNull(shadowOf(w).getJavascriptInterface("CyanApp"));

        // A second launch with the address already saved skips the setup screen and reloads the
        // address with "/m".
        launch();
        assertEquals("http://127.0.0.1:8080/m", shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void hostNamesGetHttps() {
        launch();
        field().setText("Office.Example.com/");
        go().performClick();
        assertEquals("https://office.example.com", prefs.getString("server", ""));
    }

    void connect(String code) throws Exception {
        field().setText(code);
        go().performClick();
        // While the lookup runs, the button reads "Checking..." and stays disabled.
        assertEquals("Checking...", go().getText().toString());
        assertFalse(go().isEnabled());
        // The wait ends when the button is enabled again (the lookup failed) or gone (the web view
        // was opened).
        await(() -> go() == null || go().isEnabled());
    }

    @Test public void knownCompanyCodeOpensItsAddress() throws Exception {
        startStub("acme");
        launch();
        // The mixed-case "Acme" still matches the stub's "acme", and the saved address uses the
        // lowercase form.
        connect("Acme");
        assertEquals("https://acme." + PLATFORM, prefs.getString("server", ""));
        assertEquals("https://acme." + PLATFORM + "/m", shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void unknownCompanyCodeSavesNothing() throws Exception {
        startStub("acme");
        launch();
        connect("globex");
        assertEquals("Connect", go().getText().toString());
        assertEquals("Company code not found", field().getError().toString());
        // The failure is reported twice, as the field's error and as a toast that quotes the code
        // as typed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"globex\" was not found"));
        assertFalse(prefs.contains("server"));
    }

    @Test public void unreachablePlatformSavesNothing() throws Exception {
        startStub("acme");
        // The stub is stopped with no delay before launch, so the lookup cannot reach the platform
        // at all.
        stub.stop(0);
        stub = null;
        launch();
        connect("acme");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot reach"));
        assertFalse(prefs.contains("server"));
    }
}
