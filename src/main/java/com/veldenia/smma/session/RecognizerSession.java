/*
 * Runs one recognition session as a chain of Bolts tasks, one state object per step: init; then
 * permissions and data-provider startup on one branch while the recognizer loads on another; then
 * start recognizer, running, stop data providers, stop recognizer and stopped. States report
 * themselves through enter and exit, which track one foreground state and one background state.
 * Data-provider callbacks, timeouts, abort and unpause are forwarded to the current foreground
 * state. Any exception these forwarders catch is posted to the main executor to end that state.
 * Two listener lists receive lifecycle events and face and voice state updates.
 */
package com.veldenia.smma.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.Inited;
import com.veldenia.smma.session.state.LoadRecognizer;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.BoltsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C is meant to be the concrete subclass itself, so getRecognitionSession can hand states a
 * reference of the subclass type; the two listener interfaces let data providers and timeout
 * providers call straight into the session.
 */
public class RecognizerSession<T extends MultiRecognizer, P extends SmmaParams<T>, U extends RecognizerSession.RecognitionSessionListener<T, P>, C extends RecognizerSession<T, P, U, C>> implements RecognizerDataProvider.RecognitionDataListener, TimeoutProvider.TimeoutListener {

    public final static String FIELD_NAME = "session";

    protected Logger _logger = LoggerFactory.getLogger(getClass());
    protected Activity _context;
    protected P _params;
    protected T _recognizer;
    /**
     * Holds a copy of the caller's list, so later changes to that list do not affect the session;
     * teardown sets this to null.
     */
    protected List<RecognizerDataProvider> _dataProviders;
    protected Executor _executor;
    protected Executor _backgroundExecutor;
    protected List<U> _listeners;
    protected List<RecognitionStateListener> _stateListeners;
    protected TimeoutProvider _timeoutProvider;
    protected TimeoutProvider _silenceTimeoutProvider;
    protected RecognizerSessionResult<T, P> _sessionResult;
    /**
     * The last foreground state that entered; it stays set after that state exits, until the next
     * foreground state enters. It is null before the first state and after teardown, and every
     * forwarding callback returns early while it is null.
     */
    protected RecognizerSessionState<T, P, C> _state;
    /**
     * Set only while a non-foreground state is between enter and exit; abort also aborts it.
     */
    protected RecognizerSessionState<T, P, C> _backgroundState;

    protected Exception _lastException;
    protected RecognizerDataProvider.DataProviderError _errorCode;
    protected File _sessionLogDir;

    public RecognizerSession(Activity context, P params, List<RecognizerDataProvider> dataProviders, TimeoutProvider timeoutProvider, TimeoutProvider silenceTimeoutProvider, Executor executor, Executor backgroundExecutor) {
        _context = context;
        _params = params;

        _dataProviders = new ArrayList<>();
        _dataProviders.addAll(dataProviders);

        // Without an executor, work is posted to the main looper; every foreground continuation
        // and every error report runs on this executor.
        _executor = executor == null ? new HandlerExecutor(new Handler(Looper.getMainLooper())) : executor;
        _backgroundExecutor = backgroundExecutor == null ? Task.BACKGROUND_EXECUTOR : backgroundExecutor;

        _listeners = new ArrayList<>();
        _stateListeners = new ArrayList<>();

        _timeoutProvider = timeoutProvider;
        _silenceTimeoutProvider = silenceTimeoutProvider;

        _state = null;
    }

    public RecognizerSessionResult getSessionResult() {
        return _sessionResult;
    }

    public Activity getContext() {
        return _context;
    }

    public List<RecognizerDataProvider> getDataProviders() {
        return _dataProviders;
    }

    /**
     * The whole chain is built on an uncompleted task, so no state runs until setResult at the end
     * completes the source with ExitReason.None.
     */
    public void start() {
        _sessionResult = new RecognizerSessionResult<>();
        Task.TaskCompletionSource beginCompletionSource = Task.create();
        Task<ExitReason> task = beginCompletionSource.getTask();

        // In array order, permissions are obtained before the data providers start.
        RecognizerSessionState fgtasks[] = {
                createGetPermissionsState(),
                createStartDataProvidersState()
        };

        RecognizerSessionState bgtasks[] = {
                createLoadRecognizerState()
        };

        task = createInitState(task, getRecognitionSession());
        task = createParallelStates(task, fgtasks, bgtasks);
        task = createStartRecognizerState(task, getRecognitionSession());
        task = createRunningState(task, getRecognitionSession());
        // continueWithTask rather than onSuccessTask: the stop steps and Stopped still run when an
        // earlier step faulted or was cancelled, whereas the onSuccessTask steps above are skipped
        // in that case.
        task = task.continueWithTask(createStopDataProvidersState(), getExecutor()); // foreground
        task = task.continueWithTask(createStopRecognizerState(), getExecutor()); // foreground
        createStoppedState(task, getRecognitionSession());

        beginCompletionSource.setResult(ExitReason.None);
    }

    /**
     * Clears both listener lists and drops references, so later callbacks return early because
     * _state is null; the executors and params are kept, and getDataProviders returns null
     * afterwards.
     */
    public void teardown() {
        _listeners.clear();
        _stateListeners.clear();

        _context = null;
        _recognizer = null;
        _dataProviders = null;
        _timeoutProvider = null;
        _silenceTimeoutProvider = null;
        _sessionResult = null;
        _state = null;
        _backgroundState = null;
    }

    /**
     * A null listener is ignored; the same listener added twice is notified twice.
     */
    public void addListener(U listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeListener(U listener) {
        _listeners.remove(listener);
    }

    public void addStateListener(RecognitionStateListener listener) {
        _stateListeners.add(listener);
    }

    public void removeStateListener(RecognitionStateListener listener) {
        _stateListeners.remove(listener);
    }

    public RecognizerDataProvider.DataProviderError getErrorCode() {
        return _errorCode;
    }

    /**
     * Copies the session params into an EnrollParams via a JSON round trip, then returns what that
     * regenerate call yields; a JSONException is rethrown unchecked.
     */
    public byte[] regenerate() {
        try {
            EnrollParams params = new EnrollParams(getContext());
            params.fromJSON(getParams().toJSON());
            return params.regenerate();
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public void onRecognitionData(byte[] data, int len) {
        if (_state == null)
            return;

        try {
            _state.onRecognitionData(data, len);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider provider) {
        if (_state == null)
            return;

        try {
            _state.onDataProviderReady(provider);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderReleased(RecognizerDataProvider provider) {
        if (_state == null)
            return;

        try {
            _state.onDataProviderReleased(provider);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderErrored(RecognizerDataProvider provider, RecognizerDataProvider.DataProviderError errorCode) {
        if (_state == null)
            return;

        try {
            _state.onDataProviderErrored(provider, errorCode);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    /**
     * Passes null, so the reason is always TimedOut.
     */
    public void onTimeout() {
        onTimeout(null);
    }

    @Override
    public void onTimeout(TimeoutProvider timeoutProvider) {
        if (_state == null)
            return;

        ExitReason reason = ExitReason.TimedOut;

        try {
            if (timeoutProvider != null && timeoutProvider == _silenceTimeoutProvider) {
                reason = ExitReason.SilenceTimedOut;
            }

            _logger.debug("onTimeout {}", reason);

            _state.exit(reason);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public void abort() {
        abort(ExitReason.Aborted);
    }

    public void abort(ExitReason abortReason) {
        _logger.debug("abort: {}", abortReason);

        // The exit reason is recorded before the null check on _state, so the result gets a reason
        // even when no state has entered yet.
        if (_sessionResult != null) {
            // if we are on perms screen set exit reason to Perms
            _sessionResult.setExitReason(_state instanceof GetPermissions ? ExitReason.Perms : abortReason);
        }

        if (_state == null)
            return;

        try {
            // States always receive abortReason, even when the stored result reason was replaced
            // by Perms.
            _state.abortAuthentication(abortReason);

            // Also stops a background state such as recognizer loading that is still running next
            // to the foreground branch.
            if (_backgroundState != null)
                _backgroundState.abortAuthentication(abortReason);

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public boolean isPaused() {
        return _state instanceof Paused;
    }

    public void unPause() {
        if (_state == null)
            return;

        try {
            _state.unPause();

        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public Exception getLastException() {
        return _lastException;
    }

    public Logger getLogger() {
        return _logger;
    }

    public P getParams() {
        return _params;
    }

    public T getRecognizer() {
        return _recognizer;
    }

    /**
     * Requires _sessionResult to be set already, or the second line throws NullPointerException.
     */
    public void setRecognizer(T val) {
        _recognizer = val;
        _sessionResult.setRecognizer(val);
    }

    public Executor getExecutor() {
        return _executor;
    }

    public Executor getBackgroundExecutor() {
        return _backgroundExecutor;
    }

    public RecognizerSessionState<T, P, C> getCurrentState() {
        return _state;
    }

    public TimeoutProvider getTimeoutProvider() {
        return _timeoutProvider;
    }

    public TimeoutProvider getSilenceTimeoutProvider() {
        return _silenceTimeoutProvider;
    }

    /**
     * State notifications
     */
    public void enter(RecognizerSessionState<T, P, C> state) {
        if (state.isForeground())
            _state = state;
        else
            _backgroundState = state;
    }

    /**
     * Only the background slot is cleared, so the foreground state stays the target of callbacks
     * until its successor enters.
     */
    public void exit(RecognizerSessionState<T, P, C> state) {
        if (!state.isForeground())
            _backgroundState = null;
    }

    public void setErrorCode(RecognizerDataProvider.DataProviderError errorCode) {
        _errorCode = errorCode;
    }

    public void setLastException(Exception e) {
        _lastException = e;
    }

    /**
     * Stores the reason first, then passes listeners the value read back from the result, so all
     * listeners see the stored reason; requires _sessionResult to be set.
     */
    public void recognitionFinished(ExitReason reason) {
        _logger.debug("recognitionFinished: {}", reason);
        _sessionResult.setExitReason(reason);

        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionFinished(_sessionResult.getExitReason(), _recognizer);
        }
    }

    /**
     * Listener Notifications
     */
    public void onRunning() {
        // The loops iterate the live list, so a listener must not add or remove listeners from
        // inside these callbacks.
        for (RecognitionSessionListener<T, P> listener : _listeners)
            listener.onRecognitionSessionStarted(_params, _recognizer);
    }

    public void onInit() {
        for (RecognitionSessionListener<T, P> listener : _listeners)
            listener.onRecognitionSessionInit(_params);
    }

    public void onLoaded() {
        for (RecognitionSessionListener<T, P> listener : _listeners)
            listener.onRecognitionSessionLoaded(_params, _recognizer);
    }

    public void onPaused() {
        for (RecognitionSessionListener<T, P> listener : _listeners)
            listener.onRecognitionSessionPaused();
    }

    public void onRegeneration() {
        for (RecognitionSessionListener<T, P> listener : _listeners)
            listener.onRegeneration();
    }

    public void onFaceStateUpdated(FaceRecognizerState state) {
        for (RecognitionStateListener listener : _stateListeners)
            listener.onFaceStateUpdated(state);
    }

    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        for (RecognitionStateListener listener : _stateListeners)
            listener.onVoiceStateUpdated(state);
    }

    public void onFaceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners)
            listener.onFaceUnavailable();
    }

    public void onVoiceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners)
            listener.onVoiceUnavailable();
    }

    /**
     * Helpers
     */
    protected void reportErrorOnMainThread(final Exception e) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                _state.exit(e);
            }
        });
    }

    protected C getRecognitionSession() {
        // Unchecked cast; it holds only when the subclass passes itself as C.
        return (C)this;
    }

    protected Task<ExitReason> createInitState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new Inited<>(recognitionSession), getExecutor()); // foreground
    }

    protected Task<ExitReason> createRunningState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new Running<T, P, C>(recognitionSession), getExecutor()); // foreground
    }

    @SuppressWarnings("unchecked")
    protected Task<ExitReason> createParallelStates(Task<ExitReason> task, Continuation fgtasks[], Continuation bgtasks[]) {
        final List<Task<ExitReason>> ptasks = new ArrayList<>();

        // background
        ptasks.add(BoltsUtils.onSuccessChain(task, Arrays.asList(bgtasks), Task.UI_THREAD_EXECUTOR));

        // foreground
        ptasks.add(BoltsUtils.onSuccessChain(task, Arrays.asList(fgtasks), Task.UI_THREAD_EXECUTOR));

        return BoltsUtils.whenAll(ptasks, new BoltsUtils.ResultAggregator<ExitReason>() {
            @Override
            public ExitReason getResult(List<ExitReason> reasons) {
                // Sorts the combined list in place, in reverse declaration order of ExitReason,
                // and takes the first entry. So the reason declared last in the enum wins. For
                // example, if one branch yields None and the other a reason declared after None,
                // that later reason becomes the result.
                Collections.sort(reasons, Collections.<ExitReason>reverseOrder());
                return reasons.get(0);
            }
        });
    }

    /**
     * The state factories are protected so a subclass can replace individual steps without
     * rebuilding the chain in start.
     */
    protected RecognizerSessionState<T, P, C> createGetPermissionsState() {
        return new GetPermissions<>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createStartDataProvidersState() {
        return new StartDataProviders<>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createLoadRecognizerState() {
        return new LoadRecognizer<>(getRecognitionSession());
    }

    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new StartRecognizer<>(getRecognitionSession()), getExecutor()); // foreground
    }

    protected RecognizerSessionState<T, P, C> createStopRecognizerState() {
        return new StopRecognizer<>(getRecognitionSession());
    }

    protected RecognizerSessionState<T, P, C> createStopDataProvidersState() {
        return new StopDataProviders<>(getRecognitionSession(), _dataProviders);
    }

    /**
     * Attached with continueWithTask, so the final Stopped state runs however the earlier chain
     * ended.
     */
    protected Task<ExitReason> createStoppedState(Task<ExitReason> task, C recognitionSession) {
        return task.continueWithTask(new Stopped<>(recognitionSession), getExecutor()); // foreground
    }

    /**
     * Called only through the session's notification methods; the finished callback receives the
     * exit reason already stored in the session result.
     */
    public interface RecognitionSessionListener<T extends MultiRecognizer, P extends SmmaParams<T>> {
        void onRecognitionSessionStarted(P params, T recognizer);
        void onRecognitionSessionInit(P params);
        void onRecognitionSessionLoaded(P params, T recognizer);
        void onRecognitionSessionFinished(ExitReason reason, T recognizer);
        void onRecognitionSessionPaused();
        void onRegeneration();
    }

    /**
     * Kept in a separate list from the session listeners; only the face and voice update and
     * unavailable notifications reach it.
     */
    public interface RecognitionStateListener {
        void onFaceStateUpdated(FaceRecognizerState state);
        void onVoiceStateUpdated(VoiceRecognizerState state);
        void onFaceUnavailable();
        void onVoiceUnavailable();
    }
}
