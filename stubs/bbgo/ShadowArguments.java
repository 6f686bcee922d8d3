// Stand-in for React Native's native bridge: Arguments.createMap() builds a WritableNativeMap backed by
// React Native's JNI library, which can't load off Android. This shadow hands out a JavaOnlyMap instead.
package bbgo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
