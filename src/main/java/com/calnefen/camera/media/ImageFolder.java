/*
 * One album: the folder path, the path of its cover image (the title) and the image paths it
 * holds. Two folders are equal when their paths are equal, so a rescanned instance still matches
 * the one an adapter marked as selected.
 */
package com.calnefen.camera.media;

import java.io.File;
import java.util.ArrayList;

public class ImageFolder {

    private String path;
    private String title;
    private ArrayList<String> images;

    public ImageFolder() {
        this(null, null, new ArrayList<String>());
    }

    public ImageFolder(String path, String title, ArrayList<String> images) {
        this.path = path;
        this.title = title;
        this.images = images;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Path of the cover image.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    /**
     * Display name: the last segment of the folder path, as in "3DCamera" for
     * ".../Pictures/3DCamera"; a path without separators is returned whole.
     */
    public String getFileName() {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageFolder)) {
            return false;
        }
        String other = ((ImageFolder) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
