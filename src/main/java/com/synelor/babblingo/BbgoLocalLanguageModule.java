/*
 * Gives JavaScript promise-based access to the Android system dictionary and the on-device
 * translation service. Dictionary calls resolve an ACTION_DEFINE intent and launch it on the main
 * thread. availability, prepareLanguages and translate run on a single background worker and
 * delegate to the nested Api31 helper, which finds an on-device capability matching a source and
 * target language tag. A translation creates a translator asynchronously, sends one text request
 * and races the reply against a 30-second timeout on the main handler. An AtomicBoolean makes sure
 * the promise settles once.
 */
package com.synelor.babblingo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.translation.TranslationCapability;
import android.view.translation.TranslationContext;
import android.view.translation.TranslationManager;
import android.view.translation.TranslationRequest;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponse;
import android.view.translation.TranslationResponseValue;
import android.view.translation.TranslationSpec;
import android.view.translation.Translator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@ReactModule(name = BbgoLocalLanguageModule.NAME)
public class BbgoLocalLanguageModule extends ReactContextBaseJavaModule {
  public static final String NAME = "BbgoLocalLanguage";
  /**
   * A single thread serializes every service lookup. It is also the callback executor handed to
   * the translation service, so translator-created and response callbacks run here too.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler, used to start activities, send the settings PendingIntent and schedule
   * the translation timeout.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  public BbgoLocalLanguageModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void invalidate() {
    // shutdown lets queued tasks finish but accepts no new ones. The main handler is not cleared,
    // so an already posted timeout can still fire.
    worker.shutdown();
  }

  /**
   * Prefers a bare ACTION_DEFINE intent. If nothing resolves it, the same intent object gets MIME
   * type text/plain so that handlers filtering on a data type can match. The empty EXTRA_TEXT is a
   * placeholder that showDictionary overwrites under the same key.
   */
  private Intent dictionaryIntent() {
    Intent direct = new Intent(Intent.ACTION_DEFINE).putExtra(Intent.EXTRA_TEXT, "");
    if (direct.resolveActivity(getReactApplicationContext().getPackageManager()) != null) return direct;
    return direct.setType("text/plain");
  }

  @ReactMethod
  public void dictionaryAvailability(Promise promise) {
    WritableMap result = Arguments.createMap();
    // Only resolves the intent against the application's package manager and launches nothing.
    result.putBoolean("available",
      dictionaryIntent().resolveActivity(getReactApplicationContext().getPackageManager()) != null);
    promise.resolve(result);
  }

  @ReactMethod
  public void showDictionary(String word, Promise promise) {
    // Rejects blank words or words over 200 chars before posting to the main thread. For example,
    // "  " trims to empty and is rejected, while a 200-char word passes.
    if (word.trim().isEmpty() || word.length() > 200) {
      promise.reject("LOCAL_INVALID", "Invalid word"); return;
    }
    // Runs on the main thread because it needs the foreground activity to start the intent. The
    // promise settles inside this posted block.
    main.post(() -> {
      Activity activity = getCurrentActivity();
      Intent intent = dictionaryIntent().putExtra(Intent.EXTRA_TEXT, word);
      if (activity == null) {
        promise.reject("LOCAL_UNAVAILABLE", "No foreground activity"); return;
      }
      // Resolving first means startActivity is not attempted when no installed app handles the
      // intent.
      if (intent.resolveActivity(activity.getPackageManager()) == null) {
        promise.reject("LOCAL_DICTIONARY_UNAVAILABLE",
          "No installed application handles system dictionary lookup"); return;
      }
      try {
        activity.startActivity(intent);
        WritableMap result = Arguments.createMap();
        // Success only means the external app was launched. Any definition is shown by that app
        // and nothing from it comes back here.
        result.putBoolean("hasDefinition", true);
        result.putBoolean("external", true);
        promise.resolve(result);
      } catch (Exception error) {
        promise.reject("LOCAL_DICTIONARY_UNAVAILABLE", "Unable to open system dictionary", error);
      }
    });
  }

  @ReactMethod
  public void availability(String source, String target, Promise promise) {
    worker.execute(() -> {
      try {
        // Below Android 12 the status is "unavailable" without touching Api31. Otherwise it is one
        // of "unavailable", "unsupported", "installed" or "downloadRequired".
        String status = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? "unavailable"
          : Api31.status(getReactApplicationContext(), source, target);
        WritableMap result = Arguments.createMap();
        result.putString("status", status);
        result.putBoolean("silent", true);
        promise.resolve(result);
      } catch (Exception error) {
        promise.reject("LOCAL_UNAVAILABLE", "System translation service is unavailable", error);
      }
    });
  }

  @ReactMethod
  public void prepareLanguages(String source, String target, Promise promise) {
    // Checked before queuing, so older devices are rejected immediately.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      promise.reject("LOCAL_UNAVAILABLE", "Requires Android 12 and an installed system translation service"); return;
    }
    worker.execute(() -> {
      try {
        // A pair already on the device resolves with null and opens nothing.
        if ("installed".equals(Api31.status(getReactApplicationContext(), source, target))) {
          promise.resolve(null);
          return;
        }
        PendingIntent settings = Api31.settings(getReactApplicationContext());
        if (settings == null) {
          promise.reject("LOCAL_SYSTEM_SERVICE_UNAVAILABLE", "Manufacturer does not provide system translation settings");
          return;
        }
        // The PendingIntent is sent from the main thread. Even when it opens, the promise is
        // rejected with LOCAL_SETTINGS_OPENED, so callers must check availability again after the
        // user installs the pair.
        main.post(() -> {
          try {
            settings.send();
            promise.reject("LOCAL_SETTINGS_OPENED",
              "System settings opened; return and refresh after installing the language pair");
          } catch (Exception error) {
            promise.reject("LOCAL_UNAVAILABLE", "Cannot open system language settings", error);
          }
        });
      } catch (Exception error) {
        promise.reject("LOCAL_UNAVAILABLE", "System translation service is unavailable", error);
      }
    });
  }

  @ReactMethod
  public void translate(String text, String source, String target, boolean autoDownload, Promise promise) {
    // Text must be non-blank and at most 10000 chars; for example, a 10001-char string is rejected
    // here.
    if (text.trim().isEmpty() || text.length() > 10000) {
      promise.reject("LOCAL_INVALID", "Invalid text"); return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      promise.reject("LOCAL_UNAVAILABLE", "System translation requires Android 12"); return;
    }
    worker.execute(() -> {
      try {
        // Api31.translate settles the promise itself, often later from a callback. This catch only
        // covers exceptions thrown before that call returns.
        Api31.translate(getReactApplicationContext(), source, target, text, worker, main, promise);
      } catch (Exception error) {
        promise.reject("LOCAL_UNAVAILABLE", "System translation failed", error);
      }
    });
  }

  /**
   * Gathers every use of android.view.translation types. The outer methods call it only after
   * confirming SDK_INT is at least S. Each method fetches the TranslationManager from the context
   * again.
   */
  private static class Api31 {
    static TranslationManager manager(Context context) {
      return context.getSystemService(TranslationManager.class);
    }

    /**
     * Compares the language subtag always, and the script only when both sides name one; the
     * region is ignored. For example, "zh-Hant" matches zh_Hant and plain zh but not zh_Hans, and
     * "en-US" matches en_GB.
     */
    static boolean matches(ULocale locale, String tag) {
      Locale requested = Locale.forLanguageTag(tag);
      return locale.getLanguage().equals(requested.getLanguage())
        && (requested.getScript().isEmpty() || locale.getScript().isEmpty()
          || requested.getScript().equals(locale.getScript()));
    }

    /**
     * Returns the first capability, in the set's iteration order, whose source and target both
     * match and whose state is not STATE_NOT_AVAILABLE. It returns null when there is no manager
     * or no match.
     */
    static TranslationCapability capability(Context context, String source, String target) {
      TranslationManager manager = manager(context);
      if (manager == null) return null;
      Set<TranslationCapability> capabilities = manager.getOnDeviceTranslationCapabilities(
        TranslationSpec.DATA_FORMAT_TEXT, TranslationSpec.DATA_FORMAT_TEXT);
      for (TranslationCapability value : capabilities) {
        if (matches(value.getSourceSpec().getLocale(), source)
          && matches(value.getTargetSpec().getLocale(), target)
          && value.getState() != TranslationCapability.STATE_NOT_AVAILABLE) return value;
      }
      return null;
    }

    static String status(Context context, String source, String target) {
      // No manager gives "unavailable" and a manager with no matching pair gives "unsupported".
      // Any matched state other than STATE_ON_DEVICE counts as "downloadRequired".
      if (manager(context) == null) return "unavailable";
      TranslationCapability value = capability(context, source, target);
      if (value == null) return "unsupported";
      if (value.getState() == TranslationCapability.STATE_ON_DEVICE) return "installed";
      return "downloadRequired";
    }

    static PendingIntent settings(Context context) {
      TranslationManager manager = manager(context);
      // Null here means either no manager or no settings activity from the service;
      // prepareLanguages rejects in both cases.
      return manager == null ? null : manager.getOnDeviceTranslationSettingsActivityIntent();
    }

    static void translate(Context context, String source, String target, String text,
        Executor executor, Handler handler, Promise promise) {
      TranslationManager manager = manager(context);
      TranslationCapability capability = capability(context, source, target);
      if (manager == null || capability == null) {
        promise.reject("LOCAL_SYSTEM_SERVICE_UNAVAILABLE", "System does not provide this translation pair"); return;
      }
      // Only pairs already on the device are translated; this path never starts a download.
      if (capability.getState() != TranslationCapability.STATE_ON_DEVICE) {
        promise.reject("LOCAL_DOWNLOAD_REQUIRED", "Install the language pair in system translation settings first"); return;
      }
      // Settles the promise only once, whichever of result, error or timeout comes first.
      AtomicBoolean settled = new AtomicBoolean(false);
      // A one-element array lets the timeout, the creation callback and the outer catch share the
      // translator once it exists, since captured locals must be effectively final.
      Translator[] translatorRef = new Translator[1];
      // Shared with the translate call so that a timeout can cancel a request already in flight.
      CancellationSignal cancellation = new CancellationSignal();
      // If the timeout wins the race, it cancels the request, destroys any created translator and
      // rejects the promise.
      Runnable timeout = () -> {
        if (settled.compareAndSet(false, true)) {
          cancellation.cancel();
          if (translatorRef[0] != null) translatorRef[0].destroy();
          promise.reject("LOCAL_TIMEOUT", "System translation timed out");
        }
      };
      // 30000 ms is 30 s. Every other path that settles the promise removes this callback first.
      handler.postDelayed(timeout, 30000);
      TranslationContext translationContext = new TranslationContext.Builder(capability.getSourceSpec(), capability.getTargetSpec()).build();
      try {
        // The creation callback runs on the worker executor. Exceptions from the translate call
        // inside it are caught by the inner try, not by this one.
        manager.createOnDeviceTranslator(translationContext, executor, created -> {
          // Stored before the settled check, so a timeout firing between the two still sees it.
          translatorRef[0] = created;
          // A translator that arrives after the timeout is destroyed at once and no request is
          // sent.
          if (settled.get()) { if (created != null) created.destroy(); return; }
          if (created == null) {
            if (settled.compareAndSet(false, true)) {
              handler.removeCallbacks(timeout);
              promise.reject("LOCAL_UNAVAILABLE", "System could not create an on-device translator");
            }
            return;
          }
          // Sends one text value. FLAG_TRANSLATION_RESULT asks for the translated text in the
          // response.
          TranslationRequest request = new TranslationRequest.Builder()
            .setTranslationRequestValues(Collections.singletonList(TranslationRequestValue.forText(text)))
            .setFlags(TranslationRequest.FLAG_TRANSLATION_RESULT).build();
          try {
            created.translate(request, cancellation, executor, response -> {
              // Partial responses are ignored. Only a final response can settle the promise, and
              // only if nothing has settled it before.
              if (!response.isFinalResponse() || !settled.compareAndSet(false, true)) return;
              handler.removeCallbacks(timeout);
              // The translator is destroyed once the final response arrives, whatever its status.
              created.destroy();
              // The response values are keyed by request index, so key 0 is the single text sent.
              // The value may be null, and the following check treats that as failure.
              TranslationResponseValue value = response.getTranslationResponseValues().get(0);
              // Success needs both statuses to be SUCCESS and a non-blank text. A whitespace-only
              // translation, for example, is rejected as LOCAL_TRANSLATION_FAILED.
              if (response.getTranslationStatus() == TranslationResponse.TRANSLATION_STATUS_SUCCESS
                  && value != null && value.getStatusCode() == TranslationResponseValue.STATUS_SUCCESS
                  && value.getText() != null && !value.getText().toString().trim().isEmpty()) {
                promise.resolve(value.getText().toString());
              } else {
                promise.reject("LOCAL_TRANSLATION_FAILED", "System returned no usable translation");
              }
            });
          } catch (Exception error) {
            // The translate call itself threw. If the promise is still unsettled, the timeout is
            // cancelled, the translator is released and the promise is rejected.
            if (settled.compareAndSet(false, true)) {
              handler.removeCallbacks(timeout);
              created.destroy();
              promise.reject("LOCAL_TRANSLATION_FAILED", "System translation failed", error);
            }
          }
        });
      } catch (Exception error) {
        // Reached when createOnDeviceTranslator throws synchronously. The translator reference is
        // checked in case the callback already stored one.
        if (settled.compareAndSet(false, true)) {
          handler.removeCallbacks(timeout);
          if (translatorRef[0] != null) translatorRef[0].destroy();
          promise.reject("LOCAL_TRANSLATION_FAILED", "System translator creation failed", error);
        }
      }
    }
  }
}
