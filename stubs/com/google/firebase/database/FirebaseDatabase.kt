/*
 * Stand-in for the Firebase Realtime Database client, whose server can't be had here: one tree in
 * memory per process, with only the members that the app calls. Writes apply at once; value
 * listeners and task callbacks come afterwards on the main thread, as the real client's do.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    // The tree lives in memory only, so there is nothing to persist.
    fun setPersistenceEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val matches: ((Any?) -> Boolean)? = null
) {
    fun orderByChild(key: String) = Query(path, key)

    fun equalTo(value: String?) = Query(path, orderBy) { it == value }

    /**
     * The returned Task is already complete, whereas the real client's get() finishes only once
     * the value comes back from the server or cache.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(snapshot())

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.listeners.add(this to listener)
        Tree.deliver(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        Tree.listeners.removeAll { it.second === listener && it.first.path == path }
    }

    internal fun snapshot(): DataSnapshot {
        val value = Tree.valueAt(path)
        val filter = matches ?: return DataSnapshot(path.lastOrNull(), value)
        val kept = (value as? Map<*, *>)?.filterValues { filter((it as? Map<*, *>)?.get(orderBy)) }
        return DataSnapshot(path.lastOrNull(), kept?.ifEmpty { null })
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    fun child(pathString: String) = DatabaseReference(path + split(pathString))

    fun push() = child(Tree.pushKey())

    /**
     * The Task is already complete, whereas the real client completes it only when the server has
     * accepted the write.
     */
    fun setValue(value: Any?): Task<Void> = Tree.write(mapOf(path to value))

    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        Tree.write(update.mapKeys { path + split(it.key) })
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val keys = split(path)
        return DataSnapshot(keys.last(), keys.fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })
    }

    fun <T : Any> getValue(type: Class<T>): T? = convert(value, type)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> convert(value: Any?, type: Class<T>): T? {
        val boxed = type.kotlin.javaObjectType
        return when {
            value == null -> null
            boxed.isInstance(value) -> value
            // Only Long to Double is widened here, while the real mapper also fits a Long into an
            // Int field, which this stub rejects.
            value is Long && boxed == java.lang.Double::class.java -> value.toDouble()
            // A class is filled field by field from the children of the same name.
            value is Map<*, *> -> type.getDeclaredConstructor().newInstance().also { target ->
                for (field in type.declaredFields) {
                    if (java.lang.reflect.Modifier.isStatic(field.modifiers) || field.name !in value) continue
                    field.isAccessible = true
                    field.set(target, convert(value[field.name], field.type))
                }
            }
            else -> throw IllegalArgumentException("Can't convert ${value.javaClass.simpleName} to ${type.simpleName}")
        } as T?
    }
}

private fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

/** The tree is made of sorted maps that a write copies along its path, so a snapshot never changes. */
internal object Tree {
    @Volatile
    private var root: Any? = null
    private var lastPush = 0L
    val listeners = CopyOnWriteArrayList<Pair<Query, ValueEventListener>>()

    fun valueAt(path: List<String>) = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Synchronized
    fun pushKey(): String {
        // Milliseconds, raised past the last key, so that later keys sort after earlier ones.
        lastPush = maxOf(lastPush + 1, System.currentTimeMillis())
        // Keys here are a dash and 19 digits, unlike the real client's 20-character keys that end
        // in random characters.
        return "-%019d".format(lastPush)
    }

    @Synchronized
    fun write(values: Map<List<String>, Any?>): Task<Void> {
        for ((path, value) in values) root = put(root, path, normalize(value))
        for ((query, listener) in listeners) {
            if (values.keys.any { related(it, query.path) }) deliver(query, listener)
        }
        return Tasks.forResult(null)
    }

    fun deliver(query: Query, listener: ValueEventListener) {
        val snapshot = query.snapshot()
        Handler(Looper.getMainLooper()).post {
            if (listeners.any { it.first === query && it.second === listener }) listener.onDataChange(snapshot)
        }
    }

    private fun related(a: List<String>, b: List<String>) =
        a.size <= b.size && b.subList(0, a.size) == a || b.size <= a.size && a.subList(0, b.size) == b

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap((node as? Map<String, Any>).orEmpty())
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun normalize(value: Any?): Any? = when (value) {
        // This takes the device's clock at write time, whereas the real service fills in its own
        // server time.
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> TreeMap<String, Any>().apply {
            value.forEach { (key, child) -> normalize(child)?.let { put(key as String, it) } }
        }.ifEmpty { null }
        else -> value
    }
}
