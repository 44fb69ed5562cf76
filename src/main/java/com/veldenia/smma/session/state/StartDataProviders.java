/*
 * Starts every data provider with the session as its listener, and exits once all of them are ready.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    private final List<RecognizerDataProvider> _dataProviders;
    /**
     * A set, so a provider that reports ready more than once counts only once.
     */
    private final Set<RecognizerDataProvider> _readyProviders = new HashSet<>();

    public StartDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
        super(session);
        _dataProviders = dataProviders;
    }

    @Override
    protected void onEnter() {
        // With no providers nothing would ever report ready, so the step exits at once. The loop
        // below then has nothing to start.
        if (_dataProviders.isEmpty()) {
            exit(ExitReason.None);
        }
        for (RecognizerDataProvider provider : _dataProviders) {
            provider.start(_session);
        }
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider provider) {
        _readyProviders.add(provider);
        // Exits only once every provider has reported. For example, with A and B, A alone leaves
        // {A} and the step waits; B then completes {A, B} and the step exits.
        if (_readyProviders.containsAll(_dataProviders)) {
            exit(ExitReason.None);
        }
    }
}
