// Host part Robolectric lacks: libcore's dup(), which Robolectric leaves returning null. ExifInterface(FileDescriptor)
// reads through the duplicate (StorageUtil.readExif), so the same descriptor stands in for it. Everything else is
// Robolectric's own ShadowLinux.
package io.prirolor.dynamic.host

import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxDup : ShadowLinux() {
    @Implementation
    fun dup(fd: FileDescriptor): FileDescriptor = fd
}
