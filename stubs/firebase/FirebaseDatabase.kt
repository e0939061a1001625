// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which no
// registry here serves: an in-process tree of values by path, with value listeners that fire at
// once and on every change at or below their path, on the main thread. ".info/connected" holds
// the connection state. Only the members that the app and the FirebaseUI stand-in call.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class FirebaseDatabase private constructor() {
    @Suppress("UNCHECKED_CAST")
    private val root = toTree(mapOf(".info" to mapOf("connected" to true))) as MutableMap<String, Any?>
    private val listeners = LinkedHashSet<Pair<List<String>, ValueEventListener>>()
    private var pushCount = 0L

    fun getReference(path: String) = DatabaseReference(this, path.split("/").filter { it.isNotEmpty() })

    internal fun snapshot(path: List<String>): DataSnapshot = synchronized(this) {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        DataSnapshot(path.lastOrNull(), toTree(node))
    }

    internal fun write(path: List<String>, value: Any?) {
        val affected = synchronized(this) {
            var parent = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                parent = parent[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { parent[key] = it }
            }
            val tree = toTree(value)
            if (tree == null) parent.remove(path.last()) else parent[path.last()] = tree
            listeners.filter { (at, _) -> at.startsWith(path) || path.startsWith(at) }
        }
        affected.forEach { (at, listener) -> deliver(at, listener) }
    }

    /**
     * Keys here come from a counter, zero-padded so they sort in creation order. Firebase builds
     * push keys from the time plus random characters.
     */
    internal fun nextPushKey() = synchronized(this) { "-K%015d".format(++pushCount) }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.add(path to listener) }
        // When called on the main thread, the first snapshot arrives before addValueEventListener
        // returns. The Firebase client raises that callback later, posted to the main thread.
        deliver(path, listener)
    }

    internal fun unlisten(listener: ValueEventListener) = synchronized(this) {
        listeners.removeAll { it.second == listener }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onDataChange(snapshot(path))
        } else {
            Handler(Looper.getMainLooper()).post {
                if (synchronized(this) { listeners.contains(path to listener) }) listener.onDataChange(snapshot(path))
            }
        }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        /** Values as the database keeps them: strings, numbers, booleans and maps; objects by their fields. */
        internal fun toTree(value: Any?): Any? = when (value) {
            null, is String, is Number, is Boolean -> value
            is Map<*, *> -> value.entries.filter { it.value != null }
                .associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to toTree(it.value) }
            is Iterable<*> -> value.map { toTree(it) }
            else -> fields(value.javaClass).filter { it.get(value) != null }
                .associateTo(LinkedHashMap<String, Any?>()) { it.name to toTree(it.get(value)) }
        }

        internal fun fromTree(tree: Any?, type: Type): Any? {
            if (tree == null) return null
            val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
            return when {
                raw == String::class.java -> tree.toString()
                raw == java.lang.Boolean::class.java || raw == java.lang.Boolean.TYPE -> tree as Boolean
                raw == java.lang.Long::class.java || raw == java.lang.Long.TYPE -> (tree as Number).toLong()
                raw == java.lang.Integer::class.java || raw == Integer.TYPE -> (tree as Number).toInt()
                raw == java.lang.Double::class.java || raw == java.lang.Double.TYPE -> (tree as Number).toDouble()
                raw == java.lang.Float::class.java || raw == java.lang.Float.TYPE -> (tree as Number).toFloat()
                Map::class.java.isAssignableFrom(raw) -> {
                    val valueType = (type as? ParameterizedType)?.actualTypeArguments?.get(1) ?: Any::class.java
                    (tree as Map<*, *>).entries.associateTo(LinkedHashMap<String, Any?>()) {
                        it.key.toString() to fromTree(it.value, valueType)
                    }
                }
                raw == Any::class.java -> tree
                // As Firebase's own mapper does, only public setters and public fields are written.
                else -> raw.getDeclaredConstructor().newInstance().also { model ->
                    fields(raw).forEach { field ->
                        val setter = raw.methods.firstOrNull { it.name == "set" + field.name.capitalize() && it.parameterTypes.size == 1 }
                        (tree as Map<*, *>)[field.name]?.let {
                            if (setter != null) setter.invoke(model, fromTree(it, field.genericType))
                            else if (Modifier.isPublic(field.modifiers)) field.set(model, fromTree(it, field.genericType))
                        }
                    }
                }
            }
        }

        /**
         * Objects are read into the tree through all their own non-static, non-transient fields,
         * private ones too. Firebase's mapper reads public getters and public fields only.
         */
        private fun fields(type: Class<*>) = type.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
    }
}

open class Query internal constructor(internal val database: FirebaseDatabase, internal val path: List<String>) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(listener)
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun child(pathString: String) = DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })

    fun push() = child(database.nextPushKey())

    /**
     * Writes at once and returns nothing. Firebase's setValue returns a Task that completes when
     * the server has taken the write.
     */
    fun setValue(value: Any?) = database.write(path, value)
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    /** The children in key order, as the database lists them. */
    val children: List<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = FirebaseDatabase.fromTree(value, valueType) as T?
}
