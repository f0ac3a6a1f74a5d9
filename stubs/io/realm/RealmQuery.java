// Stand-in for Realm Java's io.realm.RealmQuery: a query over the objects of one class in the
// in-memory Realm stand-in. Fields are read by name (the public or private field of the class).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** The greatest value of the numeric field, or null when there is no object. */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : objects()) {
            // Values are compared through doubleValue, so two long values beyond 2^53 that differ
            // only slightly can compare equal, and the first one found stays; Realm's own max
            // compares in the field's own type.
            Number value = (Number) read(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue()))
                max = value;
        }
        return max;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = objects();
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(E a, E b) {
                    Comparable<Object> x = (Comparable<Object>) read(a, sortField);
                    Comparable<Object> y = (Comparable<Object>) read(b, sortField);
                    int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -order : order;
                }
            });
        }
        return new RealmResults<>(found);
    }

    @SuppressWarnings("unchecked")
    private List<E> objects() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.store) {
            List<Object> stored = Realm.store.get(clazz);
            if (stored != null)
                for (Object object : stored)
                    found.add((E) object);
        }
        return found;
    }

    private static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' not found in " + object.getClass().getName());
    }
}
