/*
 * Drives CameraFragment under Robolectric on a plain activity and on the app's main activity. The
 * tests press its cancel buttons, then check the callback's three arguments, the fragment's
 * removal, the recorder's release and that no progress dialog is left. One test checks the
 * PreviewSizeChooser.chooseOptimalSize selection on its own. Each fragment test commits with
 * commitNow so the view exists at once, clicks a button, then idles the main looper so the posted
 * dismissal and callback run before the asserts.
 */
package com.evvavel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    @Test
    public void photoModeShowsThePhotoFrameAndCancelAnswersNoPicture() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Every callback call adds its three arguments as one array, so the asserts can check how
        // many answers came and what each held; the lambda returns null because only the arguments
        // matter.
        List<Object[]> answers = new ArrayList<>();
        CameraFragment camera = new CameraFragment(false, false, false,
                (ok, data, code) -> { answers.add(new Object[]{ok, data, code}); return null; }, "hold the card in the frame", 5);
        // commitNow attaches the fragment synchronously, so requireView on the next line does not
        // throw.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, camera).commitNow();
        View view = camera.requireView();

        assertEquals(View.VISIBLE, view.findViewById(R.id.ekyc_photo_container).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ekyc_face_container).getVisibility());
        assertEquals("hold the card in the frame", ((TextView) view.findViewById(R.id.ekyc_message)).getText().toString());

        view.findViewById(R.id.ekyc_cancel).performClick();
        // The removal and the answer are posted to the main looper; without idling, the size and
        // isAdded checks would still see the state before cancel.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals(false, answers.get(0)[0]);
        assertNull(answers.get(0)[1]);
        assertEquals(0, answers.get(0)[2]);
        assertFalse(camera.isAdded());
    }

    @Test
    public void previewSizeIsTheSmallestOfTheAspectThatCoversTheView() {
        // Two 4:3 sizes and two 16:9 sizes, in no sorted order, so the pick cannot come from
        // position alone.
        Size[] choices = {new Size(640, 480), new Size(1920, 1080), new Size(1280, 720), new Size(800, 600)};
        Size wide = new Size(16, 9);
        // For a 1000x500 view with a 1920x1080 maximum, both 16:9 sizes fit the maximum and cover
        // the view, and 1280x720 is the smaller of the two.
        assertEquals(new Size(1280, 720), PreviewSizeChooser.chooseOptimalSize(choices, 1000, 500, 1920, 1080, wide));
        // none covers the view: the largest of the aspect within the maximum
        assertEquals(new Size(1920, 1080), PreviewSizeChooser.chooseOptimalSize(choices, 2000, 1200, 1920, 1080, wide));
        // Lowering the maximum to 1280x720 leaves 1280x720 as the only 16:9 size allowed, so it is
        // chosen even though it does not cover the 2000x1200 view.
        assertEquals(new Size(1280, 720), PreviewSizeChooser.chooseOptimalSize(choices, 2000, 1200, 1280, 720, wide));
        // no size of the aspect: the first choice
        assertEquals(new Size(640, 480), PreviewSizeChooser.chooseOptimalSize(choices, 100, 100, 1920, 1080, new Size(1, 1)));
    }

    @Test
    public void closingTheVideoScreenReleasesItsRecorder() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With the first two flags true the fragment shows the video controls, whose cancel button
        // is clicked below.
        CameraFragment camera = new CameraFragment(true, true, false, (ok, data, code) -> null, "", 5);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, camera).commitNow();
        MediaRecorder recorder = new MediaRecorder(); // as the camera's opening makes it (its service name is hidden)
        // The recorder is handed in directly so the test can read this exact object's shadow state
        // after cancel.
        camera.setMediaRecorder(recorder);

        camera.requireView().findViewById(R.id.ekyc_video_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isAdded());
        // The shadow's released state shows release was called on the recorder during closing.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
    }

    @Test
    public void cancelWhileRecordingLeavesNoSpinner() {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            // create can throw partway on the main activity; catching it lets resume and visible
            // still run, so the fragment has a host.
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden
        }
        ShinhanChinaMainActivity activity = controller.resume().visible().get();
        List<Object[]> answers = new ArrayList<>();
        CameraFragment camera = new CameraFragment(true, true, false,
                (ok, data, code) -> { answers.add(new Object[]{ok, data, code}); return null; }, "", 5);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, camera).commitNow();
        // Puts the fragment in the mid-recording case before cancel is pressed.
        camera.setRecordingVideo(true);

        camera.requireView().findViewById(R.id.ekyc_video_cancel).performClick();
        // idleFor advances the looper clock by 100 ms, so delayed posts run as well as ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(camera.isAdded());
        assertEquals(false, answers.get(0)[0]);
        // The progress dialog is looked up by its class name as tag; null means none was left
        // showing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()));
    }
}
