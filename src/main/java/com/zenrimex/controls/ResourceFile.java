/*
 * Holds the metadata of a layout resource keyed by its sha1, and carries it between Android
 * components as a Parcelable. Equality and hash code both use sha1 alone, so copies with different
 * metadata but the same sha1 collapse into one entry in sets and maps. Seven strings travel
 * through the parcel in a fixed order that the private constructor reads back. Opacity, scale and
 * syncState are not written, so an unparcelled copy has 1.0, 1.0 and Local. getCachedFile resolves
 * the sha1 to a stored file through LayoutStore.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.joystick.LayoutStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

import kotlin.text.StringsKt;

public final class ResourceFile implements Parcelable {
    /**
     * Android uses this creator to rebuild instances from a parcel and to allocate typed arrays of
     * them.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator(null);
    private String author;
    private String description;
    private String platform;
    private float opacity;
    private float scale;
    /**
     * The identity of the resource: it drives equals, hashCode, the cache lookup and the web
     * check.
     */
    private String sha1;
    /**
     * May be null; neither constructor rejects null here, and a null round-trips through the
     * parcel as null.
     */
    private String remoteId;
    private String signature;
    private SyncState syncState;
    private String version;

    /**
     * Defaults are set first so that any field the parcel does not carry keeps a defined value.
     */
    private ResourceFile(Parcel parcel) {
        this.platform = "unspecified";
        this.version = "";
        this.author = "";
        this.description = "";
        this.signature = "";
        this.opacity = 1.0f;
        this.scale = 1.0f;
        this.syncState = SyncState.Local;
        // The read order must match writeToParcel exactly: remoteId, platform, version, author,
        // description, signature, sha1.
        this.remoteId = parcel.readString();
        String readPlatform = parcel.readString();
        // A null string read from the parcel falls back to the same default the other constructor
        // uses; remoteId is the only field left nullable.
        this.platform = readPlatform == null ? "unspecified" : readPlatform;
        String readVersion = parcel.readString();
        this.version = readVersion == null ? "" : readVersion;
        String readAuthor = parcel.readString();
        this.author = readAuthor == null ? "" : readAuthor;
        String readDescription = parcel.readString();
        this.description = readDescription == null ? "" : readDescription;
        String readSignature = parcel.readString();
        this.signature = readSignature == null ? "" : readSignature;
        String readSha1 = parcel.readString();
        this.sha1 = readSha1 == null ? "" : readSha1;
    }

    public ResourceFile(Parcel parcel, DefaultConstructorMarker defaultConstructorMarker) {
        this(parcel);
    }

    /**
     * sha1 must be non-null, while remoteId may be null; every other field starts at its default.
     */
    public ResourceFile(String sha1, String remoteId) {

        Intrinsics.checkNotNullParameter(sha1, "sha1");
        this.platform = "unspecified";
        this.version = "";
        this.author = "";
        this.description = "";
        this.signature = "";
        this.opacity = 1.0f;
        this.scale = 1.0f;
        this.syncState = SyncState.Local;
        this.sha1 = sha1;
        this.remoteId = remoteId;
    }

    public int describeContents() {
        return 0;
    }

    public final String getAuthor() {
        return this.author;
    }

    /**
     * Returns the first file LayoutStore finds for this sha1, or null when it finds none.
     */
    public final File getCachedFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<File> files = LayoutStore.INSTANCE.findLayoutFiles(context, this.sha1);
        if (!files.isEmpty()) {
            return files.get(0);
        }
        return null;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final float getScale() {
        return this.scale;
    }

    public final String getSha1() {
        return this.sha1;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final SyncState getSyncState() {
        return this.syncState;
    }

    public final String getVersion() {
        return this.version;
    }

    // resources whose id ends with 'w' are web resources
    public final boolean isWebResource() {
        // StringsKt.last throws on an empty string, so this needs a non-empty sha1.
        return StringsKt.last(this.sha1) == 'w';
    }

    public final void setAuthor(String author) {
        Intrinsics.checkNotNullParameter(author, "<set-?>");
        this.author = author;
    }

    public final void setDescription(String description) {
        Intrinsics.checkNotNullParameter(description, "<set-?>");
        this.description = description;
    }

    public final void setHidden(boolean hidden) {
    }

    public final void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public final void setPlatform(String platform) {
        Intrinsics.checkNotNullParameter(platform, "<set-?>");
        this.platform = platform;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setSignature(String signature) {
        Intrinsics.checkNotNullParameter(signature, "<set-?>");
        this.signature = signature;
    }

    public final void setSyncState(SyncState syncState) {
        Intrinsics.checkNotNullParameter(syncState, "<set-?>");
        this.syncState = syncState;
    }

    public final void setVersion(String version) {
        Intrinsics.checkNotNullParameter(version, "<set-?>");
        this.version = version;
    }

    public String toString() {
        // Appends sha1 and platform to the default Object text, so two equal instances still print
        // different identity hashes.
        return super.toString() + ", " + this.sha1 + "," + this.platform;
    }

    /**
     * Any new parcelled field must be written here and read in the private constructor at the same
     * position, or every later field shifts.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.remoteId);
        parcel.writeString(this.platform);
        parcel.writeString(this.version);
        parcel.writeString(this.author);
        parcel.writeString(this.description);
        parcel.writeString(this.signature);
        parcel.writeString(this.sha1);
    }

    /**
     * New instances start as Local, and an unparcelled copy is always reset to Local.
     */
    public enum SyncState {
        Local,
        Cloud,
        Synced,
        BuildIn,
        Uploading,
        Downloading,
        Removing
    }

    public static final class ParcelCreator implements Parcelable.Creator<ResourceFile> {
        private ParcelCreator() {
        }

        public ParcelCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public ResourceFile createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ResourceFile(parcel, null);
        }

        public ResourceFile[] newArray(int size) {
            // The slots start as null; createFromParcel fills them.
            return new ResourceFile[size];
        }
    }

    public boolean equals(Object obj) {
        ResourceFile resourceFile = obj instanceof ResourceFile ? (ResourceFile) obj : null;
        // The 0/1 expression is only a null check: null or any object that is not a ResourceFile
        // gives false.
        if ((resourceFile == null ? 0 : 1) == 0) {
            return false;
        }
        // Only sha1 is compared, so two resources with the same sha1 but different platforms or
        // versions are equal.
        return Intrinsics.areEqual(((ResourceFile) obj).getSha1(), getSha1());
    }

    /**
     * Hashes sha1 only, so that resources that are equal by sha1 share a hash code.
     */
    public int hashCode() {
        return this.sha1.hashCode();
    }
}
