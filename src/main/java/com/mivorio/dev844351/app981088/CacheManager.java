/*
 * Declares a listener told when the item for a URL moves to a new cache state.
 */
package com.mivorio.dev844351.app981088;

public interface CacheManager {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState newState);
    }
}
