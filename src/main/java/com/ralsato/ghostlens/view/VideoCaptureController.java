/*
 * Divides the content into equal full-height strips, one SnapshotItem per strip. applyTemplate
 * resolves a template's name to an id, takes that id as the strip count stored in tier, and
 * rebuilds slots from it. Gesture handling is attached once, at construction. The private methods
 * give each split layout's strip count, from 2 up to 10.
 */
package com.ralsato.ghostlens.view;

import android.content.Context;
import android.graphics.RectF;

import com.ralsato.ghostlens.camera2.LayoutTemplate;

/**
 * The split layouts: the content is cut into side-by-side strips, one capture (clip or photo)
 * each, every strip showing its own part of the scene.
 */
public class VideoCaptureController extends BaseEffectView {
    public VideoCaptureController(Context context, String templateName) {
        super(context, templateName, 5);
        ControllerGestures.attach(this);
    }

    @Override
    public boolean applyTemplate(LayoutTemplate layoutTemplate) {
        // A null template, or a name with no id, returns false below and leaves tier and slots as
        // they were.
        Object templateId = layoutTemplate == null ? null : findTemplateId(layoutTemplate.templateName);
        if (templateId == null) {
            return false;
        }
        // The id is used directly as the strip count, so it has to be an Integer.
        tier = (Integer) templateId;
        // Clearing first makes a second template replace the strips instead of adding to them.
        slots.clear();
        for (int i = 0; i < tier; i++) {
            // Strip i spans from i/tier to (i+1)/tier across and covers the full height. With tier
            // 3, the strips run 0 to 0.333, 0.333 to 0.667 and 0.667 to 1.
            slots.add(new SnapshotItem(new RectF((float) i / tier, 0f, (float) (i + 1) / tier, 1f)));
        }
        return true;
    }

    // Strip count of each split layout: its minimum device tier, one decoder per strip.
    private int createSplit01() { return 2; }
    private int createSplit02() { return 3; }
    private int createSplit03() { return 4; }
    private int createSplit04() { return 2; }
    private int createSplit05() { return 3; }
    private int createSplit06() { return 4; }
    private int createSplit07() { return 3; }
    private int createSplit08() { return 3; }
    private int createSplit09() { return 4; }
    private int createSplit10() { return 5; }
    private int createSplit11() { return 4; }
    private int createSplit12() { return 5; }
    private int createSplit13() { return 6; }
    private int createSplit14() { return 5; }
    private int createSplit15() { return 5; }
    private int createSplit16() { return 5; }
    private int createSplit17() { return 6; }
    private int createSplit18() { return 4; }
    private int createSplit19() { return 5; }
    private int createSplit20() { return 7; }
    private int createSplit21() { return 5; }
    private int createSplit22() { return 7; }
    /**
     * Nine strips, each one ninth of the content wide.
     */
    private int createSplit23() { return 9; }
    private int createSplit24() { return 3; }
    private int createSplit25() { return 3; }
    private int createSplit26() { return 5; }
    private int createSplit27() { return 4; }
    private int createSplit28() { return 4; }
    private int createSplit29() { return 5; }
    private int createSplit30() { return 4; }
    private int createSplit31() { return 4; }
    private int createSplit32() { return 5; }
    private int createSplit33() { return 5; }
    private int createSplit34() { return 4; }
    private int createSplit35() { return 5; }
    private int createSplit36() { return 7; }
    private int createSplit37() { return 5; }
    private int createSplit38() { return 7; }
    private int createSplit39() { return 4; }
    private int createSplit40() { return 4; }
    private int createSplit41() { return 5; }
    private int createSplit42() { return 5; }
    private int createSplit43() { return 5; }
    private int createSplit44() { return 5; }
    private int createSplit45() { return 6; }
    private int createSplit46() { return 6; }
    private int createSplit47() { return 6; }
    /**
     * Ten strips, the most of any layout, each 0.1 of the content wide.
     */
    private int createSplit48() { return 10; }
}
