/*
 * Immutable description of one server, made of a region code, a display title and a URL. Equality
 * and hashing cover all three fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ServerInfo {
    public final String region;
    public final String title;
    public final String url;

    public ServerInfo(String region, String title, String url) {
        this.region = region;
        this.title = title;
        this.url = url;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerInfo)) {
            return false;
        }
        ServerInfo that = (ServerInfo) other;
        if (!Intrinsics.areEqual(this.region, that.region)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, that.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // ((region·31) + title)·31 + url over the same three fields equals compares, so equal
        // instances always hash alike.
        return this.url.hashCode() + (this.title.hashCode() + this.region.hashCode() * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Server(region=" + this.region + ", title=" + this.title + ", url=" + this.url + ")";
    }
}
