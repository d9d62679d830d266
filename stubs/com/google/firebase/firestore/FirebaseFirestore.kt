// Stand-in for Cloud Firestore's FirebaseFirestore: a local document store whose "server" is the folder named by the system property "thebrowapp.firestore.dir".
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException

/**
 * The server holds one file per collection, `<dir>/<collection>.json`: either an object mapping
 * document ids to documents, or an array of documents whose ids are their positions ("0", "1", ...).
 * A missing file is an empty collection; with no folder set every server read fails as offline.
 * A server read copies the documents it returns into the cache, which Source.CACHE reads use.
 * Writes go to the cache and, when the folder is set, to the server, whose file is then rewritten
 * in the object form.
 */
class FirebaseFirestore private constructor() {
    internal val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    // collection path -> document id -> fields
    private val cache = HashMap<String, LinkedHashMap<String, JsonObject>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    @Synchronized
    fun clearPersistence(): Task<Void> {
        cache.clear()
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun query(query: Query, source: Source): Task<QuerySnapshot> {
        val cached = cache.getOrPut(query.collectionPath) { LinkedHashMap() }
        val documents = if (source == Source.SERVER) {
            val server = try {
                readServer(query.collectionPath)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            server.filter { query.matches(it.value) }.also { cached.putAll(it) }
        } else {
            cached.filter { query.matches(it.value) }
        }
        return Tasks.forResult(QuerySnapshot(documents.map { QueryDocumentSnapshot(gson, it.value.deepCopy()) }))
    }

    /**
     * [transform] gets the stored document (null if none) and returns the new one, or throws.
     */
    @Synchronized
    internal fun write(collectionPath: String, id: String, transform: (JsonObject?) -> JsonObject): Task<Void> {
        return try {
            val server = serverDir()?.let { readServer(collectionPath) }
            val document = transform((server ?: cache[collectionPath])?.get(id))
            cache.getOrPut(collectionPath) { LinkedHashMap() }[id] = document
            if (server != null) {
                server[id] = document
                writeServer(collectionPath, server)
            }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun serverDir(): File? = System.getProperty(DIR_PROPERTY)?.let { File(it) }

    private fun readServer(collectionPath: String): LinkedHashMap<String, JsonObject> {
        val dir = serverDir()
            ?: throw IOException("UNAVAILABLE: Failed to get documents from server, the client is offline ($DIR_PROPERTY is not set)")
        val documents = LinkedHashMap<String, JsonObject>()
        val file = File(dir, "$collectionPath.json")
        if (!file.exists()) return documents
        val root = file.reader().use { JsonParser.parseReader(it) }
        if (root.isJsonArray) {
            root.asJsonArray.forEachIndexed { index, document -> documents[index.toString()] = document.asJsonObject }
        } else {
            root.asJsonObject.entrySet().forEach { documents[it.key] = it.value.asJsonObject }
        }
        return documents
    }

    private fun writeServer(collectionPath: String, documents: Map<String, JsonObject>) {
        val root = JsonObject()
        documents.forEach { (id, document) -> root.add(id, document) }
        File(serverDir(), "$collectionPath.json").writeText(gson.toJson(root))
    }

    companion object {
        const val DIR_PROPERTY = "thebrowapp.firestore.dir"
        private val firestore by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = firestore
    }
}
