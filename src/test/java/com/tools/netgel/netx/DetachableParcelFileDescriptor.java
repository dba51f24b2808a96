/*
 * Takes the descriptor number out of the JDK FileDescriptor that the shadow holds, and disarms
 * everything that would close it later. From then on, the caller is the only owner of that number.
 */
package com.tools.netgel.netx;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ParcelFileDescriptor lacks detachFd (it needs Android's libcore), which the LAN scan
 * calls; this shadow, registered for every run in robolectric.properties, hands the descriptor to the
 * native neighbour-table writer, which then owns and closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableParcelFileDescriptor extends ShadowParcelFileDescriptor
{
    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd()
    {
        // Read before the field below is cleared, because afterwards getFd would no longer give
        // this number.
        int fd = getFd();
        // The JDK closes a descriptor's number again when it is collected unless its cleanup is
        // dropped, which would close whatever file has reused that number by then.
        ReflectionHelpers.callInstanceMethod(getFileDescriptor(), "unregisterCleanup");
        // Setting -1 makes the FileDescriptor invalid, so a later close on it leaves the number
        // alone.
        ReflectionHelpers.setField(getFileDescriptor(), "fd", -1);
        // Closing the CloseGuard stops Android from reporting a leaked descriptor when this
        // ParcelFileDescriptor is collected without being closed.
        ReflectionHelpers.<android.util.CloseGuard>getField(real, "mGuard").close();
        return fd;
    }
}
