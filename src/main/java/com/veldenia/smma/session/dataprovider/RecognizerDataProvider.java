/*
 * A source of recognition data, such as a camera, handed to the session by its caller. Once
 * started it reports to its listener that it is ready, then sends data until it is stopped.
 */
package com.veldenia.smma.session.dataprovider;

public interface RecognizerDataProvider {
    /** The permissions the provider needs before it can start. */
    String[] getRequiredPermissions();

    void start(RecognitionDataListener listener);

    void stop();

    enum DataProviderError {
        Unavailable,
        Disconnected
    }

    interface RecognitionDataListener {
        void onRecognitionData(byte[] data, int len);
        void onDataProviderReady(RecognizerDataProvider provider);
        void onDataProviderReleased(RecognizerDataProvider provider);
        void onDataProviderErrored(RecognizerDataProvider provider, DataProviderError errorCode);
    }
}
