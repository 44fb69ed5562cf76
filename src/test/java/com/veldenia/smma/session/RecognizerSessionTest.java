/*
 * Exercises an enrollment session that chains steps such as GetPermissions, Inited,
 * StartRecognizer, Running, StopDataProviders, StopRecognizer and Stopped as bolts Tasks and ends
 * with an ExitReason. A session listener appends event strings and a state listener collects face
 * states. Idle.until drives the main looper while background work runs. One FrameProvider stands
 * in for the camera, and two TimeoutProviders give a 10-second run limit and a 5-second silence
 * limit. The tests cover completion, abort, permissions, timeouts, provider errors, failing steps,
 * pausing, regeneration, teardown and how reasons combine.
 */
package com.veldenia.smma.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.lge.faceglance.host.FrontCamera;
import com.lge.faceglance.testing.Idle;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.SessionExample.EnrollSession;
import com.veldenia.smma.session.SessionExample.FrameProvider;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.Inited;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class RecognizerSessionTest {
    /**
     * Events are kept in arrival order, and finish waits for the last one to start with
     * "finished".
     */
    private final List<String> events = new ArrayList<>();
    private final List<FaceRecognizerState> faceStates = new ArrayList<>();
    /**
     * Every session a test builds shares this one provider, so its stopped flag and listener
     * reflect the latest session.
     */
    private final FrameProvider camera = new FrameProvider();
    /**
     * The 10_000 run limit and 5_000 silence limit match the 10- and 5-second looper advances in
     * the timeout test, and only that test passes the silence provider.
     */
    private final TimeoutProvider timeout = new TimeoutProvider(10_000);
    private final TimeoutProvider silence = new TimeoutProvider(5_000);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // Granting the camera by default lets sessions pass the permission step, and the
        // permission test denies it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void startRunsEveryStepAndFinishesWhenTheRecognizerIsDone() {
        EnrollSession session = running(SessionExample.params(activity));
        byte[] face = FrontCamera.faceScene();
        // Sending ENROLLMENTS_PER_USER face frames lets the recognizer complete, with one face
        // state recorded per frame.
        for (int i = 0; i < MultiEnroller.ENROLLMENTS_PER_USER; i++) {
            camera.send(face);
        }
        // The fourth event is the finished one, which arrives only after background work.
        Idle.until(() -> events.size() == 4);

        assertEquals(List.of("init", "loaded", "started", "finished Completed"), events);
        assertEquals(MultiEnroller.ENROLLMENTS_PER_USER, faceStates.size());
        assertEquals("FACE_FOUND", faceStates.get(0).getFaceStatusString());
        assertEquals(ExitReason.Completed, session.getSessionResult().getExitReason());
        assertTrue(camera.stopped);
        assertFalse(session.getRecognizer().isStarted());
    }

    @Test
    public void abortWhileRunningEndsThroughTheStopStepsWithAborted() {
        EnrollSession session = running(SessionExample.params(activity));

        // Aborting while running still goes through the stop steps, so the camera stops and the
        // recognizer is no longer started.
        session.abort();

        assertEquals(ExitReason.Aborted, finish(session));
        assertTrue(camera.stopped);
        assertFalse(session.getRecognizer().isStarted());
    }

    @Test
    public void permissionStepAsksForMissingOnesAndEndsWithPermsUnlessGranted() {
        // With the camera denied, each session stops at GetPermissions and asks for the camera.
        // The three sessions then leave that step by abort, by unPause while still denied, and by
        // unPause after a grant.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        EnrollSession aborted = session(SessionExample.params(activity));
        aborted.start();
        Idle.until(() -> aborted.getCurrentState() instanceof GetPermissions);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Aborting during the permission step reports Perms, not Aborted.
        aborted.abort();
        assertEquals(ExitReason.Perms, finish(aborted));

        EnrollSession denied = session(SessionExample.params(activity));
        denied.start();
        Idle.until(() -> denied.getCurrentState() instanceof GetPermissions);
        // unPause resumes the step; with the permission still missing, the session ends with
        // Perms.
        denied.unPause();
        assertEquals(ExitReason.Perms, finish(denied));

        EnrollSession granted = session(SessionExample.params(activity));
        granted.start();
        Idle.until(() -> granted.getCurrentState() instanceof GetPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        granted.unPause();
        Idle.until(() -> granted.getCurrentState() instanceof Running);
    }

    @Test
    public void timeoutsEndTheRunWithTheirOwnReason() {
        EnrollSession timedOut = running(SessionExample.params(activity));
        // Advancing the main looper clock by 10 seconds fires the run timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ExitReason.TimedOut, finish(timedOut));

        events.clear();
        // This session also gets the 5-second silence provider. With no frames sent, a 5-second
        // advance ends it with SilenceTimedOut before the 10-second run limit.
        EnrollSession silent = new EnrollSession(activity, SessionExample.params(activity),
                Collections.singletonList(camera), timeout, silence);
        listen(silent);
        silent.start();
        Idle.until(() -> silent.getCurrentState() instanceof Running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ExitReason.SilenceTimedOut, finish(silent));
    }

    @Test
    public void providerErrorEndsTheSessionAndKeepsItsCode() {
        EnrollSession session = running(SessionExample.params(activity));

        // Calls the provider's listener directly, as if the camera had reported a disconnection.
        camera.listener.onDataProviderErrored(camera, RecognizerDataProvider.DataProviderError.Disconnected);

        assertEquals(ExitReason.ProviderError, finish(session));
        assertEquals(RecognizerDataProvider.DataProviderError.Disconnected, session.getErrorCode());
    }

    @Test
    public void failingStepEndsTheSessionWithItsException() {
        EnrollParams params = SessionExample.params(activity);
        // A model path that does not exist makes a step fail. The events show a stop after init
        // with Error reported, and the session keeps the NoSuchFileException.
        params.setModelPaths(new String[] {"no/such/model"});
        EnrollSession session = session(params);

        session.start();

        assertEquals(ExitReason.Error, finish(session));
        assertTrue(session.getLastException() instanceof NoSuchFileException);
        assertEquals(List.of("init", "finished Error"), events);
    }

    @Test
    public void pausedStepHoldsTheChainUntilUnPaused() {
        // Overriding createStartRecognizerState puts a Paused step in front of it, so the chain
        // stops before the recognizer starts.
        EnrollSession session = new EnrollSession(activity, SessionExample.params(activity),
                Collections.singletonList(camera), timeout, null) {
            @Override
            protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> task, EnrollSession session) {
                // bolts onSuccessTask runs Paused only if the preceding task succeeded, and it
                // runs it on the session's executor.
                return super.createStartRecognizerState(task.onSuccessTask(new Paused<>(session), getExecutor()), session);
            }
        };
        listen(session);
        session.start();

        Idle.until(session::isPaused);
        assertEquals("paused", events.get(events.size() - 1));
        assertFalse(session.getRecognizer().isStarted());

        session.unPause();
        Idle.until(() -> session.getCurrentState() instanceof Running);
        assertFalse(session.isPaused());
    }

    @Test
    public void regenerateRewritesTheEnrollmentForTheCurrentModel() throws Exception {
        EnrollParams legacyParams = SessionExample.params(activity);
        // Builds an enrollment with the legacy model by feeding ENROLLMENTS_PER_USER face frames
        // straight to a recognizer, with no session involved.
        legacyParams.setModelPaths(new String[] {"src/main/assets/smma/model/face-pnn_legacy"});
        MultiEnroller legacy = legacyParams.createRecognizer();
        for (int i = 0; i < MultiEnroller.ENROLLMENTS_PER_USER; i++) {
            legacy.processData(EnrollParams.FACE_MODE, i, FrontCamera.faceScene());
        }
        EnrollParams params = SessionExample.params(activity);
        params.setEnrollment(legacy.getEnrollment());

        // regenerate rewrites the enrollment for the session's current model. The reader then
        // checks the version list, loads the result with the current model and expects user_main
        // to count as done.
        byte[] regenerated = session(params).regenerate();

        MultiEnroller reader = new MultiEnroller();
        assertArrayEquals(new String[] {"1.10.5"}, reader.getEnrollmentModelVersions(regenerated));
        reader.load(new String[] {"src/main/assets/smma/model/face-pnn"}, regenerated);
        reader.setCurrUser("user_main");
        assertTrue(reader.isEnrollmentDone());
    }

    @Test
    public void teardownDropsListenersAndReferences() {
        EnrollSession session = running(SessionExample.params(activity));

        // After teardown, a frame and an abort reach no listener. No new events or face states
        // appear, and the session returns null for providers, state and result.
        session.teardown();
        camera.send(FrontCamera.faceScene());
        session.abort();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("init", "loaded", "started"), events);
        assertTrue(faceStates.isEmpty());
        assertNull(session.getDataProviders());
        assertNull(session.getCurrentState());
        assertNull(session.getSessionResult());
    }

    @Test
    public void reasonRules() throws Exception {
        EnrollSession session = running(SessionExample.params(activity));
        // Clearing the startup events leaves only what the direct step calls below add.
        events.clear();

        // The parallel step keeps the more serious reason, whichever branch gives it.
        Continuation<ExitReason, Task<ExitReason>> perms = task -> Task.forResult(ExitReason.Perms);
        Continuation<ExitReason, Task<ExitReason>> aborted = task -> Task.forResult(ExitReason.Aborted);
        // createParallelStates runs the two continuation arrays as branches. Perms beats Aborted
        // whichever branch returns it.
        Task<ExitReason> fgWins = session.createParallelStates(Task.forResult(ExitReason.None),
                new Continuation[] {perms}, new Continuation[] {aborted});
        Task<ExitReason> bgWins = session.createParallelStates(Task.forResult(ExitReason.None),
                new Continuation[] {aborted}, new Continuation[] {perms});
        Idle.until(() -> fgWins.isCompleted() && bgWins.isCompleted());
        assertEquals(ExitReason.Perms, fgWins.getResult());
        assertEquals(ExitReason.Perms, bgWins.getResult());

        // A step passes an earlier reason on without running; the stop steps and Stopped still run.
        Task<ExitReason> earlier = Task.forResult(ExitReason.TimedOut);
        // A step handed an already finished reason returns that reason unchanged and skips its own
        // work, so no events are added.
        assertEquals(ExitReason.TimedOut, new Inited<>(session).then(earlier).getResult());
        assertEquals(ExitReason.TimedOut, new StartRecognizer<>(session).then(earlier).getResult());
        assertTrue(events.isEmpty());
        // Stop steps still do their work with an earlier reason, stopping the camera and then the
        // recognizer.
        assertEquals(ExitReason.TimedOut, new StopDataProviders<>(session, List.of(camera)).then(earlier).getResult());
        assertTrue(camera.stopped);
        assertEquals(ExitReason.TimedOut, new StopRecognizer<>(session).then(earlier).getResult());
        assertFalse(session.getRecognizer().isStarted());
        // Stopped reports the passed-on reason to listeners, which gives the one finished event.
        assertEquals(ExitReason.TimedOut, new Stopped<>(session).then(earlier).getResult());
        assertEquals(List.of("finished TimedOut"), events);

        // A faulted step before a stop step ends the session with Error and keeps the exception.
        IllegalStateException failure = new IllegalStateException("failed");
        // A faulted predecessor becomes Error, and the session keeps the fault as its last
        // exception.
        assertEquals(ExitReason.Error, new Stopped<>(session).then(Task.<ExitReason>forError(failure)).getResult());
        assertEquals(failure, session.getLastException());
    }

    private EnrollSession session(EnrollParams params) {
        // Sessions built here get no silence provider, so only the 10-second run limit applies.
        EnrollSession session = new EnrollSession(activity, params, Collections.singletonList(camera), timeout, null);
        listen(session);
        return session;
    }

    private EnrollSession running(EnrollParams params) {
        EnrollSession session = session(params);
        session.start();
        // Waits until the chain reaches Running, the state in which the tests send frames, aborts
        // and errors.
        Idle.until(() -> session.getCurrentState() instanceof Running);
        return session;
    }

    private ExitReason finish(EnrollSession session) {
        // Waits for the finished event, then reads the result the session stored.
        Idle.until(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("finished"));
        return session.getSessionResult().getExitReason();
    }

    private void listen(EnrollSession session) {
        session.addListener(new RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams>() {
            public void onRecognitionSessionInit(EnrollParams params) {
                events.add("init");
            }

            public void onRecognitionSessionLoaded(EnrollParams params, MultiEnroller recognizer) {
                events.add("loaded");
            }

            public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller recognizer) {
                events.add("started");
            }

            public void onRecognitionSessionPaused() {
                events.add("paused");
            }

            public void onRegeneration() {
            }

            public void onRecognitionSessionFinished(ExitReason reason, MultiEnroller recognizer) {
                events.add("finished " + reason);
            }
        });
        session.addStateListener(new RecognizerSession.RecognitionStateListener() {
            public void onFaceStateUpdated(FaceRecognizerState state) {
                faceStates.add(state);
            }

            public void onVoiceStateUpdated(VoiceRecognizerState state) {
            }

            public void onFaceUnavailable() {
            }

            public void onVoiceUnavailable() {
            }
        });
    }
}
