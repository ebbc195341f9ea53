/* Stand-in for Cloud Firestore, a Google cloud store that can't be had here; see README "Stand-ins". */
package com.google.firebase.firestore;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads collections from a JSON file, {"collection": {"documentId": {fields}}}. The file is the
 * setting "firestore.file" (a system property), by default stubs/firestore.json.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public static class CollectionReference {
        private final String path;

        CollectionReference(String path) {
            this.path = path;
        }

        /** Reads the file off the main thread; a missing file or collection fails the task. */
        public Task<QuerySnapshot> get() {
            return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
                File file = new File(System.getProperty("firestore.file", "stubs/firestore.json"));
                Map<String, Object> collections = new ObjectMapper().readValue(file, LinkedHashMap.class);
                if (!collections.containsKey(path)) {
                    throw new IllegalStateException("No collection " + path + " in " + file);
                }
                List<DocumentSnapshot> documents = new ArrayList<>();
                for (Map.Entry<String, Object> document : ((Map<String, Object>) collections.get(path)).entrySet()) {
                    documents.add(new DocumentSnapshot(document.getKey(), (HashMap<String, Object>) document.getValue()));
                }
                return new QuerySnapshot(documents);
            });
        }
    }
}
