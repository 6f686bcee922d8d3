// Stand-in for the parts of a phone that Robolectric leaves empty: free space on the app's storage
// (StatFs), an installed dictionary app that handles android.intent.action.DEFINE, and the on-device
// translation service's language packs. The example and the tests install it on every new application.
package bbgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.ULocale;
import android.view.translation.TranslationCapability;
import android.view.translation.TranslationManager;
import android.view.translation.TranslationSpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Set;

public final class BbgoDevice {
  /** The dictionary app's activity, which DEFINE intents resolve to. */
  public static final class DictionaryActivity extends Activity {}

  public static void install(Application app) {
    freeSpace(app, 8L << 30);
    ComponentName dictionary = new ComponentName(app, DictionaryActivity.class);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(dictionary);
    IntentFilter filter = new IntentFilter("android.intent.action.DEFINE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(dictionary, filter);
    ShadowBbgoTranslationManager translation = Shadow.extract(app.getSystemService(TranslationManager.class));
    int text = TranslationSpec.DATA_FORMAT_TEXT;
    translation.setOnDeviceTranslationCapabilities(text, text, Set.of(
        pair(TranslationCapability.STATE_ON_DEVICE, "en", "fr"),
        pair(TranslationCapability.STATE_AVAILABLE_TO_DOWNLOAD, "en", "de"),
        pair(TranslationCapability.STATE_ON_DEVICE, "zh_Hant", "en")));
  }

  /** Sets the free space that StatFs reports for the app's files and cache directories. */
  public static void freeSpace(Application app, long bytes) {
    int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
    for (File dir : new File[] {app.getFilesDir(), app.getCacheDir()}) ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
  }

  private static TranslationCapability pair(int state, String source, String target) {
    int text = TranslationSpec.DATA_FORMAT_TEXT;
    return new TranslationCapability(state, new TranslationSpec(new ULocale(source), text),
        new TranslationSpec(new ULocale(target), text), true, 0);
  }

  private BbgoDevice() {}
}
