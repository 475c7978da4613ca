/*
 * Describes one group of cleanable files for a package: its label, package name, paths, size and
 * bit flags. It can be passed between processes as a Parcelable or placed in a Bundle as a
 * Serializable. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so the two methods must change together.
 */
package cn.garrerex.sdclean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CanCleanEntity implements Parcelable, Serializable {
    public static final Creator<CanCleanEntity> CREATOR = new Creator<CanCleanEntity>() {
        public CanCleanEntity createFromParcel(Parcel in) {
            return new CanCleanEntity(in);
        }

        public CanCleanEntity[] newArray(int size) {
            return new CanCleanEntity[size];
        }
    };
    public String[] cacheDirs;
    public boolean cleanable = false;
    public int count;
    public int flags = 0;
    public boolean remoted = false;
    public String label;
    public String packageName;
    public String[] filePaths;
    public long size = -1;
    public int type = 0;
    public boolean userData = false;

    public CanCleanEntity() {
    }

    public CanCleanEntity(String label, String packageName, String[] filePaths, boolean cleanable, boolean userData, int type) {
        this.label = label;
        this.packageName = packageName;
        this.filePaths = filePaths;
        this.cleanable = cleanable;
        this.userData = userData;
        this.type = type;
    }

    /**
     * True only when every bit in flag is set. With flags 0b0110, flag 0b0010 gives true and flag
     * 0b1010 gives false. A flag of 0 always gives true.
     */
    public static boolean hasFlag(CanCleanEntity e, int flag) {
        return (e.flags & flag) == flag;
    }

    private CanCleanEntity(Parcel source) {
        this.label = source.readString();
        this.packageName = source.readString();
        int cacheDirsSize = source.readInt();
        // A stored count of 0 leaves the array null, so an empty array that was written out comes
        // back as null.
        if (cacheDirsSize > 0) {
            this.cacheDirs = new String[cacheDirsSize];
            // writeStringArray also stores its own length, and readStringArray checks it against
            // this array, which is why the array is sized from the count written just before it.
            source.readStringArray(this.cacheDirs);
        }
        int filePathsSize = source.readInt();
        if (filePathsSize > 0) {
            this.filePaths = new String[filePathsSize];
            source.readStringArray(this.filePaths);
        }
        this.count = source.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        this.cleanable = source.readInt() == 1;
        this.userData = source.readInt() == 1;
        this.type = source.readInt();
        this.remoted = source.readInt() == 1;
        this.flags = source.readInt();
        this.size = source.readLong();
    }

    public int describeContents() {
        return 8;
    }

    /**
     * The flags argument holds the Parcel write flags and is unrelated to this.flags, which is
     * written further down.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.packageName);
        if (this.cacheDirs == null || this.cacheDirs.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.cacheDirs.length);
            dest.writeStringArray(this.cacheDirs);
        }
        if (this.filePaths == null || this.filePaths.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.filePaths.length);
            dest.writeStringArray(this.filePaths);
        }
        dest.writeInt(this.count);
        dest.writeInt(this.cleanable ? 1 : 0);
        dest.writeInt(this.userData ? 1 : 0);
        dest.writeInt(this.type);
        dest.writeInt(this.remoted ? 1 : 0);
        dest.writeInt(this.flags);
        dest.writeLong(this.size);
    }
}
