package com.ralsato.ghostlens;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralsato.ghostlens.activity.HelpActivity;
import com.ralsato.ghostlens.activity.MainActivity;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.activity.SettingActivity;
import com.ralsato.splitlens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as the README runs it: opens the screen named by -Dscreen (main, help,
 * settings or record with -Dframe=N and -Dlayout=video|photo), saves a PNG of its window under
 * target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startsTheAppAndShowsTheScreen() throws Exception {
        Host.setUp();
        String screen = System.getProperty("screen", "main");
        Class<? extends Activity> type = "help".equals(screen) ? HelpActivity.class
                : "settings".equals(screen) ? SettingActivity.class
                : "record".equals(screen) ? RecordActivity.class : MainActivity.class;
        if (type == RecordActivity.class) {
            // The start screen runs first, as on a phone: it finds the cameras and the storage folder.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("EXTRA_FRAME_ID", Integer.parseInt(System.getProperty("frame", "0")));
        intent.putExtra("EXTRA_FRAME_TYPE", "photo".equals(System.getProperty("layout")) ? 1 : 0);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        Host.idle(activity);
        System.out.println("Screen " + screen + " saved to " + Host.savePng(activity, "screen-" + screen));
        System.out.println("Texts on screen: " + Host.texts(activity));
        if (activity instanceof MainActivity) {
            RecyclerView list = activity.findViewById(R.id.rvFrameTypes);
            assertTrue("the template list is filled", list.getAdapter().getItemCount() > 0);
            assertTrue(list.getChildCount() > 0);
        }
        controller.pause().stop().destroy();
    }
}
