package com.calnefen.file.util;

import com.calnefen.controler.remote.management.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts video lists in place for the file manager; each method also returns the list it sorted.
 */
public class SortUtils {

    /**
     * Newest first; createTime is "yyyy-MM-dd HH:mm:ss", so the text order is the time order.
     */
    public static ArrayList<VideoInfo> sortByTime(ArrayList<VideoInfo> list) {
        Collections.sort(list, new Comparator<VideoInfo>() {
            @Override
            public int compare(VideoInfo a, VideoInfo b) {
                return text(b.createTime).compareTo(text(a.createTime));
            }
        });
        return list;
    }

    /**
     * A to Z, ignoring case.
     */
    public static ArrayList<VideoInfo> sortByName(ArrayList<VideoInfo> list) {
        Collections.sort(list, new Comparator<VideoInfo>() {
            @Override
            public int compare(VideoInfo a, VideoInfo b) {
                return text(a.name).compareToIgnoreCase(text(b.name));
            }
        });
        return list;
    }

    /**
     * Largest first.
     */
    public static ArrayList<VideoInfo> sortBySize(ArrayList<VideoInfo> list) {
        Collections.sort(list, new Comparator<VideoInfo>() {
            @Override
            public int compare(VideoInfo a, VideoInfo b) {
                return Long.compare(b.size, a.size);
            }
        });
        return list;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
