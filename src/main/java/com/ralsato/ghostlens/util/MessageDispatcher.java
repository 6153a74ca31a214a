package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.event.CameraEvent;
import com.ralsato.ghostlens.event.GenericEvent;
import com.ralsato.ghostlens.event.MediaEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on the default EventBus. Subscribers run on the main thread, so any thread may
 * post. The post/send/sendMessage/show names are one operation: a GenericEvent; type 1 is a toast
 * whose data is a String or a string resource id.
 */
public final class MessageDispatcher {
    public static void post(int type, Object data) {
        EventBus.getDefault().post(new GenericEvent(type, data));
    }

    public static void post(int type) {
        post(type, null);
    }

    public static void send(int type, Object data) {
        post(type, data);
    }

    public static void send(int type) {
        post(type, null);
    }

    public static void sendMessage(int type, Object data) {
        post(type, data);
    }

    public static void show(int type, Object data) {
        post(type, data);
    }

    public static void show(Object message) {
        post(1, message);
    }

    public static void showMessage(Object message) {
        post(1, message);
    }

    public static void dispatch(int type, Object data) {
        EventBus.getDefault().post(new MediaEvent(type, data));
    }

    public static void postEvent(int type, Object data) {
        EventBus.getDefault().post(new CameraEvent(type, data));
    }
}
