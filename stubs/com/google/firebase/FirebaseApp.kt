// Stand-in for Firebase's FirebaseApp (a Google service that can't be had here): it keeps the app's context.
package com.google.firebase

import android.content.Context

object FirebaseApp {
    lateinit var applicationContext: Context

    /**
     * Unlike Firebase, this needs no project options and never returns null.
     */
    fun initializeApp(context: Context): FirebaseApp {
        applicationContext = context.applicationContext
        return this
    }
}
