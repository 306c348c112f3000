/*
 * An immutable value that holds a release's version text, its numeric build and its SHA-256 hex,
 * with equals, hashCode and toString covering all three fields. fetchLatestRelease lower-cases the
 * hash before building it, so two values with the same hash compare equal only when the cases
 * match.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import util.CommonCalls;

public final class ReleaseInfo {
    public final int build;
    public final String sha256;
    public final String version;

    public ReleaseInfo(String version, int build, String sha256) {
        this.version = version;
        this.build = build;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object obj) {
        // The identity check comes first; after it, fields are compared in order and the first
        // mismatch returns false.
        if (this != obj) {
            if (!(obj instanceof ReleaseInfo)) {
                return false;
            }
            ReleaseInfo releaseInfo = (ReleaseInfo) obj;
            if (!Intrinsics.areEqual(this.version, releaseInfo.version)) {
                return false;
            }
            if (this.build != releaseInfo.build) {
                return false;
            }
            return Intrinsics.areEqual(this.sha256, releaseInfo.sha256);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier combination, (version * 31 + build) * 31 + sha256, so values
        // that are equal by equals hash alike.
        return this.sha256.hashCode() + ((Integer.hashCode(this.build) + (this.version.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Release(version=");
        sb.append(this.version);
        sb.append(", build=");
        sb.append(this.build);
        sb.append(", sha256=");
        return CommonCalls.appendAndBuild(sb, this.sha256, ")");
    }
}
