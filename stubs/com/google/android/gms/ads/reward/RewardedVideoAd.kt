// Stand-in for Google Mobile Ads' rewarded video (an ad service, not rebuilt here): no network and no video.
// Loads finish later on the main thread; show() later calls opened, started, completed, rewarded and closed,
// in that order, on the main thread.
package com.google.android.gms.ads.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

interface RewardItem

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String?, request: AdRequest) = request.load(adUnitId, {
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }, { rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(it) })

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // All five callbacks run back to back in one main-thread task, and
        // onRewardedVideoAdLeftApplication is never called, whereas the real ad spreads them over
        // the user's viewing.
        Handler(Looper.getMainLooper()).post {
            rewardedVideoAdListener?.run {
                onRewardedVideoAdOpened()
                onRewardedVideoStarted()
                onRewardedVideoCompleted()
                onRewarded(object : RewardItem {})
                onRewardedVideoAdClosed()
            }
        }
    }

    /** There is no video to pause or resume here. */
    fun pause(context: Context) {}

    fun resume(context: Context) {}

    /** No callback reaches a destroyed activity. */
    fun destroy(context: Context) {
        rewardedVideoAdListener = null
    }
}
