// Stand-in for Realm's RealmResults (io.realm; Realm needs its Gradle plugin and a native
// library, neither of which can run here): a live list, each access asks the store again, so
// it follows the records as they change, like Realm's results do.
package io.realm

/**
 * Has no change listeners or where() queries, unlike Realm's.
 */
class RealmResults<E>(private val query: () -> List<E>) : AbstractList<E>() {
    override val size: Int get() = query().size

    override fun get(index: Int): E = query()[index]
}
