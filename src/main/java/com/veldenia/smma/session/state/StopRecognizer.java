/*
 * Stops the recognizer, if it was started, whatever the session ended with.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

public class StopRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public StopRecognizer(C session) {
        super(session, true);
    }

    @Override
    protected void onEnter() {
        T recognizer = _session.getRecognizer();
        // The recognizer is null if loading failed or never ran. isStarted skips one that was
        // loaded but never started.
        if (recognizer != null && recognizer.isStarted()) {
            recognizer.stop();
        }
        // Passes the earlier reason on unchanged to the next step.
        exit(_inputReason);
    }
}
