/*
 * Holds a snapshot of the server's state and moves it across Android Parcels. The snapshot covers
 * the current item's name, path and MD5, its progress and duration, volume, brightness, visual
 * mode, play status and storage count. writeToParcel and the CREATOR's readFromParcel handle the
 * fields in one shared order that differs from the declaration order. equals and hashCode both
 * cover all ten fields.
 */
package com.calnefen.controler.remote.management;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerInfo implements Parcelable {
    public String name,
            path,
            MD5;
    public long   progress,
            duration;
    public int    volumn,
            bright;
    public int    visualMode;
    public int    playStatus;

    public int    storageCount;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(progress);
        dest.writeLong(duration);
        dest.writeInt(volumn);
        dest.writeInt(bright);
        dest.writeInt(visualMode);
        dest.writeInt(playStatus);
        dest.writeInt(storageCount);
        // MD5 is written last although it is declared third, and readFromParcel has to read it
        // last as well.
        dest.writeString(MD5);
    }

    /**
     * Rebuilds an instance by reading each field in exactly the sequence writeToParcel wrote it.
     * If one field were out of step, every value after it would land in the wrong field.
     */
    public static final Parcelable.Creator<ServerInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public ServerInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public ServerInfo[] newArray(int i) {
            return createArray(i);
        }

        // The sequence is two strings, two longs, five ints and then MD5, mirroring writeToParcel.
        public ServerInfo readFromParcel(Parcel source) {
            ServerInfo info = new ServerInfo();
            info.name = source.readString();
            info.path = source.readString();
            info.progress = source.readLong();
            info.duration = source.readLong();
            info.volumn = source.readInt();
            info.bright = source.readInt();
            info.visualMode = source.readInt();
            info.playStatus = source.readInt();
            info.storageCount = source.readInt();
            info.MD5 = source.readString();
            return info;
        }

        // Returns an array of the requested size with every slot null.
        public ServerInfo[] createArray(int size) {
            return new ServerInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerInfo)) return false;

        ServerInfo that = (ServerInfo) o;

        if (progress != that.progress) return false;
        if (duration != that.duration) return false;
        if (volumn != that.volumn) return false;
        if (bright != that.bright) return false;
        if (storageCount != that.storageCount) return false;
        if (visualMode != that.visualMode) return false;
        if (playStatus != that.playStatus) return false;
        // The string fields compare null-safely: two nulls are equal, and a null against a
        // non-null value is not.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return MD5 != null ? MD5.equals(that.MD5) : that.MD5 == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XORing its high half into its low half, so both
        // halves affect the hash.
        result = 31 * result + (int) (progress ^ (progress >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + volumn;
        result = 31 * result + bright;
        // MD5 is mixed in at a different position than equals checks it, which changes only the
        // hash value and not which objects count as equal.
        result = 31 * result + (MD5 != null ? MD5.hashCode() : 0);
        result = 31 * result + visualMode;
        result = 31 * result + playStatus;
        result = 31 * result + storageCount;
        return result;
    }
}
