/*
 * Holds the app version string, read once at startup, and polls a remote endpoint for the latest
 * release version, using OkHttp for the request and Gson to parse the JSON reply. setup must run
 * before getVersion and isProd return anything, and before any check, because each reply is
 * compared against getVersion(). setLatestVersionObserver runs one check at once. After that
 * result arrives it schedules repeating checks on a daemon Timer, and the interval depends on how
 * long the first check took. Each check reports to the callback, passing null when the request,
 * the status or the parsing fails.
 */
package com.dormerix.timer.state;

import com.google.gson.Gson;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VersionProvider {
    private static String version;
    private static boolean isProd;

    private static final Gson gson = new Gson();
    private static final OkHttpClient client = new OkHttpClient();

    public static void setup(InputStream resourceAsStream) throws IOException {
        // The whole stream becomes the version, untrimmed and decoded with the platform default
        // charset.
        version = new String(resourceAsStream.readAllBytes());
        // Production is any version that does not start with "dev".
        isProd = !version.startsWith("dev");
    }

    public static String getVersion() {
        return version;
    }

    public static boolean isProd() {
        return isProd;
    }

    public static void setLatestVersionObserver(Callback<VersionInfo> versionInfoCallback) {
        // The start time is taken before the first request, so the elapsed time covers network
        // latency plus the time the callback takes to run.
        long startTime = System.currentTimeMillis();
        getLatestVersion(versionInfo -> {
            versionInfoCallback.call(versionInfo);

            // Set up timer
            long timerDuration;
            // More than one second from start to the first result selects hourly polling,
            // otherwise polling is every minute. For example, 1500 ms elapsed gives 3,600,000 ms,
            // and 300 ms gives 60,000 ms.
            if (System.currentTimeMillis() - startTime > 1000) {
                // Latency is high enough, just check once an hour
                timerDuration = Duration.of(1, ChronoUnit.HOURS).toMillis();
            } else {
                // Fast host, we'll check once a minute
                timerDuration = Duration.of(1, ChronoUnit.MINUTES).toMillis();
            }

            // A daemon thread does not keep the JVM alive. The first repeat runs one full interval
            // after scheduling, and each call to setLatestVersionObserver creates its own Timer.
            Timer t = new Timer(true);
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getLatestVersion(versionInfoCallback);
                }
            }, timerDuration, timerDuration);
        });
    }

    /**
     * enqueue returns at once; the callback runs later on an OkHttp dispatcher thread, not on the
     * caller's thread.
     */
    private static void getLatestVersion(Callback<VersionInfo> versionInfoCallback) {
        Request request = new Request.Builder()
                .url("https://timer-updates.example/latest-release-version")
                .build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("VersionProvider", "Failed to check version (error)");
                e.printStackTrace();
                // A network-level failure still notifies the observer, with null.
                versionInfoCallback.call(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                VersionInfo result = null;
                try {
                    String body = null;
                    if (response.body() != null) {
                        // string() reads and consumes the body, so the body is read only once,
                        // here.
                        body = response.body().string();
                    }
                    if (response.isSuccessful() && body != null) {
                        APIVersionResponse versionResponse = gson.fromJson(body, APIVersionResponse.class);

                        result = new VersionInfo();
                        result.currentVersion = VersionProvider.getVersion();
                        result.newVersion = versionResponse.latest;
                        // Any string difference sets hasNewVersion, not just a higher version; no
                        // ordering is applied.
                        result.hasNewVersion = !Objects.equals(result.currentVersion, result.newVersion);
                    } else {
                        Logger.log("VersionProvider", "Failed to check version " + body);
                    }
                } catch (Throwable e) {
                    Logger.log("VersionProvider", "Failed to check version (internal error).");
                    e.printStackTrace();
                }
                // The response is closed before the callback runs, so the connection is released
                // even if the observer is slow.
                response.close();

                versionInfoCallback.call(result);
            }
        });
    }

    /**
     * This is the Gson target; only the "latest" field of the reply is read, and other fields are
     * ignored.
     */
    private static class APIVersionResponse {
        public String latest;
    }

    /**
     * Passed to observers; a null VersionInfo rather than an instance signals that the check
     * failed.
     */
    public static class VersionInfo {
        public String currentVersion;
        public String newVersion;
        public boolean hasNewVersion;
    }
}
