package com.velvino.app;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Dart dart = Dart.start();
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
                long end = System.currentTimeMillis() + in.getLong("wait");
                Dart.waitFor(() -> System.currentTimeMillis() >= end, in.getLong("wait") + 1000);
            } else {
                Dart.Reply reply = dart.call(in.getString("channel"), in.getString("method"), args);
                System.out.println(in.getString("channel") + " " + in.getString("method") + " -> " + reply);
            }
        }
        dart.controller.pause().stop().destroy();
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
