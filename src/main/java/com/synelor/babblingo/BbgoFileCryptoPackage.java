/*
 * Registers a React Native package that builds the native module named by
 * BbgoFileCryptoModule.NAME when asked for it. It also describes that module to the module
 * registry using the class's @ReactModule annotation. getModule creates a new instance on each
 * matching call.
 */
package com.synelor.babblingo;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BbgoFileCryptoPackage extends BaseReactPackage implements ReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext context) {
    // Any other name returns null, so this package supplies only this one module.
    return BbgoFileCryptoModule.NAME.equals(name) ? new BbgoFileCryptoModule(context) : null;
  }
  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    Map<String, ReactModuleInfo> infoMap = new HashMap<>();
    Class<?> type = BbgoFileCryptoModule.class;
    // requireNonNull throws NullPointerException at once if the module class lacks the annotation,
    // instead of building module info from null.
    ReactModule annotation = Objects.requireNonNull(type.getAnnotation(ReactModule.class));
    infoMap.put(annotation.name(), new ReactModuleInfo(
      annotation.name(), type.getName(), annotation.canOverrideExistingModule(),
      annotation.needsEagerInit(), annotation.isCxxModule(), false));
    // The map is built on each call, and the returned provider hands back that same map every time
    // it is asked.
    return () -> infoMap;
  }
}
