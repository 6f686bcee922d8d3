// Stand-in for the device's on-device translation service: beside the capabilities that Robolectric's
// shadow holds, it creates translators (see ShadowBbgoTranslator) and gives the settings activity's intent.
package bbgo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.translation.ITranslationManager;
import android.view.translation.TranslationContext;
import android.view.translation.TranslationManager;
import android.view.translation.Translator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTranslationManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Builds translators directly, with session id 0 and null manager, handler and service, and
 * returns a settings PendingIntent for a fixed action, where Android asks the system translation
 * service for both.
 */
@Implements(value = TranslationManager.class, minSdk = 31)
public class ShadowBbgoTranslationManager extends ShadowTranslationManager {
  /** The action of the settings activity that this stand-in opens. */
  public static final String SETTINGS_ACTION = "android.settings.TRANSLATION_SETTINGS";

  @Implementation
  protected void createOnDeviceTranslator(TranslationContext context, Executor executor, Consumer<Translator> callback) {
    Translator translator = Shadow.newInstance(Translator.class,
        new Class<?>[] {Context.class, TranslationContext.class, int.class, TranslationManager.class, Handler.class, ITranslationManager.class},
        new Object[] {RuntimeEnvironment.getApplication(), context, 0, null, null, null});
    executor.execute(() -> callback.accept(translator));
  }

  @Implementation
  protected PendingIntent getOnDeviceTranslationSettingsActivityIntent() {
    return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
        new Intent(SETTINGS_ACTION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
  }
}
