/*
 * Loads banner and interstitial ads unless the user turned ads off less than an hour ago. Both
 * methods read the SAVE_ADS preferences. When DISABLE_ADS is set and TIME_DISABLE is more than an
 * hour old, they clear the flag and load as usual. While the setting is still recent, the banner
 * container is hidden and no interstitial is requested.
 */
package com.ralmetor.cpufrequency.batteryhealth.utils.ads

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import com.ralmetor.cpufrequency.batteryhealth.utils.RemoteUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class Ads {
    companion object {
        /**
         * Read once, when the companion is first used, so RemoteUtils must already hold the config
         * set in App.onCreate; values activated after that are not picked up.
         */
        val bannerAdmob = RemoteUtils.getInstance().config.getString("banner")
        val interAdmob = RemoteUtils.getInstance().config.getString("inter")


        /**
         * Returns the AdView in every case, even when it was never loaded or added to the
         * container, so callers cannot tell from the result whether an ad is shown.
         */
        fun loadAdmobBannerTo(context: Context, container: ViewGroup, size: AdSize = AdSize.MEDIUM_RECTANGLE): AdView {
            val disableAdsTimeStart: Long = context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getLong("TIME_DISABLE", 0)
            // This is the time since ads were disabled, in ms. With no TIME_DISABLE stored it
            // equals the current epoch time, far over an hour.
            val timeSinceDisable = System.currentTimeMillis() - disableAdsTimeStart
            val disableAds = context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("DISABLE_ADS", false)
            val adView = AdView(context)
            if (disableAds) {
                // Ads come back once they have been disabled for over an hour
                if (timeSinceDisable > DateUtils.HOUR_IN_MILLIS) {
                    // Clearing the flag means later calls skip the time check until DISABLE_ADS is
                    // set again.
                    context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_ADS", false).apply()
                    adView.setAdSize(size)
                    adView.adUnitId = bannerAdmob
                    adView.adListener = object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            super.onAdFailedToLoad(errorCode)
                            // A failed load hides the whole container so it leaves no empty space.
                            container.visibility = View.GONE
                        }
                    }
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                    container.addView(adView)
                } else container.visibility = View.GONE
            } else {
                adView.setAdSize(size)
                adView.adUnitId = bannerAdmob
                adView.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        container.visibility = View.GONE
                    }
                }
                val adRequest = AdRequest.Builder().build()
                adView.loadAd(adRequest)
                container.addView(adView)
            }
            return adView
        }

        /**
         * The key argument is used as the ad unit id directly, and interAdmob is not read here.
         */
        fun showAdmobInterstitialAd(context: Context, key: String) {
            val disableAdsTimeStart: Long = context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getLong("TIME_DISABLE", 0)
            val timeSinceDisable = System.currentTimeMillis() - disableAdsTimeStart
            val disableAds = context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("DISABLE_ADS", false)
            if (disableAds) {
                // Example: a TIME_DISABLE 30 minutes old gives 1,800,000 ms, under HOUR_IN_MILLIS
                // of 3,600,000, so the method returns without loading anything.
                if (timeSinceDisable > DateUtils.HOUR_IN_MILLIS) {
                    context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_ADS", false).apply()
                    val ad = InterstitialAd(context)
                    ad.adUnitId = key
                    ad.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            // The ad is shown only once loading completes, so a failed load simply
                            // shows nothing.
                            ad.show()
                        }
                    }
                    ad.loadAd(AdRequest.Builder().build())
                }
            } else {
                val ad = InterstitialAd(context)
                ad.adUnitId = key
                ad.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        ad.show()
                    }
                }
                ad.loadAd(AdRequest.Builder().build())
            }
        }
    }
}
