/*
 * Runs the recognition: tells the listeners it has started, starts the timeouts, hands the data
 * providers' data to the recognizer and its face state to the state listeners, and exits when the
 * recognizer is done.
 */
package com.veldenia.smma.session.state;

import android.os.SystemClock;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.Arrays;

public class Running<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public Running(C session) {
        super(session);
    }

    @Override
    protected void onEnter() {
        _session.onRunning();
        startTimeout(_session.getTimeoutProvider());
        startTimeout(_session.getSilenceTimeoutProvider());
    }

    @Override
    public void onRecognitionData(byte[] data, int len) {
        T recognizer = _session.getRecognizer();
        recognizer.processData(SmmaParams.FACE_MODE, SystemClock.uptimeMillis(),
                len == data.length ? data : Arrays.copyOf(data, len));
        _session.onFaceStateUpdated(recognizer.getFaceRecognizerState());
        if (recognizer.isDone()) {
            exit(ExitReason.Completed);
        }
    }

    @Override
    protected void onExit() {
        stopTimeout(_session.getTimeoutProvider());
        stopTimeout(_session.getSilenceTimeoutProvider());
    }

    private void startTimeout(TimeoutProvider timeoutProvider) {
        if (timeoutProvider != null) {
            timeoutProvider.start(_session);
        }
    }

    private void stopTimeout(TimeoutProvider timeoutProvider) {
        if (timeoutProvider != null) {
            timeoutProvider.stop();
        }
    }
}
