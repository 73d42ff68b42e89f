/*
 * Starts Firebase, gives its Remote Config to RemoteUtils with in-app defaults, then fetches
 * values and activates them only when the fetch succeeds.
 */
package com.ralmetor.cpufrequency.batteryhealth

import android.app.Application
import com.ralmetor.cpufrequency.batteryhealth.utils.RemoteUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class App : Application() {

   override fun onCreate() {
       super.onCreate()
       FirebaseApp.initializeApp(this)
       val config = FirebaseRemoteConfig.getInstance()
       RemoteUtils.getInstance().setConfig(config)
       config.setDefaults(R.xml.default_config)
       // Cached values less than 3600 seconds old are reused rather than fetched again.
       config.fetch(3600).addOnCompleteListener { task -> if (task.isSuccessful) RemoteUtils.getInstance().getConfig().activateFetched() }
   }
}
