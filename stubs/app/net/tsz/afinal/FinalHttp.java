// Stand-in for afinal's FinalHttp (the library is not served): GET and download over
// HttpURLConnection on a background thread, with the callbacks delivered on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String userAgent;

    public void configUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void get(String url, AjaxCallBack<String> callBack) {
        request(url, null, false, callBack);
    }

    /** With isResume and the target there, asks only for the bytes after it (Range). */
    public void download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
        request(url, new File(target), isResume, callBack);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void request(final String url, final File target, final boolean isResume, final AjaxCallBack callBack) {
        // Each request starts a new thread of its own, so nothing limits how many run at once;
        // afinal's FinalHttp instead runs its requests on a shared fixed pool of threads.
        new Thread(() -> {
            mainHandler.post(callBack::onStart);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                long done = target != null && isResume && target.exists() ? target.length() : 0;
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    String message = conn.getResponseMessage();
                    mainHandler.post(() -> callBack.onFailure(null, code, message));
                    return;
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    done = 0;
                }
                if (target != null) {
                    target.getParentFile().mkdirs();
                }
                long total = done + conn.getContentLengthLong();
                OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target, done > 0);
                try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        o.write(buffer, 0, n);
                        final long current = done += n;
                        mainHandler.post(() -> callBack.onLoading(total, current));
                    }
                }
                Object result = target == null ? ((ByteArrayOutputStream) out).toString("UTF-8") : target;
                mainHandler.post(() -> callBack.onSuccess(result));
            } catch (IOException e) {
                mainHandler.post(() -> callBack.onFailure(e, 0, e.toString()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
