package com.velvino.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start example: launches MainActivity under Robolectric and plays the Dart side. It reads
 * one JSON object a line from the file named by -Dcalls and prints every reply and every call
 * that native code sends back to Dart. Forms:
 *   {"channel": "...", "method": "...", "args": ...}     a method call from Dart
 *   {"view": "native_video_player", "id": 1, "args": {...}}  create a platform view
 *   {"listen": "channel name"}                          listen on an event channel
 *   {"dartHandler": "channel name"}                     print native calls made on that channel
 *   {"wait": 2000}                                      let the app run for that many ms
 * After each line, and while it waits, it does what Android does on a device: it opens the
 * activity the app started (handing its result back to MainActivity when it finishes), runs the
 * services started and stopped, and prints the replies that answer later.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private Dart dart;
    /** The activity Android opened for the app, and what it was started with. */
    private ActivityController<? extends Activity> opened;
    private ShadowActivity.IntentForResult openedForResult;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Calls whose reply had not come yet, by their printed name. */
    private final Map<String, Dart.Reply> pending = new HashMap<>();

    @Test
    public void run() throws Exception {
        installedOnASmallDevice();
        dart = Dart.start();
        System.out.println("started MainActivity");
        dartHandler(dart, "com.velvino.app/native_player");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.jsonl")))) {
            if (line.trim().isEmpty()) continue;
            JSONObject in = new JSONObject(line);
            Object args = toJava(in.opt("args"));
            if (in.has("view")) {
                dart.createView(in.getString("view"), in.getInt("id"), args);
                System.out.println("view " + in.getString("view") + " " + in.getInt("id") + " created");
            } else if (in.has("listen")) {
                final String channel = in.getString("listen");
                dart.executor.dartListen(channel, args, new EventChannel.EventSink() {
                    public void success(Object event) { System.out.println("event " + channel + ": " + event); }
                    public void error(String code, String message, Object details) { System.out.println("event " + channel + ": error " + code + " " + message); }
                    public void endOfStream() { System.out.println("event " + channel + ": end"); }
                });
            } else if (in.has("dartHandler")) {
                dartHandler(dart, in.getString("dartHandler"));
            } else if (in.has("wait")) {
                // on the app's clock, which its timers run on
                long end = SystemClock.uptimeMillis() + in.getLong("wait");
                Dart.waitFor(() -> {
                    host();
                    return SystemClock.uptimeMillis() >= end;
                }, 10 * in.getLong("wait"));
            } else {
                String name = in.getString("channel") + " " + in.getString("method");
                Dart.Reply reply = dart.call(in.getString("channel"), in.getString("method"), args);
                System.out.println(name + " -> " + reply);
                if (!reply.answered) pending.put(name, reply);
            }
            host();
        }
        if (opened != null) opened.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        dart.controller.pause().stop().destroy();
    }

    /** What a device holds and Robolectric lacks: the app's installer, and memory. */
    private static void installedOnASmallDevice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("com.velvino.app", "com.android.vending", "com.android.vending");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 900L * 1024 * 1024;
        memory.threshold = 200L * 1024 * 1024;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
    }

    /** Android's part after each step: activities the app started or finished, services, late replies. */
    private void host() {
        ShadowActivity main = shadowOf(dart.activity);
        for (Intent started; (started = main.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), started).create();
                services.put(name, service);
            }
            service.withIntent(started).startCommand(0, ++startId);
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("service " + simpleName(name) + " started" + (shown == null ? ""
                    : ", notification: " + shown.extras.get(Notification.EXTRA_TITLE) + " / " + shown.extras.get(Notification.EXTRA_TEXT)));
        }
        for (Intent stopped; (stopped = main.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service " + simpleName(stopped.getComponent().getClassName()) + " stopped");
            }
        }
        if (opened != null && opened.get().isFinishing()) {
            Activity closing = opened.get();
            opened.pause();
            dart.controller.restart();
            if (openedForResult != null) {
                main.receiveResult(openedForResult.intent, shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent());
            }
            dart.controller.resume();
            opened.stop().destroy();
            opened = null;
            System.out.println("closed " + closing.getClass().getSimpleName());
        }
        ShadowActivity.IntentForResult forResult = main.getNextStartedActivityForResult();
        Intent intent = main.getNextStartedActivity();
        if (forResult != null) intent = forResult.intent;
        if (intent != null) {
            Class<? extends Activity> type = activityClass(intent);
            if (type == null) {
                System.out.println("started " + intent);
            } else if (opened == null) {
                dart.controller.pause();
                opened = Robolectric.buildActivity(type, intent).setup();
                openedForResult = forResult;
                dart.controller.stop();
                System.out.println("opened " + type.getSimpleName());
            }
        }
        for (Iterator<Map.Entry<String, Dart.Reply>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Dart.Reply> late = it.next();
            if (late.getValue().answered) {
                System.out.println(late.getKey() + " -> " + late.getValue());
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's own activity the intent names, or null for one that another app would handle. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            Class<?> type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            return type != null && Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static void dartHandler(Dart dart, String channel) {
        dart.executor.dartSetMethodCallHandler(channel, (MethodCall call, MethodChannel.Result result) -> {
            System.out.println("dart <- " + channel + " " + call.method + " " + call.arguments);
            result.success(null);
        });
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
