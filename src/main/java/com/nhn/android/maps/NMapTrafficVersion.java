/*
 * Polls a remote traffic version for the single shared instance and tells one listener when it
 * changes. startListening posts checkRunnable on the handler. checkRunnable sends an HTTP request
 * through VersionRequester, whose callbacks post the version string, or null on failure, back to
 * the same handler. handleMessage passes the result to onVersionReceived. That method updates the
 * stored version and the two timing modes, raises the changed flag, notifies the listener and
 * schedules the next check, but only while a listener is registered. stopListening cancels both
 * the pending run and any request in flight.
 */
package com.nhn.android.maps;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nhn.android.data.HttpSender;
import com.nhn.android.util.StreamUtils;

import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONObject;

public class NMapTrafficVersion implements Handler.Callback {
    private static NMapTrafficVersion instance;
    private boolean checkScheduled;
    /**
     * Delay used when the elapsed time is negative. It is 60000 normally and 300000 while fastMode
     * is set.
     */
    private long checkInterval = 60000;
    private boolean fastMode = false;
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag stops a run that was already dequeued after stopChecking cleared it.
            // lastCheckTime is stamped before sending, so the next delay counts from the request,
            // not from the reply.
            if (NMapTrafficVersion.this.checkScheduled) {
                NMapTrafficVersion.this.checkScheduled = false;
                NMapTrafficVersion.this.lastCheckTime = Calendar.getInstance().getTime().getTime();
                if (NMapTrafficVersion.this.requester == null) {
                    NMapTrafficVersion.this.requester = NMapTrafficVersion.this.new VersionRequester(NMapTrafficVersion.this.handler);
                }
                NMapTrafficVersion.this.requester.requestVersion("http://traffic.example/rts/wms?request=GetLastVersion");
            }
        }
    };
    private int version = 0;
    /**
     * Time a version change was last seen. 0 means none since the last reset, and a second change
     * while it is still set switches fastMode on.
     */
    private long fastModeSince = 0;
    private long lastCheckTime = 0;
    private VersionRequester requester;
    private boolean trafficEnabled = false;
    /**
     * Created with the instance, so it binds to the looper of the thread that first calls
     * getInstance. All checks and replies run on that thread.
     */
    private final Handler handler = new Handler(this);
    private OnTrafficVersionListener listener;

    public interface OnTrafficVersionListener {
        void onTrafficVersionChanged();
    }

    private class VersionRequester implements HttpSender.Listener {
        private Handler replyHandler;
        private HttpSender sender;

        public VersionRequester(Handler handler) {
            this.replyHandler = handler;
            this.sender = new HttpSender(1, this, "TrafficVersionChecker");
        }

        public void cancel() {
            this.sender.cancel();
        }

        public void requestVersion(String url) {
            this.sender.send(url);
        }

        @Override
        public void onFailure(String url) {
            // obj null tells handleMessage the check failed.
            Message.obtain(this.replyHandler, 0, null).sendToTarget();
        }

        @Override
        public void onSuccess(String url, InputStream is) {
            // A null stream or an empty body is handled as a failed check.
            if (is != null) {
                try {
                    String responseString = StreamUtils.readAsString(is);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject json = new JSONObject(responseString);
                        String version = json.getString("version");
                        // The value is discarded. A missing updateDate key makes getString throw,
                        // and that is reported as a failure.
                        json.getString("updateDate");
                        Message.obtain(this.replyHandler, 0, version).sendToTarget();
                    } else {
                        onFailure(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(this.replyHandler, 0, null).sendToTarget();
                }
            } else {
                onFailure(url);
            }
        }
    }

    private NMapTrafficVersion() {
    }

    public static NMapTrafficVersion getInstance() {
        if (instance == null) {
            instance = new NMapTrafficVersion();
        }
        return instance;
    }

    /**
     * Waits out the rest of the current period, which is 60 s since the last check normally and
     * 300 s since fastModeSince in fastMode, then adds delay. For example, with the last check 45
     * s ago and delay 30000, the next run comes in 45 s.
     */
    private void scheduleCheck(long delay) {
        long elapsed;
        long scheduleDelay = this.checkInterval;
        long now = Calendar.getInstance().getTime().getTime();
        if (this.fastMode) {
            elapsed = now - this.fastModeSince;
            if (elapsed > 300000) {
                scheduleDelay = 0;
            } else if (elapsed >= 0) {
                scheduleDelay = 300000 - elapsed;
            }
        } else {
            elapsed = now - this.lastCheckTime;
            if (elapsed > 60000) {
                scheduleDelay = 0;
            } else if (elapsed >= 0) {
                scheduleDelay = 60000 - elapsed;
            }
        }
        scheduleDelay += delay;
        this.checkScheduled = true;
        this.handler.postDelayed(this.checkRunnable, scheduleDelay);
    }

    private void onVersionReceived(String version) {
        int versionNo;
        long delay = 0;
        // On failure the check is retried after the normal wait plus 30 s. Outside fastMode the
        // pending change marker is also cleared.
        if (version == null || TextUtils.isEmpty(version)) {
            if (!this.fastMode) {
                this.fastModeSince = 0;
            }
            delay = 30000;
        } else {
            try {
                versionNo = Integer.parseInt(version);
                // A zero, negative or unchanged version leaves fastMode and restores the 60 s
                // interval.
                if (versionNo <= 0 || versionNo == this.version) {
                    if (this.fastMode) {
                        this.checkInterval = 60000;
                        this.fastMode = false;
                        this.fastModeSince = 0;
                    }
                } else {
                    long now = Calendar.getInstance().getTime().getTime();
                    if (this.fastMode) {
                        long since = now - this.fastModeSince;
                        if (this.fastModeSince <= 0 || since <= 300000) {
                            this.fastModeSince = now;
                        } else {
                            // Keeps the 300 s phase. If 700 s have passed, the remainder is 100 s,
                            // so fastModeSince moves to 100 s ago and the next check follows in
                            // 200 s.
                            this.fastModeSince = now - (since % 300000);
                        }
                    } else {
                        if (this.fastModeSince > 0) {
                            this.checkInterval = 300000;
                            this.fastMode = true;
                        }
                        this.fastModeSince = now;
                    }
                    this.version = versionNo;
                    setTrafficEnabled(true);
                    if (this.listener != null) {
                        this.listener.onTrafficVersionChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No listener means stopListening ran while a reply was pending, so no further check is
        // scheduled.
        if (this.listener != null) {
            scheduleCheck(delay);
        }
    }

    private void stopChecking() {
        if (this.checkScheduled) {
            this.checkScheduled = false;
            this.handler.removeCallbacks(this.checkRunnable);
        }
        if (this.requester != null) {
            this.requester.cancel();
        }
        if (!this.fastMode) {
            this.fastModeSince = 0;
        }
    }

    public void startListening(OnTrafficVersionListener listener) {
        // While a check is pending the call does nothing, including leaving the current listener
        // in place.
        if (!this.checkScheduled) {
            scheduleCheck(0);
            this.listener = listener;
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public int getVersion() {
        return this.version;
    }

    public void stopListening(OnTrafficVersionListener listener) {
        // Only the registered listener can stop polling. Any other argument is ignored.
        if (this.listener == listener) {
            this.listener = null;
            stopChecking();
        }
    }

    public boolean isTrafficEnabled() {
        return this.trafficEnabled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        String version = null;
        if (msg.obj instanceof String) {
            version = (String) msg.obj;
        }
        onVersionReceived(version);
        return true;
    }

    public void addOnTrafficVersionListener(OnTrafficVersionListener listener) {
        startListening(listener);
    }

    public void removeOnTrafficVersionListener(OnTrafficVersionListener listener) {
        stopListening(listener);
    }

    /**
     * True after a new traffic version arrived, until setChanged(false).
     */
    public boolean isChanged() {
        return isTrafficEnabled();
    }

    /**
     * Shares the trafficEnabled flag, so clearing it also makes isTrafficEnabled return false.
     */
    public void setChanged(boolean changed) {
        setTrafficEnabled(changed);
    }
}
