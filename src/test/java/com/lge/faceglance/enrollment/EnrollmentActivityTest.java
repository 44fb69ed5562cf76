/*
 * Robolectric tests that run the enrollment screen against a fake front camera and check what it
 * shows and what it saves. Each test installs a camera scene with FrontCamera, builds the activity
 * and waits with Idle.until for a condition on the views or on mUiStage. It then checks the
 * progress bar, header, error screen and result code. Saved data is checked by decrypting the
 * enrollment file and loading it into a MultiEnroller.
 */
package com.lge.faceglance.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.StatusBarManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.faceglance.host.FrontCamera;
import com.lge.faceglance.testing.Idle;
import com.lge.systemservice.core.LGFaceGlanceManager;
import com.veldenia.encryptor.EncryptorFactory;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiEnroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File enrollmentFile;

    /**
     * Runs before each test: the app holds CAMERA, and enrollmentFile names the encrypted file
     * that the enrollment helper reads back.
     */
    @Before
    public void grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        enrollmentFile = new File(app.getFilesDir(), "enrollments/LGFaceGlanceEnrollment");
    }

    /**
     * A face scene must run all the way to the confirm stage, save exactly one user, and let the
     * next button end the screen with RESULT_OK.
     */
    @Test
    public void faceSceneEnrollsMainUserAndConfirms() throws Exception {
        FrontCamera.install(app, FrontCamera.faceScene());
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        EnrollmentActivity activity = controller.get();
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        TextView header = activity.findViewById(R.id.header_text);
        String lastHeader = app.getString(R.string.sp_face_unlock_setting_enrollment_enrolling_header_text_2);

        // A one-element array, because the lambda can only capture effectively final locals yet
        // must set a flag.
        boolean[] held = {false};
        Idle.until(() -> {
            // The |= keeps the flag true once seen, so one moment with progress 38 under the last
            // header is enough even though the progress moves on to 40.
            held[0] |= progress.getProgress() == 38 && header.getText().toString().equals(lastHeader);
            return activity.mUiStage == EnrollmentActivity.Stage.Enroll_Confirm;
        });

        assertTrue("progress held at 38 under the last header", held[0]);
        assertEquals(40, progress.getProgress());
        assertArrayEquals(new String[] {"user_main"}, enroller(enrollment()).getUsers());
        assertTrue(LGFaceGlanceManager.existsFaceEnrollmentData(app));

        // The click goes through onClick to finishEnrollFace, which sets RESULT_OK and calls
        // finish.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Destroying the activity runs onDestroy, which finishes the camera controller before the
        // next test.
        controller.pause().stop().destroy();
    }

    /**
     * With no face in view, the error screen must show the head-in-circle text and nothing may be
     * saved. Once a face is shown again, the error screen must hide.
     */
    @Test
    public void blankSceneShowsHeadInCircleUntilAFaceReturns() {
        FrontCamera.install(app, FrontCamera.blankScene());
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        View errorScreen = controller.get().findViewById(R.id.error_screen);

        Idle.until(() -> errorScreen.getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.sp_face_guide_head_within_circle), errorText(controller.get()));
        assertFalse(enrollmentFile.exists());

        // Swaps the scene on the camera that is already installed, without rebuilding the
        // activity.
        FrontCamera.show(FrontCamera.faceScene());
        Idle.until(() -> errorScreen.getVisibility() != View.VISIBLE);
        controller.pause().stop().destroy();
    }

    /**
     * No FrontCamera.install here, so there is no front camera to open.
     */
    @Test
    public void noFrontCameraShowsUnavailableAndFinishesTwoSecondsLater() {
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        EnrollmentActivity activity = controller.get();

        Idle.until(() -> activity.findViewById(R.id.error_screen).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.sp_face_guide_camera_unavailable), errorText(activity));
        assertFalse(activity.isFinishing());

        // Advances the paused main looper clock by 2 s and runs what falls due; the screen must
        // not finish before this and must finish after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Three enrollments in a row: the second adds a sub user and makes the file pass 300000 bytes.
     * The third, with a different face, keeps both users and the same decrypted length but changes
     * its bytes.
     */
    @Test
    public void secondEnrollmentAddsSubUserAndThirdEnrolsItAnew() throws Exception {
        FrontCamera.install(app, FrontCamera.faceScene());
        enrollOnce(EnrollmentActivity.class).destroy();
        long mainOnly = enrollmentFile.length();
        enrollOnce(EnrollmentActivity.class).destroy();
        byte[] second = enrollment();

        assertTrue(mainOnly < 300000 && enrollmentFile.length() > 300000);
        assertArrayEquals(new String[] {"user_main", "user_sub"}, enroller(second).getUsers());

        // Another face: the sub user's templates are replaced, not added to.
        byte[] otherFace = FrontCamera.faceScene();
        // Makes a different face by turning every byte equal to 200 into 20 and leaving the rest
        // as they are; for example 200, 7, 200 becomes 20, 7, 20.
        for (int i = 0; i < otherFace.length; i++) {
            otherFace[i] = otherFace[i] == (byte) 200 ? (byte) 20 : otherFace[i];
        }
        FrontCamera.show(otherFace);
        enrollOnce(EnrollmentActivity.class).destroy();
        byte[] third = enrollment();

        assertArrayEquals(new String[] {"user_main", "user_sub"}, enroller(third).getUsers());
        assertEquals(second.length, third.length);
        assertFalse(java.util.Arrays.equals(second, third));
    }

    /**
     * The save must fail, so the screen must not reach the confirm stage and must finish 2 s after
     * showing camera unavailable.
     */
    @Test
    public void failedSaveEndsTheScreenWithoutConfirming() throws Exception {
        // The enrollments folder is a link to nothing, so the save cannot write the file.
        Files.createSymbolicLink(app.getFilesDir().toPath().resolve("enrollments"), app.getFilesDir().toPath().resolve("gone"));
        FrontCamera.install(app, FrontCamera.faceScene());
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        EnrollmentActivity activity = controller.get();
        String unavailable = app.getString(R.string.sp_face_guide_camera_unavailable);

        // Waits for either outcome, so the test neither hangs nor passes early whichever one
        // happens first.
        Idle.until(() -> activity.mUiStage == EnrollmentActivity.Stage.Enroll_Confirm || errorText(activity).equals(unavailable));

        assertNotEquals(EnrollmentActivity.Stage.Enroll_Confirm, activity.mUiStage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * finish is called while the camera thread is still held up after opening the camera, and the
     * camera must still end up closed.
     */
    @Test
    public void closeThatGivesUpWhileTheCameraOpensStillClosesIt() throws Exception {
        FrontCamera.install(app, FrontCamera.blankScene());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller is built directly on a plain Activity, so no enrollment screen or guide
        // wiring takes part.
        PreviewCameraController camera = new PreviewCameraController(host, host, new ProgressGuideView(host, null),
                new TextureView(host), new FrameLayout(host));
        SurfaceTexture surface = new SurfaceTexture(false);
        // The camera thread opens the camera at about 0.1 s and is then held until about 2.6 s
        // before it hears that the camera opened, so the close at 0.6 s gives up waiting at 1.6 s.
        Handler background = ReflectionHelpers.getField(camera, "mBackgroundHandler");
        // Queued ahead of the open that onSurfaceTextureAvailable posts, so the open runs only
        // after this first hold.
        background.post(pause(100));
        camera.onSurfaceTextureAvailable(surface, FrontCamera.WIDTH, FrontCamera.HEIGHT);
        background.post(pause(2500));
        // Real time, because the background handler runs on its own thread and not on the paused
        // main looper.
        Thread.sleep(600);
        CountDownLatch opened = new CountDownLatch(1);
        // Posted last, so the latch counts down only after everything queued before it on the
        // camera thread, including the 2.5 s hold, has run.
        background.post(opened::countDown);

        camera.finish();

        assertTrue(opened.await(10, TimeUnit.SECONDS));
        // Reads the static lastDevice field of ShadowCameraManager and checks that isClosed
        // returns true on it.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(device, "isClosed"));
        camera.onSurfaceTextureDestroyed(surface);
    }

    /**
     * The guide view sits at x 100 to 400. Its first child must still span its whole width in the
     * view's own coordinates: left 0, right 400 - 100 = 300.
     */
    @Test
    public void guideImageSpansTheGuideViewWhereverItSits() {
        ProgressGuideView guide = new ProgressGuideView(app, null);

        guide.layout(100, 0, 400, 800);

        assertEquals(0, guide.getChildAt(0).getLeft());
        assertEquals(300, guide.getChildAt(0).getRight());
    }

    /**
     * Writes an older enrollment to secure_face, encrypted with the platform encryptor under the
     * name enrollments. One enrollment must then remove that file and the enrollments.key file,
     * and save a file with two users.
     */
    @Test
    public void olderSecureFaceIsReadAndReplacedOnSave() throws Exception {
        String legacyModel = "src/main/assets/smma/model/face-pnn_legacy";
        MultiEnroller legacy = new MultiEnroller();
        legacy.load(new String[] {legacyModel}, new byte[0]);
        legacy.setModeDescriptor(2, new ImageDescriptor(720, 960, 270, false, 10));
        legacy.setCurrUser("user_main");
        // Feeds MultiEnroller.ENROLLMENTS_PER_USER frames of the face scene, one per timestamp i,
        // for user_main.
        for (int i = 0; i < MultiEnroller.ENROLLMENTS_PER_USER; i++) {
            legacy.processData(2, i, FrontCamera.faceScene());
        }
        File secureFace = new File(app.getFilesDir(), "enrollments/secure_face");
        secureFace.getParentFile().mkdirs();
        Files.write(secureFace.toPath(), EncryptorFactory.makeEncryptorForPlatform("enrollments",
                app.getFilesDir()).encrypt(legacy.getEnrollment()));

        FrontCamera.install(app, FrontCamera.faceScene());
        enrollOnce(EnrollmentActivity.class).destroy();

        assertFalse(secureFace.exists());
        assertFalse(new File(app.getFilesDir(), "enrollments.key").exists());
        MultiEnroller saved = enroller(enrollment());
        assertArrayEquals(new String[] {"user_main", "user_sub"}, saved.getUsers());
        // Checks the first model version string that is recorded for the saved enrollment.
        assertEquals("1.8.0", saved.getEnrollmentModelVersions(enrollment())[0]);
    }

    /**
     * The setup variant shows both buttons and leaves the status bar flags at 0 at first. It
     * blocks back only while confirming, and the next button ends it with RESULT_FINISH and clears
     * the flags.
     */
    @Test
    public void setupVariantBlocksBackWhileConfirmingAndReturnsFinish() {
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(StatusBarManager.class));
        FrontCamera.install(app, FrontCamera.faceScene());
        ActivityController<SetupEnrollmentActivity> controller = Robolectric.buildActivity(SetupEnrollmentActivity.class).setup();
        SetupEnrollmentActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(0, statusBar.getDisableFlags());

        Idle.until(() -> activity.mUiStage == EnrollmentActivity.Stage.Enroll_Confirm);
        assertEquals(StatusBarManager.DISABLE_BACK, statusBar.getDisableFlags());

        activity.findViewById(R.id.next_button).performClick();
        assertEquals(SetupEnrollmentActivity.RESULT_FINISH, shadowOf(activity).getResultCode());
        assertEquals(0, statusBar.getDisableFlags());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Waits for the confirm stage, which the screen reaches only after the enrollment is saved. It
     * returns the controller paused and stopped but not destroyed, so each caller must call
     * destroy.
     */
    private <T extends EnrollmentActivity> ActivityController<T> enrollOnce(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Idle.until(() -> controller.get().mUiStage == EnrollmentActivity.Stage.Enroll_Confirm);
        return controller.pause().stop();
    }

    /**
     * Builds a task that blocks whichever thread runs it. An interrupt becomes an AssertionError,
     * so the test fails instead of going on early.
     */
    private static Runnable pause(long millis) {
        return () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
    }

    private String errorText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    /**
     * Decrypts the saved file with the encryptor named after that file, LGFaceGlanceEnrollment.
     */
    private byte[] enrollment() throws Exception {
        return new FaceGlanceEncryptor(app, "LGFaceGlanceEnrollment").decrypt(Files.readAllBytes(enrollmentFile.toPath()));
    }

    /**
     * Loads the face-pnn model from the app's files with the given enrollment, so its users and
     * model versions can be read.
     */
    private MultiEnroller enroller(byte[] enrollment) throws Exception {
        MultiEnroller enroller = new MultiEnroller();
        enroller.load(new String[] {app.getFilesDir() + "/smma/model/face-pnn"}, enrollment);
        return enroller;
    }
}
