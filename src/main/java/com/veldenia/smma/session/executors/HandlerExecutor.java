/*
 * Runs each command by posting it to a Handler, so it runs on that handler's thread.
 */
package com.veldenia.smma.session.executors;

import android.os.Handler;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler _handler;

    public HandlerExecutor(Handler handler) {
        _handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        _handler.post(command);
    }
}
