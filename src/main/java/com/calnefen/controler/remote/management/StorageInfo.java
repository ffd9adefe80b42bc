/*
 * Describes one storage volume by its name and its total and used size as floats, plus an
 * in-memory list of its videos, and serializes it through Android Parcels. Only name, total and
 * used are written and read. An instance rebuilt from a parcel therefore always starts with an
 * empty video list.
 */
package com.calnefen.controler.remote.management;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StorageInfo implements Parcelable {
    public String name;
    public float total;
    public float used;
    /**
     * Starts empty with an initial capacity of 50. The list is not part of the parcel, so it does
     * not survive parceling.
     */
    public ArrayList<VideoInfo> videoInfoArrayList = new ArrayList<>(50);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(total);
        dest.writeFloat(used);
    }

    public static final Parcelable.Creator<StorageInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public StorageInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public StorageInfo[] newArray(int i) {
            return createArray(i);
        }

        // Reads name, total and used in the same order writeToParcel writes them. Any reordering
        // on either side would swap the total and used values.
        public StorageInfo readFromParcel(Parcel source) {
            StorageInfo info = new StorageInfo();
            info.name = source.readString();
            info.total = source.readFloat();
            info.used = source.readFloat();
            return info;
        }

        public StorageInfo[] createArray(int size) {
            return new StorageInfo[size];
        }
    };
}
