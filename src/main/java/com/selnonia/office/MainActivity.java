package com.selnonia.office;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private WebView web;
    private SharedPreferences prefs;
    private ValueCallback<Uri[]> fileCb;
    private Uri camUri;
    // The photo the camera writes into, kept so we can tell afterwards whether a real
    // photo was actually taken
    private File camFile;
    private WebChromeClient.FileChooserParams pendingParams;
    private PermissionRequest pendingWebReq;
    // The office address the app was last opened on
    private String serverUrl = "";

    // Result of the file picker / camera
    private final ActivityResultLauncher<Intent> filePicker =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            if (fileCb == null) return;
            Uri[] out = null;
            if (res.getResultCode() == RESULT_OK) {
                Intent data = res.getData();
                // A picked file comes back as the result's data. A camera writing to EXTRA_OUTPUT
                // gives none, so that case falls to camUri.
                if (data != null && data.getData() != null) {
                    out = new Uri[] { data.getData() };
                } else if (camUri != null) {
                    // Camera path: only count a photo that really exists with something in it,
                    // otherwise nothing is sent
                    if (camFile != null && camFile.length() > 0) out = new Uri[] { camUri };
                }
            }
            fileCb.onReceiveValue(out);
            // Cleared after the one answer, so a late result cannot answer a file input twice or
            // reuse an old camera file.
            fileCb = null; camUri = null; camFile = null;
        });

    // Ask for the camera permission before opening the camera picker (for capture tags)
    private final ActivityResultLauncher<String> camPerm =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // Taken and cleared first, so a second permission result can never reopen the same
            // chooser.
            WebChromeClient.FileChooserParams p = pendingParams;
            pendingParams = null;
            // Null when the chooser was already answered or replaced while the permission dialog
            // was open.
            if (fileCb == null || p == null) return;
            // Open the chooser whether granted or not; the camera is offered only when allowed.
            // The user always gets a chooser.
            openChooser(p, granted);
        });

    // Ask for the notification permission (Android 13+)
    private final ActivityResultLauncher<String> notifPerm =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> {});

    // Generic one-off permission ask from the web page (camera, microphone, Bluetooth,
    // notifications). Reports true/false back by page event "perm".
    private final ActivityResultLauncher<String> anyPerm =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            g -> cb("perm", g ? "true" : "false"));

    // After the phone answered a page's camera/microphone request, grant the page
    // only what the phone now allows
    private final ActivityResultLauncher<String[]> webPerm =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), m -> {
            // Taken and cleared first, so one request is granted or denied only once.
            PermissionRequest req = pendingWebReq;
            pendingWebReq = null;
            if (req == null) return;
            List<String> ok = new ArrayList<>();
            // Permissions are checked again after the dialog. A request for both microphone and
            // camera gets only the parts now allowed, and is denied when none are.
            for (String res : req.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                    if (has(android.Manifest.permission.RECORD_AUDIO)) ok.add(res);
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                        && has(android.Manifest.permission.CAMERA)) ok.add(res);
            }
            if (ok.isEmpty()) { req.deny(); return; }
            req.grant(ok.toArray(new String[0]));
        });

    // Pick one contact (phone book) and report its name and number by page event "contact"
    private final ActivityResultLauncher<Intent> contactPick =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            // Sent as raw JSON, so "null" reaches the page as null and a found contact as an
            // object text.
            String val = "null";
            if (res.getResultCode() == RESULT_OK && res.getData() != null && res.getData().getData() != null) {
                try (android.database.Cursor c = getContentResolver().query(res.getData().getData(),
                        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                       ContactsContract.CommonDataKinds.Phone.NUMBER },
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        JSONObject o = new JSONObject();
                        o.put("name", c.getString(0) == null ? "" : c.getString(0));
                        o.put("phone", c.getString(1) == null ? "" : c.getString(1));
                        val = o.toString();
                    }
                } catch (Exception e) { val = "null"; }
            }
            cb("contact", val);
        });

    // Voice typing: open the built-in speech dialog (language from the page) and
    // report the spoken text by page event "speech"
    private final ActivityResultLauncher<Intent> speech =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            String text = "";
            if (res.getResultCode() == RESULT_OK && res.getData() != null) {
                ArrayList<String> r = res.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (r != null && !r.isEmpty()) text = r.get(0);
            }
            // Quoted because cb inserts the value into the script unescaped.
            cb("speech", JSONObject.quote(text));
        });

    // Send one event back to the web page (the mobile module listens to it)
    private void cb(String type, String json) {
        // evaluateJavascript needs the UI thread, and the bridge methods and worker threads call
        // this from others. The json argument goes into the script as is, so callers pass a JSON
        // literal such as "null", "true" or quoted text. The "window.cyanCb &&" guard keeps pages
        // without the handler from throwing.
        runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript(
                "window.cyanCb && cyanCb(" + JSONObject.quote(type) + "," + json + ")", null);
        });
    }

    /**
     * A null permission counts as granted. permOf returns null for features that need no runtime
     * permission on this Android version.
     */
    private boolean has(String p) {
        return p == null || ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    // Map a feature kind to the runtime permission it needs
    private static String permOf(String kind) {
        switch (kind == null ? "" : kind) {
            case "cam": return android.Manifest.permission.CAMERA;
            case "mic": return android.Manifest.permission.RECORD_AUDIO;
            // Before Android 12 connecting to a paired device needs no runtime permission, so this
            // is null and counts as allowed.
            case "bt":  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android.Manifest.permission.BLUETOOTH_CONNECT : null;
            case "notif": return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.POST_NOTIFICATIONS : null;
            default: return null;
        }
    }

    // Ask for a feature's permission now. Result goes back by page event "perm". Marks it
    // asked so we can tell "not asked yet" from "asked and denied".
    private void askPerm(String kind) {
        String p = permOf(kind);
        if (p == null || has(p)) { cb("perm", "true"); return; }
        // Marked before the dialog, so permState can report "denied" once the system stops showing
        // it.
        prefs.edit().putBoolean("asked_" + kind, true).apply();
        // The bridge calls this off the UI thread, and the launcher runs on the UI thread. A
        // failed launch still answers "perm" so the page is not left waiting.
        runOnUiThread(() -> { try { anyPerm.launch(p); } catch (Exception e) { cb("perm", "false"); } });
    }

    /**
     * CheckWorker.visible is true only between onResume and onPause.
     */
    @Override protected void onResume() { super.onResume(); CheckWorker.visible = true; }
    @Override protected void onPause() { CheckWorker.visible = false; super.onPause(); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("cyan", MODE_PRIVATE);
        String saved = prefs.getString("server", "");
        if (saved.isEmpty()) showSetup(); else openApp(saved);
    }

    private void showSetup() {
        // web is cleared before the new layout, so late callbacks from the old view fail their "v
        // != web" checks. The old view is destroyed only after it has left the screen.
        WebView old = web;
        if (web != null) { web.stopLoading(); web = null; }
        setContentView(R.layout.activity_setup);
        if (old != null) old.destroy();
        EditText in = findViewById(R.id.server);
        Button go = findViewById(R.id.go);
        in.setText(prefs.getString("server", ""));
        // Trial and help links, when the layout has them
        View trial = findViewById(R.id.trial);
        View help = findViewById(R.id.help);
        if (trial != null) trial.setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://workhub.example/start"))); } catch (ActivityNotFoundException e) { }
        });
        if (help != null) help.setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/15550100000?text=Hello%20WorkHub%2C%20I%20need%20help%20with%20the%20app."))); } catch (ActivityNotFoundException e) { }
        });
        go.setOnClickListener(v -> {
            String u = in.getText().toString().trim().toLowerCase();
            if (u.isEmpty()) return;
            // A bare company code: build its own address and verify the company exists before
            // remembering anything, so a wrong code never leaves a dead address saved.
            String code = u.matches("[a-z][a-z0-9-]{2,29}") ? u : null;
            if (code != null) u = "https://" + code + ".workhub.example";
            // Without a scheme, a bare IP (optional port and path) or any input with a colon gets
            // http. Every other name gets https.
            if (!u.startsWith("http")) u = (u.matches("^[0-9.]+(:\\d+)?(/.*)?$") || u.contains(":") ? "http://" : "https://") + u;
            while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
            if (u.endsWith("/m")) u = u.substring(0, u.length() - 2);
            // A full address is saved and opened without the company check.
            if (code == null) { prefs.edit().putString("server", u).apply(); openApp(u); return; }
            // Disabled while checking, so a second tap cannot start another check.
            go.setEnabled(false); go.setText("Checking...");
            final String server = u, company = code;
            new Thread(() -> {
                // 1 = company exists, 0 = it does not, -1 = cannot be checked (online).
                int r = companyCheck(company);
                runOnUiThread(() -> {
                    go.setEnabled(true); go.setText("Connect");
                    // The address is saved only when the company is confirmed. A "not found" or
                    // failed check saves nothing.
                    if (r == 1) { prefs.edit().putString("server", server).apply(); openApp(server); }
                    else if (r == 0) {
                        in.setError("Company code not found");
                        Toast.makeText(this, "Company code \"" + company + "\" was not found. Check the code with your administrator.", Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, "Cannot reach workhub.example. Check the internet connection and try again.", Toast.LENGTH_LONG).show();
                });
            }).start();
        });
    }

    // Ask the platform whether a company code exists: 200 means it does, 404 means it does not
    private static int companyCheck(String code) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://workhub.example/platform/tls-ok?domain="
                + code + ".workhub.example").openConnection();
            // Each timeout is 10 s, so a dead network reports -1 after at most about 20 s.
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            int status = c.getResponseCode();
            // Any status other than 200 or 404 counts as "cannot be checked", not as "not found".
            return status == 200 ? 1 : (status == 404 ? 0 : -1);
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.disconnect(); }
    }

    private void showOffline(String server) {
        WebView w = web;
        if (w == null) return;
        View v = getLayoutInflater().inflate(R.layout.activity_offline, null);
        setContentView(v);
        v.findViewById(R.id.retry).setOnClickListener(x -> {
            // A Retry from an offline screen is ignored once another view has replaced the one
            // that failed.
            if (web != w) return;
            setContentView(w);
            w.reload();
        });
        v.findViewById(R.id.change).setOnClickListener(x -> showSetup());
        Toast.makeText(this, "Cannot reach " + server, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openApp(String server) {
        serverUrl = server;
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        // Let the page play media without a tap
        s.setMediaPlaybackRequiresUserGesture(false);
        // Mark the user agent as the installed app
        s.setUserAgentString(s.getUserAgentString() + " CyanOfficeApp/4.6");

        web.setWebViewClient(new WebViewClient() {
            // Keep the office site inside the app, anything else outside
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // blob: and data: URLs come from the page itself and stay in the view. Every other
                // outside link goes to another app.
                if (isOnServer(u, server) || u.startsWith("blob:") || u.startsWith("data:")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No app on this phone can open this link", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failed main page load shows the offline screen. Failing images, scripts
                // or API calls, and errors from a replaced view, are ignored.
                if (!r.isForMainFrame() || v != web) return;
                showOffline(server);
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
                // Only catch a bad server, never an app error: bring the setup screen back with
                // a clear message instead of a blank page. Anything reachable and working stays put
                String u = r.getUrl().toString();
                int code = e.getStatusCode();
                if (!r.isForMainFrame() || v != web) return;
                // Only 404, 502 and 503 send the user back to setup. Other errors such as 401 or
                // 500 keep the page.
                if (!(code == 404 || code == 502 || code == 503)) return;
                // Only act on the page URL itself, never on an API call or an asset
                if (!(u.equals(server + "/m") || u.equals(server + "/m/"))) return;
                Toast.makeText(MainActivity.this, "No WorkHub found at " + server + " (error " + code + "). Check the address.", Toast.LENGTH_LONG).show();
                showSetup();
            }
        });

        // Wire up photo/file uploads and the page's camera/microphone requests
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                    WebChromeClient.FileChooserParams p) {
                // Only one chooser can be pending. The earlier file input is answered with nothing
                // before its callback is replaced, so it does not stay waiting.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb; pendingParams = null;
                boolean wantImage = acceptsImages(p);
                boolean hasCam = ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (wantImage && !hasCam) {
                    // Ask first, then open the picker either way
                    pendingParams = p;
                    prefs.edit().putBoolean("asked_cam", true).apply();
                    camPerm.launch(android.Manifest.permission.CAMERA);
                    // Returning true tells WebView the callback is taken. The camPerm result
                    // answers it by opening the chooser.
                    return true;
                }
                return openChooser(p, wantImage);
            }

            // When the page asks for the microphone or camera, ask the phone first, then
            // grant to the page. Only the office's own host is allowed.
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(() -> {
                    Uri o = req.getOrigin();
                    // Only the host is compared, exactly. A subdomain of the office host is
                    // denied, while scheme and port are not checked.
                    if (o == null || o.getHost() == null
                            || !o.getHost().equals(Uri.parse(server).getHost())) { req.deny(); return; }
                    // Work out which phone permissions the request still needs
                    List<String> need = new ArrayList<>();
                    for (String res : req.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                                && !has(android.Manifest.permission.RECORD_AUDIO)) need.add(android.Manifest.permission.RECORD_AUDIO);
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                                && !has(android.Manifest.permission.CAMERA)) need.add(android.Manifest.permission.CAMERA);
                    }
                    // Everything the request needs is already allowed, so it is granted as asked
                    // without any dialog.
                    if (need.isEmpty()) { req.grant(req.getResources()); return; }
                    if (need.contains(android.Manifest.permission.RECORD_AUDIO))
                        prefs.edit().putBoolean("asked_mic", true).apply();
                    if (need.contains(android.Manifest.permission.CAMERA))
                        prefs.edit().putBoolean("asked_cam", true).apply();
                    pendingWebReq = req;
                    webPerm.launch(need.toArray(new String[0]));
                });
            }
        });

        // Added before the first load, so window.CyanApp exists when the page first runs.
        web.addJavascriptInterface(new Bridge(), "CyanApp");
        web.loadUrl(server + "/m");
    }

    // Functions the page calls through window.CyanApp
    private class Bridge {
        // Decode a file from the page, write it to Downloads, then offer to open it
        @JavascriptInterface public void saveFile(String b64, String name, String mime) {
            try {
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                // Characters \ / : * ? " < > | become "_". For example "a/b:c.pdf" is saved as
                // "a_b_c.pdf"; a null or empty name becomes "file".
                final String safe = (name == null || name.isEmpty()) ? "file" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
                String ct = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                boolean inDownloads = false;
                // Android 10 and later also get a copy in Downloads through MediaStore. Older
                // versions keep only the cache copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, ct);
                    Uri dest = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (dest != null) try (OutputStream os = getContentResolver().openOutputStream(dest)) { os.write(data); inDownloads = true; }
                }
                // The cache copy is always written because the viewer opens it through
                // FileProvider. A later file with the same name overwrites it.
                File dir = new File(getCacheDir(), "shared"); dir.mkdirs();
                File f = new File(dir, safe);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                // The authority must equal the one used for camera photos in openChooser.
                Uri file = FileProvider.getUriForFile(MainActivity.this, "com.selnonia.office.files", f);
                final Intent view = Intent.createChooser(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(file, ct).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Open " + safe);
                final String saved = (inDownloads ? "Saved to Downloads: " : "Saved: ") + safe;
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, saved, Toast.LENGTH_SHORT).show();
                    // With no viewer installed the file stays saved; only the open step is
                    // skipped.
                    try { startActivity(view); } catch (Exception ignore) {}
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Could not save the file", Toast.LENGTH_LONG).show());
            }
        }

        // Hand printing of the current page to the phone's print service
        @JavascriptInterface public void print(final String title) {
            runOnUiThread(() -> {
                if (web == null) return;
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                String name = (title == null || title.isEmpty()) ? "WorkHub" : title;
                pm.print(name, web.createPrintDocumentAdapter(name),
                    new PrintAttributes.Builder().build());
            });
        }

        // Forget the saved office, stop the background check and show the office-address screen again
        @JavascriptInterface public void changeServer() {
            runOnUiThread(() -> {
                // The background check stops before the server is forgotten.
                CheckWorker.stop(MainActivity.this);
                prefs.edit().remove("server").apply();
                showSetup();
            });
        }

        // The page is logged in: save the session to the phone and start the background check
        @JavascriptInterface public void setSession(String token, String server) {
            if (token == null || token.isEmpty()) return;
            // Key the check to the server the page reports; fall back to the saved one
            String srv = (server != null && !server.trim().isEmpty())
                ? server.trim() : prefs.getString("server", "");
            while (srv.endsWith("/")) srv = srv.substring(0, srv.length() - 1);
            if (srv.endsWith("/m")) srv = srv.substring(0, srv.length() - 2);
            // Without an address there is nothing to check
            if (srv.isEmpty()) return;
            // A different account, or a different server, means nothing seen before should count
            SharedPreferences.Editor e = prefs.edit();
            // A new token or server clears lastN and lastC, so counts from the old session do not
            // carry over.
            if (!token.equals(prefs.getString("tok", "")) || !srv.equals(prefs.getString("srv", "")))
                e.remove("lastN").remove("lastC");
            e.putString("tok", token).putString("srv", srv).apply();
            CheckWorker.channel(MainActivity.this);
            CheckWorker.schedule(MainActivity.this);
            // Android 13+: ask once for permission to show notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !prefs.getBoolean("askedNotif", false)
                    && ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                // Marked before asking, so the dialog is tried at most once even when the launch
                // fails.
                prefs.edit().putBoolean("askedNotif", true).apply();
                runOnUiThread(() -> { try { notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS); } catch (Exception ignore) {} });
            }
        }

        @JavascriptInterface public void clearSession() {
            CheckWorker.stop(MainActivity.this);
        }

        // Open a web link in the phone's own browser
        @JavascriptInterface public void openExternal(final String url) {
            // Only http and https links leave the app. Other schemes are ignored.
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException e) { Toast.makeText(MainActivity.this, "No browser on this phone", Toast.LENGTH_LONG).show(); }
            });
        }

        // Permission state of a feature: "na", "granted", "denied" or "ask"
        @JavascriptInterface public String permState(String kind) {
            String p = permOf(kind);
            if (p == null) return "na";
            if (has(p)) return "granted";
            // Asked before and the system will not show the dialog again means it is blocked
            // for good. A "not yet asked" stays ask
            boolean asked = prefs.getBoolean("asked_" + kind, false);
            // The system gives no rationale both before the first ask and after a permanent
            // refusal. The stored asked flag tells the two apart.
            if (asked && !shouldShowRequestPermissionRationale(p)) return "denied";
            return "ask";
        }
        @JavascriptInterface public void askPerm(String kind) { MainActivity.this.askPerm(kind); }
        @JavascriptInterface public void appSettings() {
            runOnUiThread(() -> { try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {} });
        }
        @JavascriptInterface public void pickContact() {
            runOnUiThread(() -> { try { contactPick.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)); }
                catch (Exception e) { cb("contact", "null"); Toast.makeText(MainActivity.this, "No contacts app on this phone", Toast.LENGTH_LONG).show(); } });
        }
        @JavascriptInterface public void speak(final String lang) {
            runOnUiThread(() -> {
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
                if (lang != null && !lang.isEmpty()) i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                try { speech.launch(i); }
                catch (Exception e) { cb("speech", "{\"error\":\"Speech typing is not available on this phone. Use the microphone key on the keyboard.\"}"); }
            });
        }
        @JavascriptInterface public String btList() {
            // While the permission dialog is open this returns "perm", and the answer follows as a
            // "perm" event. "[]" means no Bluetooth adapter and "off" means it is turned off.
            String p = permOf("bt"); if (p != null && !has(p)) { askPerm("bt"); return "perm"; }
            android.bluetooth.BluetoothManager m = (android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            android.bluetooth.BluetoothAdapter a = m == null ? null : m.getAdapter();
            if (a == null) return "[]"; if (!a.isEnabled()) return "off";
            org.json.JSONArray arr = new org.json.JSONArray();
            try { for (android.bluetooth.BluetoothDevice d : a.getBondedDevices()) { JSONObject o = new JSONObject(); o.put("name", d.getName() == null ? "" : d.getName()); o.put("address", d.getAddress()); arr.put(o); } } catch (Exception e) {}
            return arr.toString();
        }
        @JavascriptInterface public void btPrint(final String address, final String b64) {
            // Connecting and writing block, so they run off the UI thread. The result always comes
            // back as a "bt" event, with an error message when anything failed.
            new Thread(() -> {
                String err = null; android.bluetooth.BluetoothSocket s = null;
                try { String p = permOf("bt"); if (p != null && !has(p)) throw new Exception("Bluetooth permission is not allowed");
                    byte[] data = Base64.decode(b64, Base64.DEFAULT);
                    android.bluetooth.BluetoothAdapter a = ((android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    if (a == null || !a.isEnabled()) throw new Exception("Bluetooth is off");
                    android.bluetooth.BluetoothDevice d = a.getRemoteDevice(address);
                    java.util.UUID spp = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    // Discovery is cancelled first because a running scan slows Bluetooth
                    // connections.
                    try { a.cancelDiscovery(); } catch (Exception x) {}
                    // Secure connection first, insecure one if that fails
                    try { s = d.createRfcommSocketToServiceRecord(spp); s.connect(); }
                    catch (IOException e) { try { if (s != null) s.close(); } catch (Exception x) {} s = d.createInsecureRfcommSocketToServiceRecord(spp); s.connect(); }
                    // The pause lets the written bytes reach the printer before the socket is
                    // closed in finally.
                    OutputStream os = s.getOutputStream(); os.write(data); os.flush(); Thread.sleep(600);
                } catch (Exception e) { err = (e.getMessage() == null) ? "printer not reachable" : e.getMessage(); }
                finally { try { if (s != null) s.close(); } catch (Exception x) {} }
                cb("bt", err == null ? "{\"ok\":true}" : "{\"ok\":false,\"msg\":" + JSONObject.quote(err) + "}");
            }).start();
        }
        @JavascriptInterface public void btSettings() { runOnUiThread(() -> { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Exception e) {} }); }

        // The installed app build (Android versionCode)
        @JavascriptInterface public int appVersion() {
            // Returns 0 when the package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
            catch (Exception e) { return 0; }
        }
    }

    // True when the URL is the office address itself or a page below it (not a longer host name)
    private static boolean isOnServer(String url, String server) {
        if (url == null || server == null || server.isEmpty() || !url.startsWith(server)) return false;
        if (url.length() == server.length()) return true;
        char c = url.charAt(server.length());
        return c == '/' || c == '?' || c == '#';
    }

    private static boolean acceptsImages(WebChromeClient.FileChooserParams p) {
        // Decide from the MIME types the site asked for (p.getAcceptTypes())
        String[] types = p.getAcceptTypes();
        if (types == null || types.length == 0) return true; // no types named means any file, so offer the camera too
        for (String t : types) {
            String s = (t == null ? "" : t.trim());
            if (s.isEmpty() || s.startsWith("image/") || s.equals("*/*")) return true;
        }
        return false;
    }

    private boolean openChooser(WebChromeClient.FileChooserParams p, boolean wantImage) {
        Intent fileIntent = p.createIntent();
        // Limits the chooser to content that can be opened as a stream.
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE); // only files that can be opened
        Intent chooser = Intent.createChooser(fileIntent, "Photo or file");
        // Reset before each chooser, so a camera file from an earlier chooser is never reported
        // for this one.
        camUri = null; camFile = null;
        // Add the camera as an option for image fields
        if (wantImage) {
            try {
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is offered only when some app handles image capture. Otherwise the
                // plain chooser opens.
                if (cam.resolveActivity(getPackageManager()) != null) {
                    File dir = new File(getCacheDir(), "shared"); dir.mkdirs();
                    // Unique per shot, so an earlier photo can never be picked up as this one.
                    camFile = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
                    camUri = FileProvider.getUriForFile(MainActivity.this, "com.selnonia.office.files", camFile);
                    // Give the camera app read and write access to the output, on the intent and on its ClipData
                    cam.putExtra(MediaStore.EXTRA_OUTPUT, camUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cam.setClipData(ClipData.newRawUri("", camUri));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cam });
                }
            } catch (Exception ignore) { camFile = null; camUri = null; }
        }
        try { filePicker.launch(chooser); return true; }
        catch (Exception e) { if (fileCb != null) fileCb.onReceiveValue(null); fileCb = null; camFile = null; camUri = null; return false; }
    }

    // Back lets the page close what it has open first (window.cyanBack), then steps back
    // through navigation, and only with nothing left does it leave the app.
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // With the setup or offline screen showing, the WebView has no parent and back behaves as
        // usual.
        if (web != null && web.getParent() != null) {
            WebView w = web;
            // The callback gets the script result as JSON text, so only a page handler that
            // returns the boolean true reads as "true". A missing handler gives "null" and falls
            // through to history.
            w.evaluateJavascript("window.cyanBack && window.cyanBack()", r -> {
                if ("true".equals(r)) return;        // the page closed something
                // The script answers later. If setup or a new office replaced the view meanwhile,
                // this old view must not navigate or close the activity.
                if (web != w) return;                // the view was replaced meanwhile
                if (w.canGoBack()) w.goBack(); else finish();
            });
            return;
        }
        super.onBackPressed();
    }
}
