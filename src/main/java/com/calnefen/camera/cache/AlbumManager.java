/*
 * Builds lists of image file paths from the public Pictures/3DCamera folder or a given folder,
 * resolves a content or file Uri to a path, and deletes selected images from both storage and the
 * MediaStore. Each listing method passes a FilenameFilter to File.listFiles and collects matches
 * inside the filter, inserting each at index 0. The result therefore runs in reverse of the order
 * listFiles visits files, and it is empty when the folder is missing or unreadable. Deleted files
 * are first renamed with a .temp suffix, which the wider listing filters reject.
 */
package com.calnefen.camera.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import rx.Observable;
import rx.Subscriber;

import com.calnefen.camera.media.ImageFolder;
import com.calnefen.rklogger.core.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @Description: 相册管理器, 存储相册、图片等相关信息
 */
public class AlbumManager {

    private static final String tag = AlbumManager.class.getSimpleName();

    /**
     * Only names starting IMG_3D_ and ending .jpg are kept; the array listFiles returns is
     * ignored, and the list filled by the filter is returned.
     */
    public static ArrayList<String> listImages() {
        final ArrayList<String> images = new ArrayList<>();
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3DCamera");
        folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith("IMG_3D_") && filename.endsWith(".jpg")) {
                    images.add(0, folder.getPath() + File.separator + filename);
                    return true;
                }
                return false;
            }
        });
        return images;
    }

    /**
     * 加载相册数据
     * @return 包含相册路径、首张图片及图片列表的对象
     */
    public static ImageFolder loadGalleryFolder() {
        final ArrayList<String> images = new ArrayList<>();
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3DCamera");
        folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts .jpg, .png and .jpeg names and rejects any ending .temp, the suffix
                // deleteFile gives a file just before removing it.
                if (!filename.endsWith(".temp") && (filename.endsWith(".jpg") || filename.endsWith(".png") || filename .endsWith(".jpeg"))) {
                    images.add(0, folder.getPath() + File.separator + filename);
                    return true;
                }
                return false;
            }
        });
        // The cover image is the first list entry, which is the last file the filter accepted;
        // with no images the cover is null but the folder path is still set.
        ImageFolder imageFolder = null;
        if (images.size() == 0) {
            imageFolder = new ImageFolder(folder.getAbsolutePath(), null, images);
        } else {
            imageFolder = new ImageFolder(folder.getAbsolutePath(), images.get(0), images);
        }

        return imageFolder;
    }

    /**
     * 异步加载相册数据
     * @param imageFolder 加载后, 存放于该对象中
     */
    public static Observable<ImageFolder> loadGalleryAsync(final ImageFolder imageFolder) {
        // Nothing is scanned until a subscriber subscribes, and the scan runs on whatever
        // scheduler the subscription uses; the caller's ImageFolder is filled in place, emitted
        // once and then completed.
        return Observable.create(new Observable.OnSubscribe<ImageFolder>() {
            @Override
            public void call(Subscriber<? super ImageFolder> subscriber) {
                final ArrayList<String> images = new ArrayList<>();
                final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3DCamera");
                folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (!filename.endsWith(".temp") && (filename.endsWith(".jpg") || filename.endsWith(".png") || filename .endsWith(".jpeg"))) {
                            images.add(0, folder.getPath() + File.separator + filename);
                            return true;
                        }
                        return false;
                    }
                });
                if (images.size() == 0) {
                    imageFolder.setPath(folder.getAbsolutePath());
                    imageFolder.setTitle(null);
                    imageFolder.setImages(images);
                } else {
                    imageFolder.setPath(folder.getAbsolutePath());
                    imageFolder.setTitle(images.get(0));
                    imageFolder.setImages(images);
                }
                subscriber.onNext(imageFolder);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 加载相册数据
     */
    public static ArrayList<String> listImagesIn(String path) {
        ArrayList<String> list = null;
        // A null path falls back to listImages, which keeps only IMG_3D_ .jpg files, while a given
        // path accepts every .jpg, .png or .jpeg that does not end in .temp.
        if (path == null) {
            list = listImages();

        } else {
            list = new ArrayList<>();
            final ArrayList<String> images = list;
            final File folder = new File(path);
            Log.e(tag, folder.getAbsolutePath());
            folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (!filename.endsWith(".temp") && (filename.endsWith(".jpg") || filename.endsWith(".png") || filename .endsWith(".jpeg"))) {
                        images.add(0, folder.getPath() + File.separator + filename);
                        return true;
                    }
                    return false;
                }
            });
        }
        return list;
    }

    /**
     * 获取刚拍摄的本地图片
     */
    public synchronized static String getLatestImagePath() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3DCamera");
        File[] images = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("IMG_3D_") && name.endsWith(".jpg");
            }
        });

        // Returns null when the folder is missing or holds no IMG_3D_ .jpg file; otherwise returns
        // the path of the most recently modified one, since listFiles gives no defined order.
        if (images == null || images.length == 0) return null;
        else {
            File latest = images[0];
            for (File image : images) {
                if (image.lastModified() > latest.lastModified()) {
                    latest = image;
                }
            }
            return latest.getAbsolutePath();
        }
    }

    /**
     * 删除指定的文件集合
     */
    public static void deleteFiles(HashMap<String, View> selectedItems, Context context) {
        // Only the map keys, which are file paths, are used; the View values are ignored.
        Iterator<String> it = selectedItems.keySet().iterator();
        synchronized (selectedItems.keySet()) {
            while (it.hasNext()) {
                deleteFile(it.next(), context);
            }
        }
    }

    /**
     * 删除指定的图片文件
     */
    private static void deleteFile(String path, Context context) {
        File file = new File(path);
        // A path with no file on disk is skipped entirely, including its MediaStore row.
        if (file.exists()) {
            File temp = new File(file.getAbsolutePath() + ".temp");
            File target = file;
            // Renaming to path plus .temp first hides the file from the listing filters even if
            // the delete fails; when the rename fails, the original file is deleted instead.
            if (file.renameTo(temp)) {
                target = temp;
            }
            target.delete();
            // The MediaStore row is matched on its DATA column against the original absolute path,
            // not the .temp name.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getAbsolutePath()});

        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        // A null Uri, or a scheme that is neither file nor content, yields null; a Uri with no
        // scheme or with the file scheme gives its path part directly.
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null) path = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String[] proj = { MediaStore.Images.Media.DATA };
                // For a content Uri the DATA column of the first row is read; a null cursor, an
                // empty result or a missing column leaves the path null, and the cursor is closed
                // after reading.
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return path;
    }
}
