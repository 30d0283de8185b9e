// Stand-in for the device's dup(2), which Robolectric's libcore.io.Linux lacks (its native answers null):
// ExifInterface(FileDescriptor) reads through a duplicate of the descriptor, as StorageUtil does for a content URI.
package io.prirolor.dynamic.host

import java.io.FileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Keeps Robolectric's ShadowLinux and adds dup: a new descriptor of the same open file, through /proc/self/fd. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxDup : ShadowLinux() {
    @Implementation
    protected fun dup(fd: FileDescriptor): FileDescriptor {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        return RandomAccessFile("/proc/self/fd/$number", "r").fd
    }
}
