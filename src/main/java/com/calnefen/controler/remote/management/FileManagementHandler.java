/*
 * Turns requests from the app into remote commands and turns the replies back into results.
 * onSuccess picks, by request code, a JsonCmdBuilder command with its arguments and hands the
 * bytes to the dispatcher together with that code. onFinish switches on the same 320xx codes and
 * reads the reply: the JSON msgContents object, or for 32011 a binary thumbnail frame. It stores
 * the outcome in extras such as int_arg_1, str_arg_1 and parcelab_arg_1, relabels the bridge with
 * the code plus 20000, and dispatches it to 1002. Every code that onSuccess sends has a matching
 * case in onFinish.
 */
package com.calnefen.controler.remote.management;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.framework.BaseController;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.util.ByteUtils;
import com.calnefen.file.FileManageActivity;
import com.calnefen.file.util.SortUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileManagementHandler extends BaseController {
    /**
     * Builds and sends one command per request; a null request or an unknown code sends nothing.
     * Each case sends only when the builder returned bytes, and it passes the original request
     * code as the type, the same value onFinish switches on.
     */
    @Override
    public void onSuccess(DataBridge dataRequest) {
        if (dataRequest != null) {
            int type = dataRequest.getRequestCode();
            byte[] buf = null;
            switch (type) {
                case 32001: {
                    // This code carries no arguments from the request; only command code 1000 is
                    // built.
                    buf = JsonCmdBuilder.getInstance().buildActionCommand(1000);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32002: {
                    // The storage name read from str_arg_1 is handed to the builder unchanged.
                    String storageName = dataRequest.getStringExtra("str_arg_1");
                    buf = JsonCmdBuilder.getInstance().buildStorageQuery(1001, storageName);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32004:{
                    buf = JsonCmdBuilder.getInstance().buildActionCommand(1004);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32005: {
                    // A fresh bridge is built so that only int_arg_1 reaches the builder, with -1
                    // given as the fallback; other extras of the request are left out.
                    DataBridge tdata_1 = new DataBridge();
                    tdata_1.putExtra("int_arg_1", dataRequest.getIntExtra("int_arg_1", -1));
                    buf = JsonCmdBuilder.getInstance().buildPlayerCommand(2015, tdata_1);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32011:{
                    // str_arg_1 must hold the list of paths, since it is turned into an array
                    // without a null check; the filters in str_arg_2 are passed unchanged.
                    ArrayList<String> paths = dataRequest.getStringArrayListExtra("str_arg_1");
                    String filters = dataRequest.getStringExtra("str_arg_2");
                    buf = JsonCmdBuilder.getInstance().buildFileListCommand(1002, paths.toArray(new String[0]), filters);
                    // The new code is set only on the request object; the send below still uses
                    // the local type, which stays 32011.
                    dataRequest.setRequestCode(52011); //附加一条图像请求数据，用来区分
                    if (buf != null) {
                        dispatcher.sendRemote(type, buf, 2, false); //文件列表的请求为不可靠的
                    }
                    break;
                }
                case 32012:{ //约束传输速度
                    // The caller's int_arg_1 is overwritten and the whole request then goes to the
                    // builder, so 32012 and 32013 differ only in this value: 2 here and 1 below.
                    dataRequest.putExtra("int_arg_1", 2);
                    buf = JsonCmdBuilder.getInstance().buildFileOperationCommand(2013, dataRequest);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32013:{ //取消约束传输速度
                    dataRequest.putExtra("int_arg_1", 1);
                    buf = JsonCmdBuilder.getInstance().buildFileOperationCommand(2013, dataRequest);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32009:{ //删除指定文件
                    // The whole request goes to the builder, so the builder reads whatever extras
                    // the caller set.
                    buf = JsonCmdBuilder.getInstance().buildFileCommand(2010, dataRequest);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32010:{  //重命名图片
                    // Same shape as 32005, copying only int_arg_1, but with command code 2012.
                    DataBridge tdata_2 = new DataBridge();
                    tdata_2.putExtra("int_arg_1", dataRequest.getIntExtra("int_arg_1", -1));
                    buf = JsonCmdBuilder.getInstance().buildPlayerCommand(2012, tdata_2);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32007: {
                    // 32007 and 32008 both build command 2014 from a fresh bridge holding the
                    // caller's str_arg_1; they differ only in int_arg_1, 1 here and 0 in the next
                    // case.
                    DataBridge tdata = new DataBridge();
                    tdata.putExtra("int_arg_1", 1);
                    tdata.putExtra("str_arg_1", dataRequest.getStringExtra("str_arg_1"));
                    buf = JsonCmdBuilder.getInstance().buildPlayerCommand(2014, tdata);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                case 32008:{
                    DataBridge tdata = new DataBridge();
                    tdata.putExtra("int_arg_1", 0);
                    tdata.putExtra("str_arg_1", dataRequest.getStringExtra("str_arg_1"));
                    buf = JsonCmdBuilder.getInstance().buildPlayerCommand(2014, tdata);
                    if (buf != null) {
                        dispatcher.sendRemoteDefault(type, buf, 1);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Turns a reply into a result for listeners; dataResult must not be null, because its code is
     * read first. Each case catches its own parse errors and still relabels and dispatches,
     * keeping its fallbacks: result 0, strings null, or no list extra. The one exception is a
     * 32011 frame with a negative name length, which is not dispatched.
     */
    @Override
    public void onFinish(DataBridge dataResult) {
        int type = dataResult.getRequestCode();
        // Shared fallback for the cases that read msgContents.result, so a reply without that
        // field reports 0.
        int result=0;
        switch (type){
            case 32001:{
                String mContents = dataResult.getContent();
                try {
                    // Expected shape is {"msgContents": {"storage": [ {...}, ... ]}}; each element
                    // is re-serialised and mapped onto StorageInfo by Gson.
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    JSONArray jarray = msgobject.getJSONArray("storage");
                    int size = jarray.length();
                    ArrayList<StorageInfo> infos = new ArrayList<StorageInfo>(size);
                    for (int i = 0; i < size; i++) {
                        JSONObject job = jarray.getJSONObject(i);
                        Gson gson = new Gson();
                        StorageInfo info = gson.fromJson(job.toString(), StorageInfo.class);
                        infos.add(info);
                    }
                    dataResult.putParcelableArrayListExtra("parcelab_arg_1",infos);
                } catch (Exception e) {
                }
                // If any step above threw, parcelab_arg_1 is never set, but the 52001 result is
                // still sent.
                dataResult.setRequestCode(52001);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32002:{
                String storageName = null;
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    JSONArray jarray = msgobject.getJSONArray("files");
                    // optString gives an empty string when the field is missing; storageName stays
                    // null only if parsing failed before this line.
                    storageName = msgobject.optString("storageName");
                    int size = jarray.length();
                    ArrayList<VideoInfo> infos = new ArrayList<VideoInfo>(size);
                    for (int i = 0; i < size; i++) {
                        JSONObject job = jarray.getJSONObject(i);
                        Gson gson = new Gson();
                        VideoInfo info = gson.fromJson(job.toString(), VideoInfo.class);
                        infos.add(info);
                    }
                    // The static sort mode is read when the reply arrives: 0 sorts by time, 1 by
                    // name and 2 by size, and any other value keeps the order the server sent.
                    switch (FileManageActivity.sortMode) {
                        case 0:
                            SortUtils.sortByTime(infos);
                            break;
                        case 1:
                            SortUtils.sortByName(infos);
                            break;
                        case 2:
                            SortUtils.sortBySize(infos);
                            break;
                    }
                    dataResult.putParcelableArrayListExtra("parcelab_arg_1",infos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataResult.setRequestCode(52002);
                // str_arg_1 is set outside the try, so it is present even after a parse failure,
                // holding null or the name read before the failure.
                dataResult.putExtra("str_arg_1",storageName);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32004:{
                String mContents = dataResult.getContent();
                // The whole msgContents object maps to one ServerInfo, which is wrapped in a
                // one-element list under the same list extra the storage and file cases use.
                ArrayList<ServerInfo> infos = new ArrayList<ServerInfo>(1);
                try {
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    Gson gson = new Gson();
                    ServerInfo info = gson.fromJson(msgobject.toString(), ServerInfo.class);
                    infos.add(info);
                    dataResult.putParcelableArrayListExtra("parcelab_arg_1",infos);
                } catch (Exception e) {
                    Log.e("FileManagerServlet",e.getMessage());
                }
                dataResult.setRequestCode(52004);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32011:{
                // Frame layout is a 2-byte name length, the name in UTF-8, then the image bytes.
                // For a 1029-byte frame with the 5-byte name a.jpg, bytes 2 to 6 are the name and
                // the 1022 bytes from offset 7 are the image.
                final byte[] bytes_temp = new byte[2]; //读取前2个字节，为文件名称的长度
                System.arraycopy(dataResult.getByteArg(), 0, bytes_temp, 0, bytes_temp.length);
                int filename_length = ByteUtils.bytesToInt(bytes_temp); //获取到名字长度
                String filename = null;
                // A negative length ends this case without dispatching anything.
                if (filename_length < 0) break;
                byte[] tmpbyte = dataResult.getByteArg();
                // The name is decoded only when at least one byte follows it; a frame holding only
                // the length and the name leaves filename null.
                if ((tmpbyte.length > (2 + filename_length))) {
                    final byte[] infobyte = new byte[filename_length];
                    System.arraycopy(tmpbyte, 2, infobyte, 0, infobyte.length);
                    try {
                        filename = new String(infobyte,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        com.calnefen.rklogger.core.Log.e("FileManagerServlet",e.getMessage());
                    }
                }
                //图片数据
                final byte[] imagedata = new byte[tmpbyte.length - 2 - filename_length];
                System.arraycopy(tmpbyte, 2 + filename_length, imagedata,0,imagedata.length);
                // decodeByteArray yields null when the bytes are not a decodable image; the result
                // is still dispatched with the name.
                Bitmap mbitmap  = BitmapFactory.decodeByteArray(imagedata, 0,imagedata.length);
                // Only a named, decoded bitmap goes into the memory cache, while saveToDisk below
                // is called after the dispatch whatever these two values are.
                if(filename != null && mbitmap != null){
                    ImageLoader.getInstance().cacheBitmap(filename, mbitmap);
                }
                dataResult.putExtra("str_arg_1",filename);
                dataResult.setRequestCode(52011);
                dispatcher.dispatch(1002, dataResult);
                ImageLoader.getInstance().saveToDisk(mbitmap,filename);
                break;
            }
            case 32005:{
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    // getInt throws when result is missing or not convertible to an int, leaving
                    // the fallback 0 in int_arg_1.
                    result = msgobject.getInt("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.setRequestCode(52005);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32007:{
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.setRequestCode(52007);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32008:{
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.setRequestCode(52008);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32009:{
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.setRequestCode(52009);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32010:{
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.setRequestCode(52010);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32013:{
                String oldMd5 = null;
                String newMd5 = null;
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                    // result is read first, so if oldMd5 or newMd5 is missing the result is kept
                    // and the strings not yet read stay null.
                    oldMd5 = msgobject.getString("oldMd5");
                    newMd5 = msgobject.getString("newMd5");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.putExtra("str_arg_1",oldMd5);
                dataResult.putExtra("str_arg_2", newMd5);
                dataResult.setRequestCode(52013);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            case 32012:{
                String oldMd5 = null;
                try {
                    String mContents = dataResult.getContent();
                    JSONObject jobject = new JSONObject(mContents);
                    JSONObject msgobject = jobject.getJSONObject("msgContents");
                    result = msgobject.getInt("result");
                    // Unlike 32013, only oldMd5 is read for this reply.
                    oldMd5 = msgobject.getString("oldMd5");
                }catch (Exception e){
                    e.printStackTrace();
                }
                dataResult.putExtra("int_arg_1",result);
                dataResult.putExtra("str_arg_1",oldMd5);
                dataResult.setRequestCode(52012);
                dispatcher.dispatch(1002, dataResult);
                break;
            }
            default:{
                break;
            }
        }
    }
}
