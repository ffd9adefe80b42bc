/*
 * Process-wide cache of discovery objects keyed by type code, where 1000 is the only code that
 * builds one.
 */
package com.calnefen.controler.remote.discovery;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoveryRegistry {
    private static DiscoveryRegistry instance = new DiscoveryRegistry();
    private ConcurrentHashMap<Integer, Discovery> discoveries;

    public static DiscoveryRegistry getInstance() {
        return instance;
    }

    private DiscoveryRegistry() {
        this.discoveries = new ConcurrentHashMap();
    }

    /**
     * Created lazily on the first call for 1000 and then reused, so later calls return the same
     * object and ignore their context. Every other type returns null.
     */
    public Discovery getDiscovery(Context context, int type) {
        Discovery discovery = null;
        switch(type) {
            case 1000:
                discovery = this.discoveries.get(type);
                if(discovery == null) {
                    discovery = new WifiDiscovery(context);
                    discoveries.put(type, discovery);
                }
                break;
        }

        return discovery;
    }

    /**
     * Maps an instance back to its code: 1000 for WifiDiscovery and -1 for anything else,
     * including null.
     */
    public static int typeOf(Discovery discovery) {
        return discovery != null && discovery instanceof WifiDiscovery?1000:-1;
    }

    /**
     * Releases every cached discovery and forgets it, so a later lookup makes a new one.
     */
    public void releaseAll() {
        if(discoveries != null) {
            Iterator iterator = discoveries.values().iterator();
            while(iterator.hasNext()) {
                Discovery discovery = (Discovery)iterator.next();
                discovery.release();
            }
            discoveries.clear();
        }

    }
}
