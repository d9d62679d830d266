// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: XML defaults, and a fetch that only succeeds from the local file named by the system property "thebrowapp.remoteconfig.file".
package com.google.firebase.remoteconfig

import android.content.Context
import android.util.Xml
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Activated values win over defaults. There is no server: fetchAndActivate() fails unless the
 * system property [FILE_PROPERTY] names a file, which is then read and activated. A name ending in
 * ".xml" is read in the defaults format (<defaultsMap><entry><key/><value/></entry>...), any other
 * as a java.util.Properties file.
 */
class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var activated: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * Parses the XML resource through the application's resources.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        return try {
            val parser = applicationContext().resources.getXml(resourceId)
            val parsed = try { parseDefaults(parser) } finally { parser.close() }
            synchronized(this) {
                defaults.clear()
                defaults.putAll(parsed)
            }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /**
     * Succeeds with true when the file's values differ from those already activated.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val path = System.getProperty(FILE_PROPERTY)
            ?: return Tasks.forException(IOException("The client had an error while calling the backend: no Remote Config server (set $FILE_PROPERTY)"))
        return try {
            val file = File(path)
            val fetched = if (file.name.endsWith(".xml")) {
                file.reader().use { reader -> parseDefaults(Xml.newPullParser().apply { setInput(reader) }) }
            } else {
                file.inputStream().use { input -> Properties().apply { load(input) } }.let { props ->
                    props.stringPropertyNames().associateWith { props.getProperty(it) }
                }
            }
            synchronized(this) {
                val changed = fetched != activated
                activated = fetched
                Tasks.forResult(changed)
            }
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    @Synchronized
    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue(activated[key] ?: defaults[key])

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    private fun parseDefaults(parser: XmlPullParser): Map<String, String> {
        val map = HashMap<String, String>()
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "entry" -> { key = null; value = null }
                    "key" -> key = parser.nextText().trim()
                    "value" -> value = parser.nextText()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "entry") {
                if (key != null && value != null) map[key] = value
            }
        }
        return map
    }

    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    companion object {
        const val FILE_PROPERTY = "thebrowapp.remoteconfig.file"
        private val remoteConfig by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = remoteConfig
    }
}
