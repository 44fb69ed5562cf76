/*
 * Runs one face-enrollment session end to end under Robolectric. It sets up a plain Activity with
 * the camera permission granted, a single provider that hands frames straight to the session, and
 * a listener that prints each session event. The test starts the session and waits until its state
 * is Running. It then pushes the same face frame until the recognizer reports done, waits for the
 * finished callback, and prints the result's exit reason. The one-element finished flag is the
 * only state the listener and the test body share.
 */
package com.veldenia.smma.session;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lge.faceglance.host.FrontCamera;
import com.lge.faceglance.testing.Idle;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.time.TimeoutProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The caller's part of a recognition session: an Activity, a data provider that sends frames with
 * a face, and a listener that prints each event; the result's exit reason comes last.
 * Run with: mvn -q test -Dtest=SessionExample
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    /** The concrete session type, which RecognizerSession's last type parameter names. */
    public static class EnrollSession extends RecognizerSession<MultiEnroller, EnrollParams,
            RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams>, EnrollSession> {
        public EnrollSession(Activity context, EnrollParams params, List<RecognizerDataProvider> dataProviders,
                TimeoutProvider timeoutProvider, TimeoutProvider silenceTimeoutProvider) {
            super(context, params, dataProviders, timeoutProvider, silenceTimeoutProvider, null, null);
        }
    }

    /** A camera-like provider: ready as soon as it starts, it sends the frames it is given. */
    public static class FrameProvider implements RecognizerDataProvider {
        /**
         * Stays null until the session calls start, so send throws if it is called earlier.
         */
        public RecognitionDataListener listener;
        public boolean stopped;

        @Override
        public String[] getRequiredPermissions() {
            // The test grants this permission before the session starts.
            return new String[] {Manifest.permission.CAMERA};
        }

        @Override
        public void start(RecognitionDataListener listener) {
            this.listener = listener;
            // Readiness is reported from inside start, before any frame is sent.
            listener.onDataProviderReady(this);
        }

        @Override
        public void stop() {
            stopped = true;
        }

        public void send(byte[] frame) {
            // Each frame is a whole array, so its full length is passed as the data length.
            listener.onRecognitionData(frame, frame.length);
        }
    }

    /** Enrolls the face of 960x720 front-camera frames with the app's current model. */
    public static EnrollParams params(Activity activity) {
        EnrollParams params = new EnrollParams(activity);
        // This relative path resolves against the working directory, so the test has to run from
        // the project root.
        params.setModelPaths(new String[] {"src/main/assets/smma/model/face-pnn"});
        // Upright 720 wide by 960 high, turned 270 degrees and not mirrored; the last argument is
        // the engine's pixel-layout code.
        params.setImageDescriptor(new ImageDescriptor(720, 960, 270, false, 10));
        return params;
    }

    @Test
    public void run() {
        // Robolectric creates the Activity and takes it through create, start and resume before
        // returning it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Grants the permission on the application's shadow, so a permission check made under
        // Robolectric sees it as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrameProvider camera = new FrameProvider();
        // Uses one data provider and passes no silence-timeout provider.
        EnrollSession session = new EnrollSession(activity, params(activity), Collections.singletonList(camera),
                new TimeoutProvider(30_000), null);
        // An array is used because the anonymous listener can capture only an effectively final
        // local, but it still has to set the flag.
        boolean[] finished = {false};
        session.addListener(new RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams>() {
            public void onRecognitionSessionInit(EnrollParams params) {
                System.out.println("init");
            }

            public void onRecognitionSessionLoaded(EnrollParams params, MultiEnroller recognizer) {
                System.out.println("loaded");
            }

            public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller recognizer) {
                System.out.println("started");
            }

            public void onRecognitionSessionPaused() {
                System.out.println("paused");
            }

            public void onRegeneration() {
                System.out.println("regenerated");
            }

            public void onRecognitionSessionFinished(ExitReason reason, MultiEnroller recognizer) {
                // Prints every user the enroller holds, not just the one enrolled in this run.
                System.out.println("finished: " + reason + ", users " + String.join(",", recognizer.getUsers()));
                finished[0] = true;
            }
        });

        session.start();
        // Frames are sent only after the state reaches Running. Before the session starts the
        // provider, its listener is null.
        Idle.until(() -> session.getCurrentState() instanceof Running);
        byte[] face = FrontCamera.faceScene();
        // The loop has no count limit and ends only when the recognizer reports that it is done.
        while (!session.getRecognizer().isDone()) {
            camera.send(face);
        }
        // The end of the loop does not mean the session has finished. This waits for
        // onRecognitionSessionFinished to set the flag.
        Idle.until(() -> finished[0]);
        // The exit reason is read from the session result after the finished callback has run.
        System.out.println("exit reason: " + session.getSessionResult().getExitReason());
    }
}
