/*
 * One step of a recognition session, run as the Bolts continuation of the step before. It reports
 * itself to the session when it enters and when it exits, and its task completes with the
 * ExitReason it exits with. A step whose input already carries a reason other than None passes
 * that reason on without running, unless it always runs, as the stop steps do.
 */
package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

public abstract class RecognizerSessionState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        implements Continuation<ExitReason, Task<ExitReason>> {
    protected final C _session;
    /** The reason the step before ended with. */
    protected ExitReason _inputReason;
    /** Whether the step runs whatever reason its input carries. */
    private final boolean _alwaysRuns;
    private final TaskCompletionSource<ExitReason> _completion = new TaskCompletionSource<>();

    protected RecognizerSessionState(C session) {
        this(session, false);
    }

    protected RecognizerSessionState(C session, boolean alwaysRuns) {
        _session = session;
        _alwaysRuns = alwaysRuns;
    }

    /** Runs the step's work once it has entered. */
    protected abstract void onEnter() throws Exception;

    public boolean isForeground() {
        return true;
    }

    @Override
    public Task<ExitReason> then(Task<ExitReason> task) {
        if (task.isFaulted()) {
            _session.setLastException(task.getError());
            _inputReason = ExitReason.Error;
        } else {
            _inputReason = task.getResult();
        }

        _session.enter(this);
        if (_inputReason != ExitReason.None && !_alwaysRuns) {
            exit(_inputReason);
        } else {
            try {
                onEnter();
            } catch (Exception e) {
                exit(e);
            }
        }
        return _completion.getTask();
    }

    /** Only the first exit counts; later ones are ignored. */
    public synchronized void exit(ExitReason reason) {
        if (isExited()) {
            return;
        }
        onExit();
        _session.exit(this);
        _completion.setResult(reason);
    }

    /** Records the exception only when it ends the step. */
    public synchronized void exit(Exception e) {
        if (isExited()) {
            return;
        }
        _session.setLastException(e);
        exit(ExitReason.Error);
    }

    protected boolean isExited() {
        return _completion.getTask().isCompleted();
    }

    protected void onExit() {
    }

    public void abortAuthentication(ExitReason reason) {
        exit(reason);
    }

    public void unPause() {
    }

    public void onRecognitionData(byte[] data, int len) {
    }

    public void onDataProviderReady(RecognizerDataProvider provider) {
    }

    public void onDataProviderReleased(RecognizerDataProvider provider) {
    }

    public void onDataProviderErrored(RecognizerDataProvider provider, RecognizerDataProvider.DataProviderError errorCode) {
        _session.setErrorCode(errorCode);
        exit(ExitReason.ProviderError);
    }
}
