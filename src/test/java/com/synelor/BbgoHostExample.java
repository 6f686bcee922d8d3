/*
 * Stands in for the React Native host, both in Robolectric tests and in a run driven by system
 * properties. Host wires one BridgeReactContext to the application and an activity, then builds
 * the modules. It turns text lines such as `Module.method [json]` into reflective calls, passing a
 * HostPromise when the method's last parameter is a Promise. Events emitted through the context's
 * JS module proxy are recorded in Host.events and trigger onEvent. The run test reads the
 * bbgo.import, bbgo.serve, bbgo.calls and bbgo.export properties: it copies files in, optionally
 * serves a directory, makes the calls, waits for their promises, and copies the app's files and
 * cache directories out.
 */
package com.synelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import bbgo.BbgoDevice;
import bbgo.MediaServer;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.model.ReactModuleInfo;
import com.synelor.babblingo.BbgoFileCryptoPackage;
import com.synelor.babblingo.BbgoLocalLanguagePackage;
import com.synelor.media.BbgoLocalMediaPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does React Native's part for the native modules, which can't run here: builds the context, asks the
 * three packages for their modules and makes the JS calls given in -Dbbgo.calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BbgoHostExample {
  /** The host: one React context over the Robolectric application, with the modules it was given. */
  public static final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real activity that has been set up gives the context a current activity on resume, and
     * gives screen() a window whose flags it can read.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each entry is the event name and its payload joined by a space. Emits can arrive from worker
     * threads, so writers synchronize on the list itself.
     */
    public final List<String> events = new ArrayList<>();
    /** Runs on each emitted event, on the thread that emits it. */
    public volatile Runnable onEvent;
    /**
     * Insertion order is kept, so constants print in package order. A module that reports a name
     * already present replaces the earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final BridgeReactContext context = new BridgeReactContext(app) {
      // Always reports an active instance, so module code that checks for one before emitting
      // proceeds without a JavaScript runtime.
      @Override public boolean hasActiveReactInstance() { return true; }

      @SuppressWarnings("unchecked")
      @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Each request builds a new proxy for the asked-for interface. Only a method named emit is
        // acted on: its first two arguments are joined, which lets tests match prefixes such as
        // `BBGoTranscodeProgress {`. The event is added under the list's lock before onEvent runs,
        // so the callback already sees it. Every proxied call, emit or not, returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
          if ("emit".equals(method.getName())) {
            String event = args[0] + " " + args[1];
            synchronized (events) { events.add(event); }
            if (onEvent != null) onEvent.run();
            System.out.println("event " + event);
          }
          return null;
        });
      }
    };

    public Host() {
      BbgoDevice.install(app);
      // Queue threads must exist before modules post work to them. An error on any of them is
      // rethrown as a RuntimeException on that thread.
      context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
        error -> { throw new RuntimeException(error); }));
      // Resuming with the activity makes it the context's current activity, which keep-screen-on
      // calls act on.
      context.onHostResume(activity);
      // The media package hands over its modules directly. The other two packages are asked by
      // name, through their module info lists.
      for (NativeModule module : new BbgoLocalMediaPackage().createNativeModules(context)) modules.put(module.getName(), module);
      for (BaseReactPackage pack : new BaseReactPackage[] {new BbgoLocalLanguagePackage(), new BbgoFileCryptoPackage()})
        for (ReactModuleInfo info : pack.getReactModuleInfoProvider().getReactModuleInfos().values())
          modules.put(info.name(), pack.getModule(info.name(), context));
    }

    /** Makes one JS call: `Module.method [json args]`, or a lifecycle word. Returns its promise, if any. */
    public HostPromise call(String line) throws Exception {
      // Lifecycle words drive the context's host callbacks directly and return null, so run() only
      // idles the main looper afterwards.
      switch (line) {
        case "pause": context.onHostPause(); return null;
        case "resume": context.onHostResume(activity); return null;
        case "destroy": context.onHostDestroy(); return null;
      }
      // For example `BbgoLocalLanguage.translate ["hi","en","fr",false]` gives the name
      // `BbgoLocalLanguage.translate` and a four-element array. With no space the argument list is
      // `[]`. The name must contain a dot and name a registered module, or the lookups below
      // throw.
      int space = line.indexOf(' ');
      String name = space < 0 ? line : line.substring(0, space);
      JSONArray json = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
      NativeModule module = modules.get(name.substring(0, name.indexOf('.')));
      // getMethods includes inherited public methods. The first method whose name matches and
      // whose arity equals the JSON count plus one for a trailing Promise is used. The translate
      // example above therefore needs five parameters.
      for (Method method : module.getClass().getMethods()) {
        Class<?>[] types = method.getParameterTypes();
        boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
        if (!method.getName().equals(name.substring(name.indexOf('.') + 1))
            || types.length != json.length() + (promised ? 1 : 0)) continue;
        Object[] args = new Object[types.length];
        for (int i = 0; i < json.length(); i++) args[i] = convert(json.get(i), types[i]);
        // The promise is labelled with the whole line, so printed settlements show which call they
        // answer.
        HostPromise promise = promised ? new HostPromise(line) : null;
        if (promised) args[types.length - 1] = promise;
        // invoke returns as soon as the method does. Methods that hand work to other threads
        // settle the promise later.
        method.invoke(module, args);
        return promise;
      }
      throw new IllegalArgumentException("No such method: " + line);
    }

    /** Makes the call and waits for its promise. */
    public HostPromise run(String line) throws Exception {
      // With no promise there is nothing to wait on, so one idle pass runs whatever the call
      // posted to the main thread.
      HostPromise promise = call(line);
      if (promise != null) await(promise);
      else shadowOf(Looper.getMainLooper()).idle();
      return promise;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
      // JSON integers arrive as Integer, so a double parameter needs the widening. For example, 1
      // in a prepareRange call becomes 1.0.
      if (type == double.class) return ((Number) value).doubleValue();
      // Each map entry is read with getString and stored with putString, so the module receives
      // string values, as in header maps like {"Authorization":"Bearer t"}.
      if (type == ReadableMap.class) {
        JavaOnlyMap map = new JavaOnlyMap();
        JSONObject object = (JSONObject) value;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
          String key = keys.next();
          map.putString(key, object.getString(key));
        }
        return map;
      }
      // Strings and booleans pass through unchanged. A Boolean fills a boolean parameter by
      // unboxing during invoke.
      return value;
    }

    /** Lets the main looper run, its clock in step with real time, until the promise settles or a minute passes. */
    public void await(HostPromise promise) throws InterruptedException {
      // Each pass sleeps about 5 ms of real time, then advances the paused main looper by the real
      // time elapsed. Delayed main-thread tasks therefore fire roughly when they would on a device
      // while worker threads make progress. After 60 000 ms it simply returns, leaving settles at
      // 0 for the caller to check. The final idle runs anything posted at the moment of settling.
      long start = System.currentTimeMillis();
      long last = start;
      while (promise.settles == 0 && System.currentTimeMillis() - start < 60_000) {
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        last = now;
      }
      shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the device shows: the activities started since the last look, and the keep-screen-on flag. */
    public String screen() {
      StringBuilder text = new StringBuilder();
      // getNextStartedActivity consumes what it returns, so each started activity is reported
      // once.
      for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
        text.append("started ").append(intent.getAction()).append(' ')
          .append(intent.getExtras() == null ? "{}" : intent.getExtras().toString()).append('\n');
      boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
      return text.append("keepScreenOn ").append(on).toString();
    }
  }

  /** The JS side of a promise: prints how it settled. */
  public static final class HostPromise implements Promise {
    public final String call;
    /**
     * These fields are written on whatever thread settles the promise and read by the test thread,
     * hence volatile.
     */
    public volatile Object value;
    public volatile String code;
    /**
     * Counts settle calls rather than holding a flag, so a test can assert exactly one with
     * settles == 1.
     */
    public volatile int settles;

    HostPromise(String call) { this.call = call; }

    @Override public void resolve(Object result) {
      value = result;
      settles++;
      System.out.println(call + " -> resolved " + result);
    }

    /**
     * Every other reject overload funnels into this one. Overloads without a code use
     * EUNSPECIFIED.
     */
    @Override public void reject(String code, String message, Throwable error, WritableMap data) {
      this.code = code;
      settles++;
      System.out.println(call + " -> rejected " + code + " " + message + (error == null ? "" : " (" + error + ")"));
    }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable error) { reject(code, error.getMessage(), error, null); }
    @Override public void reject(String code, String message, Throwable error) { reject(code, message, error, null); }
    @Override public void reject(Throwable error) { reject("EUNSPECIFIED", error.getMessage(), error, null); }
    @Override public void reject(Throwable error, WritableMap data) { reject("EUNSPECIFIED", error.getMessage(), error, data); }
    @Override public void reject(String code, WritableMap data) { reject(code, null, null, data); }
    @Override public void reject(String code, Throwable error, WritableMap data) { reject(code, error.getMessage(), error, data); }
    @Override public void reject(String code, String message, WritableMap data) { reject(code, message, null, data); }
    @Override public void reject(String message) { reject("EUNSPECIFIED", message, null, null); }
  }

  @Test
  public void run() throws Exception {
    Host host = new Host();
    File files = host.app.getFilesDir();
    File cache = host.app.getCacheDir();
    // bbgo.import is a comma-separated list of paths. Each is copied into the files directory
    // under its own file name, replacing any file already there. Empty entries, including the
    // empty default, are skipped.
    for (String name : System.getProperty("bbgo.import", "").split(","))
      if (!name.isEmpty()) Files.copy(Path.of(name), files.toPath().resolve(Path.of(name).getFileName()), StandardCopyOption.REPLACE_EXISTING);
    String serve = System.getProperty("bbgo.serve");
    // The server's url later replaces ${server} in calls. Without bbgo.serve the placeholder
    // becomes empty.
    MediaServer server = serve == null ? null : MediaServer.start(new File(serve));
    for (Map.Entry<String, NativeModule> module : host.modules.entrySet())
      System.out.println("module " + module.getKey() + " constants " + ((BaseJavaModule) module.getValue()).getConstants());
    List<HostPromise> pending = new ArrayList<>();
    // Calls are separated by semicolons, and the ${files}, ${cache} and ${server} placeholders
    // become real paths. A leading & makes the call without waiting, after one idle pass: for
    // example `&BBGoLocalTranscode.convert [...]; pause` starts a convert and then pauses the host
    // while it runs. Promises from both kinds are awaited again, in order, after the last call.
    for (String call : System.getProperty("bbgo.calls", "").split(";")) {
      call = call.trim().replace("${files}", files.getPath()).replace("${cache}", cache.getPath())
        .replace("${server}", server == null ? "" : server.url);
      if (call.isEmpty()) continue;
      boolean wait = !call.startsWith("&");
      HostPromise promise = wait ? host.run(call) : host.call(call.substring(1).trim());
      if (!wait) shadowOf(Looper.getMainLooper()).idle();
      if (promise != null) pending.add(promise);
      // The screen is printed after every call, so started activities and the keep-screen-on flag
      // can be followed step by step.
      System.out.println(host.screen());
    }
    for (HostPromise promise : pending) host.await(promise);
    if (server != null) server.stop();
    String export = System.getProperty("bbgo.export");
    // Each directory is copied to a subdirectory of bbgo.export named after it. Files.walk lists a
    // directory before its entries, so targets are created before files are copied into them. The
    // root relativizes to an empty path, so its target is that subdirectory itself.
    if (export != null)
      for (File dir : new File[] {files, cache})
        try (var walk = Files.walk(dir.toPath())) {
          for (Path path : (Iterable<Path>) walk::iterator) {
            Path target = Path.of(export, dir.getName()).resolve(dir.toPath().relativize(path).toString());
            if (Files.isDirectory(path)) Files.createDirectories(target);
            else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
  }
}
