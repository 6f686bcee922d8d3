// Stand-in for the device's rename(2): under Robolectric, Os.rename reaches libcore.io.Linux.rename,
// whose native body does nothing. This one renames on this machine's file system, replacing the
// destination in one step.
package bbgo;

import android.system.ErrnoException;
import android.system.OsConstants;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@Implements(value = Linux.class, isInAndroidSdk = false, minSdk = 26)
public class ShadowBbgoLinux extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException error) {
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
