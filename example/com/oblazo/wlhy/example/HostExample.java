/*
 * Drives the module as a uni-app page would and plays Android around it. start builds the host
 * activity and the module. Each step runs one JSON action and then settle, which keeps idling the
 * main looper and acting on what the code started until a pass starts nothing new. Every
 * observation goes through print, which appends to out and echoes it, so step can return just the
 * lines it caused. The last permission request and dialog seen are kept so that answer and click
 * act on them, and run replays a whole file of steps in order.
 */
package com.oblazo.wlhy.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.GybNativeModule;
import com.oblazo.wlhy.assistant.AssistantService;
import com.oblazo.wlhy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the uni-app host under Robolectric: creates GybNativeModule around the host activity,
 * calls its methods by name, forwards activity and permission results, and plays the device and
 * the system for the steps of a JSON file (-Dsteps=..., example/sample.json by default). Prints a
 * line for each callback, event, dialog, page, service, notification, toast and log.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Every printed line in order; step records its size first and returns only what was added
     * after.
     */
    public final List<String> out = new ArrayList<>();
    private Application app;
    private Activity activity;
    private GybNativeModule module;
    /**
     * Set by settle whenever a new request appears; answer reads it, so an answer step needs an
     * earlier request.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * Latest dialog seen by settle; click steps search its buttons.
     */
    private AlertDialog lastDialog;
    /**
     * Toasts already printed; settle prints one line per toast past this count.
     */
    private int toasts;
    /**
     * Compared by identity, so a notification object prints once however many settle passes see
     * it.
     */
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Activities that settle built from for-result intents, with their request codes, kept until
     * they finish and their result is sent to the module.
     */
    private final Map<Activity, Integer> forResult = new IdentityHashMap<>();
    /**
     * One controller per service class: a second start of a running service reuses it and only
     * runs onStartCommand again.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Routes Android log output to standard output alongside the printed lines.
        ShadowLog.stream = System.out;
        start();
        // The file must hold a JSON array of objects; each element is cast and run as a step in
        // order, so a non-object element fails the run.
        for (Object step : JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps", "example/sample.json")))))) {
            step((JSONObject) step);
        }
    }

    public HostExample start() {
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, as a launched host would be.
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        module = new GybNativeModule();
        // Events fired through this instance reach the lambda and print as event, name and data
        // JSON, which tests match on.
        module.setInstance(new UniSDKInstance(activity, (name, data) -> print("event " + name + " " + JSON.toJSONString(data))));
        return this;
    }

    /** Runs one step and returns the lines that it printed. */
    public List<String> step(String json) throws Exception {
        // Single-quoted keys work here, as the tests use them, because fastjson accepts them.
        return step(JSON.parseObject(json));
    }

    public List<String> step(JSONObject step) throws Exception {
        // Index of the first line this step adds, used to slice out its lines at the end.
        int from = out.size();
        print("> " + step.toJSONString());
        // Only the first key found in this order acts; a step with none of them just prints and
        // settles.
        if (step.containsKey("call")) {
            call(step.getString("call"), step.getJSONObject("args"));
        } else if (step.containsKey("grant")) {
            // Grant and deny change the app's permission state directly, without a request or a
            // result to the module.
            shadowOf(app).grantPermissions(permissions(step.getJSONArray("grant")));
        } else if (step.containsKey("deny")) {
            shadowOf(app).denyPermissions(permissions(step.getJSONArray("deny")));
        } else if (step.containsKey("answer")) {
            // Answers the pending request: listed permissions are granted and the rest of the
            // request denied.
            answer(Arrays.asList(permissions(step.getJSONArray("answer"))));
        } else if (step.containsKey("click")) {
            String text = step.getString("click");
            // Exact text match against the latest dialog's non-empty buttons; no match throws
            // rather than passing silently.
            buttons(lastDialog).stream().filter(button -> text.contentEquals(button.getText())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no button " + text)).performClick();
        } else if (step.containsKey("location")) {
            // The array is [longitude, latitude]; the fix is stamped now on both clocks and fed to
            // the GPS provider.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(step.getJSONArray("location").getDoubleValue(0));
            location.setLatitude(step.getJSONArray("location").getDoubleValue(1));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        } else if (step.containsKey("wait")) {
            // Seconds of simulated time, during which due alarms fire.
            waitFor(step.getLongValue("wait") * 1000);
        } else if (step.containsKey("sleep")) {
            // Seconds of real time, for work on plain threads such as the Alipay auth thread,
            // whose posts to the main looper the settle below then runs.
            Thread.sleep(step.getLongValue("sleep") * 1000);
        } else if (step.containsKey("wechat")) {
            wechat(step.getString("wechat"));
        } else if (step.containsKey("vpn")) {
            // Starts AssistantService with the VPN service action as the system would; settle then
            // creates and starts it.
            app.startService(new Intent(VpnService.SERVICE_INTERFACE).setClass(app, AssistantService.class));
        }
        // Runs after every step so the returned lines include all follow-on effects.
        settle();
        // A copy, so later steps adding to out don't change lines a caller holds.
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Whether one of the lines starts so. */
    public static boolean has(List<String> lines, String start) {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    private static String[] permissions(JSONArray names) {
        // Bare names get the android.permission prefix and names with a dot are kept:
        // ACCESS_FINE_LOCATION becomes android.permission.ACCESS_FINE_LOCATION.
        return names.stream().map(n -> n.toString().contains(".") ? n.toString() : "android.permission." + n).toArray(String[]::new);
    }

    private void call(String name, JSONObject args) throws Exception {
        // Picks the first public method with this name that carries @UniJSMethod, inherited ones
        // included; methods without the annotation can't be called.
        for (Method method : GybNativeModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] params = new Object[method.getParameterCount()];
                if (params.length > 0) {
                    // The first parameter gets the step's args, null when the step has none.
                    params[0] = args;
                }
                if (params.length > 1) {
                    // A second parameter gets a callback that prints each value it receives,
                    // tagged with the method name.
                    params[1] = (UniJSCallback) value -> print("callback " + name + ": " + JSON.toJSONString(value));
                }
                // Whatever the method posts to the main looper runs in the settle after the step.
                method.invoke(module, params);
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    /** The user answers the last permission request, granting those listed; the host forwards the result. */
    private void answer(List<String> granted) {
        String[] asked = lastRequest.requestedPermissions;
        // Results start at 0, which is PERMISSION_GRANTED, so only denied entries are set: asking
        // [FINE, BACKGROUND] with FINE granted gives [0, -1].
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // The app's state changes too, so checks made while handling the result see the
            // answer.
            if (granted.contains(asked[i])) {
                shadowOf(app).grantPermissions(asked[i]);
            } else {
                shadowOf(app).denyPermissions(asked[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // the system's permission page is done, so the activity may ask again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Forwards with the request's own code and order, as the host activity would.
        module.onRequestPermissionsResult(lastRequest.requestCode, asked, results);
    }

    private static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        // Positive, negative, then neutral; a button with empty text counts as absent, so only
        // buttons the dialog set are listed and clickable.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                buttons.add(dialog.getButton(which));
            }
        }
        return buttons;
    }

    /**
     * The clock moves on; each alarm that falls due is sent as the alarm service would, since
     * Robolectric drops it once its clock passes the alarm's time.
     */
    private void waitFor(long millis) throws Exception {
        long end = SystemClock.elapsedRealtime() + millis;
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Alarms are taken in time order until the next is past end; cancelling before send keeps
        // peek from finding the same one again, and settling after it lets an alarm set by the
        // handler be seen on the next peek.
        while ((alarm = shadowOf(alarmManager).peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
            alarmManager.cancel(alarm.operation);
            alarm.operation.send();
            settle();
        }
        // The rest of the window idles out: with wait 60 and one alarm 20 s ahead, the loop idles
        // 20 s and fires it, then this idles the last 40 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(end - SystemClock.elapsedRealtime()));
    }

    /** WeChat opens the app: its SDK's intent, carrying a ShowMessageFromWX request with extInfo. */
    private void wechat(String extInfo) {
        // The request holds only extInfo, as the message's messageExt, which WXEntryActivity reads
        // back from there.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = extInfo;
        Bundle bundle = new Bundle();
        // The request's fields become extras of the intent below.
        req.toBundle(bundle);
        String content = "weixin://sendreq";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", 4)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        // Setting up runs WXEntryActivity's onCreate, whose start of the host page shows up as a
        // page line in the next settle.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** Idles the main looper and does what Android would with what the code started, until all is quiet. */
    private void settle() throws Exception {
        // Repeats while a pass started pages, delivered results or started or stopped services;
        // permission requests, dialogs, toasts and notifications only print and don't call for
        // another pass.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Only the most recent request is visible, so of two made in one pass only the later
            // prints and can be answered.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                print("permission request " + request.requestCode + " " + JSON.toJSONString(request.requestedPermissions));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by identity with the one already printed, so each dialog prints once.
            if (dialog != null && dialog != lastDialog) {
                lastDialog = dialog;
                List<String> buttons = new ArrayList<>();
                buttons(dialog).forEach(button -> buttons.add(button.getText().toString()));
                print("dialog \"" + shadowOf(dialog).getTitle() + "\" \"" + shadowOf(dialog).getMessage() + "\" " + buttons);
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                print("toast " + ShadowToast.getTextOfLatestToast());
            }
            Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
            // Intents started for result in this pass, with their codes, matched by identity
            // against the app's started list below.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                requestCodes.put(started.intent, started.requestCode);
            }
            // Every started activity prints as a page, by class name or, for implicit intents, by
            // action.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                print("page " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                        + " data=" + started.getData() + " extras=" + extras(started));
                // Only for-result starts with an explicit component are built and run; others,
                // such as the settings page, just print.
                if (requestCodes.containsKey(started) && started.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    // The built activity runs its own code and is watched until it finishes.
                    forResult.put(Robolectric.buildActivity(type, started).setup().get(), requestCodes.get(started));
                }
            }
            // Iterates a copy because finished entries are removed during the loop.
            for (Activity launched : new ArrayList<>(forResult.keySet())) {
                if (launched.isFinishing()) {
                    int requestCode = forResult.remove(launched);
                    // Result code and intent are those the activity set before finishing; extras
                    // print as {} when it set no intent.
                    Intent data = shadowOf(launched).getResultIntent();
                    print("result " + requestCode + " " + shadowOf(launched).getResultCode() + " " + extras(data));
                    // Delivered like the host's onActivityResult, which may start more work, hence
                    // another pass.
                    module.onActivityResult(requestCode, shadowOf(launched).getResultCode(), data);
                    busy = true;
                }
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
                print("service " + started.getComponent().getShortClassName() + " action=" + started.getAction());
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Intent intent = started;
                // The first start of a class creates the service; each start then runs
                // onStartCommand with the intent, flags 0 and start id 1.
                services.computeIfAbsent(type, t -> Robolectric.buildService(t, intent).create()).withIntent(started).startCommand(0, 1);
            }
            for (Class<? extends Service> type : new ArrayList<>(services.keySet())) {
                // A service that stopped itself is destroyed and dropped, so a later start creates
                // a fresh one.
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    services.remove(type).destroy();
                    print("service stopped " + type.getSimpleName());
                    busy = true;
                }
            }
            // All notifications the manager holds are scanned on each pass; only ones not seen
            // before print, with title and text.
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notifications.add(notification)) {
                    print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
    }

    private static String extras(Intent intent) {
        JSONObject extras = new JSONObject();
        // A null intent or one without extras gives {}; values go in under their keys as fastjson
        // serializes them.
        if (intent != null && intent.getExtras() != null) {
            intent.getExtras().keySet().forEach(key -> extras.put(key, intent.getExtras().get(key)));
        }
        return extras.toJSONString();
    }
}
