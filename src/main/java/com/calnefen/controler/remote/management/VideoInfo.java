/*
 * Describes one video on the server and moves it through Android Parcels. It covers the video's
 * MD5, name and path, its size, creation time and type, the storage holding it, its duration and
 * playback progress, a 3D flag and its play state. writeToParcel and readFromParcel share one
 * field order: the six strings, then the three longs, then the two ints, which is not the
 * declaration order. toString renders every field.
 */
package com.calnefen.controler.remote.management;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {
    public String MD5;
    public String name;
    public String path;
    public long   size;
    public String createTime;
    public String storageName;
    public long duration;
    public long progress;
    public int    is3d;
    public String type;
    public int    playState;

    @Override
    public String toString() {
        // Every string field is printed in quotes except type, which is printed bare like the
        // numbers.
        return "VideoInfo{" +
                "MD5='" + MD5 + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", createTime='" + createTime + '\'' +
                ", storageName='" + storageName + '\'' +
                ", duration=" + duration +
                ", progress=" + progress +
                ", is3d=" + is3d +
                ", type=" + type +
                ", playState=" + playState +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(MD5);
        dest.writeString(name);
        dest.writeString(path);
        // createTime and type follow path here rather than keeping their declaration positions,
        // and readFromParcel relies on this exact sequence.
        dest.writeString(createTime);
        dest.writeString(type);
        dest.writeString(storageName);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(progress);
        dest.writeInt(is3d);
        dest.writeInt(playState);
    }

    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public VideoInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public VideoInfo[] newArray(int i) {
            return createArray(i);
        }

        // Mirrors writeToParcel step by step. Swapping two reads on either side misassigns values,
        // for example reading the name into MD5.
        public VideoInfo readFromParcel(Parcel source) {
            VideoInfo info = new VideoInfo();
            info.MD5 = source.readString();
            info.name = source.readString();
            info.path = source.readString();
            info.createTime = source.readString();
            info.type = source.readString();
            info.storageName = source.readString();
            info.size = source.readLong();
            info.duration = source.readLong();
            info.progress = source.readLong();
            info.is3d = source.readInt();
            info.playState = source.readInt();
            return info;
        }

        // Returns an array of the requested size with every slot null.
        public VideoInfo[] createArray(int size) {
            return new VideoInfo[size];
        }
    };
}
