/*
 * Stops every data provider, whatever the session ended with.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.List;

public class StopDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    private final List<RecognizerDataProvider> _dataProviders;

    public StopDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
        // Passing true makes this step run even when an earlier step ended with a timeout, abort
        // or error. That way providers that were started still get stopped.
        super(session, true);
        _dataProviders = dataProviders;
    }

    @Override
    protected void onEnter() {
        for (RecognizerDataProvider provider : _dataProviders) {
            provider.stop();
        }
        // Passes the earlier reason on unchanged, so the final step still learns why the session
        // ended.
        exit(_inputReason);
    }
}
