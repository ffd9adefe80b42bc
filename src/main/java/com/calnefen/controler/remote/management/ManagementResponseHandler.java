/*
 * Turns result events from the dispatcher into calls on one typed callback method per result, and
 * those callbacks are empty here. onEvent reads the request code, derives a result code of 10000
 * or -10000 from the bridge's "timeout" flag, pulls out the extras that result carries and passes
 * them to the matching callback. getRequestCode reports 1002 as the code this listener answers to.
 * A subclass overrides only the callbacks it cares about, and any callback it leaves alone simply
 * drops the result.
 */
package com.calnefen.controler.remote.management;

import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.framework.ResultListener;

import java.util.ArrayList;

public class ManagementResponseHandler implements ResultListener {
    private Dispatcher client;

    public ManagementResponseHandler() {
        client = Dispatcher.getInstance();
    }

    /**
     * Each callback does nothing by default. resultCode is 10000 when the event had no true
     * "timeout" extra and -10000 when it did.
     */
    public void onStorageList(int resultCode, ArrayList<StorageInfo> storageInfos) {
    }

    public void onVideoList(int resultCode, String path, ArrayList<VideoInfo> videoInfos) {
    }

    public void onVideoInfo(int resultCode, VideoInfo videoInfo) {
    }

    public void onServerInfo(int resultCode, ServerInfo serverInfo) {
    }

    public void onPlayModeSet(int resultCode, int mode) {
    }

    public void onVolumeSet(int resultCode, int volume) {
    }

    public void onBrightnessSet(int resultCode, int value) {
    }

    public void onVisualModeSet(int resultCode, int mode) {
    }

    public void onVideoStateUpdated(int resultCode, int state) {
    }

    public void onStorageRenamed(int resultCode, int value) {
    }

    public void onVideoPlayed(int resultCode, String videoPath) {
    }

    public void onVideoRenamed(int resultCode, int vIndex, String path, String filename) {
    }

    public void onVideoDeleted(int resultCode, int vIndex, String path) {
    }

    @Override
    public void onEvent(DataBridge bridge) {
        final int requestCode = bridge.getRequestCode();
        // A missing "timeout" extra falls back to false, so an event that never mentions a timeout
        // counts as a success and yields 10000.
        final boolean success = !bridge.getBooleanExtra("timeout", false);
        // A request code with no case below falls through the switch, and no callback is called
        // for it.
        switch (requestCode) {
            case 52001:
                // The storage list goes to the callback without the null check that the video list
                // gets below.
                onStorageList(success ? 10000 : -10000, bridge.getParcelableArrayListExtra("parcelab_arg_1"));
                break;
            case 52002:
                ArrayList<VideoInfo> videoInfoList = bridge.getParcelableArrayListExtra("parcelab_arg_1");
                // A missing video list is replaced with an empty one, so onVideoList never
                // receives null from this path.
                if (videoInfoList == null) videoInfoList = new ArrayList<>(0);
                onVideoList(success ? 10000 : -10000, bridge.getStringExtra("str_arg_1"), videoInfoList);
                break;
            case 52003:
                // No payload is read for this result, so the callback gets a fresh VideoInfo with
                // every field at its Java default.
                onVideoInfo(success ? 10000 : -10000, new VideoInfo());
                break;
            case 52004:
                ArrayList<ServerInfo> serverInfos = bridge.getParcelableArrayListExtra("parcelab_arg_1");
                // Only the first element is forwarded. A list of two entries passes element 0, and
                // a null or empty list passes null.
                onServerInfo(success ? 10000 : -10000, serverInfos != null && serverInfos.size() > 0 ? serverInfos.get(0) : null);
                break;
            case 52005:
                // Missing int extras default to -1 here and in most cases below, but to 0 for
                // brightness and visual mode.
                onPlayModeSet(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1));
                break;
            case 52006:
                onVolumeSet(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1));
                break;
            case 52007:
                onBrightnessSet(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", 0));
                break;
            case 52008:
                onVisualModeSet(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", 0));
                break;
            case 52009:
                onVideoStateUpdated(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1));
                break;
            case 52010:
                // Code 52010 is reported through onVolumeSet, the same callback used for 52006.
                onVolumeSet(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1));
                break;
            case 52011:
                onVideoPlayed(success ? 10000 : -10000, bridge.getStringExtra("str_arg_1"));
                break;
            case 52012:
                onVideoDeleted(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1), bridge.getStringExtra("str_arg_1"));
                break;
            case 52013:
                // The index comes from int_arg_1, the old path from str_arg_1 and the new file
                // name from str_arg_2, in the order onVideoRenamed declares them.
                onVideoRenamed(success ? 10000 : -10000, bridge.getIntExtra("int_arg_1", -1), bridge.getStringExtra("str_arg_1"), bridge.getStringExtra("str_arg_2"));
                break;
        }
    }

    @Override
    public int getRequestCode() {
        return 1002;
    }
}
