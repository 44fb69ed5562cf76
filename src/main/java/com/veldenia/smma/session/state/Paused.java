/*
 * Holds the session, once the listeners know it is paused, until the caller un-pauses it.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

public class Paused<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public Paused(C session) {
        super(session);
    }

    @Override
    protected void onEnter() {
        _session.onPaused();
    }

    @Override
    public void unPause() {
        exit(ExitReason.None);
    }
}
