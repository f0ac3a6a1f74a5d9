// Stand-in for Realm Java's io.realm.RealmObject: the base class of the objects the in-memory
// Realm stand-in stores. It holds nothing itself.
package io.realm;

public abstract class RealmObject {
}
