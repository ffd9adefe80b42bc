/*
 * Keeps one splash image on external storage. downloadSplash fetches a picture only when its URL
 * differs from the one last saved, and loadSplash decodes whatever file is on disk. The download
 * is read on a new thread, written as PNG to a temporary file and renamed into place. The URL is
 * recorded in the dispatcher's preferences only after the write succeeds. Errors are printed
 * rather than thrown, so callers need no error handling.
 */
package com.calnefen.controler.screen;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.framework.Dispatcher;

public class SplashImageCache
{

    /**
     * Ends in a slash, so cacheDir + cacheFileName names the same file as new File(cacheDir,
     * cacheFileName).
     */
    private static final String cacheDir = Environment.getExternalStorageDirectory() + "/Vendor/temp/";
    private static final String cacheFileName = NetworkUtils.getCacheFileName("splash");


    public static void downloadSplash(Dispatcher dispatcher, final String url)
    {
        // An empty or null URL is ignored, as is one equal to the saved splash_url, so the same
        // picture is not fetched again.
        if (!TextUtils.isEmpty(url))
        {
            final SharedPreferences prefs = dispatcher.getPreferences();
            final String lastSplashUrl = prefs.getString("splash_url", null);
            if (!url.equals(lastSplashUrl))
            {
                dispatcher.getStreamCall(url, new Callback<ResponseBody>()
                {
                    @Override
                    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response)
                    {

                        // Reading and decoding happen on a new thread, so the callback returns at
                        // once.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InputStream input = null;
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                try
                                {
                                    // Retrofit gives a null body for a non-2xx response, so this
                                    // throws and the outer catch reports it through onFailure.
                                    input = response.body().byteStream();

                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = input.read(buffer)) != -1)
                                    {
                                        bos.write(buffer, 0, len);
                                    }

                                    byte[] bitmapBytes = bos.toByteArray();
                                    // If the bytes are not an image, decodeByteArray returns null
                                    // and the compress call below throws, which the outer catch
                                    // also reports.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                                    File f = new File(cacheDir, cacheFileName);
                                    if (!f.exists())
                                    {
                                        f.mkdirs();
                                    }
                                    // Writing under a separate temp name keeps the current splash
                                    // readable by loadSplash until the new one is complete; a
                                    // stale temp file from an earlier run is removed first.
                                    f = new File(cacheDir, cacheFileName + "temp");
                                    if(f.exists()){
                                        f.delete();
                                    }
                                    f.createNewFile();
                                    boolean saved = true;
                                    try
                                    {
                                        FileOutputStream fOut = new FileOutputStream(f);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                                        fOut.flush();
                                        fOut.close();
                                    } catch (FileNotFoundException e)
                                    {
                                        e.printStackTrace();
                                        saved = false;
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        saved = false;
                                    }

                                    // The URL is saved only when the PNG was written, so a failed
                                    // save is tried again on the next call with the same URL.
                                    if(saved){
                                        prefs.edit().putString("splash_url",url).commit();
                                        File old = new File(cacheDir + cacheFileName);
                                        if(old.exists()){
                                            old.delete();
                                        }
                                        // The previous image is removed before the rename moves
                                        // the new one under the name loadSplash reads.
                                        f.renameTo(new File(cacheDir + cacheFileName));
                                    }else {
                                        if(f.exists()){
                                            f.delete();
                                        }
                                    }

                                } catch (Exception e)
                                {
                                    onFailure(call, e);
                                }finally {
                                    // Both streams are closed whether or not the save worked; a
                                    // close error is reported like any other.
                                    try
                                    {
                                        if(bos != null){
                                            bos.close();
                                        }
                                        if(input != null){
                                            input.close();
                                        }
                                    } catch (Exception e)
                                    {
                                        onFailure(call, e);
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Returns null when no cached file exists or decoding fails, and the caller falls back on its
     * own image.
     */
    public static Bitmap loadSplash()
    {
        Bitmap bitmap = null;
        File f = new File(cacheDir + cacheFileName);
        if( f != null && f.exists()){
            try{
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
        return bitmap;
    }
}
