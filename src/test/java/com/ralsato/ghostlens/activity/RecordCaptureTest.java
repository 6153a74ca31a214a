/*
 * Tests for the record screen, each starting with a tap on a template in the start screen. They
 * cover the media view and hint for each category, the camera controls, the timer countdown, snaps
 * through ImageLoader, recording with its duration and failure cases, gallery picks, BitmapLoader
 * sizing, resnapping, back handling, and pause and resume. setUp registers the test on the default
 * EventBus so it collects ImageRequest posts and the captured count from GenericEvent type 2;
 * tearDown unregisters it. Work on other threads is waited for by waitFor, which sleeps in real
 * time while advancing the main looper in 5 ms steps until a condition holds. Each test calls open
 * first, because it sets controller and a, which every helper uses.
 */
package com.ralsato.ghostlens.activity;

import static com.ralsato.ghostlens.camera2.TemplateCategory.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.event.GenericEvent;
import com.ralsato.ghostlens.event.ImageRequest;
import com.ralsato.ghostlens.media.ImageLoader;
import com.ralsato.ghostlens.util.*;
import com.ralsato.ghostlens.view.*;
import com.ralsato.ghostlens.widget.TickCountdownView;
import com.ralsato.splitlens.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The record screen's capture step, from the template list on. */
@RunWith(RobolectricTestRunner.class)
public class RecordCaptureTest {
    private ActivityController<RecordActivity> controller;
    private RecordActivity a;
    /**
     * ImageRequest events in the order they arrived; tests read the first one.
     */
    private final List<ImageRequest> loaded = new ArrayList<>();
    /**
     * The last count posted as GenericEvent type 2. open sets it to -1 so that waitForCount cannot
     * match a value from an earlier screen.
     */
    private int shownCount;

    @Before
    public void setUp() {
        Host.setUp();
        AdHelper.getInstance().hintFlags = 0; // a fresh install: no hint seen, no folder set
        StorageHelper.getInstance().directory = null;
        // Registering before open means events the record screen posts while it starts are caught
        // as well.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is static and keeps a reference to each subscriber, so without this the
        // instance would keep receiving events in later tests.
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageLoaded(ImageRequest request) {
        loaded.add(request);
    }

    /** The captured count the screen shows (GenericEvent 2). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCount(GenericEvent event) {
        // Other event types are ignored. The data of a type-2 event is cast to Integer, which
        // throws if it holds anything else.
        if (event.getType() == 2) shownCount = (Integer) event.getData();
    }

    /** Starts the app and taps the first template of category in the video or the photo layout. */
    private void open(int category, boolean photo) {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        Host.idle(main);
        if (photo) main.findViewById(R.id.btnPhotoLayout).performClick();
        int position = 0;
        // Scans for the first template of the category. The photo layout goes through getTemplate
        // and the video layout through getAvailableTemplate, matching the list each layout shows.
        while ((photo ? LayoutTemplate.getTemplate(position) : LayoutTemplate.getAvailableTemplate(position))
                .category != category) position++;
        RecyclerView list = main.findViewById(R.id.rvFrameTypes);
        list.scrollToPosition(position);
        Host.idle(main);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The start screen is destroyed before the record screen is built, so only the record
        // screen is live during the test.
        start.pause().stop().destroy();
        shownCount = -1;
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        a = controller.get();
        Host.idle(a);
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        Host.idle(a);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private int count() {
        return a.effectView.getCurrentCount();
    }

    /** Lets the app's threads and the clock run until done (10 s at most). */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the main looper's clock on 5 ms and runs what is due, while the sleep
            // gives the app's own threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Host.idle(a);
        }
    }

    private void waitForCount(int count) throws Exception {
        waitFor(() -> shownCount == count);
        // The count posted on the bus must also equal the one the media view reports.
        assertEquals(count, count());
    }

    private void runFor(int seconds) {
        // Advances only the main looper's clock. Delayed tasks such as the recording time-out fire
        // without a real wait, but other threads get no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A finger tap at (x, y) of the media view, through the window. */
    private void tap(float x, float y) {
        int[] at = new int[2];
        // The position in the window turns view-relative coordinates into window coordinates.
        // Dispatching from the decor view then routes the touch through the view tree as a real
        // tap would.
        a.effectView.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, so the gesture has zero duration and no movement.
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
        }
        // 400 ms of clock time lets handlers the tap posted with a delay run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.idle(a);
    }

    private String flash() {
        // Reads the mode from the camera's current parameters, so the asserts see what was applied
        // to the camera, not just a button state.
        return a.cameraSurface.camera.getParameters().getFlashMode();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle(a);
    }

    /** Answers the picker the last click opened as Android does: stopped, result, restarted. */
    private void pick(int requestCode, String type, Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode + type, started.requestCode + started.intent.getType());
        // Pause and stop before the result, then restart and resume, in the order Android uses
        // when an activity returns from another one with a result.
        controller.pause().stop();
        Host.idle(a);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().resume();
        Host.idle(a);
    }

    private static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void opensEachCategoryFromBothLayoutsWithItsViewPreviewAndHintOnce() throws Exception {
        // Both arrays are indexed by the category value, so OVERLAP, SPLIT and SHAPE take indexes
        // 1 to 3 and index 0 goes unused.
        Class<?>[] views = {null, EffectView.class, VideoCaptureController.class, PhotoCaptureController.class};
        int[] hints = {0, R.string.hint_capture_effect, R.string.hint_capture_video, R.string.hint_capture_photo};
        for (boolean photo : new boolean[]{false, true}) {
            for (int category : new int[]{OVERLAP, SPLIT, SHAPE}) {
                open(category, photo);
                assertSame(views[category], a.effectView.getClass());
                // On opening, the surface thread is running and the record step is the current
                // operation controller.
                assertTrue(a.surfaceThread.isAlive() && a.currentOpController == a.recordController);
                assertTrue(a.cameraSurface.previewing && shadowOf(a.cameraSurface.camera).isPreviewing());
                // The category's hint shows only when opened from the video layout.
                assertEquals(!photo, Host.texts(a).contains(a.getString(hints[category])));
                // One digit per button, 1 when visible. The video layout shows record, ticker,
                // load video and torch, giving "1111000"; the photo layout shows only load image
                // and flash, giving "0000111".
                String shown = ""; // record mode's buttons, then photo mode's
                for (int id : new int[]{R.id.btnRecord, R.id.tvTicker, R.id.btnLoadVideo, R.id.btnTorchToggle,
                        R.id.btnRecSettings, R.id.btnLoadImage, R.id.btnFlashToggle}) {
                    shown += v(id).getVisibility() == View.VISIBLE ? 1 : 0;
                }
                assertEquals(photo ? "0000111" : "1111000", shown);
                assertEquals(!photo, a.cameraSurface.videoMode);
                close();
            }
        }
        // A template the media view has no layout for is refused.
        controller = Robolectric.buildActivity(RecordActivity.class).create();
        // The record screen is only created before currentFrame is set, and started after. The
        // template comes through a reflective constructor call with a name the media view has no
        // layout for.
        RecordActivity.currentFrame = ReflectionHelpers.callConstructor(LayoutTemplate.class,
                ClassParameter.from(String.class, "Split99"), ClassParameter.from(int.class, SPLIT),
                ClassParameter.from(int.class, R.drawable.vec_split_01), ClassParameter.from(int.class, 2));
        controller.start();
        // The screen toasts the invalid-frame message followed by the template's name, then
        // finishes.
        assertEquals(controller.get().getString(R.string.msg_err_invalid_frame) + "Split99",
                ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cameraControlsActOnTheCameraWhilePreviewing() throws Exception {
        // Only camera 0 is listed, so the camera switch is gone while the preview still runs.
        // Host.setUp below brings back the full camera list.
        ShadowCamera.clearCameraInfo(); // a phone without a front camera has no switch
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        open(SPLIT, false);
        assertTrue(v(R.id.btnCameraToggle).getVisibility() == View.GONE && a.cameraSurface.previewing);
        close();
        Host.setUp();
        open(SPLIT, false);
        click(R.id.btnTorchToggle);
        assertEquals("torch", flash());
        click(R.id.btnTorchToggle);
        assertEquals("off", flash());
        click(R.id.btnSnap); // photo mode: the flash button instead of the torch, with the saved mode
        // Concatenates the torch button's visibility value with the flash mode, so a single assert
        // checks both.
        assertEquals(View.GONE + "auto", v(R.id.btnTorchToggle).getVisibility() + flash());
        click(R.id.btnFlashToggle);
        // Turning the flash off changes both the camera's mode and the saved photo flash mode.
        assertEquals("off off", flash() + " " + new AppSettings().getFlashModePhoto());
        click(R.id.btnFlashToggle);
        assertEquals("auto", flash());
        // id 1 switches to the front camera, where the flash button is hidden; id 0 switches back.
        for (int id = 1; id >= 0; id--) { // front (no flash button) and back again
            click(R.id.btnCameraToggle);
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            assertEquals(id == 1, v(R.id.btnFlashToggle).getVisibility() == View.GONE);
        }

        // Tap to focus: the camera focuses there and the focus frame is drawn around the tap.
        tap(200, 150);
        assertTrue(shadowOf(a.cameraSurface.camera).hasRequestedAutoFocus());
        int w = a.cameraSurface.getWidth();
        Bitmap frame = Bitmap.createBitmap(w, a.cameraSurface.getHeight(), Bitmap.Config.ARGB_8888);
        a.cameraSurface.draw(new Canvas(frame));
        // The rect starts inverted: left at the width, right 0, top 9999, bottom 0. union can then
        // only move each edge towards the red pixels found.
        Rect drawn = new Rect(w, 9999, 0, 0);
        // For ARGB_8888, getByteCount / 4 is width × height, so i visits each pixel once, with x =
        // i % w and y = i / w.
        for (int i = 0; i < frame.getByteCount() / 4; i++) if (Color.red(frame.getPixel(i % w, i / w)) > 128) drawn.union(i % w, i / w);
        // The red frame must be wider than 60 pixels and centred within 1 pixel of the tap at
        // (200, 150).
        assertTrue(drawn.width() > 60 && Math.abs(drawn.centerX() - 200) <= 1 && Math.abs(drawn.centerY() - 150) <= 1);
        tap(0, 0); // at the corner the focus area keeps its size inside the driver's -1000..1000
        Rect area = a.cameraSurface.camera.getParameters().getFocusAreas().get(0).rect;
        // Tapping the corner must still give a 100 × 100 area that lies wholly inside -1000..1000.
        assertTrue(area.width() == 100 && area.height() == 100 && new Rect(-1000, -1000, 1000, 1000).contains(area));

        // Square capture is saved, shows the covers and is offered only before the first capture.
        click(R.id.btnSquareToggle);
        // Square capture is saved in settings, turned on in the media view, and shows both covers.
        assertTrue(new AppSettings().isSquareCamera() && a.effectView.isSquareCapture());
        assertTrue(v(R.id.imgCoverTop).isShown() && v(R.id.imgCoverBottom).isShown());
        click(R.id.btnSnap);
        waitForCount(1);
        // After the first capture, the square toggle is gone.
        assertEquals(View.GONE, v(R.id.btnSquareToggle).getVisibility());
    }

    @Test
    public void timerListsTheDelaysAndSnapAndRecordWaitForTheCountdown() throws Exception {
        List<Integer> ticks = new ArrayList<>();
        // Records the buffer lengths written to any track at 22050 Hz, the sample rate of the
        // tick's track.
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> {
            if (track.getSampleRate() == 22050) ticks.add(data.length); // the tick's track
        };
        ShadowAudioTrack.addAudioDataListener(sound);
        open(SPLIT, false);
        click(R.id.btnTimer);
        RecyclerView gallery = (RecyclerView) v(R.id.llTimerGallery);
        String labels = "";
        for (int i = 0; i < gallery.getChildCount(); i++) labels += ((TextView) gallery.getChildAt(i).findViewById(R.id.txtName)).getText() + " ";
        assertEquals("OFF 5s 10s 15s 30s ", labels);
        // Child 1 is the 5 s entry.
        gallery.getChildAt(1).performClick();
        long started = System.currentTimeMillis();
        click(R.id.btnRecord);
        ViewGroup main = (ViewGroup) v(R.id.mainView);
        // The countdown is added as the last child of the main view.
        View countdown = main.getChildAt(main.getChildCount() - 1);
        assertTrue(countdown instanceof TickCountdownView);
        // Drawing the countdown once writes one tick to the audio track, while recording has not
        // started yet.
        countdown.draw(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        assertEquals(1, ticks.size()); // the tick of second 5
        assertFalse(a.cameraSurface.recording);
        waitFor(() -> a.cameraSurface.recording);
        // Recording starts only after at least 5 s, with the countdown removed from the view tree.
        assertTrue(System.currentTimeMillis() - started >= 5000 && countdown.getParent() == null);
        // The default duration is 1:00, as the pickers show in the recording test, so 61 s passes
        // it.
        runFor(61); // the minute runs out
        waitForCount(1);

        // Without the sound setting the countdown is silent; back closes it and nothing is taken.
        new AppSettings().putBoolean2(AppSettings.countDownSoundKey, false).commit();
        // The first snap switches to photo mode, and the second starts the countdown.
        click(R.id.btnSnap);
        click(R.id.btnSnap);
        ticks.clear();
        main.getChildAt(main.getChildCount() - 1).draw(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        assertTrue(ticks.isEmpty());
        a.onBackPressed();
        // Back removes the countdown without finishing the screen.
        assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof TickCountdownView || a.isFinishing());
        gallery.getChildAt(0).performClick(); // OFF: at once
        click(R.id.btnSnap);
        // With the timer OFF, the snap stops the preview at once, and the process step follows
        // once the picture is in.
        assertFalse(a.cameraSurface.previewing); // the picture is being taken
        waitFor(() -> a.currentOpController == a.processController);
        ShadowAudioTrack.removeAudioDataListener(sound);
    }

    @Test
    public void snapsGoThroughTheImageLoaderIntoTheSlotsThenTheProcessStepFollows() throws Exception {
        open(SHAPE, true);
        // The size set on the camera, which the loaded image must match.
        Camera.Size size = a.cameraSurface.camera.getParameters().getPictureSize();
        click(R.id.btnSnap);
        waitForCount(1);
        ImageRequest picture = loaded.get(0);
        assertEquals("1 6", picture.type + " " + picture.orientation); // the camera's, EXIF "rotate 90"
        assertEquals(size.width + "x" + size.height, picture.image.width + "x" + picture.image.height);
        // A ShortBuffer's capacity counts 2-byte units, so it is doubled to compare byte counts;
        // any other buffer is taken as bytes.
        int units = picture.image.data instanceof java.nio.ShortBuffer ? 2 : 1;
        assertEquals(size.width * size.height / 2, picture.image.data.capacity() * units); // ETC1: 4 bits a pixel
        assertFalse(v(R.id.btnSquareToggle).isShown());
        // After one capture, the blend seek bar shows and the preview runs on for the free slot.
        assertTrue(v(R.id.blendAlphaSeekBar).isShown() && a.cameraSurface.previewing); // for the free slot
        click(R.id.btnSnap);
        waitFor(() -> a.currentOpController == a.processController);
        // Two captures fill the shape, and the preview stops for the process step.
        assertFalse(count() != 2 || a.cameraSurface.previewing);

        ImageLoader.getInstance().load(new byte[]{1, 2, 3}, false, 1); // a picture that does not decode
        // Bytes that do not decode end in the snap-error toast. waitFor gives the loader's thread
        // time to fail.
        waitFor(() -> a.getString(R.string.msg_err_snap_image).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordsForThePickedTimeIntoTheTrashAndTheClipFillsTheNextSlotOrTellsWhyNot() throws Exception {
        open(SPLIT, false);
        // Tapping the ticker shows the time header. Minutes run 0 to 15 with 1 set, and seconds
        // run 0 to 59 with 0 set.
        click(R.id.tvTicker);
        assertEquals(View.VISIBLE, v(R.id.header_record_time).getVisibility());
        NumberPicker minutes = (NumberPicker) v(R.id.numMinute), seconds = (NumberPicker) v(R.id.numSecond);
        assertEquals("0-15 1 0-59 0", minutes.getMinValue() + "-" + minutes.getMaxValue() + " " + minutes.getValue()
                + " " + seconds.getMinValue() + "-" + seconds.getMaxValue() + " " + seconds.getValue());
        for (NumberPicker picker : new NumberPicker[]{minutes, seconds}) { // the wheels stop at 0 and 2
            // setValueInternal with true notifies the change listener as a scroll would, which the
            // public setValue does not do. First the minutes go to 0, then the seconds to 2.
            ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                    ClassParameter.from(int.class, picker == minutes ? 0 : 2), ClassParameter.from(boolean.class, true));
            if (picker == minutes) {
                // At 00:00 the record button is refused with the invalid-duration toast.
                assertEquals("00:00", text(R.id.tvTicker));
                click(R.id.btnRecord);
                assertEquals(a.getString(R.string.msg_err_invalid_duration), ShadowToast.getTextOfLatestToast());
            }
        }
        // With the camcorder profiles cleared, the record button starts nothing and the recorder
        // is released to null. Host.setUp then brings the camera setup back.
        ShadowCamcorderProfile.reset(); // a camera that records no video: its recorder is released
        click(R.id.btnRecord);
        assertFalse(a.cameraSurface.recording);
        assertNull(a.cameraSurface.mediaRecorder);
        Host.setUp();
        File trash = StorageHelper.getInstance().trashDirectory;
        // With the trash folder deleted, recording fails with the prepare-recorder toast and the
        // stop button stays hidden. The folder is made again after.
        assertTrue(trash.delete()); // the folder went away: the recorder cannot start
        click(R.id.btnRecord);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.msg_err_prepare_media_recorder)));
        assertFalse(a.cameraSurface.recording);
        assertEquals(View.GONE, v(R.id.btnStop).getVisibility());
        assertTrue(trash.mkdir() && a.cameraSurface.previewing);
        click(R.id.btnRecord);
        String clip = shadowOf(a.cameraSurface.mediaRecorder).getOutputPath();
        // The clip is written into the trash folder under a 13-digit name with .mp4.
        assertTrue(clip.matches(trash + "/\\d{13}\\.mp4"));
        // The ticker shows the set 00:02 and the stop button is visible, 0 being View.VISIBLE.
        assertEquals("00:02 0", text(R.id.tvTicker) + " " + v(R.id.btnStop).getVisibility());
        click(R.id.btnStop); // within 1.3 s of the start: ignored
        assertTrue(a.cameraSurface.recording);
        // The ticker counts down to 00:01. The time-out at 2 s stops the recording and shows 00:02
        // again, and the clip fills the first slot.
        runFor(1);
        assertEquals("00:01", text(R.id.tvTicker));
        runFor(1); // time-out
        assertFalse(a.cameraSurface.recording);
        assertEquals("00:02", text(R.id.tvTicker));
        waitForCount(1);
        assertTrue(new File(clip).exists());

        click(R.id.btnRecord);
        // Waits the 1.3 s a stop must wait for; this stop then ends the recording early, and the
        // second clip takes the process step.
        Thread.sleep(1300);
        click(R.id.btnStop);
        assertFalse(a.cameraSurface.recording);
        waitFor(() -> a.currentOpController == a.processController);
        assertEquals(2, count());
    }

    @Test
    public void galleryImagesAndClipsFillTheNextSlots() throws Exception {
        open(SPLIT, false);
        File clip = File.createTempFile("picked", ".mp4");
        // The clip is registered with Host, and a 320 × 240, 4 s video track is added for its Uri,
        // so the load sees a playable clip of that length.
        Host.addClip(clip.getPath(), 4_000_000, true);
        Uri clipUri = Uri.fromFile(clip); // the gallery's Uri holds the clip's track too
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 4_000_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, clipUri), video, new byte[4096]);
        click(R.id.btnLoadVideo);
        // The video picker uses request code 1002, and its clip fills the first slot with its 4 s
        // duration.
        pick(1002, "video/*", clipUri);
        waitForCount(1);
        assertEquals(4_000_000, a.effectView.getVideoDuration());
        click(R.id.btnSnap); // photo mode brings the image button
        click(R.id.btnLoadImage);
        // The image picker uses request code 1001. A 1001 × 750 picture loads as 1000 × 748, each
        // side cut down to a multiple of 4.
        pick(1001, "image/*", Uri.fromFile(jpeg(1001, 750)));
        waitFor(() -> a.currentOpController == a.processController);
        // The loaded image's request has type 2.
        assertEquals(2, loaded.get(0).type);
        assertEquals("1000x748", loaded.get(0).image.width + "x" + loaded.get(0).image.height); // multiples of 4
    }

    @Test
    public void bitmapLoaderAlignsTheSidesAndSamplesLargePictures() throws Exception {
        // 640 × 480 is kept as is, 1023 × 767 is cut to 1020 × 764, and 5000 × 1000 is sampled
        // down by 2 to 2500 × 500.
        assertEquals("640x480", size(BitmapLoader.load(Files.readAllBytes(jpeg(640, 480).toPath()))));
        assertEquals("1020x764", size(BitmapLoader.load(Files.readAllBytes(jpeg(1023, 767).toPath()))));
        assertEquals("2500x500", size(BitmapLoader.load(Files.readAllBytes(jpeg(5000, 1000).toPath()))));
        // Still too wide after sampling: scaled down whole, the ratio kept, blue right end included.
        Bitmap wide = Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.GREEN);
        canvas.clipRect(3600, 0, 4000, 1000);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap loaded = BitmapLoader.load(png.toByteArray());
        assertEquals("3584x896", size(loaded));
        assertEquals(Color.BLUE, loaded.getPixel(3580, 448));
        // Bytes that do not decode, and load(3), both give null.
        assertNull(BitmapLoader.load(new byte[]{1, 2, 3}));
        assertNull(BitmapLoader.load(3));
    }

    @Test
    public void tappingAFilledSlotOffersAResnapAndElsewhereFocuses() throws Exception {
        open(SPLIT, false);
        click(R.id.btnSnap);
        click(R.id.btnSnap);
        waitForCount(1); // the left strip
        int width = a.effectView.getWidth(), height = a.effectView.getHeight();
        // The right half is still empty, so a tap there focuses and shows no dialog. The left
        // strip holds a capture, so a tap there asks whether to resnap.
        tap(width * 3 / 4, height / 2);
        assertTrue(shadowOf(a.cameraSurface.camera).hasRequestedAutoFocus());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        tap(width / 4, height / 2);
        assertTrue(Host.texts(a).contains(a.getString(R.string.dialog_resnap_msg)));
        answer(AlertDialog.BUTTON_NEGATIVE); // yes
        // Agreeing to the resnap clears the capture back to count 0 and offers the square toggle
        // again; one more snap fills the slot.
        waitForCount(0);
        assertFalse(a.cameraSurface.captureDone);
        assertEquals(View.VISIBLE, v(R.id.btnSquareToggle).getVisibility());
        click(R.id.btnSnap);
        waitForCount(1);
    }

    @Test
    public void backRefusesWhileRecordingAsksWithCapturesAndClosesWithout() throws Exception {
        open(SPLIT, false);
        click(R.id.btnRecord);
        a.onBackPressed();
        // Back while recording only toasts. After the 61 s time-out the capture is in, and back
        // asks before leaving.
        assertEquals(a.getString(R.string.msg_err_stop_recorder_first), ShadowToast.getTextOfLatestToast());
        runFor(61);
        waitForCount(1);
        a.onBackPressed();
        assertTrue(Host.texts(a).contains(a.getString(R.string.dialog_back_to_main)));
        answer(AlertDialog.BUTTON_POSITIVE); // no
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Agreeing to leave clears the captures, posting count 0, and finishes the screen.
        answer(AlertDialog.BUTTON_NEGATIVE); // yes
        waitForCount(0);
        assertTrue(a.isFinishing());
        close();
        open(SHAPE, true);
        // In the photo layout the home button finishes the screen.
        click(R.id.btnHome);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausingStopsTheRecordingAndFreesTheCameraResumingReopensIt() throws Exception {
        open(SPLIT, false);
        Camera camera = a.cameraSurface.camera;
        click(R.id.btnTorchToggle);
        click(R.id.btnRecord);
        // Right after recording starts, a pause stops it, turns the torch button and the flash
        // off, and releases the camera.
        controller.pause(); // at once: the camera goes, so the recording stops too
        assertFalse(a.cameraSurface.recording || v(R.id.btnTorchToggle).isSelected());
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        controller.stop();
        Host.idle(a);
        // With max brightness off, the resumed screen previews again on a new camera and leaves
        // screenBrightness at -1, which lets the system setting apply.
        new AppSettings().putBoolean2(AppSettings.maxBrightnessKey, false).commit();
        controller.restart().resume();
        Host.idle(a);
        assertTrue(a.cameraSurface.previewing && shadowOf(a.cameraSurface.camera).isPreviewing());
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        // The recording the pause stopped still fills one slot after the resume.
        waitForCount(1);
        controller.pause();
        new AppSettings().putBoolean2(AppSettings.maxBrightnessKey, true).commit();
        controller.resume();
        // With max brightness on, a resume sets full brightness, 1f.
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
    }
}
