/*
 * Drives the home screen under Robolectric with the app's real manifest, Application and the ad
 * stubs, covering the start, the menu, rating, sharing and the hour without ads. Ad state lives in
 * the "SAVE_ADS" preferences under DISABLE_ADS, TIME_DISABLE, SHOW_DIALOG and RATE; helpers write
 * those keys before a launch. The tests then advance the paused main looper so posted ad loads,
 * rewards and delayed dismissals run, and read the results off shadows: started intents, requested
 * permissions, the latest dialog and toast.
 */
package com.ralmetor.cpufrequency.batteryhealth

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralmetor.cpufrequency.batteryhealth.activity.CameraInfoActivity
import com.ralmetor.cpufrequency.batteryhealth.activity.MainActivity
import com.ralmetor.cpufrequency.batteryhealth.activity.RateDialog
import com.ralmetor.cpufrequency.batteryhealth.utils.RemoteUtils
import com.ralmetor.cpufrequency.batteryhealth.utils.ads.Ads
import kotlinx.android.synthetic.main.rate_dialog.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The start, the home screen, its menu and the ad-free hour, through the app as its manifest joins it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE)

    /** Also takes the start's permission request (1212) off the started intents. */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(it).nextStartedActivity }

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task due by then.
     */
    private fun idle(seconds: Long = 1) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** MainActivity's onCreateOptionsMenu doesn't call super, so the menu is built here. */
    private fun menu(activity: MainActivity) = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }

    private fun banner(activity: MainActivity) = activity.findViewById<ViewGroup>(R.id.layout_ads_main_screen_nl)

    /**
     * Writes an hour without ads that began minutesAgo minutes before now: 59 puts TIME_DISABLE
     * 3,540,000 ms back and 61 puts it 3,660,000 ms back, on either side of the hour.
     */
    private fun disableAds(minutesAgo: Long) = prefs.edit().putBoolean("DISABLE_ADS", true).putBoolean("SHOW_DIALOG", true)
            .putLong("TIME_DISABLE", System.currentTimeMillis() - minutesAgo * 60000).apply()

    private fun clickLatestDialog(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()

    @Test
    fun startPutsTheAdUnitDefaultsInTheConfig() {
        assertTrue(app is App)
        // The banner id comes from App's defaults; FirebaseRemoteConfig answers a key with no
        // value with an empty string, not null.
        assertEquals("ca-app-pub-3940256099942544/6300978111", RemoteUtils.getInstance().config.getString("banner"))
        assertEquals("ca-app-pub-3940256099942544/1033173712", Ads.interAdmob)
        assertEquals("", RemoteUtils.getInstance().config.getString("missing"))
    }

    @Test
    fun homeScreenShowsTilesBannerAndVideo() {
        // The language is written before launch so the start applies it; the check reads the
        // activity's own resources.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "fr").apply()
        val activity = launch()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        val tiles = listOf(R.id.chipset_info, R.id.system_info, R.id.device_info, R.id.wifi_info, R.id.network_info,
                R.id.battery_info, R.id.screen_info, R.id.camera_info, R.id.memory_info, R.id.sensor_info)
        assertEquals("Chipset System Device Wi-Fi Network Battery Screen Camera Memory Sensors",
                tiles.joinToString(" ") { (activity.findViewById<ViewGroup>(it).getChildAt(0) as TextView).text })
        assertEquals(1212, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(listOf(READ_PHONE_STATE, CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // setup already ran the stub's posted load, so the banner holds its "Ad" text.
        assertEquals("Ad", (banner(activity).getChildAt(0) as TextView).text)
        // SHOW_DIALOG is still absent at 4 s and written false by 5 s.
        idle(4)
        assertFalse(prefs.contains("SHOW_DIALOG"))
        idle(1)
        assertFalse(prefs.getBoolean("SHOW_DIALOG", true))
        // After the auto-shown video's reward, a menu-started video closed early brings no dialog.
        prefs.edit().putBoolean("SHOW_DIALOG", true).apply()
        activity.onRewardedVideoAdClosed()
        assertNull(ShadowDialog.getLatestDialog())
        // Back does not finish the home screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withinTheAdFreeHourNoAdShows() {
        // At 59 minutes the banner, the interstitial, the auto-shown video and the skipAds item
        // all stay off.
        disableAds(minutesAgo = 59)
        val activity = launch()
        Ads.showAdmobInterstitialAd(activity, Ads.interAdmob)
        idle(5)
        assertEquals(View.GONE, banner(activity).visibility)
        assertEquals(0, banner(activity).childCount)
        assertNull(ShadowDialog.getLatestDialog())
        // SHOW_DIALOG stays true, as no video runs within the hour.
        assertTrue(prefs.getBoolean("SHOW_DIALOG", false))
        assertFalse(menu(activity).findItem(R.id.skipAds).isVisible)
    }

    @Test
    fun afterTheHourAdsComeBack() {
        // Each check is preceded by a fresh disableAds(61): the first step that sees the hour has
        // passed turns ads back on, so rewriting the keys lets every check meet the expired state
        // on its own.
        disableAds(minutesAgo = 61)
        val activity = launch()
        assertEquals("Ad", (banner(activity).getChildAt(0) as TextView).text)
        disableAds(minutesAgo = 61)
        idle(5)
        assertFalse(prefs.getBoolean("SHOW_DIALOG", true))
        disableAds(minutesAgo = 61)
        assertTrue(menu(activity).findItem(R.id.skipAds).isVisible)
        disableAds(minutesAgo = 61)
        Ads.showAdmobInterstitialAd(activity, Ads.interAdmob)
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(prefs.getBoolean("DISABLE_ADS", true))
    }

    @Test
    fun rateWithFiveStarsOpensTheStoreAndHidesRate() {
        val activity = launch()
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_rate))
        val dialog = ShadowDialog.getLatestDialog() as RateDialog
        // Back leaves the rate dialog open; it is still showing after the click below.
        dialog.onBackPressed()
        dialog.ratingBar.rating = 5f
        dialog.btnRate.performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
        // The dialog closes only once the looper runs, and afterwards the Rate item is hidden.
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(menu(activity).findItem(R.id.action_rate).isVisible)
    }

    @Test
    fun onlyFourOrFiveStarsOpenTheStore() {
        val activity = launch()
        val dialog = RateDialog(activity).apply { show() }
        // 3.5 stars still set RATE but start nothing; 4.5 is enough for the store, so the cut lies
        // between them.
        dialog.ratingBar.rating = 3.5f
        dialog.btnRate.performClick()
        assertTrue(prefs.getBoolean("RATE", false))
        assertNull(shadowOf(activity).nextStartedActivity)
        dialog.ratingBar.rating = 4.5f
        dialog.btnRate.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        dialog.tvNextTime.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun shareSendsTheStoreLinkThroughTheChooser() {
        val activity = launch()
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_share))
        // The started intent is the chooser; the send intent sits inside it as EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://play.google.com/store/apps/details?id=${app.packageName}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun skipAdsVideoTurnsAdsOffForAnHour() {
        val activity = launch()
        val menu = menu(activity)
        activity.onOptionsItemSelected(menu.findItem(R.id.skipAds))
        clickLatestDialog(BUTTON_NEGATIVE)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The second OK comes while the first video plays and the next one isn't loaded yet.
        for (tap in 1..2) {
            activity.onOptionsItemSelected(menu.findItem(R.id.skipAds))
            clickLatestDialog(BUTTON_POSITIVE)
        }
        idle()
        // After the looper runs, DISABLE_ADS is on and TIME_DISABLE lies within the last minute.
        assertEquals("Please try again in a few seconds!", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("DISABLE_ADS", false))
        assertTrue(System.currentTimeMillis() - prefs.getLong("TIME_DISABLE", 0) < 60000)
        // One more OK on the latest dialog and a looper run leave the skipAds item hidden and the
        // banner gone.
        clickLatestDialog(BUTTON_POSITIVE)
        idle()
        assertFalse(menu.findItem(R.id.skipAds).isVisible)
        assertEquals(View.GONE, banner(activity).visibility)
    }

    @Test
    fun permissionAnswersTo1212SetEachFlagByIndex() {
        val activity = launch()
        // Flags are set by position in the arrays: phone state denied, camera granted. Nothing is
        // granted on the shadow app, so the camera tile opens its screen on the flag alone, while
        // the device tile asks again with 19951.
        activity.onRequestPermissionsResult(1212, arrayOf(READ_PHONE_STATE, CAMERA), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        activity.findViewById<View>(R.id.camera_info).performClick()
        assertEquals(CameraInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.device_info).performClick()
        assertEquals(19951, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
