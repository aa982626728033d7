package com.selnonia.office;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Background check of the saved office for new notifications and chat messages
public class CheckWorker extends Worker {
    static final String WORK = "check";
    static final String CHANNEL = "office";
    // True while MainActivity is on screen: then nothing is announced
    static volatile boolean visible;

    public CheckWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            CHANNEL, c.getString(R.string.channel), NotificationManager.IMPORTANCE_DEFAULT));
    }

    // One check every 15 minutes (WorkManager's least) while online; an existing one is kept
    static void schedule(Context c) {
        PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(CheckWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, r);
    }

    static void stop(Context c) { WorkManager.getInstance(c).cancelUniqueWork(WORK); }

    // GET <srv>/m/check with the session token answers the unread counts, {"n":3,"c":1}
    @NonNull @Override public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences("cyan", Context.MODE_PRIVATE);
        String tok = prefs.getString("tok", ""), srv = prefs.getString("srv", "");
        if (tok.isEmpty() || srv.isEmpty()) return Result.success();
        JSONObject o;
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(srv + "/m/check").openConnection();
            h.setConnectTimeout(10000); h.setReadTimeout(10000);
            h.setRequestProperty("Authorization", "Bearer " + tok);
            if (h.getResponseCode() != 200) return Result.success();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int k; (k = in.read(buf)) > 0; ) out.write(buf, 0, k);
            }
            o = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) { return Result.success(); }
        finally { if (h != null) h.disconnect(); }
        int n = o.optInt("n"), ch = o.optInt("c");
        int newN = n - prefs.getInt("lastN", 0), newC = ch - prefs.getInt("lastC", 0);
        if ((newN > 0 || newC > 0) && !visible) {
            String text = newN > 0 ? newN + " new notification" + (newN > 1 ? "s" : "") : "";
            if (newC > 0) text += (text.isEmpty() ? "" : ", ") + newC + " new message" + (newC > 1 ? "s" : "");
            PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManagerCompat.from(c).notify(1, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify).setContentTitle(c.getString(R.string.app_name))
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
        }
        prefs.edit().putInt("lastN", n).putInt("lastC", ch).apply();
        return Result.success();
    }
}
