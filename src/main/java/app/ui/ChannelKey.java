/*
 * Holds a link id, which must be non-null, and its key bytes, stored as passed without copying.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelKey {
    public final String id;

    public final byte[] keyBytes;

    public ChannelKey(String id, byte[] keyBytes) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.keyBytes = keyBytes;
    }
}
