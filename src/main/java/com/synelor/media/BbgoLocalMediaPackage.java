package com.synelor.media;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Registers private local-media modules without adding public React Native views. */
public final class BbgoLocalMediaPackage implements ReactPackage {
  /** Starts the one-time temporary-file cleanup and creates the local media modules. */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    // Guarded internally, so rebuilding the package on reload does not repeat the cleanup.
    BbgoMediaNative.cleanupAfterProcessRestart(context);
    return Arrays.asList(
        new BbgoTranscriptionModule(context),
        new BBGoLocalTranscodeModule(context));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    // Only modules are registered; no views.
    return Collections.emptyList();
  }
}
