/*
 * Registers a React Native package for the module named by BbgoLocalLanguageModule.NAME. getModule
 * builds a new instance only for that name. getReactModuleInfoProvider derives the registry entry
 * from the class's @ReactModule annotation, so the name and flags there control how the module is
 * listed.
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

public class BbgoLocalLanguagePackage extends BaseReactPackage implements ReactPackage {
  @Override public NativeModule getModule(String name, ReactApplicationContext context) {
    // Any other requested name returns null, so this package supplies only the local-language
    // module.
    return BbgoLocalLanguageModule.NAME.equals(name) ? new BbgoLocalLanguageModule(context) : null;
  }

  @Override public ReactModuleInfoProvider getReactModuleInfoProvider() {
    Map<String, ReactModuleInfo> infoMap = new HashMap<>();
    Class<?> moduleClass = BbgoLocalLanguageModule.class;
    // Throws NullPointerException immediately if the annotation is missing, instead of registering
    // info built from null.
    ReactModule annotation = Objects.requireNonNull(moduleClass.getAnnotation(ReactModule.class));
    infoMap.put(annotation.name(), new ReactModuleInfo(annotation.name(), moduleClass.getName(),
      annotation.canOverrideExistingModule(), annotation.needsEagerInit(),
      annotation.isCxxModule(), false));
    // The provider returns the same map instance every time it is called.
    return () -> infoMap;
  }
}
