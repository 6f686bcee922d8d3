// Stand-in for an on-device translator: it answers each request with one final response, translating
// word by word from a small English to French table and keeping the words it does not know.
package bbgo;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.translation.ITranslationManager;
import android.view.translation.TranslationContext;
import android.view.translation.TranslationManager;
import android.view.translation.TranslationRequest;
import android.view.translation.TranslationResponse;
import android.view.translation.TranslationResponseValue;
import android.view.translation.Translator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

@Implements(value = Translator.class, minSdk = 31)
public class ShadowBbgoTranslator {
  private static final Map<String, String> WORDS = Map.of(
      "hello", "bonjour", "world", "monde", "good", "bon", "morning", "matin",
      "thank", "merci", "cat", "chat", "dog", "chien", "the", "le");
  /** Turns a request's text into the response to call back; null calls back nothing. */
  public static Function<String, TranslationResponse> answer = ShadowBbgoTranslator::translateWords;

  @Implementation
  protected void __constructor__(Context context, TranslationContext translationContext, int sessionId,
      TranslationManager manager, Handler handler, ITranslationManager service) {}

  @Implementation
  protected void translate(TranslationRequest request, CancellationSignal cancellation, Executor executor,
      Consumer<TranslationResponse> callback) {
    TranslationResponse response = answer.apply(request.getTranslationRequestValues().get(0).getText().toString());
    if (response != null) executor.execute(() -> callback.accept(response));
  }

  /** Nothing is held by this translator, so there is nothing to release. */
  @Implementation
  protected void destroy() {}

  @Resetter
  public static void reset() {
    answer = ShadowBbgoTranslator::translateWords;
  }

  public static TranslationResponse translateWords(String text) {
    StringBuilder out = new StringBuilder();
    for (String word : text.split(" ", -1)) {
      if (out.length() > 0) out.append(' ');
      out.append(WORDS.getOrDefault(word.toLowerCase(), word));
    }
    return new TranslationResponse.Builder(TranslationResponse.TRANSLATION_STATUS_SUCCESS)
        .setTranslationResponseValue(0, new TranslationResponseValue.Builder(TranslationResponseValue.STATUS_SUCCESS)
            .setText(out.toString()).build())
        .setFinalResponse(true).build();
  }
}
