/*
 * Holds one internal store and a list of external stores that is created on first add, with lookup
 * by id. verify fills gaps: with no internal store it takes the first external one, and with an
 * internal store but no externals it adds the internal one as an external too.
 */
package com.ixvolor.gpslogger.io;

import java.util.ArrayList;

public class StoreCollector {
    public StoreObj internal;
    public ArrayList<StoreObj> external;

    public void setInternal(StoreObj internal) {
        this.internal = internal;
    }

    public void addExternal(StoreObj externStore) {
        if (external == null) {
            external = new ArrayList<>();
        }
        external.add(externStore);
    }

    public boolean multipleExternal() {
        return (external != null && external.size() > 1);
    }

    public void verify() {
        if (internal == null && external != null) {
            if (external.size() > 0) {
                internal = external.get(0);
            }
            return;
        }
        if (internal != null && (external == null || external.size() == 0)) {
            addExternal(internal);
        }
    }

    public int size() {
        // Needs external to be non-null. After verify with only an internal store, external holds
        // that same store, so size returns 2.
        return external.size() + 1;
    }

    public StoreObj getStoreForId(String id) {
        if (id != null) {
            // With a non-null id, internal must be set, and external too if the id does not match;
            // a null id returns null at once.
            if (id.equals(internal.id)) {
                return internal;
            }
            for (StoreObj store : external) {
                if (id.equals(store.id)) {
                    return store;
                }
            }
        }
        return null;
    }

}
