/*
 * Drives RecordActivity under Robolectric: each test opens a template, fills every slot from a
 * simulated gallery, then works the process-step tools with clicks, seek-bar drags and one- or
 * two-finger gestures. It asserts on views, on private fields read by reflection, and on
 * MediaController state. start builds the activity and caches its effect view. fill clicks a load
 * button and answers the picker through pick, which replays the pause, result and resume order.
 * Media files are created in the cache dir and registered with ShadowMediaExtractor and
 * ShadowMediaMetadataRetriever under the same DataSource the Uri resolves to. Because results
 * arrive from other threads, waitFor polls while idling the main looper, and settle queues a
 * marker on the GL queue.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.controllers.FilterOpController;
import com.ralsato.ghostlens.media.AudioSource;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.Blendable;
import com.ralsato.ghostlens.view.layer.FilterLayer;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The process step: slots filled from the gallery with clips or photos, then the
 * step's tools used as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordProcessTest {
    // Template table positions (EXTRA_FRAME_TYPE 1): Overlap01 (1 clip), Overlap02 (2), Split01 (2).
    private static final int OVERLAP01 = 0, OVERLAP02 = 1, SPLIT01 = 3;
    /**
     * Set by start and reassigned when a test starts a second activity; tearDown, pick and the
     * mid-test destroys all use it.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    /**
     * Cached by start right after the first idle; every helper and assertion reads this instance,
     * so it must be re-read after a new start.
     */
    private BaseEffectView view;

    @After
    public void tearDown() {
        // controller is still null when start failed before buildActivity, and the guard keeps
        // that from adding a NullPointerException on top of the real failure.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the template as the template list does, on a fresh install (no hint seen yet). */
    private void start(int template) {
        Host.setUp();
        // AdHelper is reached through a static getInstance, so its flags can outlive a test;
        // zeroing them before the build is what the closeHint assertions rely on.
        AdHelper.getInstance().hintFlags = 0;
        // EXTRA_FRAME_ID takes one of the position constants above, and EXTRA_FRAME_TYPE 1 selects
        // the table those positions index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("EXTRA_FRAME_ID", template).putExtra("EXTRA_FRAME_TYPE", 1);
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        Host.idle(activity);
        view = activity.effectView;
    }

    /** Fills every slot from the gallery: clips of 3, 5 .. s, or photos; the process step opens. */
    private void fill(boolean clips) throws Exception {
        // getTotalCount sets how many picks are made, so OVERLAP01 gets one and OVERLAP02 and
        // SPLIT01 get two.
        for (int i = 0; i < view.getTotalCount(); i++) {
            click(clips ? R.id.btnLoadVideo : R.id.btnLoadImage);
            // Clip i lasts 3_000_000 + 2_000_000 × i µs: i = 0 gives 3 s and i = 1 gives 5 s.
            // These are the 8 s serial length, 5 s parallel length and 5 s ghost-position maximum
            // the tests assert.
            pick(clips ? 1002 : 1001, clips ? clip("c" + i + ".mp4", 3_000_000 + 2_000_000L * i) : jpeg("p" + i + ".jpg"));
            // A copy of the loop index, since the lambda below cannot capture i while it keeps
            // changing.
            int count = i + 1;
            // The next load click waits until the current count has risen, so the picks are taken
            // in one by one.
            waitFor(() -> view.getCurrentCount() == count);
        }
        // The process step counts as open only once processController is the current controller,
        // which the tests then assume.
        waitFor(() -> activity.currentOpController == activity.processController);
    }

    /** Answers the picker the last click opened, as Android does: pause, result, resume. */
    private void pick(int requestCode, Uri uri) {
        // Takes the oldest pending start-for-result. The request-code check proves the last click
        // opened the picker this result is meant for.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // onActivityResult is delivered between stop and restart, as on a device, so any code the
        // app runs on pause, stop and resume runs around the result.
        controller.pause().stop();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().start().resume();
        Host.idle(activity);
    }

    /** The audio button, then the gallery answers with a file of one sound track; the audio tool shows. */
    private void pickSong(String name, MediaFormat track, byte[] data) throws Exception {
        click(R.id.btnAudio);
        Uri song = Uri.fromFile(file(name));
        // An empty file only makes the Uri point at something that exists; its track comes from
        // the shadow registration on the next line, not from the file's bytes.
        new FileOutputStream(file(name)).close();
        // Registered under the DataSource built from the same Uri the gallery returns, so the
        // app's extractor finds this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song), track, data);
        // The audio picker is expected to use request code 1000; pick fails if the click started
        // anything else.
        pick(1000, song);
        waitFor(() -> activity.toolAudio.getVisibility() == View.VISIBLE);
    }

    /**
     * A Supplier-like interface that may throw, because conditions call field(), which throws
     * checked reflection exceptions.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the main looper until the app's threads have brought condition about. */
    private void waitFor(Check condition) throws Exception {
        // Idling the main looper on every poll delivers what background threads posted to it;
        // without that, conditions on views would never change.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.ok();
        });
    }

    /** Waits (10 s at most) without running the main looper. */
    private static void await(Check condition) throws Exception {
        // The condition is tested before each 5 ms sleep, so one that turns true just at the
        // deadline still passes; otherwise the assertion fails after 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.ok(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Lets the GL thread run every task queued so far, then delivers what they posted. */
    private void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The GL queue runs tasks in order, so once this marker has run, every task queued before
        // it has run too.
        view.queueEvent(() -> done.set(true));
        waitFor(done::get);
        // A last idle lets main-thread work posted by those GL tasks run before the caller
        // asserts.
        Host.idle(activity);
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        Host.idle(activity);
    }

    /** Taps the entry at position of a gallery list. */
    private void choose(int listId, int position) {
        RecyclerView list = (RecyclerView) v(listId);
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the list is scrolled and idled first; position 23 of the background list depends on
        // this.
        list.scrollToPosition(position);
        Host.idle(activity);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle(activity);
    }

    private static File file(String name) {
        // Every generated file lives in the app's cache dir, and names are reused, so a later
        // write replaces an earlier file.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static Uri jpeg(String name) throws Exception {
        // Unlike clips and songs, photos are written as real 64×48 JPEG bytes at quality 90
        // instead of being registered with a shadow.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file(name));
    }

    /** A clip with sound: Host.addClip makes it; the gallery's file Uri, which the app opens, gets its tracks. */
    private static Uri clip(String name, long durationUs) throws Exception {
        Host.addClip(file(name).getPath(), durationUs, true);
        Uri uri = Uri.fromFile(file(name));
        // The extractor tracks and the metadata below are keyed by this DataSource, so it must be
        // built from the same Uri the gallery returns.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        // A 320×240 AVC track with the clip's duration and 4096 zero bytes; the audio track beside
        // it carries 64000 zero bytes, so the clips are silent.
        ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        ShadowMediaExtractor.addTrack(source, audio("audio/mp4a-latm", durationUs), new byte[64000]);
        // Metadata duration is in milliseconds: 3_000_000 µs becomes "3000".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationUs / 1000);
        return uri;
    }

    private static MediaFormat audio(String mime, long durationUs) {
        // 44.1 kHz stereo, while the playback test expects 48 kHz output frames from these tracks.
        MediaFormat audio = MediaFormat.createAudioFormat(mime, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationUs);
        return audio;
    }

    /** A private field of the app (GL state is not readable back here). */
    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so fields declared in a parent
        // class are found. It rethrows the last NoSuchFieldException once a class with no
        // superclass is reached.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The ghosts of the process step, newest last. */
    private List<?> ghosts() throws Exception {
        // Before the first ghost there is no editor, so an empty list stands for no ghosts and
        // callers can test size() from the start.
        return view.editor == null ? Collections.emptyList() : (List<?>) field(view.editor, "sprites");
    }

    /** Where the layer of a ghost, slot or overlay is drawn: pan x, pan y, depth, scale; and its edge. */
    private static FilterLayer.Params params(Object holder) throws Exception {
        // Each ghost, slot or overlay holds its FilterLayer in a field named layer; the parameters
        // returned here are read straight from the app's objects.
        return ((FilterLayer) field(holder, "layer")).getParams();
    }

    private static float[] place(Object holder) throws Exception {
        return params(holder).values;
    }

    /**
     * downTime is shared by every event of one gesture, while eventTime moves forward 20 ms per
     * event, so the stream looks like a real touch sequence.
     */
    private long downTime, eventTime;

    private MotionEvent event(int action, float... xy) {
        // Pointer count is half the number of coordinates: {x, y} makes one finger, {x1, y1, x2,
        // y2} two.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids are 0 and 1, and only the first coords.length are used. Meta state, device,
        // edge flags, source and flags are 0, and precision is 1.
        return MotionEvent.obtain(downTime, eventTime += 20, action, coords.length, new int[]{0, 1}, coords, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Fingers (x, y pairs) put down at from, moved to to in four steps and lifted; then the GL work settles. */
    private void gesture(View target, float[] from, float[] to) throws Exception {
        downTime = eventTime = SystemClock.uptimeMillis();
        int n = from.length;
        // Down carries only the first finger, as a real gesture does; the second joins with its
        // own event.
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, Arrays.copyOf(from, 2)));
        // 1 << 8 puts pointer index 1 into the action's pointer-index bits, so the second finger
        // goes down after the first and lifts before it.
        if (n > 2) target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, from));
        float[] at = new float[n];
        for (int step = 1; step <= 4; step++) {
            // Moves are linear in four steps: x - 60 heading to x - 100 passes x - 70, x - 80, x -
            // 90 and x - 100.
            for (int k = 0; k < n; k++) at[k] = from[k] + (to[k] - from[k]) * step / 4;
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at));
        }
        if (n > 2) target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << 8, to));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, Arrays.copyOf(to, 2)));
        // Touch handling is finished on the GL thread, so layer parameters are read only after
        // settle.
        settle();
    }

    private void drag(View target, float x, float y, float dx, float dy) throws Exception {
        // A zero dx and dy makes a tap at (x, y); the tests use this to deselect or close popups.
        gesture(target, new float[]{x, y}, new float[]{x + dx, y + dy});
    }

    private void closeHint(int text) {
        assertTrue(Host.texts(activity).contains(activity.getString(text)));
        // Closes whatever dialog is newest, so hints must be closed in the order they were opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_firstButtonControl).performClick();
        Host.idle(activity);
    }

    private void assertShown(boolean shown, int... ids) {
        // Hidden means GONE here; an INVISIBLE view fails the check.
        for (int id : ids) assertEquals(shown ? View.VISIBLE : View.GONE, v(id).getVisibility());
    }

    /** Job 1, and job 10's next: a video capture brings every tool; the hints show once. */
    @Test
    public void enteringWithClipsShowsEveryToolAndTheHintOnce() throws Exception {
        // SPLIT01 has two slots, so fill loads the 3 s and 5 s clips.
        start(SPLIT01);
        fill(true);
        assertShown(true, R.id.btnSwitchNormalMode, R.id.btnSwitchSquareMode, R.id.spcProcessGap, R.id.btnSwitchParallel,
                R.id.btnSwitchSerialize, R.id.btnAudio, R.id.btnFuzzy, R.id.btnGhost, R.id.btnReset, R.id.btnProcessNext);
        assertShown(false, R.id.btnProcSettings);
        // Normal mode and parallel order are the defaults when the step opens.
        assertTrue(v(R.id.btnSwitchNormalMode).isSelected() && v(R.id.btnSwitchParallel).isSelected());
        assertTrue(v(R.id.btnFuzzy).isEnabled());
        // Two hints come up for clips: the process hint, then the video one.
        closeHint(R.string.hint_process);
        closeHint(R.string.hint_process_video);
        click(R.id.btnProcessNext);
        assertTrue(activity.currentOpController instanceof FilterOpController);
        closeHint(R.string.hint_filter);
        click(R.id.btnFilterBack);
        assertSame(activity.processController, activity.currentOpController);
        // The latest dialog is still the closed filter hint, so coming back does not bring the
        // process hints up again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 1's branches: photos bring settings, no audio, no clip order; a square capture no switches. */
    @Test
    public void enteringWithPhotosOrSquareCaptureHidesTheirSwitches() throws Exception {
        start(SPLIT01);
        fill(false);
        assertShown(true, R.id.header_process, R.id.btnSwitchNormalMode, R.id.btnProcSettings);
        assertShown(false, R.id.btnSwitchParallel, R.id.spcProcessGap, R.id.btnAudio);
        // The first activity is destroyed by hand, because start reassigns controller and tearDown
        // only destroys the last one.
        controller.pause().stop().destroy();
        // Square camera is saved before the second start so the new activity reads it.
        new AppSettings().setSquareCamera(true).commit();
        start(SPLIT01);
        fill(false);
        assertShown(false, R.id.header_process);
        assertTrue(view.isSquareProcess());
    }

    /** Job 2: square shows the backgrounds: a built-in one, none, one from the gallery; normal hides them. */
    @Test
    public void squareModeSetsTheBackground() throws Exception {
        start(SPLIT01);
        fill(false);
        click(R.id.btnSwitchSquareMode);
        assertTrue(view.isSquareProcess());
        assertShown(true, R.id.llBackgroundGallery, R.id.imgCoverTop, R.id.imgCoverBottom);
        choose(R.id.llBackgroundGallery, 23);
        waitFor(() -> field(view, "background") != null);
        choose(R.id.llBackgroundGallery, 0);
        waitFor(() -> field(view, "background") == null);
        choose(R.id.llBackgroundGallery, 1);
        pick(1003, jpeg("bkg.jpg"));
        waitFor(() -> field(view, "background") != null);
        click(R.id.btnSwitchNormalMode);
        // Advances the main looper's clock by 2 s so delayed work posted by the switch runs before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(view.isSquareProcess());
        assertShown(false, R.id.llBackgroundGallery, R.id.imgCoverTop);
    }

    /** Job 3: the edge tool feathers the top layer by value / 200; a single capture has no edge. */
    @Test
    public void edgeToolFeathersTheTopLayer() throws Exception {
        // OVERLAP02 holds two clips, so there are two overlays and overlay 1 is on top.
        start(OVERLAP02);
        fill(true);
        click(R.id.btnFuzzy);
        assertEquals(true, field(view, "edgeAdjusting"));
        ((SeekBar) v(R.id.fuzzySeekBar)).setProgress(50);
        List<?> overlays = (List<?>) field(view, "overlays");
        assertEquals(0.25f, params(overlays.get(1)).edgeSize, 0f);
        assertEquals(0f, params(overlays.get(0)).edgeSize, 0f);
        click(R.id.btnFuzzy);
        assertEquals(false, field(view, "edgeAdjusting"));
        controller.pause().stop().destroy();
        start(OVERLAP01);
        fill(true);
        // With one clip the edge tool has no top layer to feather, so its button is disabled.
        assertFalse(v(R.id.btnFuzzy).isEnabled());
    }

    /** Job 4: ghosts from the list, the animated list and the gallery; selected, tuned, scaled, zoomed, moved. */
    @Test
    public void ghostsAreAddedSelectedAndMoved() throws Exception {
        start(SPLIT01);
        fill(true);
        click(R.id.btnGhost);
        assertShown(true, R.id.llGhostGallery, R.id.llGifGhostGallery);
        choose(R.id.llGhostGallery, 3);
        waitFor(() -> activity.toolGhost.getVisibility() == View.VISIBLE);
        assertEquals(100, activity.blendAlpha.getProgress());
        // The ghost position bar spans the 5 s length of the parallel clips.
        assertEquals(5_000_000, activity.skbGhostPosition.getMax());
        choose(R.id.llGifGhostGallery, 0);
        waitFor(() -> ghosts().size() == 2);
        settle();
        Object gif = ghosts().get(1);
        assertSame(gif, activity.ghostSprite);
        SeekBar speed = activity.skbGhostSpeed;
        // Touches near 90% of the bar's width and moves 1 px; the ghost's speed equals progress
        // minus 8, so progress 18 would give 10.
        drag(speed, speed.getWidth() * 0.9f, speed.getHeight() / 2f, 1, 0);
        assertEquals(speed.getProgress() - 8, field(gif, "speed"));
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Spreads two fingers from 120 px apart to 200 px apart at the centre; the scale, index 3,
        // must come out above 0.5.
        gesture(view, new float[]{x - 60, y, x + 60, y}, new float[]{x - 100, y, x + 100, y});
        assertTrue(place(gif)[3] > 0.5f);
        // Both fingers move up 60 px together, which must raise the depth, index 2, above 0.
        gesture(view, new float[]{x - 50, y, x + 50, y}, new float[]{x - 50, y - 60, x + 50, y - 60});
        assertTrue(place(gif)[2] > 0f);
        float[] was = place(gif).clone();
        drag(view, x, y, 30, 20);
        // A one-finger drag moves the pan by exactly the pixels dragged: 30 across and 20 down.
        assertEquals(was[0] + 30f, place(gif)[0], 0.01f);
        assertEquals(was[1] + 20f, place(gif)[1], 0.01f);
        // A tap in the corner, away from the ghost, deselects it and hides the ghost tool.
        drag(view, 5, 5, 0, 0);
        assertShown(false, R.id.toolGhost);
        assertNull(activity.ghostSprite);
        choose(R.id.llGhostGallery, 0);
        // Entry 0 of the ghost list opens a picker with request code 1005, and its photo becomes
        // the third ghost.
        pick(1005, jpeg("ghost.jpg"));
        waitFor(() -> ghosts().size() == 3);
    }

    /** Job 5: reset the current object (3 selected, else 4 the newest capture), the layout (1), all (0). */
    @Test
    public void resetToolsPutObjectsBack() throws Exception {
        start(SPLIT01);
        fill(false);
        List<?> slots = (List<?>) field(view, "slots");
        float w = view.getWidth(), h = view.getHeight();
        // Drags from near the right edge 40 px left, which moves slot 1 to -40; the later resets
        // are checked against this.
        drag(view, w - 5, h / 2, -40, 0);
        click(R.id.btnGhost);
        choose(R.id.llGhostGallery, 1);
        waitFor(() -> ghosts().size() == 1);
        Object ghost = ghosts().get(0);
        drag(view, w / 2, h / 2, 30, 0);
        click(R.id.btnReset);
        // Resetting the current object with the ghost selected puts the ghost back to 0, and slot
        // 1 keeps its -40.
        click(R.id.popup_reset_curr_object);
        settle();
        assertEquals(0f, place(ghost)[0], 0f);
        assertEquals(-40f, place(slots.get(1))[0], 0f);
        click(R.id.btnReset);
        // A tap with the reset popup open hides the reset tool.
        drag(view, w / 2, h / 2, 0, 0);
        assertShown(false, R.id.toolReset);
        click(R.id.btnReset);
        click(R.id.popup_reset_curr_object);
        settle();
        // This time the same entry puts slot 1's pan back to 0.
        assertEquals(0f, place(slots.get(1))[0], 0f);
        drag(view, 5, h / 2, 40, 0);
        drag(view, w / 2, h / 2, 30, 0);
        click(R.id.btnReset);
        // A layout reset puts slot 0 back to 0 but leaves the ghost's 30 px move.
        click(R.id.popup_reset_layout);
        settle();
        assertEquals(0f, place(slots.get(0))[0], 0f);
        assertEquals(30f, place(ghost)[0], 0f);
        drag(view, 5, h / 2, 0, 0);
        // A touch at 70% of the blend bar's height gives 30, so the value falls as y grows: 1 -
        // 0.7 = 0.3.
        drag(activity.blendAlpha, 1, activity.blendAlpha.getHeight() * 0.7f, 0, 0);
        assertEquals(30, view.getBlendValue());
        click(R.id.btnReset);
        click(R.id.popup_reset_all);
        settle();
        assertEquals(0f, place(ghost)[0], 0f);
        // A full reset brings blend back to 50 on both the view and the bar, and moves the ghost
        // too.
        assertEquals(50, view.getBlendValue());
        assertEquals(50, activity.blendAlpha.getProgress());
    }

    /** Job 6: serial plays the clips one after another (3 + 5 s), parallel together (5 s). */
    @Test
    public void clipOrderSetsTheLengthAndTheOffsets() throws Exception {
        start(SPLIT01);
        fill(true);
        MediaController media = MediaController.getInstance();
        // Serial makes the length 3 s + 5 s = 8 s, and the second clip starts 3 s in, hence its
        // -3_000_000 offset.
        click(R.id.btnSwitchSerialize);
        waitFor(() -> activity.skbVideoPosition.getMax() == 8_000_000);
        assertTrue(v(R.id.btnSwitchSerialize).isSelected() && !v(R.id.btnSwitchParallel).isSelected());
        assertEquals(-3_000_000L, field(media.videoSource.channels.get(1), "positionOffset"));
        // The video source has its offset at once, while the mixer's arrives later, so it is
        // polled instead of asserted.
        waitFor(() -> field(media.mixer.channels.get(1), "positionOffset").equals(-3_000_000L));
        click(R.id.btnSwitchParallel);
        // Parallel takes the longer clip's 5 s, and every offset goes back to 0.
        waitFor(() -> activity.skbVideoPosition.getMax() == 5_000_000);
        waitFor(() -> field(media.mixer.channels.get(1), "positionOffset").equals(0L));
        assertEquals(0L, field(media.videoSource.channels.get(1), "positionOffset"));
    }

    /** Job 7: play runs the clips and their sound mixed to 48 kHz stereo 16-bit frames; the end resets; seeking. */
    @Test
    public void playbackPlaysTheClipsAndTheirMixedSound() throws Exception {
        // The listener runs on the audio thread while the test thread reads, so the list must
        // allow concurrent reads and writes.
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        // A one-element array lets the lambda store the last format it saw.
        AudioFormat[] played = new AudioFormat[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            played[0] = format;
            frames.add(data);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            start(SPLIT01);
            fill(true);
            v(R.id.btnVideoPlay).performClick();
            assertEquals(View.VISIBLE, activity.btnVideoPause.getVisibility());
            assertEquals(View.INVISIBLE, activity.btnVideoPlay.getVisibility());
            assertEquals(View.INVISIBLE, activity.btnAudioDelete.getVisibility());
            // 6400 bytes is 1/30 s of 48 kHz stereo 16-bit sound: 48000 / 30 × 2 channels × 2
            // bytes. One full frame shows the mixer has run.
            await(() -> frames.stream().anyMatch(frame -> frame.length == 6400));
            // When playback ends, the play button shows again and the position has gone back to 0.
            waitFor(() -> activity.btnVideoPlay.getVisibility() == View.VISIBLE);
            assertFalse(view.isPlaying());
            assertEquals(0, activity.skbVideoPosition.getProgress());
        } finally {
            // The listener is registered statically, so it is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        for (byte[] frame : frames) assertTrue(frame.length <= 6400);
        assertEquals(48000, played[0].getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, played[0].getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, played[0].getEncoding());
        SeekBar bar = activity.skbVideoPosition;
        // Touches the middle of the bar and moves 10 px, which must land past 1 s.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, 10, 0);
        int at = bar.getProgress();
        assertTrue(at > 1_000_000);
        // Time shows as mm:ss from microseconds: 2_500_000 gives "00:02".
        assertEquals(String.format("%02d:%02d", at / 60_000_000, at / 1_000_000 % 60), activity.txtVideoTime.getText().toString());
        waitFor(() -> MediaController.getInstance().mixer.getPosition() == at);
    }

    /** Job 8: the audio button adds a background track, its bar drags its start; delete; a file that won't open. */
    @Test
    public void backgroundAudioIsPickedPlacedAndDeleted() throws Exception {
        start(SPLIT01);
        fill(true);
        pickSong("song.mp3", audio("audio/mpeg", 16_000_000), new byte[64000]);
        assertTrue(view.hasBkgndAudio());
        // The audio bar's width is 5 / 16 of the progress row, clip length over song length, in
        // integer arithmetic.
        assertEquals(v(R.id.rlVideoProgress).getWidth() * 5 / 16, activity.prgAudio.getLayoutParams().width);
        assertEquals(5_000_000, activity.prgAudio.getMax());
        // Dragging the bar 100 px right sets its left margin to exactly 100.
        drag(v(R.id.bkgAudio), 20, 10, 100, 0);
        assertEquals(100, ((ViewGroup.MarginLayoutParams) activity.prgAudio.getLayoutParams()).leftMargin);
        Object track = field(MediaController.getInstance().mixer, "backgroundTrack");
        // The start offset is the dragged share of the row times the song's 16 s; a row 800 px
        // wide would give 2_000_000 µs.
        long offset = (long) (100f / activity.rlAudioProgress.getWidth() * 16_000_000L);
        waitFor(() -> field(track, "positionOffset").equals(offset));
        click(R.id.btnAudioDelete);
        assertShown(false, R.id.toolAudio);
        waitFor(() -> !view.hasBkgndAudio());
        click(R.id.btnAudio);
        // bad.mp3 was never created or registered, so opening it fails, a toast shows, and the
        // audio tool stays hidden.
        pick(1000, Uri.fromFile(file("bad.mp3")));
        waitFor(() -> activity.getString(R.string.msg_err_open_audio).equals(ShadowToast.getTextOfLatestToast()));
        assertShown(false, R.id.toolAudio);
    }

    /** Job 8 with a .wav, read as PCM: it sounds from its first sample and keeps time with the clips. */
    @Test
    public void aWavBackgroundAudioPlaysFromItsStartInStepWithTheClips() throws Exception {
        start(SPLIT01);
        fill(true);
        MediaFormat pcm = MediaFormat.createAudioFormat("audio/raw", 48000, 2);
        pcm.setLong(MediaFormat.KEY_DURATION, 5_000_000);
        byte[] samples = new byte[960000]; // 5 s of 48 kHz 16-bit stereo, every sample 0x1010
        Arrays.fill(samples, (byte) 0x10);
        pickSong("song.wav", pcm, samples);
        // The song's source is read from the mixer so the listener can record its position as each
        // frame is written.
        AudioSource wav = (AudioSource) field(MediaController.getInstance().mixer, "backgroundTrack");
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        List<Long> at = new CopyOnWriteArrayList<>(); // the song's position as each 1/30 s frame is played
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            frames.add(data);
            at.add(wav.getPosition());
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            click(R.id.btnVideoPlay);
            await(() -> frames.size() >= 10);
            assertEquals(0x10, frames.get(0)[6399]); // the clips are silent: the song from its start
            // By the tenth frame, nine earlier 1/30 s frames, 300_000 µs, have been read, so the
            // song must be past 250_000.
            assertTrue(at.toString(), at.get(9) > 250_000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** Job 9, and job 4 with photos: the blend slider sets the view's blend, or the selected ghost's. */
    @Test
    public void blendSliderSetsTheViewOrTheSelectedGhost() throws Exception {
        start(SPLIT01);
        fill(false);
        SeekBar blend = activity.blendAlpha;
        assertEquals(50, blend.getProgress());
        // 70% of the height gives 30, the view's blend, while no ghost is selected.
        drag(blend, 1, blend.getHeight() * 0.7f, 0, 0);
        assertEquals(30, view.getBlendValue());
        click(R.id.btnGhost);
        // The animated ghost list does not show in a photo capture.
        assertShown(false, R.id.llGifGhostGallery);
        choose(R.id.llGhostGallery, 2);
        waitFor(() -> ghosts().size() == 1);
        settle();
        Blendable ghost = (Blendable) ghosts().get(0);
        assertSame(ghost, activity.ghostSprite);
        // With photos, the ghost tool stays hidden even though the new ghost is selected.
        assertShown(false, R.id.toolGhost);
        // The bar switches to the selected ghost's value, 100, in place of the view's 30.
        assertEquals(100, blend.getProgress());
        // 20% of the height gives 80, which goes to the ghost and leaves the view's blend at 30.
        drag(blend, 1, blend.getHeight() * 0.2f, 0, 0);
        assertEquals(80, ghost.getBlendValue());
        assertEquals(30, view.getBlendValue());
    }

    /** Job 10: back asks first; confirming clears the effects and returns to capture. */
    @Test
    public void backAsksThenClearsTheEffectsAndReturnsToCapture() throws Exception {
        start(SPLIT01);
        fill(true);
        click(R.id.btnSwitchSquareMode);
        choose(R.id.llBackgroundGallery, 2);
        waitFor(() -> field(view, "background") != null);
        click(R.id.btnFuzzy);
        ((SeekBar) v(R.id.fuzzySeekBar)).setProgress(40);
        click(R.id.btnGhost);
        choose(R.id.llGhostGallery, 1);
        waitFor(() -> activity.toolGhost.getVisibility() == View.VISIBLE);
        // Back first opens a confirm dialog; its positive button below keeps the process step.
        activity.onBackPressed();
        Host.idle(activity);
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.dialog_back_to_capture)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(activity);
        assertSame(activity.processController, activity.currentOpController);
        click(R.id.btnProcessBack);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(activity);
        assertSame(activity.recordController, activity.currentOpController);
        // Clearing is completed on the GL thread, so the checks wait for it.
        settle();
        assertTrue(ghosts().isEmpty());
        assertNull(field(view, "background"));
        assertFalse(view.isSquareProcess());
        assertShown(false, R.id.toolGhost, R.id.header_process, R.id.footer_process);
        assertEquals(0, ((SeekBar) v(R.id.fuzzySeekBar)).getProgress());
        assertEquals(0f, params(((List<?>) field(view, "slots")).get(0)).edgeSize, 0f);
    }
}
