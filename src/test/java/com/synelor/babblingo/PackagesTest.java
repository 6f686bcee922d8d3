/*
 * Checks each package's module list and factory: one info entry under the module's name with its
 * class, getModule building that class for the name, and null for any other name.
 */
package com.synelor.babblingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.BaseReactPackage;
import com.synelor.BbgoHostExample.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
  private final Host host = new Host();

  @Test
  public void eachPackageListsItsModuleAndGivesItOnlyForItsName() {
    assertModule(new BbgoFileCryptoPackage(), "BbgoFileCrypto", BbgoFileCryptoModule.class);
    assertModule(new BbgoLocalLanguagePackage(), "BbgoLocalLanguage", BbgoLocalLanguageModule.class);
  }

  private void assertModule(BaseReactPackage pack, String name, Class<?> type) {
    assertEquals(Set.of(name), pack.getReactModuleInfoProvider().getReactModuleInfos().keySet());
    assertEquals(type.getName(), pack.getReactModuleInfoProvider().getReactModuleInfos().get(name).className());
    // Both getModule calls must return the named class, and the instance's getName must agree with
    // the key it was asked for.
    assertEquals(type, pack.getModule(name, host.context).getClass());
    assertEquals(name, pack.getModule(name, host.context).getName());
    assertNull(pack.getModule("BbgoOther", host.context));
  }
}
