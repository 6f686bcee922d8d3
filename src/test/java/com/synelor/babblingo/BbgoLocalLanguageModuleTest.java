/*
 * Exercises the BbgoLocalLanguage module through Host, reading each call's resolved value or
 * rejection code. Availability, translation and settings results come from the
 * ShadowBbgoTranslationManager and ShadowBbgoTranslator shadows. The tests also set
 * ShadowBbgoTranslator.answer to replace a translator reply. The timeout test steps the main
 * looper by hand while the translator answer blocks on another thread.
 */
package com.synelor.babblingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.translation.TranslationResponse;

import bbgo.ShadowBbgoTranslationManager;
import bbgo.ShadowBbgoTranslator;

import com.facebook.react.bridge.ReadableMap;
import com.synelor.BbgoHostExample.Host;
import com.synelor.BbgoHostExample.HostPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BbgoLocalLanguageModuleTest {
  /**
   * JUnit builds a new instance per test method, so each test gets its own context and modules.
   */
  private final Host host = new Host();

  /**
   * Resolves to a map whose status field is compared, for example "installed" for en to fr.
   */
  private String status(String source, String target) throws Exception {
    return ((ReadableMap) host.run("BbgoLocalLanguage.availability [\"" + source + "\",\"" + target + "\"]").value).getString("status");
  }

  @Test
  public void dictionaryAvailability() throws Exception {
    assertTrue(((ReadableMap) host.run("BbgoLocalLanguage.dictionaryAvailability []").value).getBoolean("available"));
  }

  @Test
  public void showDictionaryStartsTheDictionaryWithTheWord() throws Exception {
    ReadableMap result = (ReadableMap) host.run("BbgoLocalLanguage.showDictionary [\"serendipity\"]").value;
    // Both flags must be true: the word has a definition and it is shown in another app.
    assertTrue(result.getBoolean("hasDefinition") && result.getBoolean("external"));
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals("android.intent.action.DEFINE", started.getAction());
    assertEquals("serendipity", started.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void availability() throws Exception {
    assertEquals("installed", status("en", "fr"));
    assertEquals("downloadRequired", status("en", "de"));
    assertEquals("unsupported", status("en", "ja"));
  }

  @Test
  public void prepareLanguagesResolvesAnInstalledPairAndOpensSettingsForAnother() throws Exception {
    HostPromise installed = host.run("BbgoLocalLanguage.prepareLanguages [\"en\",\"fr\"]");
    // A pair that is already installed resolves once with a null value and no code.
    assertTrue(installed.settles == 1 && installed.code == null && installed.value == null);
    // A pair that needs a download rejects with LOCAL_SETTINGS_OPENED and starts the settings
    // action given by the shadow.
    assertEquals("LOCAL_SETTINGS_OPENED", host.run("BbgoLocalLanguage.prepareLanguages [\"en\",\"de\"]").code);
    assertEquals(ShadowBbgoTranslationManager.SETTINGS_ACTION, shadowOf(host.app).getNextStartedActivity().getAction());
  }

  @Test
  public void translate() throws Exception {
    assertEquals("bonjour monde", host.run("BbgoLocalLanguage.translate [\"hello world\",\"en\",\"fr\",false]").value);
    // The same language source gives three different outcomes depending on the target: a result,
    // LOCAL_DOWNLOAD_REQUIRED, or LOCAL_SYSTEM_SERVICE_UNAVAILABLE.
    assertEquals("LOCAL_DOWNLOAD_REQUIRED", host.run("BbgoLocalLanguage.translate [\"hello\",\"en\",\"de\",false]").code);
    assertEquals("LOCAL_SYSTEM_SERVICE_UNAVAILABLE", host.run("BbgoLocalLanguage.translate [\"hello\",\"en\",\"ja\",false]").code);
  }

  @Test
  public void languagesMatchOnLanguageIgnoringRegionAndOnScriptWhenBothHaveOne() throws Exception {
    // en-GB matches en because the region is ignored. zh-Hant is installed but zh-Hans is not,
    // because both sides carry a script and the scripts differ.
    assertEquals("installed", status("en-GB", "fr"));
    assertEquals("installed", status("zh-Hant", "en"));
    assertEquals("unsupported", status("zh-Hans", "en"));
  }

  @Test
  public void aSilentTranslatorTimesOutAfterThirtySecondsAndALateAnswerIsIgnored() throws Exception {
    CountDownLatch timedOut = new CountDownLatch(1);
    CountDownLatch asked = new CountDownLatch(1);
    // The answer records that the request arrived, then holds the translator's thread until
    // timedOut opens, for at most 10 seconds of real time.
    ShadowBbgoTranslator.answer = text -> {
      asked.countDown();
      try {
        timedOut.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      return ShadowBbgoTranslator.translateWords(text);
    };
    HostPromise promise = host.call("BbgoLocalLanguage.translate [\"hello\",\"en\",\"fr\",false]");
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    // The main looper's clock is driven by hand: after 29 seconds nothing has settled, and the
    // 30th second fires the timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertEquals(0, promise.settles);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("LOCAL_TIMEOUT", promise.code);
    timedOut.countDown();
    // Gives the released answer 200 ms of real time to arrive. settles staying at 1 shows the late
    // answer did not settle the promise a second time.
    Thread.sleep(200);
    assertEquals(1, promise.settles);
  }

  @Test
  public void anUnsuccessfulOrBlankAnswerIsATranslationFailure() throws Exception {
    // A reply with an error status and a reply that is only whitespace both reject with
    // LOCAL_TRANSLATION_FAILED.
    ShadowBbgoTranslator.answer = text -> new TranslationResponse.Builder(TranslationResponse.TRANSLATION_STATUS_UNKNOWN_ERROR)
        .setFinalResponse(true).build();
    assertEquals("LOCAL_TRANSLATION_FAILED", host.run("BbgoLocalLanguage.translate [\"hello\",\"en\",\"fr\",false]").code);
    ShadowBbgoTranslator.answer = text -> ShadowBbgoTranslator.translateWords("   ");
    assertEquals("LOCAL_TRANSLATION_FAILED", host.run("BbgoLocalLanguage.translate [\"hello\",\"en\",\"fr\",false]").code);
  }

  @Test
  public void blankOrOverlongWordsAndTextsAreInvalid() throws Exception {
    // The limits are inclusive. A word of 200 characters is accepted and 201 is refused, and a
    // text of 10 000 characters is accepted and 10 001 is refused. Blank input is refused in both
    // calls.
    assertEquals("LOCAL_INVALID", host.run("BbgoLocalLanguage.showDictionary [\"   \"]").code);
    assertEquals("LOCAL_INVALID", host.run("BbgoLocalLanguage.showDictionary [\"" + "a".repeat(201) + "\"]").code);
    assertEquals(null, host.run("BbgoLocalLanguage.showDictionary [\"" + "a".repeat(200) + "\"]").code);
    assertEquals("LOCAL_INVALID", host.run("BbgoLocalLanguage.translate [\"\",\"en\",\"fr\",false]").code);
    assertEquals("LOCAL_INVALID", host.run("BbgoLocalLanguage.translate [\"" + "a".repeat(10001) + "\",\"en\",\"fr\",false]").code);
    // A run of a single letter comes back unchanged, so the resolved value equals the input.
    assertEquals("a".repeat(10000), host.run("BbgoLocalLanguage.translate [\"" + "a".repeat(10000) + "\",\"en\",\"fr\",false]").value);
  }
}
