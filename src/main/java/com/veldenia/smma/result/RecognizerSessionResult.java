/*
 * What a recognition session produced: its recognizer, once loaded, and the reason it ended.
 */
package com.veldenia.smma.result;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;

public class RecognizerSessionResult<T extends MultiRecognizer, P extends SmmaParams<T>> {
    private T _recognizer;
    private ExitReason _exitReason = ExitReason.None;

    public T getRecognizer() {
        return _recognizer;
    }

    public void setRecognizer(T recognizer) {
        _recognizer = recognizer;
    }

    public ExitReason getExitReason() {
        return _exitReason;
    }

    public void setExitReason(ExitReason exitReason) {
        _exitReason = exitReason;
    }
}
