package com.selnonia.office;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The WebView's clients, called as the WebView calls them, and Back
public class PageTest extends AppTest {
    static final String SRV = "https://office.example.com";
    WebView w;

    @Before public void open() { launchOn(SRV); w = web(); }

    WebViewClient client() { return shadowOf(w).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(w).getWebChromeClient(); }

    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void officeLinksStayAndOthersOpenInTheBrowser() {
        for (String u : new String[] { SRV + "/m/chat", SRV, "blob:" + SRV + "/1", "data:text/plain,x" })
            assertFalse(u, client().shouldOverrideUrlLoading(w, req(u, true)));
        for (String u : new String[] { "https://office.example.com.other.example/m", "https://elsewhere.example/" }) {
            assertTrue(u, client().shouldOverrideUrlLoading(w, req(u, true)));
            assertEquals(u, shadowOf(app).getNextStartedActivity().getDataString());
        }
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(w, req("https://elsewhere.example/", true)));
        assertEquals("No app on this phone can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void loadErrorShowsOfflineScreen() {
        client().onReceivedError(w, req(SRV + "/m/app.js", false), null);
        assertSame(w, screen());
        client().onReceivedError(w, req(SRV + "/m", true), null);
        assertEquals("Cannot reach " + SRV, ShadowToast.getTextOfLatestToast());
        app.findViewById(R.id.retry).performClick();
        assertSame(w, screen());
        assertEquals(1, shadowOf(w).getReloadInvocations());
        client().onReceivedError(w, req(SRV + "/m", true), null);
        app.findViewById(R.id.change).performClick();
        assertNotNull(app.findViewById(R.id.server));
    }

    static WebResourceResponse status(int code) { return new WebResourceResponse("text/html", "utf-8", code, "x", null, null); }

    @Test public void wrongServerBringsBackSetup() {
        client().onReceivedHttpError(w, req(SRV + "/m", true), status(500));
        client().onReceivedHttpError(w, req(SRV + "/m/api", true), status(404));
        client().onReceivedHttpError(w, req(SRV + "/m", false), status(404));
        assertSame(w, screen());
        client().onReceivedHttpError(w, req(SRV + "/m/", true), status(502));
        assertNotNull(app.findViewById(R.id.server));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(error 502)"));
    }

    Uri[] got;
    boolean called;
    boolean choose(String... types) {
        called = false;
        return chrome().onShowFileChooser(w, v -> { called = true; got = v; }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    @Test public void uploadOffersTheCameraForImageFields() throws Exception {
        ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, f);
        assertTrue(choose("image/*"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        answer(true);
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selnonia.office.files", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/shared/photo-"));
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(called);
        assertNull(got);

        assertTrue(choose());
        chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(new File(app.getCacheDir(), "shared"), photo.getLastPathSegment()).toPath(), new byte[] { 1, 2 });
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, got);
    }

    @Test public void uploadOfOtherTypesOffersFilesOnly() {
        assertTrue(choose("application/pdf"));
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(app).getLastRequestedPermission());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://files/doc.pdf");
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, got);
    }

    String[] granted;
    boolean denied;
    void pageAsks(String origin, String... res) {
        granted = null; denied = false;
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return res; }
            public void grant(String[] r) { granted = r; }
            public void deny() { denied = true; }
        });
    }

    @Test public void pageGetsCameraAndMicrophoneOnlyFromTheOfficeAndThePhone() {
        String cam = PermissionRequest.RESOURCE_VIDEO_CAPTURE, mic = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        pageAsks("https://elsewhere.example/", cam);
        assertTrue(denied);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pageAsks(SRV + "/", cam);
        assertArrayEquals(new String[] { cam }, granted);
        pageAsks(SRV + "/", mic, cam);
        assertNull(granted);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
            shadowOf(app).getLastRequestedPermission().requestedPermissions);
        answer(false);
        assertArrayEquals(new String[] { cam }, granted);
        pageAsks(SRV + "/", mic);
        answer(false);
        assertTrue(denied);
    }

    @Test public void backAsksThePageThenHistoryThenLeaves() {
        app.onBackPressed();
        assertEquals("window.cyanBack && window.cyanBack()", shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(w).setCanGoBack(true);
        app.onBackPressed();
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(app.isFinishing());
        shadowOf(w).setCanGoBack(false);
        app.onBackPressed();
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.isFinishing());
    }
}
