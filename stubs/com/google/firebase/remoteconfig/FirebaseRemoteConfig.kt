// Stand-in for Firebase Remote Config (a Google service that can't be had here): the defaults are read from
// their XML for real; with no server, a fetch succeeds and brings nothing, so the defaults stay in force.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    /** Reads a defaults map: entry elements, each holding a key and a value. */
    fun setDefaults(resourceId: Int) {
        val parser = FirebaseApp.applicationContext.resources.getXml(resourceId)
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> defaults[key] = parser.nextText()
            }
        }
        parser.close()
    }

    fun getString(key: String): String = defaults[key] ?: ""

    /**
     * The expiration argument is ignored and the task is already complete, where Firebase's task
     * finishes after a network round trip.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forResult(null)

    /** Nothing was fetched, so there is nothing to activate. */
    fun activateFetched() = false

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}
