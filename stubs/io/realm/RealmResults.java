// Stand-in for Realm Java's io.realm.RealmResults: the objects a RealmQuery found, as a list.
// Unlike the real one it is a snapshot taken by findAll(); it does not update itself later.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> objects) {
        super(objects);
    }
}
