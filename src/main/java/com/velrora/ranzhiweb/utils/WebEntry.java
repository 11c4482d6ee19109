package com.velrora.ranzhiweb.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The address of the web system's server and the version that server reported for it.
 */
public class WebEntry {

    /**
     * Path, under the address, of the server's small JSON document with its "version".
     */
    private final static String VERSION_PATH = "version.json";
    /**
     * Milliseconds, used for both connecting and reading: 10000 is 10 s each.
     */
    private final static int TIMEOUT = 10000;

    private URL address;
    private String version;
    /**
     * Kept so cancelRemoteTask can stop a check that is still running.
     */
    private CustomAsyncTask<String> remoteTask;

    public WebEntry() {
    }

    public WebEntry(String address, String version) {
        setAddress(address);
        this.version = version;
    }

    @Override
    public WebEntry clone() {
        WebEntry copy = new WebEntry();
        copy.address = address;
        copy.version = version;
        return copy;
    }

    /**
     * Leaves the address null when the text is empty or is not a URL.
     */
    public void setAddress(String text) {
        try {
            // For example, "not a url" has no protocol, so it throws and leaves the address null.
            address = new URL(text);
        } catch (MalformedURLException e) {
            address = null;
        }
    }

    public URL getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Needs both an address and a version. The version is only set by the constructor or by a
     * check that found one.
     */
    public boolean isValid() {
        return address != null && version != null;
    }

    /**
     * Asks the server for its version in the background, then sets the version from its reply (or
     * clears it) and hands the reply on to the handler on the main thread.
     */
    public void validFromRemote(final CustomAsyncTask.OnPostExecuteHandler<String> handler) {
        // The address must be non-null. Its text is taken here so the background work never reads
        // the field.
        final String base = address.toString();
        remoteTask = new CustomAsyncTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                URL url = new URL(base.endsWith("/") ? base + VERSION_PATH : base + "/" + VERSION_PATH);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                try {
                    // A status of 400 or above throws here, and CustomAsyncTask turns that into a
                    // null result.
                    InputStream in = connection.getInputStream();
                    // The "\\A" delimiter reads the whole body as one token. An empty body throws
                    // NoSuchElementException, which also gives null.
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                } finally {
                    connection.disconnect();
                }
            }
        }, new CustomAsyncTask.OnPostExecuteHandler<String>() {
            @Override
            public void onPostExecute(String result) {
                // Cleared first, so a failed, non-JSON or versionless reply leaves the entry
                // invalid.
                version = null;
                if (result != null) {
                    try {
                        String remoteVersion = new JSONObject(result).optString("version");
                        // optString gives "" for a missing key, and "" counts as no version, the
                        // same as {"version":""}.
                        version = remoteVersion.isEmpty() ? null : remoteVersion;
                    } catch (JSONException e) {
                        // Not JSON: no version.
                    }
                }
                // The handler gets the raw reply, not the version. isValid tells whether the check
                // succeeded.
                handler.onPostExecute(result);
            }
        });
        // Runs on the pool executor so the check does not queue behind other AsyncTasks on the
        // default serial executor.
        remoteTask.executeOnExecutor(CustomAsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelRemoteTask() {
        if (remoteTask != null) {
            // A cancelled task never reaches onPostExecute, so neither the version nor the handler
            // is touched afterwards.
            remoteTask.cancel(true);
            remoteTask = null;
        }
    }
}
