/*
 * Last step of a session, whatever it ended with: tells the session it has finished.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

public class Stopped<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public Stopped(C session) {
        super(session, true);
    }

    @Override
    protected void onEnter() {
        _session.recognitionFinished(_inputReason);
        exit(_inputReason);
    }
}
