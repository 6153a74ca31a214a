/*
 * Robolectric tests that drive the record screen's filter and export step the way a user would,
 * and check views, exported files, encoder settings and share intents. Each test starts the
 * activity with a template, fills its slots through faked gallery results, and presses Next to
 * reach the filter footer. The activity's GenericEvents on the default EventBus collect in a list,
 * and the export helpers read that list: type 300 carries the written file's Uri, type 302 a
 * progress value, and type 301 ends an export without a file. A faked AVC encoder records each
 * format it is configured with, so the tests can check size, rotation and bitrate.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.e.filter.LomoVignetteFilter;
import com.ralsato.ghostlens.event.GenericEvent;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.media.TrackMuxer;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.SizeTable;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.widget.LoadingDialog;
import com.ralsato.ghostlens.widget.ProgressDialog;
import com.ralsato.splitlens.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The filter and export step, reached as a user does: a template filled from the
 * gallery, the process step's Next, then filters, sizes, rotation, volume, export and share.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExportTest {
    /**
     * List positions passed as EXTRA_FRAME_ID: one template with two photo slots (full list) and
     * one with two clip slots (main list).
     */
    private static final int SHAPE01 = 9, SPLIT01 = 3;
    /**
     * Written from whatever thread posts the event while the test thread iterates it, so the
     * copy-on-write list keeps find and progress from failing mid-loop.
     */
    private final List<GenericEvent> events = new CopyOnWriteArrayList<>();
    /**
     * The format from each encoder configuration, in order; the last entry belongs to the latest
     * video export.
     */
    private final List<MediaFormat> encoded = new CopyOnWriteArrayList<>();
    /**
     * Read in the encoder's onConfigured, which may run off the test thread; when true,
     * configuration throws and the export must fail.
     */
    private volatile boolean encoderFails;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null if a
     * test never starts the activity.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    /**
     * Registered on the default bus in setUp, so it receives every GenericEvent the activity posts
     * during a test.
     */
    @Subscribe
    public void onEvent(GenericEvent event) {
        events.add(event);
    }

    /**
     * Runs before each test so no state from an earlier test leaks in through the app's singletons
     * or the codec registry.
     */
    @Before
    public void setUp() {
        Host.setUp();
        // A new process: no hint shown yet, no share made yet, the storage folder not chosen yet.
        ReflectionHelpers.setStaticField(AdHelper.class, "instance", null);
        // Clearing this singleton also clears the flags that the photo export test checks after a
        // share.
        ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
        // The phone's video encoder; it reports the format it is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Copies input straight to output, which is enough for the export to produce a
                    // non-empty file.
                    public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                    public void onConfigured(MediaFormat format, Surface s, MediaCrypto c, int flags) {
                        if (encoderFails) throw new IllegalStateException("no encoder");
                        // Records the requested width, height and bitrate for the video export
                        // test's assertions.
                        encoded.add(format);
                    }
                }));
        // Registered after the encoder is in place so that nothing is collected before the fixture
        // is ready.
        EventBus.getDefault().register(this);
    }

    /**
     * Ends the activity's lifecycle so background export work stops, then unregisters, because the
     * default bus is shared across tests.
     */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    /** Job 1: the filter footer, no blend slider, no filter; the hint only the first time. */
    @Test
    public void enteringShowsTheFilterFooterWithoutFilterAndTheHintOnce() throws Exception {
        // The first entry into the filter step in this process, because setUp reset the
        // singletons.
        fillPhotoTemplate();
        assertEquals(View.VISIBLE, shown(R.id.footer_filter));
        assertEquals(View.GONE, shown(R.id.blendAlphaSeekBar));
        assertNull(BaseEffectView.current.currentFilter);
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.hint_filter)));
        // The hint dialog has to be closed before the footer buttons are clicked.
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.btnFilterBack);
        assertEquals(View.VISIBLE, shown(R.id.footer_process));
        assertEquals(View.GONE, shown(R.id.footer_filter));
        // A second entry in the same process must not show the hint again.
        click(R.id.btnProcessNext);
        assertEquals(View.VISIBLE, shown(R.id.footer_filter));
        assertFalse(Host.texts(activity).contains(activity.getString(R.string.hint_filter)));
    }

    /** Job 2: entry 1 sets the Lomo filter, which draws its own frame; entry 0 none. */
    @Test
    public void theGallerySetsTheLomoFilterOrNone() throws Exception {
        // The gallery has two entries: index 0 is no filter and index 1 is the Lomo filter.
        fillPhotoTemplate();
        click(R.id.btnFilterFilter);
        RecyclerView gallery = activity.findViewById(R.id.llFilterGallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, gallery.getAdapter().getItemCount());
        gallery.getChildAt(1).performClick();
        BaseEffectView view = BaseEffectView.current;
        // The filter and its frame apply asynchronously, so the test polls instead of asserting at
        // once.
        waitFor("the filter's frame", () -> view.currentFilter instanceof LomoVignetteFilter && view.filterOutput != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list redraws its highlight
        gallery.getChildAt(0).performClick();
        waitFor("no filter", () -> view.currentFilter == null && view.filterOutput == null);
    }

    /** Job 3: "W x H" labels of the exported size; the rotate boxes toggle; square hides them. */
    @Test
    public void sizeLabelsFollowTheOutputRatioAndRotationToggles() throws Exception {
        // The first visit to the size tool on a photo template, with a non-square output.
        fillPhotoTemplate();
        click(R.id.btnFilterSize);
        float ratio = GlOutput.getAspectRatio();
        // There are six image size rows, each labelled from SizeTable at the current output ratio.
        // A ratio of 0.75 at row 0, for example, gives the table's width and height for that
        // ratio, joined as "W x H".
        for (int row = 0; row < 6; row++) {
            assertEquals(SizeTable.IMAGE.getWidth(row, ratio) + " x " + SizeTable.IMAGE.getHeight(row, ratio),
                    text(R.id.cbSizeImage0 + row));
        }
        assertTrue(((CheckedTextView) activity.findViewById(R.id.cbSizeImage0)).isChecked());
        // Only the image sizes show for a photo template; the video size block stays hidden.
        assertEquals(View.GONE, shown(R.id.llToolSizeVideo));
        // Right then left: the boxes exclude each other, so left wins with -90 and right is
        // unchecked.
        click(R.id.cbSizeRotateRight);
        click(R.id.cbSizeRotateLeft);
        assertEquals(-90, BaseEffectView.current.getExportRotation());
        assertFalse(((CheckedTextView) activity.findViewById(R.id.cbSizeRotateRight)).isChecked());
        // Clicking a checked rotate box again turns rotation off, back to 0.
        click(R.id.cbSizeRotateLeft);
        assertEquals(0, BaseEffectView.current.getExportRotation());

        // A square output: equal sides and no rotation; unpaid, the banner shows again after the
        // first, non-square visit hid it.
        View banner = ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
        click(R.id.btnFilterBack);
        // Square mode is switched in the process step, and the size tool is then reached again
        // through Next.
        click(R.id.btnSwitchSquareMode);
        click(R.id.btnProcessNext);
        assertEquals("2560 x 2560", text(R.id.cbSizeImage0));
        assertEquals(View.GONE, shown(R.id.llToolSizeRotate));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** Job 4: a row per clip track and one for the background audio; volume, mute, reset, OK. */
    @Test
    public void volumeHasARowPerClipTrackAndOneForTheBackgroundAudio() throws Exception {
        // Two one-second clips with sound give two clip rows before the background row.
        fillVideoTemplate(true, 1000000L);
        click(R.id.btnFilterBack);
        // Background audio can only be added in the process step, so the test goes back before
        // returning to the filter step.
        pick(R.id.btnAudio, music("song.m4a"));
        waitFor("the background audio", () -> BaseEffectView.hasAudio());
        click(R.id.btnProcessNext);
        click(R.id.btnFilterVolume);
        assertEquals("Video - clip0.mp4", rowText(0));
        assertEquals("Video - clip1.mp4", rowText(1));
        assertTrue(rowText(2).endsWith(" - song.m4a"));
        // The background row has no mute toggle, so its icon is invisible.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.ivEnable).getVisibility());
        // Only three tracks exist, so the fourth row view stays hidden.
        assertEquals(View.GONE, row(3).getVisibility());

        // A tap a quarter of the way along the first row's bar; the test expects it to read back
        // as 5, while reset gives 20.
        tap(volume(0), 0.25f);
        row(1).findViewById(R.id.ivEnable).performClick();
        assertEquals(R.drawable.vec_sound_off, icon(1));
        // Leaving the filter step and coming back must keep the changed volume and mute state.
        click(R.id.btnFilterBack);
        click(R.id.btnProcessNext);
        assertEquals(5, volume(0).getProgress());
        // Reset restores the default level and turns muted tracks back on.
        activity.findViewById(R.id.tvSetVolumeReset).performClick();
        assertEquals(20, volume(0).getProgress());
        assertEquals(R.drawable.vec_sound_on, icon(1));
        click(R.id.tvSetVolumeOk);
        assertEquals(View.VISIBLE, shown(R.id.toolVideo));

        // Without the background audio the row after the clip rows hides.
        click(R.id.btnAudioDelete);
        waitFor("no background audio", () -> !BaseEffectView.hasAudio());
        click(R.id.btnFilterVolume);
        assertEquals(View.GONE, row(2).getVisibility());
    }

    /** Job 4: clips without sound and the background audio removed: no track row, no crash. */
    @Test
    public void volumeOpensWithSilentClipsAfterTheBackgroundAudioGoes() throws Exception {
        // Clips without sound: the background audio is the only track with a row.
        fillVideoTemplate(false, 1000000L);
        click(R.id.btnFilterBack);
        pick(R.id.btnAudio, music("song.m4a"));
        waitFor("the background audio", () -> BaseEffectView.hasAudio());
        click(R.id.btnProcessNext);
        // The volume button is enabled while background audio exists, even though the clips are
        // silent.
        assertTrue(activity.findViewById(R.id.btnFilterVolume).isEnabled());
        assertTrue(rowText(0).endsWith(" - song.m4a"));
        // Removing the only audible track must still let the volume tool open, with row 0 hidden.
        click(R.id.btnAudioDelete);
        waitFor("no background audio", () -> !BaseEffectView.hasAudio());
        click(R.id.btnFilterVolume);
        assertEquals(View.VISIBLE, shown(R.id.toolVolume));
        assertEquals(View.GONE, row(0).getVisibility());
    }

    /** Jobs 5 and 8: JPEGs at the chosen sizes with the rotation in EXIF, shared; the ad flag set. */
    @Test
    public void aPhotoTemplateExportsAJpegAtTwoSizesAndSharesIt() throws Exception {
        fillPhotoTemplate();
        click(R.id.btnFilterSize);
        // Row 4 with rotate right: the JPEG keeps its unrotated pixel size and carries ROTATE_90
        // in EXIF.
        click(R.id.cbSizeImage4);
        click(R.id.cbSizeRotateRight);
        File first = export();
        assertEquals(StorageHelper.getInstance().getDirectory(), first.getParentFile());
        assertJpeg(first, text(R.id.cbSizeImage4), ExifInterface.ORIENTATION_ROTATE_90);
        // The share goes through a chooser wrapping an ACTION_SEND that streams the file Uri.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(first), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((PurchaseManager.getInstance().flags & 0x10000L) != 0);

        click(R.id.cbSizeImage5);
        // Clicking the checked rotate box again clears it, so the second file has no orientation
        // tag.
        click(R.id.cbSizeRotateRight);
        File second = export();
        assertJpeg(second, text(R.id.cbSizeImage5), ExifInterface.ORIENTATION_UNDEFINED);
    }

    /** Job 6: MP4s from time 0 at the chosen size, bitrate and rotation, with progress; shared. */
    @Test
    public void aVideoTemplateExportsFromTheStartAnMp4AndSharesIt() throws Exception {
        fillVideoTemplate(true, 1000000L);
        // Played to its end first: the export still starts at time 0.
        click(R.id.btnVideoPlay);
        waitFor("the end of the clips", () -> !BaseEffectView.current.isPlaying());
        click(R.id.btnFilterSize);
        float ratio = GlOutput.getAspectRatio();
        // The third video row is 640 high, with its width taken from SizeTable at the current
        // ratio.
        assertEquals(SizeTable.VIDEO.getWidth(2, ratio) + " x 640", text(R.id.cbSizeVideo2));
        click(R.id.cbSizeVideo2);
        click(R.id.cbSizeRotateLeft);
        save();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog opens at 0% before any progress event arrives.
        assertEquals("0%", dialog.progressText.getText().toString());
        File file = awaitExport();
        assertTrue(file.getName().endsWith(".mp4") && file.length() > 0);
        assertEquals(StorageHelper.getInstance().getDirectory(), file.getParentFile());
        List<Integer> progress = progress();
        // The first value shows the export started near the beginning and the last that it ran
        // near the end; the list is printed on failure.
        assertTrue(progress.toString(), progress.get(0) < 10 && progress.get(progress.size() - 1) > 80);
        assertFalse(dialog.isShowing());
        // Rotated: the encoder gets the turned size, and the third size's bitrate.
        MediaFormat format = encoded.get(encoded.size() - 1);
        // With left rotation the encoder gets the sides swapped: 640 wide and the table width as
        // height.
        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(SizeTable.VIDEO.getWidth(2, ratio), format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(800000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // At once again, at the first size, not rotated.
        click(R.id.cbSizeVideo0);
        click(R.id.cbSizeRotateLeft);
        save();
        assertTrue(awaitExport().length() > 0);
        assertTrue(progress().get(0) < 10);
        format = encoded.get(encoded.size() - 1);
        assertEquals(text(R.id.cbSizeVideo0), format.getInteger(MediaFormat.KEY_WIDTH) + " x " + format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    /** Job 7: one press warns, two abort and delete the file; back stops it (else leaves: job 1). */
    @Test
    public void twoPressesAbortTheExportAndBackStopsItOrReturns() throws Exception {
        // Thirty-second clips make the export long enough to interrupt after its first progress
        // event.
        fillVideoTemplate(true, 30000000L);
        save();
        waitFor("the first progress", () -> !progress().isEmpty());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        // A tap on the dialog's content only warns through a toast; the export keeps running.
        content.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_abort_operation), ShadowToast.getTextOfLatestToast());
        assertTrue(BaseEffectView.current.exporting);
        // A second tap aborts: the end event has no file, no share starts and no .mp4 remains.
        content.performClick();
        assertNull(awaitExport());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, exports().length);

        save();
        waitFor("the first progress", () -> !progress().isEmpty());
        // Back during an export stops it and stays on the filter footer instead of leaving the
        // step.
        activity.onBackPressed();
        assertNull(awaitExport());
        assertEquals(0, exports().length);
        assertEquals(View.VISIBLE, shown(R.id.footer_filter));

        // An encoder that cannot start fails the export, which leaves no partial file either.
        encoderFails = true;
        save();
        assertNull(awaitExport());
        assertEquals(0, exports().length);
    }

    /** Job 6's file end: the muxer waits for the last samples of its tracks before it closes. */
    @Test
    public void theMuxerEndsAfterTheLastSamplesOfItsTracks() throws Exception {
        // Exercises the muxer directly, without the activity.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "end.mp4");
        TrackMuxer muxer = new TrackMuxer(file.getPath());
        muxer.start();
        int audio = muxer.addTrack(sound(1000000L)), video = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 320, 240));
        // Once both tracks are added, the muxer starts; waitIdle lets that settle before the end
        // signal.
        muxer.waitIdle(); // both tracks in: the muxer has started
        // signalEnd blocks, so it runs on its own thread; after 100 ms it must still be waiting.
        Thread end = new Thread(muxer::signalEnd);
        end.start();
        end.join(100);
        assertTrue("waits for the tracks", end.isAlive());
        // An end-of-stream buffer with no data for each track releases signalEnd within two
        // seconds.
        for (int track : new int[] {audio, video}) muxer.writeBuffer(track, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
        end.join(2000);
        assertFalse(end.isAlive());
        muxer.release();
    }

    // ---- The user's steps

    /** The template at the position of the main list (type 0) or of the full list (type 1). */
    private void start(int template, int type) {
        // Type 0 indexes the main template list and type 1 the full list, as the two fill helpers
        // use them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("EXTRA_FRAME_ID", template).putExtra("EXTRA_FRAME_TYPE", type);
        // setup() takes the activity through create, start and resume before the test acts on it.
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        Host.idle(activity);
    }

    /** Shape01 (two photos) filled from the gallery, then Next to the filter step. */
    private void fillPhotoTemplate() throws Exception {
        start(SHAPE01, 1);
        // A 64 by 48 solid-colour JPEG at quality 90 is written to the cache, and the same file
        // fills both slots.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        fill(R.id.btnLoadImage, Uri.fromFile(jpeg), Uri.fromFile(jpeg));
    }

    /** Split01 (two clips) filled from the gallery, then Next to the filter step. */
    private void fillVideoTemplate(boolean withSound, long durationUs) throws Exception {
        start(SPLIT01, 0);
        fill(R.id.btnLoadVideo, clip("clip0.mp4", durationUs, withSound), clip("clip1.mp4", durationUs, withSound));
    }

    /**
     * Each pick must add a slot before the next one starts, so the current count is taken first
     * and polled until it grows.
     */
    private void fill(int button, Uri... picks) throws Exception {
        for (Uri uri : picks) {
            int count = BaseEffectView.current.getCurrentCount();
            pick(button, uri);
            waitFor("the slot", () -> BaseEffectView.current.getCurrentCount() > count);
        }
        // Filling the last slot moves the screen to the process step asynchronously, so the test
        // waits before pressing Next.
        waitFor("the process step", () -> shown(R.id.footer_process) == View.VISIBLE);
        click(R.id.btnProcessNext);
        // Clears the picker intents so a later getNextStartedActivity sees only the share intent.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The gallery picker answers with the file's Uri, the activity resuming after it. */
    private void pick(int button, Uri uri) {
        // The click starts the picker for a result; its request intent is matched with the reply.
        click(button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing and resuming around the result follows the lifecycle of a real round trip to
        // another app.
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        Host.idle(activity);
    }

    /** A click; ButterKnife takes the next one only after the main looper has run. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle(activity);
    }

    /**
     * Taps the point at the given fraction of the track, inside the padding. With 10 px padding
     * each side, a 220 px width and 0.25, x = 10 + 0.25 × 200 = 60.
     */
    private void tap(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up event is 50 ms after the down event, at the same point, so the bar sees a tap and
        // not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** A photo export: the loading dialog until the file is written. */
    private File export() {
        save();
        Dialog loading = null;
        // Keeps the last LoadingDialog among the shown dialogs, since other dialogs may have been
        // shown earlier.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof LoadingDialog) loading = dialog;
        assertTrue(loading.isShowing());
        File file = awaitExport();
        assertNotNull("exported", file);
        assertFalse(loading.isShowing());
        return file;
    }

    /**
     * Clearing events first makes find and progress see only this export's events; otherwise a
     * repeat export would find the previous end event at once.
     */
    private void save() {
        events.clear();
        activity.findViewById(R.id.btnFilterNext).performClick();
    }

    /** Waits for the export's end; its file, or null when it failed or was stopped. */
    private File awaitExport() {
        // Types 300 and 301 both end an export; 300 alone carries the file's Uri.
        waitFor("the export", () -> find(300) != null || find(301) != null);
        // One more idle lets the main-thread work after the end event run, such as closing the
        // dialog and starting the share.
        Host.idle(activity);
        GenericEvent done = find(300);
        return done == null ? null : new File(((Uri) done.getData()).getPath());
    }

    /**
     * Returns the first collected event of the type, or null when none has arrived.
     */
    private GenericEvent find(int type) {
        for (GenericEvent event : events) if (event.getType() == type) return event;
        return null;
    }

    /**
     * Collects the type 302 values in arrival order; they are empty until the export reports its
     * first progress.
     */
    private List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (GenericEvent event : events) if (event.getType() == 302) values.add((Integer) event.getData());
        return values;
    }

    /**
     * Lists only the .mp4 files in the storage folder, so a stopped export can be shown to leave
     * none behind.
     */
    private File[] exports() {
        return StorageHelper.getInstance().getDirectory().listFiles((dir, name) -> name.endsWith(".mp4"));
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and sleeping 10 ms between checks, so
     * posted callbacks and background work can both advance. On timeout it fails with "waiting
     * for" and the description.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a silently shortened wait.
                throw new AssertionError(e);
            }
        }
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The track rows are found by ids that follow R.id.title in sequence, so index 0 is title + 1.
     */
    private View row(int index) {
        return activity.findViewById(R.id.toolVolume).findViewById(R.id.title + 1 + index);
    }

    private SeekBar volume(int index) {
        return row(index).findViewById(R.id.sbVolume);
    }

    /**
     * Compares the resource id the mute icon's drawable was created from, which tells the on icon
     * from the off icon.
     */
    private int icon(int index) {
        return shadowOf(row(index).findViewById(R.id.ivEnable).getBackground()).getCreatedFromResId();
    }

    private String rowText(int index) {
        return ((TextView) row(index).findViewById(R.id.tvTrackName)).getText().toString();
    }

    /**
     * Reads the size from the JPEG header alone, with inJustDecodeBounds, and compares it in the
     * label's "W x H" form. A missing orientation tag reads as UNDEFINED.
     */
    private static void assertJpeg(File file, String size, int orientation) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals(size, options.outWidth + " x " + options.outHeight);
        assertEquals(orientation, new ExifInterface(new ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
    }

    // ---- Gallery files

    /** A clip as the gallery hands it: Host.addClip, its tracks also found under its file Uri. */
    private static Uri clip(String name, long durationUs, boolean withSound) throws Exception {
        // The clip file itself is set up by Host.addClip; only the extractor tracks for its Uri
        // are added here.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Host.addClip(file.getPath(), durationUs, withSound);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        // A silent clip has only the 320 by 240 video track; a clip with sound adds an audio track
        // of the same duration.
        return register(file, withSound ? new MediaFormat[] {video, sound(durationUs)} : new MediaFormat[] {video});
    }

    private static Uri music(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // An empty file, so a file exists at the Uri; the extractor supplies its three-second
        // audio track.
        new FileOutputStream(file).close();
        return register(file, sound(3000000L));
    }

    private static Uri register(File file, MediaFormat... tracks) {
        Uri uri = Uri.fromFile(file);
        // Each track gets 4096 bytes of sample data, keyed by the Uri string so an extractor
        // opened on that Uri finds them.
        for (MediaFormat track : tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), track, new byte[4096]);
        return uri;
    }

    /**
     * AAC at 48 kHz in stereo, with the duration set so the length of the added audio is known.
     */
    private static MediaFormat sound(long durationUs) {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationUs);
        return audio;
    }
}
