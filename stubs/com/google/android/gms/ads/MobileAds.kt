// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no network. Loads finish later on the main
// thread: with an ad unit id they load, without one they fail. A loaded banner is a plain box of its size with
// the word "Ad"; a loaded interstitial's show() puts up a plain full-screen "Ad" that back closes.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    /**
     * Does nothing here; the real SDK starts its setup.
     */
    fun initialize(context: Context) {}

    /**
     * Gives a new object each call, where the real SDK returns one shared instance.
     */
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class AdRequest {
    fun load(adUnitId: String?, loaded: () -> Unit, failed: (Int) -> Unit) {
        Handler(Looper.getMainLooper()).post { if (adUnitId.isNullOrEmpty()) failed(ERROR_CODE_INVALID_REQUEST) else loaded() }
    }

    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** Shows the word "Ad" on a light amber ground. */
private fun TextView.showAd() {
    gravity = Gravity.CENTER
    setBackgroundColor(0xFFFFE082.toInt())
    setTextColor(0xFF212121.toInt())
    text = "Ad"
}

class AdView(context: Context) : TextView(context) {
    /**
     * Defaults to MEDIUM_RECTANGLE; the real AdView throws IllegalStateException on loadAd without
     * a size.
     */
    private var size = AdSize.MEDIUM_RECTANGLE
    var adUnitId: String? = null
    var adListener: AdListener = object : AdListener() {}

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun loadAd(request: AdRequest) = request.load(adUnitId, {
        val density = resources.displayMetrics.density
        minWidth = (size.width * density).toInt()
        minHeight = (size.height * density).toInt()
        showAd()
        adListener.onAdLoaded()
    }, { adListener.onAdFailedToLoad(it) })

    /** The stand-in holds nothing to release. */
    fun destroy() {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener = object : AdListener() {}
    private var loaded = false

    fun loadAd(request: AdRequest) = request.load(adUnitId, {
        loaded = true
        adListener.onAdLoaded()
    }, { adListener.onAdFailedToLoad(it) })

    fun show() {
        if (!loaded) return
        loaded = false
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(context).apply { showAd(); textSize = 48f })
        dialog.show()
    }
}
