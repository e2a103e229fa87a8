/*
 * Drives the app's platform and native_player method channels as Flutter code would, then checks
 * each answer against Robolectric shadows of the package manager, notification manager and
 * activity manager. Each test gets a fresh Dart from start(), and end() tears its activity
 * controller down, so no state carries from one test to the next. The last test skips the channels
 * and feeds the video player plugin lists shaped like codec messages through ChannelDispatcher and
 * BridgeHandler, then checks the reply lists for their error triples and ids.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.bridge.ChannelDispatcher;
import app.bridge.BridgeHandler;

import io.flutter.plugins.videoplayer.Messages;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** com.velvino.app/platform and com.velvino.app/native_player, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    private static final String PLATFORM = "com.velvino.app/platform";
    private static final String NATIVE = "com.velvino.app/native_player";
    private Dart dart;

    @Before
    public void start() {
        dart = Dart.start();
    }

    @After
    public void end() {
        // The host activity has to be paused, stopped and destroyed in that order so that every
        // test ends with its lifecycle finished before the next Dart.start().
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void getBuildInfoDescribesAppAndDevice() {
        // The reply value is a map, so the test casts it and reads keys by name. Only packageName
        // and sdkInt are pinned; versionCode and model just have to be present.
        Map<?, ?> info = (Map<?, ?>) dart.call(PLATFORM, "getBuildInfo", null).value;
        assertEquals("com.velvino.app", info.get("packageName"));
        assertEquals(35, info.get("sdkInt"));
        assertTrue(info.containsKey("versionCode") && info.containsKey("model"));
    }

    @Test
    public void getSourceInfoAnswersTheInstaller() {
        // The shadow takes the initiating and installing packages separately, and getSourceInfo
        // must answer the installer ("com.installer"), not the initiator.
        shadowOf(dart.activity.getPackageManager()).setInstallSourceInfo("com.velvino.app", "com.initiator", "com.installer");
        assertEquals("com.installer", dart.call(PLATFORM, "getSourceInfo", null).value);
    }

    @Test
    public void showPushPostsOnTheAppChannelUnlessBlank() {
        NotificationManager nm = dart.activity.getSystemService(NotificationManager.class);
        // A title of one space and an empty body count as blank. The call is still answered with
        // no error code, but nothing is posted, so the manager holds 0 notifications.
        Dart.Reply blank = dart.call(PLATFORM, "showPush", push(" ", ""));
        assertTrue(blank.answered && blank.errorCode == null);
        assertEquals(0, shadowOf(nm).size());
        // A real title and body return a null success value, and exactly one notification appears
        // on the "velvino_notifications" channel with the title and text carried in its extras.
        assertNull(dart.call(PLATFORM, "showPush", push("Partido", "Empieza ya")).value);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Partido", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Empieza ya", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("velvino_notifications", n.getChannelId());
        assertEquals(0x7f0801c1, n.getSmallIcon().getResId());
    }

    @Test
    public void ensurePushChannelCreatesTheChannel() {
        NotificationManager nm = dart.activity.getSystemService(NotificationManager.class);
        // The channel must not exist beforehand, so the test shows that ensurePushChannel creates
        // it rather than finding one already made.
        assertNull(nm.getNotificationChannel("velvino_notifications"));
        assertTrue(dart.call(PLATFORM, "ensurePushChannel", null).answered);
        NotificationChannel channel = nm.getNotificationChannel("velvino_notifications");
        assertNotNull(channel);
        assertEquals(dart.activity.getString(0x7f1200e3), channel.getName().toString());
    }

    @Test
    public void getMemoryInfoAnswersMebibytes() {
        ActivityManager am = dart.activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 3221225472 bytes / 1048576 = 3072 MiB. availMem is 1073741824 + 524288 bytes, which is
        // 1024.5 MiB, and the expected 1024 shows that the fraction is dropped, not rounded up.
        mem.totalMem = 3221225472L;
        mem.availMem = 1073741824L + 524288L;
        shadowOf(am).setMemoryInfo(mem);
        shadowOf(am).setIsLowRamDevice(true);
        Map<?, ?> info = (Map<?, ?>) dart.call(NATIVE, "getMemoryInfo", null).value;
        assertEquals(3072, info.get("totalMemMb"));
        assertEquals(1024, info.get("availMemMb"));
        assertEquals(true, info.get("isLowRamDevice"));
        // largeMemoryClassMb is not stubbed, so only its type is checked: it must come back as an
        // Integer.
        assertTrue(info.get("largeMemoryClassMb") instanceof Integer);
    }

    @Test
    public void launchNativePlayerWithoutUrlIsRefused() {
        // An empty argument map has no "url", so the call fails with INVALID_ARGUMENT and no
        // activity is started.
        Dart.Reply reply = dart.call(NATIVE, "launchNativePlayer", new HashMap<String, Object>());
        assertEquals("INVALID_ARGUMENT", reply.errorCode);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }

    @Test
    public void videoPlayerPluginMessagesAnswerTheFlutterErrorAndTakeAnIntId() {
        VideoPlayerPlugin plugin = new VideoPlayerPlugin(dart.activity);
        Object[] reply = new Object[1];
        // A CreateMessage without a uri comes back as the three-element Flutter error list [code,
        // message, details], with null details.
        new ChannelDispatcher(6, plugin).onMessage(List.of(new Messages.CreateMessage()), r -> reply[0] = r);
        assertEquals(Arrays.asList("input_error", "A uri is required", null), reply[0]);
        Messages.CreateMessage create = new Messages.CreateMessage();
        create.uri = "file:///clip.wav";
        // With a uri set, the reply is a one-element list that holds the new player's id as a Long
        // (0L for the first player).
        new ChannelDispatcher(6, plugin).onMessage(List.of(create), r -> reply[0] = r);
        assertEquals(List.of(0L), reply[0]);
        // The standard codec hands a small id over as an Integer.
        new BridgeHandler(6, plugin).onMessage(List.of(0), r -> reply[0] = r);
        assertEquals(Collections.singletonList(null), reply[0]);
        new BridgeHandler(6, plugin).onMessage(List.of(0), r -> reply[0] = r);
        assertEquals(Arrays.asList("no_player", "No player with id 0", null), reply[0]);
    }

    /**
     * Builds the showPush argument map with exactly the two keys the handler reads.
     */
    private static Map<String, Object> push(String title, String body) {
        Map<String, Object> args = new HashMap<>();
        args.put("title", title);
        args.put("body", body);
        return args;
    }
}
