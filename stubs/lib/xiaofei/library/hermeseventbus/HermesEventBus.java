/*
 * Stand-in for xiaofei.library.hermeseventbus.HermesEventBus, which no registry serves. The app
 * runs in one process here, so it hands every call on to greenrobot's EventBus.getDefault().
 */
package xiaofei.library.hermeseventbus;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

public final class HermesEventBus {

    private static final HermesEventBus DEFAULT = new HermesEventBus();

    private HermesEventBus() {
    }

    public static HermesEventBus getDefault() {
        return DEFAULT;
    }

    public void init(Context context) {
    }

    public void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
