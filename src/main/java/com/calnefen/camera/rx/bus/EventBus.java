/*
 * Process-wide publish/subscribe channel: post wraps a type and payload in an Event and pushes it
 * through one subject, and observe returns a stream of just the payloads matching a type and
 * class. Subscribers see only events posted after they subscribe.
 */
package com.calnefen.camera.rx.bus;

import com.calnefen.camera.model.Event;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class EventBus {

    /**
     * Serialized so post can be called from several threads without breaking Rx's one-at-a-time
     * onNext rule; PublishSubject keeps no history.
     */
    private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());
    
    private static volatile EventBus instance;

    public EventBus() {
    }

    /**
     * Double-checked locking on a volatile field; the check inside the lock stops two threads from
     * both creating an instance.
     */
    public static EventBus getInstance() {
        EventBus singleton = instance;
        if (singleton == null) {
            synchronized (EventBus.class) {
                singleton = instance;
                if (singleton == null) {
                    singleton = new EventBus();
                    instance = singleton;
                }
            }
        }
        return singleton;
    }
    
    public void post(int type, Object payload) {
        subject.onNext(new Event(type, payload));
    }

    /**
     * Type and payload class must both match: post(0, bitmap) reaches observe(0, Bitmap.class) but
     * not observe(0, String.class) or observe(1, Bitmap.class). The isInstance check ensures the
     * final cast never fails.
     */
    public <T> Observable<T> observe(final int type, final Class<T> clazz) {
        return subject.ofType(Event.class)
                .filter(new Func1<Event, Boolean>() {
                    @Override
                    public Boolean call(Event event) {
                        return event.getType() == type && clazz.isInstance(event.getPayload());
                    }
                })
                .map(new Func1<Event, Object>() {
                    @Override
                    public Object call(Event event) {
                        return event.getPayload();
                    }
                })
                .cast(clazz);
    }
}
