/*
 * Loads bundled JSON assets as text and parses them with Gson into recreation models; every lookup
 * rereads and reparses its whole file and keeps no cache.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.NomenclaturesList
import com.miderix.thebrowapp.data.model.recreation.Technique
import com.miderix.thebrowapp.data.model.recreation.TechniquesList
import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.Charset

const val NOMENCLATURES_FILE = "db/nomenclatures_export.json"
const val TECHNIQUES_FILE = "db/techniques_export.json"

/**
 * Decodes the bytes with the platform default charset; any IOException is printed and turned into
 * a null result.
 */
fun Context.getJsonFromAssets(fileName: String): String? {
    return try {
        val input = assets.open(fileName)
        val size = input.available()
        val buffer = ByteArray(size)
        input.read(buffer)
        input.close()
        String(buffer, Charset.defaultCharset())
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
fun Context.getNomenclatures(): Nomenclature {
    val json = getJsonFromAssets(NOMENCLATURES_FILE)
    // Keeps only the first parsed entry; first() throws NoSuchElementException when the list is
    // empty.
    return Gson().fromJson(json, NomenclaturesList::class.java).nomenclatures.first()
}

fun Context.getTechnique(id: String): Technique? {
    val json = getJsonFromAssets(TECHNIQUES_FILE)
    val techniques = Gson().fromJson(json, TechniquesList::class.java).techniques
    techniques.forEach {
        // Returns the first id match, so later duplicates are never reached; when nothing matches,
        // the loop falls through to null.
        if(it.id == id) return it
    }
    return null
}
