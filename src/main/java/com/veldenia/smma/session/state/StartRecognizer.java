/*
 * Starts the loaded recognizer.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

public class StartRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public StartRecognizer(C session) {
        super(session);
    }

    @Override
    protected void onEnter() {
        // The recognizer comes from the load step. If start throws, the base class ends this step
        // with Error instead of None.
        _session.getRecognizer().start();
        exit(ExitReason.None);
    }
}
