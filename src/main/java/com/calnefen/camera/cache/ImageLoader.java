/*
 * Loads bitmaps into ImageViews through one process-wide instance that keeps an LruCache in memory
 * and, when enough storage is free, a diskCache of downloaded or saved images. Display methods try
 * the memory cache first. They then decode locally or read the diskCache, and finally download
 * into the diskCache and read the entry back, doing the slow steps on the shared executor. Results
 * reach a view through the main-thread handler, which applies a bitmap only if the view's
 * imageloader_uri tag still equals the string the request was started with. So each display method
 * must tag the view with the same string it later puts into its ImageTask. Memory keys are the
 * plain uri, a "G-" or "X-" prefixed uri, or the MD5 hex from hashKey for disk-backed images.
 */
package com.calnefen.camera.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.calnefen.controler.R;
import com.calnefen.controler.connect.RequestClient;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.rklogger.core.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageLoader {
    private static final String logTag = ImageLoader.class.getSimpleName();

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static ImageLoader instance;

    /**
     * Application context found by reflection in the constructor; it stays null if that lookup
     * throws, and then the diskCache is never opened.
     */
    private Context context;

    /**
     * Sized in kilobytes: both the capacity set in the constructor and the per-entry size returned
     * by sizeOf are divided by 1024.
     */
    private LruCache<String, Bitmap> memoryCache;

    /**
     * Stays null unless the constructor found more than 50 MB usable in the bitmap cache
     * directory; every disk path here checks it for null and does nothing when it is.
     */
    private DiskLruCache diskCache;
    private boolean diskCacheEnabled = false;
    private BitmapDecoder decoder = new BitmapDecoder();
    private RequestClient client = new RequestClient();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * With 4 processors this gives corePoolSize 5 and maxPoolSize 9.
     */
    private static final int corePoolSize = cpuCount + 1;

    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Names threads image_worker_1, image_worker_2 and so on; the counter is plain int state held
     * by this one factory.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        int threadCounter = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "image_worker_" + (++threadCounter));
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    };

    /**
     * Shared by all display, download and save tasks; threads above corePoolSize are released
     * after 10 idle seconds.
     */
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);

    /**
     * Bound to the main looper so setImageBitmap always runs on the UI thread; only msg.obj is
     * read, not the what value.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageTask imgTask = (ImageTask) msg.obj;
            ImageView view = imgTask.view;
            // Drops stale results: a recycled view has been re-tagged with a newer uri or key, so
            // the bitmap is shown only if the tag still equals the string this task carries.
            if (((String) view.getTag(R.id.imageloader_uri)).equals(imgTask.uri)) {
                view.setImageBitmap(imgTask.bitmap);
            }
        }
    };

    /**
     * Carries a finished bitmap from a worker thread to the handler, together with the view and
     * the key that view was tagged with when the request started.
     */
    private static class ImageTask {

        public ImageView view;
        public String uri;
        public Bitmap bitmap;

        public ImageTask(ImageView view, String uri, Bitmap bitmap) {
            this.view = view;
            this.uri = uri;
            this.bitmap = bitmap;
        }
    }

    private ImageLoader() {
        // Passed as the invoke target; null works because currentApplication is static.
        Object at = null;

        try {
            // 获取application context
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            // Reads the Application through the framework's ActivityThread by reflection, so
            // getInstance needs no Context; any failure here is caught by the outer catch and
            // leaves context and diskCache null.
            Method method = activityThread.getMethod("currentApplication");
            Application app = (Application) method.invoke(at);
            this.context = app.getApplicationContext();

            File diskCacheDir = getDiskCacheDir(context, "bitmap");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            // 50 MB is 52428800 bytes; it serves both as the free-space threshold and as the size
            // passed when opening the diskCache.
            long limitDiskSize = 50 * 1024 * 1024;
            long availableDiskSize = getAvailableSize(diskCacheDir);
            // The diskCache is opened only when strictly more than the limit is usable; for
            // example, 40 MB free leaves diskCache null and diskCacheEnabled false.
            if (availableDiskSize > limitDiskSize) {
                try {
                    diskCache = DiskLruCache.open(diskCacheDir, 1, 1, limitDiskSize);
                    diskCacheEnabled = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置默认的内存缓存大小为可用内存的1/2
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Converts maxMemory from bytes to kilobytes, then halves it: a 256 MB heap gives
        // 268435456 / 1024 / 2 = 131072 KB. This runs outside the try, so the memory cache exists
        // even when the reflection or disk setup fails.
        int cacheSize = maxMemory / 1024 / 2;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Reports kilobytes to match the capacity unit; a 1080 x 1920 ARGB_8888 bitmap has
                // 4320 row bytes, so 4320 * 1920 / 1024 = 8100.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from building two loaders.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the app's external cache dir while external storage is mounted, otherwise the internal
     * cache dir, and appends uniqueName, as in <externalCache>/bitmap.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    @TargetApi(9)
    public long getAvailableSize(File dir) {
        long v = 0L;
        // getUsableSpace exists from API 9; older releases multiply StatFs free blocks by block
        // size, so 1000 blocks of 4096 bytes give 4096000 bytes.
        if (Build.VERSION.SDK_INT >= 9) {
            v = dir.getUsableSpace();
        } else {
            StatFs fs = new StatFs(dir.getPath());
            long blockSize = 0;
            long availableBlokcs = 0;
            blockSize = fs.getBlockSize();
            availableBlokcs = fs.getAvailableBlocks();
            v = availableBlokcs * blockSize;
        }
        return v;
    }

    /**
     * Keeps the first bitmap stored under a key and never replaces an existing entry, so a later
     * decode for the same key at another size is not cached.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        Bitmap cachedBitmap = getMemoryCache(key);
        if (cachedBitmap == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getMemoryCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * 根据给定的uri获取一张图片 读取顺序为 内存缓存 -> 解码
     */
    public void displayImage(final String uri, final ImageView view, final int reqWidth,
            final int reqHeight, final boolean isExactSize) {
        // The tag is set before any lookup, so the handler rejects a slower earlier request for
        // this view once this uri is in place.
        view.setTag(R.id.imageloader_uri, uri);

        Bitmap cacheBitmap = getCachedBitmap(uri);
        if (cacheBitmap != null) {
            // A memory hit is applied directly on the calling thread, which is expected to be the
            // UI thread.
            view.setImageBitmap(cacheBitmap);
        } else {
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    // loadBitmap checks the cache again, so a bitmap stored by another task in the
                    // meantime is reused rather than decoded twice.
                    Bitmap bitmap = loadBitmap(uri, reqWidth, reqHeight, isExactSize);

                    // When the decode fails nothing is posted, and the view keeps whatever it
                    // showed before.
                    if (bitmap != null) {
                        ImageTask task = new ImageTask(view, uri, bitmap);

                        // 判断此view是否已经被复用 如果未被复用则设定显示
                        handler.obtainMessage(1, task).sendToTarget();

                    }
                }
            };
            executor.execute(run);
        }
    }

    /**
     * Grid variant: memory entries live under "G-" + uri so they never collide with full-size
     * entries for the same uri. The view tag and ImageTask still use the bare uri, so the handler
     * comparison matches.
     */
    public void displayGridImage(final String uri, final ImageView view, final int reqWidth, final int reqHeight) {
        view.setTag(R.id.imageloader_uri, uri);

        Bitmap cacheBitmap = getCachedBitmap("G-" + uri);
        if (cacheBitmap != null) {
            view.setImageBitmap(cacheBitmap);
        } else {
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    // loadGridBitmap always decodes without checking the cache; the check above is
                    // what prevents repeated decoding.
                    Bitmap bitmap = loadGridBitmap(uri, reqWidth, reqHeight);

                    if (bitmap != null) {
                        ImageTask task = new ImageTask(view, uri, bitmap);

                        // 判断此view是否已经被复用 如果未被复用则设定显示
                        handler.obtainMessage(1, task).sendToTarget();

                    }
                }
            };
            executor.execute(run);
        }
    }

    /**
     * Runs synchronously: looks up the plain uri in memory, otherwise decodes through decoder and
     * stores the result; displayImage calls it on a worker thread.
     */
    public Bitmap loadBitmap(String uri, int reqWidth, int reqHeight, boolean isExactSize) {
        Bitmap bitmap = getCachedBitmap(uri);
        if (bitmap == null) {
            bitmap = decoder.decodeBitmap(uri, reqWidth, reqHeight, isExactSize);
            if (bitmap != null) {
                cacheBitmap(uri, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Decodes with isExactSize true and keeps only the left half, cached under "X-" + uri; an 800
     * x 600 decode becomes 400 x 600, and an odd width rounds down.
     */
    public Bitmap loadBitmap(String uri, int reqWidth, int reqHeight) {
        String key = "X-" + uri;
        Bitmap bitmap = getCachedBitmap(key);
        if (bitmap == null) {
            bitmap = decoder.decodeBitmap(uri, reqWidth, reqHeight, true);
            if (bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                cacheBitmap(key, bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap loadGridBitmap(String uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = decoder.decodeBitmap(uri, reqWidth, reqHeight, true);
        if (bitmap != null) {
            // Copies the full region with width and height unchanged, then caches it under the
            // "G-" key that displayGridImage and getGridCachedBitmap read.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            cacheBitmap("G-" + uri, bitmap);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 通过uri读取一张缓存的bitmap
     */
    public Bitmap getCachedBitmap(String uri) {
        // Consults only the memory cache, using the key as given with no prefix or hashing.
        return getMemoryCache(uri);
    }

    /**
     * 通过uri读取一张缓存的bitmap
     */
    public Bitmap getGridCachedBitmap(String uri) {
        return getMemoryCache("G-" + uri);
    }

    /**
     * 首先尝试从内存缓存读取，不存在，尝试从硬盘缓存读取，不存在，下载后再读取
     */
    public void displayDiskImage(final String uri, final ImageView view, final int reqWidth, final int reqHeight) {
        // Disk-backed images are keyed by hashKey(uri). The same hash serves as view tag, memory
        // key and ImageTask key, so the handler check matches.
        final String key = hashKey(uri);

        view.setTag(R.id.imageloader_uri, key);

        Bitmap cacheBitmap = getCachedBitmap(key);
        if (cacheBitmap != null) {
            view.setImageBitmap(cacheBitmap);
        } else {
            // The disk read and decode run here on the calling thread, before any work is queued;
            // loadFromDisk logs a warning when that thread is the main one.
            Bitmap diskBitmap = loadFromDisk(uri, reqWidth, reqHeight);

            if (diskBitmap != null) {
                view.setImageBitmap(diskBitmap);
            } else {
                Runnable downloadTask = new Runnable() {

                    @Override
                    public void run() {
                        // Only the download and its read-back run on the executor; the result
                        // reaches the view through the handler.
                        downloadToDisk(uri, view, reqWidth, reqHeight);
                    }
                };
                executor.execute(downloadTask);
            }
        }
    }

    /**
     * 首先尝试从内存缓存读取，不存在，尝试从硬盘缓存读取，不存在，下载后再读取
     */
    public void displayWithDialog(final String uri, final ImageView view, final int reqWidth, final int reqHeight,
            final LoadingDialog dialog) {
        // Unlike displayDiskImage, every step runs on the executor, including the memory lookup,
        // so even memory hits are delivered through the handler.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                final String key = hashKey(uri);

                view.setTag(R.id.imageloader_uri, key);

                Bitmap cacheBitmap = getCachedBitmap(key);
                if (cacheBitmap != null) {
                    ImageTask task = new ImageTask(view, key, cacheBitmap);
                    handler.obtainMessage(1, task).sendToTarget();
                    // The dialog is dismissed right after posting; the image itself is applied
                    // later on the UI thread.
                    dialog.dismiss();
                } else {
                    Bitmap diskBitmap = loadFromDisk(uri, reqWidth, reqHeight);

                    if (diskBitmap != null) {
                        ImageTask task = new ImageTask(view, key, diskBitmap);
                        handler.obtainMessage(1, task).sendToTarget();
                        dialog.dismiss();
                    } else {

                        // The dialog stays up here; downloadWithDialog dismisses it after the
                        // downloaded image is read back, when the request fails, or when no
                        // download can start.
                        downloadWithDialog(uri, view, reqWidth, reqHeight, dialog);

                    }
                }
            }
        };
        executor.execute(run);
    }

    /**
     * 仅限本地缓存。
     */
    public void displayCachedImage(final String uri, final ImageView view, final int reqWidth,
            final int reqHeight, final LoadingDialog dialog) {
        // Tries memory, then the diskCache, and never the network; when both miss nothing is
        // posted.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                final String key = hashKey(uri);
                view.setTag(R.id.imageloader_uri, key);
                Bitmap cacheBitmap = getCachedBitmap(key);
                if (cacheBitmap != null) {
                    ImageTask task = new ImageTask(view, key, cacheBitmap);
                    handler.obtainMessage(1, task).sendToTarget();
                } else {
                    Bitmap bitmap = loadFromDisk(uri, reqWidth, reqHeight);
                    if (bitmap != null) {
                        ImageTask task = new ImageTask(view, key, bitmap);
                        handler.obtainMessage(1, task).sendToTarget();
                    }
                }
            }
        };
        executor.execute(run);
    }

    /**
     * Opens an entry for hashKey(uri) through diskCache.edit before sending the request, so no
     * request is made when diskCache is null or that call returns null.
     */
    private void downloadToDisk(final String uri, final ImageView view, final int reqWidth, final int reqHeight) {
        if (diskCache != null) {
            try {
                final String key = hashKey(uri);
                final DiskLruCache.Editor editor = diskCache.edit(key);
                if (editor != null) {
                    final OutputStream out = editor.newOutputStream(0);
                    enqueueRequest(uri, new Callback<ResponseBody>() {

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            BufferedInputStream in = null;
                            BufferedOutputStream os = null;

                            try {
                                // Copies the response body one byte at a time through 8 KB buffers
                                // into the entry's stream at index 0, the same index loadFromDisk
                                // reads.
                                int bufferSize = 1024 * 8;
                                in = new BufferedInputStream(response.body().byteStream(), bufferSize);
                                os = new BufferedOutputStream(out, bufferSize);
                                int len = -1;
                                while ((len = in.read()) != -1) {
                                    os.write(len);
                                }
                                // editor.commit() and diskCache.flush() run only after the whole body has
                                // been copied; an exception during the copy skips both and goes to
                                // onFailure.
                                editor.commit();
                                diskCache.flush();

                            } catch (Exception e) {
                                // Calls this callback's own onFailure, which cancels the call,
                                // logs the message and frees the entry.
                                onFailure(call, e);
                            } finally {
                                try {
                                    if (os != null) {
                                        os.close();

                                    } else {
                                        out.close();
                                    }
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    onFailure(call, e);
                                }

                                // Runs whether or not the copy succeeded; if the entry cannot be
                                // read back, loadFromDisk returns null and nothing is posted.
                                Bitmap diskBitmap = loadFromDisk(uri, reqWidth, reqHeight);

                                if (diskBitmap != null) {
                                    ImageTask task = new ImageTask(view, key, diskBitmap);
                                    handler.obtainMessage(1, task).sendToTarget();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            call.cancel();
                            Log.e(logTag, t.getMessage());
                            // Frees the entry, so a later request for this uri downloads it again.
                            editor.abortUnlessCommitted();
                        }
                    });
                }
            } catch (Exception e) {
                // Catches exceptions from diskCache.edit or editor.newOutputStream(0) that occur before the request
                // is sent.
                Log.e(logTag, "download fail");
            }
        }
    }

    /**
     * Same flow as downloadToDisk, but the body copy and read-back move onto the executor, and the
     * dialog is dismissed once the read-back is done, the request fails, or no download can start.
     */
    private void downloadWithDialog(final String uri, final ImageView view, final int reqWidth,
            final int reqHeight, final LoadingDialog dialog) {
        if (diskCache != null) {
            try {
                final String key = hashKey(uri);
                final DiskLruCache.Editor editor = diskCache.edit(key);
                if (editor != null) {
                    final OutputStream diskOutput = editor.newOutputStream(0);
                    enqueueRequest(uri, new Callback<ResponseBody>() {

                        @Override
                        public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                            // Hands the copy to the executor so the callback thread is not held
                            // for the whole transfer.
                            Runnable run = new Runnable() {
                                public void run() {

                                    BufferedInputStream in = null;
                                    BufferedOutputStream os = null;

                                    try {
                                        int bufferSize = 1024 * 8;
                                        in = new BufferedInputStream(response.body().byteStream(), bufferSize);
                                        os = new BufferedOutputStream(diskOutput, bufferSize);
                                        int len = -1;
                                        while ((len = in.read()) != -1) {
                                            os.write(len);
                                        }
                                        editor.commit();
                                        diskCache.flush();

                                    } catch (Exception e) {
                                        onFailure(call, e);
                                    } finally {
                                        try {
                                            if (os != null) {
                                                os.close();
                                            } else {
                                                diskOutput.close();
                                            }
                                            if (in != null) {
                                                in.close();
                                            }
                                        } catch (Exception e) {
                                            onFailure(call, e);
                                        }

                                        Bitmap diskBitmap = loadFromDisk(uri, reqWidth, reqHeight);

                                        if (diskBitmap != null) {
                                            ImageTask task = new ImageTask(view, key, diskBitmap);
                                            handler.obtainMessage(1, task).sendToTarget();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            };
                            executor.execute(run);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            call.cancel();
                            Log.e(logTag, t.getMessage());
                            // Frees the entry, so a later request for this uri downloads it again.
                            editor.abortUnlessCommitted();
                            // Dismissing here keeps the dialog from staying up after a failed
                            // request.
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(logTag, "download fail");
                dialog.dismiss();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Every download in this class goes through this call, and completion is reported only through
     * the callback.
     */
    private void enqueueRequest(String downloadUrl, Callback<ResponseBody> callback) {
        client.getStream(downloadUrl, callback);
    }

    /**
     * 从硬盘读取图片
     */
    private Bitmap loadFromDisk(String uri, int reqWidth, int reqHeight) {
        // This only logs a warning; the read still proceeds on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(logTag, "load from UI thread,it's not recomended");
        }
        Bitmap bitmap = null;
        if (diskCache != null) {
            // Looks up the hash of uri, so the raw uri never reaches the diskCache, and the
            // decoded bitmap is stored in memory under that same hash.
            String key = hashKey(uri);
            try {
                DiskLruCache.Snapshot cache = diskCache.get(key);
                if (cache != null) {
                    // Casts the stream at index 0 to FileInputStream to get its file descriptor,
                    // which decoder.decodeBitmap accepts along with reqWidth and reqHeight.
                    FileInputStream inputStream = (FileInputStream) cache.getInputStream(0);
                    FileDescriptor fd = inputStream.getFD();
                    bitmap = decoder.decodeBitmap(fd, reqWidth, reqHeight);
                    cache.close();
                    if (bitmap != null) {
                        cacheBitmap(key, bitmap);
                    }
                }
            } catch (IOException e) {
                // An IOException is printed and the method returns null, which callers treat as a
                // miss.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff widens the signed byte to 0..255, so -1 becomes ff rather than ffffffff;
            // single digits are padded, so 10 becomes 0a and each byte yields two characters.
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * MD5 of the default-charset bytes gives a 32-character lowercase hex key; if MD5 is
     * unavailable, the key falls back to the decimal String.hashCode, which may carry a minus
     * sign.
     */
    private String hashKey(String url) {
        String key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(url.getBytes());
            key = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            key = String.valueOf(url.hashCode());
        }
        return key;
    }

    /**
     * 存储一张图片到硬盘
     */
    public void saveToDisk(final Bitmap bitmap, final String uri) {
        // Nothing is queued when diskCache or bitmap is null or when uri is null or empty;
        // TextUtils.isEmpty covers both of those cases.
        if (diskCache != null && bitmap != null) {
            if (!TextUtils.isEmpty(uri)) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String key = hashKey(uri);
                            final DiskLruCache.Editor editor = diskCache.edit(key);
                            Log.e("writeBitmapToDisk", "name : " + uri + ";key = " + key);
                            if (editor != null) {
                                OutputStream out = editor.newOutputStream(0);

                                // PNG is lossless, so Android ignores the quality value 90 here.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                                out.close();
                                // Reached only after the stream is flushed and closed; any
                                // exception on the way lands in the catch, and editor.commit() is
                                // skipped.
                                editor.commit();
                            }

                        } catch (Exception e) {
                            Log.e(logTag, "download fail");
                        }
                    }
                };
                executor.execute(run);

            }
        }
    }

    /**
     * Looks up name in the diskCache on the executor with reqWidth 100 and reqHeight 100. A
     * hit is announced through Dispatcher; a miss asks the remote worker for the file by path and
     * md5.
     */
    public void loadBitmapFromDiskOrRemote(final String path, final String md5, final String name) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // key is used only for the log line; loadFromDisk computes the same hash itself.
                String key = hashKey(name);

                Bitmap value = loadFromDisk(name, 100, 100);

                Log.e("getBitmapFromDisk", "name : " + name + ";key = " + key + "path = " + path);
                // On a miss, worker 3 from Dispatcher is cast to RemoteManagementClient and asked
                // for the file by path and md5.
                if (value != null) {
                    // loadFromDisk already cached the bitmap under the hashed key; this adds a
                    // second entry under the plain name unless one is already there.
                    cacheBitmap(name, value);
                    DataBridge data = new DataBridge();
                    // The name is sent as str_arg_1, so the bitmap cached under the plain name can
                    // be looked up from it.
                    data.putExtra("str_arg_1", name);
                    data.setRequestCode(52011);
                    Dispatcher.getInstance().dispatch(1002, data);

                } else {
                    ((RemoteManagementClient) Dispatcher.getInstance().getWorker(3))
                            .requestThumbnail(path, md5);
                }
            }
        };
        executor.execute(run);
    }
}
