package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralsato.ghostlens.Host;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private HelpActivity openHelp() {
        Host.setUp();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        Host.idle(main.get());
        main.get().findViewById(R.id.imgHelp).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        opened.add(help);
        Host.idle(help.get());
        return help.get();
    }

    @Test
    public void explore() throws Exception {
        HelpActivity help = openHelp();
        System.out.println("TEXTS " + Host.texts(help));
        Host.savePng(help, "t4-help");
        ViewPager pager = help.findViewById(R.id.pager);
        System.out.println("count " + pager.getAdapter().getCount() + " " + pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        Host.idle(help);
        System.out.println("TEXTS " + Host.texts(help));
    }
}
