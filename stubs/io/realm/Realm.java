// Stand-in for Realm Java (io.realm.Realm): the Realm database is not available here, so this
// keeps every object handed to copyToRealm in memory, per process, one list per class.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /** The stored objects of every class, shared by all instances (one "default" Realm). */
    static final Map<Class<?>, List<Object>> store = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Called once as the app process starts: the in-memory store starts empty, as the process does. */
    public static void init(Context context) {
        synchronized (store) {
            store.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** An instance holds no handle of its own here: closing it leaves the shared store as it is. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Runs the transaction; if it throws, the store goes back to what it held before. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            Map<Class<?>, List<Object>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> entry : store.entrySet())
                before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                store.clear();
                store.putAll(before);
                throw e;
            }
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (store) {
            List<Object> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass(), objects);
            }
            objects.add(object);
        }
        return object;
    }
}
