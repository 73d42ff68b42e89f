/*
 * Shows a home screen of ten tappable sections, each opening its own info activity, with a banner
 * ad and a rewarded video ad around them. Ad state lives in the "SAVE_ADS" preferences:
 * DISABLE_ADS and TIME_DISABLE mark a one-hour window in which the automatic video is skipped, and
 * SHOW_DIALOG records whether the current video was started from the skip-ads menu item. Five
 * seconds after onCreate a video is shown unless that window is still open. A menu-started video
 * that pays its reward opens the window, and its close callback then offers a dialog that hides
 * the skip item and the banner container. READ_PHONE_STATE and CAMERA are requested at start, kept
 * in two flags, and checked before the device, network and camera sections open.
 */
package com.ralmetor.cpufrequency.batteryhealth.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.ralmetor.cpufrequency.batteryhealth.R
import com.ralmetor.cpufrequency.batteryhealth.utils.RemoteUtils
import com.ralmetor.cpufrequency.batteryhealth.utils.SettingsUtil
import com.ralmetor.cpufrequency.batteryhealth.utils.ads.Ads
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * Listens both to its own section clicks and to rewarded-video events, so both kinds of callback
 * land on this one instance.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener , RewardedVideoAdListener {

    private lateinit var mRelativeChipset: RelativeLayout
    private lateinit var mRelativeSystem: RelativeLayout
    private lateinit var mRelativeDevice: RelativeLayout
    private lateinit var mRelativeWifi: RelativeLayout
    private lateinit var mRelativeNetwork: RelativeLayout
    private lateinit var mRelativeBattery: RelativeLayout
    private lateinit var mRelativeScreen: RelativeLayout
    private lateinit var mRelativeCamera: RelativeLayout
    private lateinit var mRelativeMemory: RelativeLayout
    private lateinit var mRelativeSensor: RelativeLayout
    /**
     * True once READ_PHONE_STATE is known to be granted, whether on a pre-M device, from a check,
     * or from a permission result; onClick reads it to decide between opening a screen and asking
     * again.
     */
    private var mCheckPermissonREADPHONESTATE: Boolean = false
    /**
     * Same as the flag above, for CAMERA; it gates only the camera section.
     */
    private var mCheckPermissonCAMERA: Boolean = false

    /**
     * Default preferences, used here only for the language code; ad state uses the separate
     * "SAVE_ADS" file.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Banner returned by Ads.loadAdmobBannerTo, kept so onDestroy can destroy it; null until
     * onCreate reaches its last line.
     */
    private var adView: AdView? = null

    private lateinit var mRewardedVideoAd: RewardedVideoAd

    /**
     * Created while the activity is constructed on the main thread, so the delayed show posted in
     * onCreate runs on that thread.
     */
    private val mHandler = Handler()

    /**
     * Set by onRewarded and set back to false when the video closes, so it tells only of the
     * video that just closed.
     */
    private var isComplete: Boolean = false

    /**
     * Opens the window only when the video came from the skip-ads menu (SHOW_DIALOG true) and no
     * window is already open, so a second reward inside the window does not push TIME_DISABLE
     * later. Automatic videos set SHOW_DIALOG to false, so their rewards never start a window.
     */
    override fun onRewarded(reward: RewardItem) {
        isComplete = true

        if (getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("SHOW_DIALOG", false) && !getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("DISABLE_ADS", false)) {
            // TIME_DISABLE is written alongside DISABLE_ADS; onCreate and onCreateOptionsMenu read
            // both together to measure the window's age.
            getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putLong("TIME_DISABLE", System.currentTimeMillis()).apply()
            getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_ADS", true).apply()
        }
    }

    /**
     * Leaving the app during a video changes no state here.
     */
    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdClosed() {
        // Loads the next video as soon as this one closes, so isLoaded can become true for the
        // next automatic or menu-started show.
        mRewardedVideoAd.loadAd(RemoteUtils.getInstance().config.getString("reward"), AdRequest.Builder().build())

        // isComplete is true only if onRewarded ran for this video, so a video the user closes
        // before its reward shows no dialog.
        if (getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("SHOW_DIALOG", false) && isComplete) {
            var mBuilder = AlertDialog.Builder(this)
            mBuilder.setTitle("Disable ads")
            mBuilder.setMessage("Ads won't appear after 1 hour!")
            mBuilder.setCancelable(false)
            mBuilder.setPositiveButton("OK") { dialog, which ->
                dialog.dismiss()
                // Uses a safe call because the menu may not exist yet; the item and the banner
                // container are hidden only once the user presses OK.
                menuItemSkipAds?.isVisible = false
                var relative = findViewById<RelativeLayout>(R.id.layout_ads_main_screen_nl)
                relative.visibility = View.GONE
            }

            var mDialog = mBuilder.create()
            mDialog.show()
        }
        isComplete = false
    }

    /**
     * A failed load is ignored here; the menu path reports a video that is not loaded with a toast
     * instead.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to "en" when no language has been saved.
        var languageCode = sharedPreferences.getString("language", "en")
        // Runs before setContentView, so the layout is inflated after the language has been set.
        SettingsUtil.setLanguage(this, languageCode)

        setContentView(R.layout.activity_main)
        MobileAds.initialize(this)

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.rewardedVideoAdListener = this
        // The ad unit id comes from the "reward" key of the RemoteUtils config; loading starts now
        // so a video may be ready by the time the 5000 ms check runs.
        mRewardedVideoAd.loadAd(RemoteUtils.getInstance().config.getString("reward"), AdRequest.Builder().build())

        // Show the rewarded video unless ads were disabled less than an hour ago
        mHandler.postDelayed( {
            // A missing TIME_DISABLE defaults to 0, which makes the age equal to the current time.
            // Example: TIME_DISABLE 1,000,000 and now 4,700,000 give 3,700,000 ms, more than
            // HOUR_IN_MILLIS (3,600,000), so the window has expired.
            var oldtime = getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getLong("TIME_DISABLE", 0)
            var newtime = System.currentTimeMillis()
            var time = newtime - oldtime

            if (getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("DISABLE_ADS", false)) {
                // An expired window is cleared here, and a video is shown.
                if (time > DateUtils.HOUR_IN_MILLIS) {
                    getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_ADS", false).apply()

                    // If no video has loaded yet, nothing is shown, and this check does not run
                    // again until the next onCreate.
                    if (mRewardedVideoAd.isLoaded) {
                        mRewardedVideoAd.show()
                        // SHOW_DIALOG false marks this as an automatic video, so onRewarded opens
                        // no window for it and its close shows no dialog.
                        getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("SHOW_DIALOG", false).apply()
                    }
                }
            } else {
                // With no window recorded, a video is shown whenever one has loaded.
                if (mRewardedVideoAd.isLoaded) {
                    mRewardedVideoAd.show()
                    getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("SHOW_DIALOG", false).apply()
                }
            }
        }, 5000)

        mRelativeChipset = findViewById(R.id.chipset_info)
        mRelativeSystem = findViewById(R.id.system_info)
        mRelativeDevice = findViewById(R.id.device_info)
        mRelativeWifi = findViewById(R.id.wifi_info)
        mRelativeNetwork = findViewById(R.id.network_info)
        mRelativeBattery = findViewById(R.id.battery_info)
        mRelativeScreen = findViewById(R.id.screen_info)
        mRelativeCamera = findViewById(R.id.camera_info)
        mRelativeMemory = findViewById(R.id.memory_info)
        mRelativeSensor = findViewById(R.id.sensor_info)

        // Every section routes to onClick, which tells them apart by view id.
        mRelativeChipset.setOnClickListener(this)
        mRelativeSystem.setOnClickListener(this)
        mRelativeDevice.setOnClickListener(this)
        mRelativeNetwork.setOnClickListener(this)
        mRelativeWifi.setOnClickListener(this)
        mRelativeBattery.setOnClickListener(this)
        mRelativeScreen.setOnClickListener(this)
        mRelativeCamera.setOnClickListener(this)
        mRelativeMemory.setOnClickListener(this)
        mRelativeSensor.setOnClickListener(this)

        // Runtime grants and requestPermissions exist from API 23 (M); below that the flags are
        // set true outright, because permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Asks for both permissions in one request even if only one is missing; the
                // answers arrive later in onRequestPermissionsResult under code 1212, in this
                // array order.
                requestPermissions( arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA), 1212)
                // The request is asynchronous, so these checks see the state before the user
                // answers and set a flag only for a permission already held.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonREADPHONESTATE = true
                }
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonCAMERA = true
                }
            }
        } else {
            mCheckPermissonREADPHONESTATE = true
            mCheckPermissonCAMERA = true
        }

        // Runs on every version and covers the case where both permissions were already held,
        // since the request block above is skipped then.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            mCheckPermissonREADPHONESTATE = true
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            mCheckPermissonCAMERA = true
        }

        var relative = findViewById<RelativeLayout>(R.id.layout_ads_main_screen_nl)
        // The banner goes into the same container that the reward dialog later hides.
        adView = Ads.loadAdmobBannerTo(this@MainActivity, relative, AdSize.MEDIUM_RECTANGLE)
    }

    override fun onPause() {
        super.onPause()
        // Forwards the activity lifecycle to the rewarded video instance, which takes this context
        // for pause, resume and destroy.
        mRewardedVideoAd.pause(this)
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
        // The delayed video show must not run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        mRewardedVideoAd.destroy(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            1212 -> {
                // grantResults follows the order of the requested array, so index 0 is
                // READ_PHONE_STATE and index 1 is CAMERA. A denial leaves a flag unchanged, and
                // nothing is opened here, so the user must tap the section again.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonREADPHONESTATE = true
                }
                if (grantResults.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonCAMERA = true
                }
            }
            // Code 19951 comes from the device and network sections and covers READ_PHONE_STATE
            // alone.
            19951 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonREADPHONESTATE = true
                }
            }
            // Code 19952 comes from the camera section and covers CAMERA alone.
            19952 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissonCAMERA = true
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.chipset_info -> startActivity(Intent(this, ChipsetInfoActivity::class.java))
            R.id.system_info -> startActivity(Intent(this, SystemInfoActivity::class.java))
            // Device and network screens need READ_PHONE_STATE; without the flag a tap only asks
            // for it, and on pre-M devices onCreate has already set the flag true.
            R.id.device_info -> {
                if (mCheckPermissonREADPHONESTATE) {
                    startActivity(Intent(this, DeviceInfoActivity::class.java))
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions( arrayOf(Manifest.permission.READ_PHONE_STATE), 19951)
                        }
                    }
                }
            }
            R.id.network_info -> {
                if (mCheckPermissonREADPHONESTATE) {
                    startActivity(Intent(this, NetworkInfoActivity::class.java))
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions( arrayOf(Manifest.permission.READ_PHONE_STATE), 19951)
                        }
                    }
                }
            }
            R.id.wifi_info -> startActivity(Intent(this, WifiInfoActivity::class.java))
            R.id.battery_info -> startActivity(Intent(this, BatteryInfoActivity::class.java))
            R.id.screen_info -> startActivity(Intent(this, ScreenInfoActivity::class.java))
            // The camera screen is gated the same way on the CAMERA flag, with request code 19952.
            R.id.camera_info -> {
                if (mCheckPermissonCAMERA) {
                    startActivity(Intent(this, CameraInfoActivity::class.java))
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions( arrayOf(Manifest.permission.CAMERA), 19952)
                        }
                    }
                }
            }
            R.id.memory_info -> startActivity(Intent(this, MemoryInfoActivity::class.java))
            R.id.sensor_info -> startActivity(Intent(this, SensorInfoActivity::class.java))
        }
    }

    /**
     * Kept from onCreateOptionsMenu so the reward dialog can hide the skip-ads item later; both
     * stay null until the menu is created.
     */
    private var menuMain: Menu? = null
    private var menuItemSkipAds: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menuMain = menu

        menuItemSkipAds = menu.findItem(R.id.skipAds)
        var menuItemRate = menu.findItem(R.id.action_rate)
        // The rate item stays visible until the "RATE" flag in SAVE_ADS is set.
        menuItemRate.isVisible = !getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("RATE", false)

        var oldtime = getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getLong("TIME_DISABLE", 0)
        var newtime = System.currentTimeMillis()
        var time = newtime - oldtime

        // The skip-ads item is shown when no window is open, or when the window is older than an
        // hour, after first clearing the flag. It is hidden when the window is open and was
        // started from the menu. An open window with SHOW_DIALOG false leaves the item as the menu
        // resource declares it.
        if (getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("DISABLE_ADS", false)) {
            if (time > DateUtils.HOUR_IN_MILLIS) {
                getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_ADS", false).apply()
                // The !! relies on R.menu.menu_main containing skipAds, because findItem returns
                // null otherwise.
                menuItemSkipAds!!.isVisible = true
            } else {
                if (getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).getBoolean("SHOW_DIALOG", false)) {
                    menuItemSkipAds!!.isVisible = false
                }
            }
        } else {
            menuItemSkipAds!!.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_rate -> {
                val rateDialog = RateDialog(this)
                rateDialog.show()
            }
            R.id.action_share -> {
                // Appends this app's package name to a store page address and passes the result to
                // SettingsUtil.share.
                val link = "http://play.google.com/store/apps/details?id=" + packageName
                SettingsUtil.share(this, link)
            }
            R.id.skipAds -> {
                var mBuilder = AlertDialog.Builder(this)
                mBuilder.setTitle("Watch promotional videos")
                mBuilder.setMessage("Watch videos to skip ads!")
                mBuilder.setCancelable(false)
                mBuilder.setPositiveButton("OK") { dialog, which ->
                    if (mRewardedVideoAd.isLoaded) {
                        mRewardedVideoAd.show()
                        // SHOW_DIALOG is set true only here. It marks the coming video as started
                        // from the menu, so its reward opens the one-hour window and its close
                        // shows the confirmation.
                        getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("SHOW_DIALOG", true).apply()
                    } else {
                        // Covers the gap while a new video is still loading after the previous one
                        // closed.
                        Toast.makeText(this@MainActivity, "Please try again in a few seconds!", Toast.LENGTH_SHORT).show()
                    }
                }
                mBuilder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }

                var mDialog = mBuilder.create()
                mDialog.show()
            }
        }
        return true
    }

    /**
     * The body is empty and does not call super, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {

    }
}
