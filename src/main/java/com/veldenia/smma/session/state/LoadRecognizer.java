/*
 * The background step: makes and loads the recognizer from the session's params off the main
 * thread, then sets it on the session and tells the listeners it is loaded.
 */
package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.Callable;

public class LoadRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public LoadRecognizer(C session) {
        super(session);
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    protected void onEnter() {
        Task.call(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return _session.getParams().createRecognizer();
            }
        }, _session.getBackgroundExecutor()).continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) {
                if (task.isFaulted()) {
                    exit(task.getError());
                } else if (!isExited()) {
                    _session.setRecognizer(task.getResult());
                    _session.onLoaded();
                    exit(ExitReason.None);
                }
                return null;
            }
        }, _session.getExecutor());
    }
}
