package com.synelor.media;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashSet;
import java.util.Set;

/** Holds the screen on while local transcode or transcription owns the foreground media window. */
final class BbgoMediaAwake {
  // UI-thread-owned references for several concurrent native operations.
  private static final Set<Object> owners = new HashSet<>();
  private static boolean previouslyEnabled;
  private static Activity windowOwner;

  /** Adds or removes [owner] from the shared keep-screen-on state on the UI thread. */
  static void set(Object owner, Activity activity, boolean enabled) {
    // All state below is touched only on the UI thread, so the plain HashSet needs no lock.
    UiThreadUtil.runOnUiThread(
        () -> {
          // A null activity takes the removal path, so that owner is never added.
          if (enabled && activity != null) {
            // The first owner records whether the flag was already set, so the last release can
            // restore it.
            if (owners.isEmpty()) {
              windowOwner = activity;
              previouslyEnabled =
                  (activity.getWindow().getAttributes().flags
                          & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                      != 0;
              activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            owners.add(owner);
          } else {
            owners.remove(owner);
            if (owners.isEmpty() && windowOwner != null) {
              // Leave the flag on if the window had it before any owner.
              if (!previouslyEnabled)
                windowOwner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              windowOwner = null;
            }
          }
        });
  }

  private BbgoMediaAwake() {}
}
