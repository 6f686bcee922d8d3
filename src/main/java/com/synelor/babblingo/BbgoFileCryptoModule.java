/*
 * Exposes a React Native native module to JavaScript under the name BbgoFileCrypto. getName
 * returns the same NAME constant that the @ReactModule annotation declares, and the class declares
 * no methods of its own.
 */
package com.synelor.babblingo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = BbgoFileCryptoModule.NAME)
public class BbgoFileCryptoModule extends ReactContextBaseJavaModule {
  public static final String NAME = "BbgoFileCrypto";

  public BbgoFileCryptoModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
