/*
 * A one-shot timer on the main looper: once started, it calls its listener with itself after its
 * delay, unless it is stopped first. It stops itself when it fires.
 */
package com.veldenia.smma.session.time;

import android.os.Handler;
import android.os.Looper;

public class TimeoutProvider {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final long _delayMillis;
    private TimeoutListener _listener;

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            TimeoutListener listener = _listener;
            stop();
            if (listener != null) {
                listener.onTimeout(TimeoutProvider.this);
            }
        }
    };

    public TimeoutProvider(long delayMillis) {
        _delayMillis = delayMillis;
    }

    public void start(TimeoutListener listener) {
        stop();
        _listener = listener;
        _handler.postDelayed(_timeout, _delayMillis);
    }

    public void stop() {
        _handler.removeCallbacks(_timeout);
        _listener = null;
    }

    public interface TimeoutListener {
        void onTimeout(TimeoutProvider timeoutProvider);
    }
}
