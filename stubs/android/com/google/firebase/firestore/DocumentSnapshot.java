/* Stand-in for Cloud Firestore, a Google cloud store that can't be had here; see README "Stand-ins". */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/** A document's id and fields; nested objects are HashMaps. */
public class DocumentSnapshot {
    private final String id;
    private final HashMap<String, Object> data;

    DocumentSnapshot(String id, HashMap<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{id=" + id + "}";
    }
}
