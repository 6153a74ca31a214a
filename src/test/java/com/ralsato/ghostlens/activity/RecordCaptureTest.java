package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.ralsato.ghostlens.Host;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordCaptureTest {
    private ActivityController<RecordActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private RecordActivity open(int frame, boolean photoLayout) {
        Host.setUp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = start.get();
        Host.idle(m);
        if (photoLayout) m.findViewById(R.id.btnPhotoLayout).performClick();
        android.support.v7.widget.RecyclerView list = m.findViewById(R.id.rvFrameTypes);
        list.scrollToPosition(frame);
        Host.idle(m);
        list.findViewHolderForAdapterPosition(frame).itemView.performClick();
        Intent intent = shadowOf(m).getNextStartedActivity();
        System.out.println("INTENT " + intent + " " + intent.getExtras());
        start.pause().stop().destroy();
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        RecordActivity a = controller.get();
        Host.idle(a);
        return a;
    }

    private static boolean waitFor(RecordActivity a, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Host.idle(a);
        }
        return done.getAsBoolean();
    }

    @Test
    public void video() throws Exception {
        RecordActivity a = open(3, false);
        System.out.println("TEXTS " + Host.texts(a));
        System.out.println("view " + a.mediaController.getClass().getSimpleName() + " total " + a.mediaController.getTotalCount()
                + " previewing " + a.cameraSurface.previewing + " videoMode " + a.cameraSurface.videoMode);
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.btnRecord).performClick();
        Host.idle(a);
        System.out.println("recording " + a.cameraSurface.recording + " ticker " + ((android.widget.TextView) a.findViewById(R.id.tvTicker)).getText()
            + " stop " + a.findViewById(R.id.btnStop).getVisibility() + " toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        System.out.println("3s ticker " + ((android.widget.TextView) a.findViewById(R.id.tvTicker)).getText());
        Thread.sleep(1400);
        a.findViewById(R.id.btnStop).performClick();
        boolean ok = waitFor(a, () -> a.mediaController.getCurrentCount() == 1);
        System.out.println("after stop " + ok + " rec " + a.cameraSurface.recording + " count " + a.mediaController.getCurrentCount() + " toast " + ShadowToast.getTextOfLatestToast()
                + " previewing " + a.cameraSurface.previewing + " ticker " + ((android.widget.TextView) a.findViewById(R.id.tvTicker)).getText()
                + " trash " + java.util.Arrays.toString(com.ralsato.ghostlens.util.StorageHelper.getInstance().trashDirectory.list()));
        System.out.println("TEXTS " + Host.texts(a));
    }

    @Test
    public void explore() throws Exception {
        RecordActivity a = open(9, true);
        System.out.println("TEXTS " + Host.texts(a));
        System.out.println("view " + a.mediaController.getClass().getSimpleName() + " total " + a.mediaController.getTotalCount()
                + " previewing " + a.cameraSurface.previewing + " cam " + a.cameraSurface.camera);
        System.out.println("camId " + org.robolectric.util.ReflectionHelpers.getField(a.cameraSurface, "cameraId") + " w " + org.robolectric.util.ReflectionHelpers.getField(a.cameraSurface, "surfaceWidth")
          + " cs size " + a.cameraSurface.getWidth() + "x" + a.cameraSurface.getHeight() + " n " + android.hardware.Camera.getNumberOfCameras() + " last " + org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        ShadowDialog.getLatestDialog().dismiss();
        long t0 = System.currentTimeMillis(), u0 = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("clock " + (System.currentTimeMillis() - t0) + " " + (SystemClock.uptimeMillis() - u0));
        a.findViewById(R.id.btnSnap).performClick();
        Host.idle(a);
        boolean ok = waitFor(a, () -> a.mediaController.getCurrentCount() == 1);
        System.out.println("after snap " + ok + " count " + a.mediaController.getCurrentCount() + " toast " + ShadowToast.getTextOfLatestToast()
                + " previewing " + a.cameraSurface.previewing + " square " + a.findViewById(R.id.btnSquareToggle).getVisibility());
        Host.savePng(a, "t5-snap1");
        a.findViewById(R.id.btnSnap).performClick();
        ok = waitFor(a, () -> a.currentOpController != a.recordController);
        System.out.println("after snap2 " + ok + " count " + a.mediaController.getCurrentCount() + " op " + a.currentOpController
                + " previewing " + a.cameraSurface.previewing);
        System.out.println("TEXTS " + Host.texts(a));
        controller.pause();
        System.out.println("paused: winvis " + a.getWindow().getDecorView().getWindowVisibility() + " cam " + a.cameraSurface.camera);
        controller.stop();
        System.out.println("stopped: winvis " + a.getWindow().getDecorView().getWindowVisibility());
        Host.idle(a);
        controller.start().resume();
        Host.idle(a);
        System.out.println("resumed: winvis " + a.getWindow().getDecorView().getWindowVisibility() + " cam " + a.cameraSurface.camera + " prev " + a.cameraSurface.previewing);
    }
}
