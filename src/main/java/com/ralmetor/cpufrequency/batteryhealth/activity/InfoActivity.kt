/*
 * Ten screens read device facts from Android services, system properties and sysfs files and print
 * them as text. Each subclass only builds rows(), an ordered list of label and value pairs, and
 * the base onCreate sets the shared layout, joins the rows into its one text view, then hands the
 * activity to Ads for the interstitial. The values are read once per creation, so they never
 * refresh while a screen stays open. Platform codes become words by indexing fixed arrays, falling
 * back to the raw number or a default when a code lies outside.
 */
package com.ralmetor.cpufrequency.batteryhealth.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.DisplayMetrics
import com.ralmetor.cpufrequency.batteryhealth.R
import com.ralmetor.cpufrequency.batteryhealth.utils.ads.Ads
import kotlinx.android.synthetic.main.activity_info.*
import java.io.File

/**
 * Base of the ten info screens: each reads its values on the device when it opens and shows them one
 * "label: value" line each, then the interstitial.
 */
abstract class InfoActivity : AppCompatActivity() {

    abstract fun rows(): List<Pair<String, Any?>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        // Each pair becomes one line; templates print null as "null" and booleans or numbers
        // through toString, so "Roaming" to true gives "Roaming: true".
        tvInfo.text = rows().joinToString("\n") { "${it.first}: ${it.second}" }
        Ads.showAdmobInterstitialAd(this, Ads.interAdmob)
    }
}

class ChipsetInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val cores = Runtime.getRuntime().availableProcessors()
        // Three fixed rows, then one per core index 0 to cores - 1, so 8 cores give 11 lines.
        return listOf("Cores" to cores, "ABIs" to Build.SUPPORTED_ABIS.joinToString(), "Hardware" to Build.HARDWARE) +
                (0 until cores).map { "Core $it (current / max)" to "${frequency(it, "scaling_cur_freq")} / ${frequency(it, "cpuinfo_max_freq")}" }
    }

    /**
     * The sysfs files hold kilohertz, so integer division by 1000 gives MHz: 1804800 becomes "1804
     * MHz". A missing file, a read error or non-numeric text gives "unreadable" for that one value
     * only.
     */
    private fun frequency(core: Int, name: String) = try {
        "${File("/sys/devices/system/cpu/cpu$core/cpufreq/$name").readText().trim().toLong() / 1000} MHz"
    } catch (e: Exception) {
        "unreadable"
    }
}

class SystemInfoActivity : InfoActivity() {
    override fun rows() = listOf(
            "Android version" to Build.VERSION.RELEASE,
            "API level" to Build.VERSION.SDK_INT,
            "Security patch" to Build.VERSION.SECURITY_PATCH,
            "Build ID" to Build.ID,
            "Kernel" to System.getProperty("os.version"),
            "Uptime" to DateUtils.formatElapsedTime(SystemClock.elapsedRealtime() / 1000))
}

class DeviceInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Indexed by the PHONE_TYPE constant, 0 None, 1 GSM, 2 CDMA, 3 SIP; any other value shows
        // as its number.
        return listOf("Model" to Build.MODEL, "Manufacturer" to Build.MANUFACTURER, "Brand" to Build.BRAND,
                "Device" to Build.DEVICE, "Product" to Build.PRODUCT,
                "Phone type" to arrayOf("None", "GSM", "CDMA", "SIP").getOrElse(telephony.phoneType) { telephony.phoneType },
                "SIM country" to telephony.simCountryIso, "SIM operator" to telephony.simOperatorName)
    }
}

class NetworkInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // getDataNetworkType needs READ_PHONE_STATE and throws SecurityException without it; the
        // home screen asks for it with request 19951 before starting this screen.
        val type = telephony.dataNetworkType
        // The position is the NETWORK_TYPE value, so 13 is LTE and 20 is NR; unlisted types show
        // as their number.
        val types = arrayOf("Unknown", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0", "EVDO A", "1xRTT", "HSDPA", "HSUPA",
                "HSPA", "iDEN", "EVDO B", "LTE", "eHRPD", "HSPA+", "GSM", "TD-SCDMA", "IWLAN", "LTE CA", "NR")
        val simStates = arrayOf("Unknown", "Absent", "PIN required", "PUK required", "Network locked", "Ready")
        val network = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return listOf("Operator" to telephony.networkOperatorName, "Country" to telephony.networkCountryIso,
                "Data network type" to types.getOrElse(type) { type },
                "SIM state" to simStates.getOrElse(telephony.simState) { telephony.simState },
                "Roaming" to telephony.isNetworkRoaming, "Connected" to (network?.isConnected == true))
    }
}

class WifiInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifi.connectionInfo
        // The address is an int with its first byte lowest.
        val ip = (0..3).joinToString(".") { (info.ipAddress shr 8 * it and 255).toString() }
        // WifiInfo returns a UTF-8 SSID wrapped in double quotes, and the row keeps them.
        return listOf("Enabled" to wifi.isWifiEnabled, "SSID" to info.ssid, "BSSID" to info.bssid, "IP" to ip,
                "Link speed" to "${info.linkSpeed} Mbps", "Frequency" to "${info.frequency} MHz", "Signal" to "${info.rssi} dBm")
    }
}

class BatteryInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        // With a null receiver nothing is registered: the call only returns the last sticky
        // battery intent, or null if there is none, and the empty Intent then makes every extra
        // read as its default.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent()
        val value = { key: String -> battery.getIntExtra(key, 0) }
        val health = arrayOf("Unknown", "Unknown", "Good", "Overheat", "Dead", "Over voltage", "Failure", "Cold")
        val status = arrayOf("Unknown", "Unknown", "Charging", "Discharging", "Not charging", "Full")
        val plugs = mapOf(BatteryManager.BATTERY_PLUGGED_AC to "AC", BatteryManager.BATTERY_PLUGGED_USB to "USB",
                BatteryManager.BATTERY_PLUGGED_WIRELESS to "Wireless")
        // Level multiplies before dividing so integer math keeps its precision: level 40 of scale
        // 50 gives 40 * 100 / 50 = 80 %. Temperature comes in tenths of a degree, so 315 reads
        // 31.5 °C.
        return listOf(
                "Level" to "${value(BatteryManager.EXTRA_LEVEL) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)} %",
                "Health" to health.getOrElse(value(BatteryManager.EXTRA_HEALTH)) { "Unknown" },
                "Status" to status.getOrElse(value(BatteryManager.EXTRA_STATUS)) { "Unknown" },
                "Plugged" to (plugs[value(BatteryManager.EXTRA_PLUGGED)] ?: "Unplugged"),
                "Technology" to battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
                "Temperature" to "${value(BatteryManager.EXTRA_TEMPERATURE) / 10.0} °C",
                "Voltage" to "${value(BatteryManager.EXTRA_VOLTAGE)} mV")
    }
}

class ScreenInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        // Pixels over dots per inch give each side in inches, and hypot gives the diagonal:
        // 720/320 = 2.25 and 1280/320 = 4.0 give about 4.59, printed as 4.6.
        val inches = Math.hypot(metrics.widthPixels / metrics.xdpi.toDouble(), metrics.heightPixels / metrics.ydpi.toDouble())
        return listOf("Resolution" to "${metrics.widthPixels} x ${metrics.heightPixels}",
                "Density" to "${metrics.density} (${metrics.densityDpi} dpi)",
                "Size" to "%.1f inches".format(inches), "Refresh rate" to "%.0f Hz".format(display.refreshRate))
    }
}

class CameraInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val cameras = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ids = cameras.cameraIdList
        return listOf<Pair<String, Any?>>("Cameras" to ids.size) + ids.map { id ->
            val camera = cameras.getCameraCharacteristics(id)
            // LENS_FACING is 0 front, 1 back, 2 external; a missing value is taken as 2.
            val facing = arrayOf("Front", "Back", "External").getOrElse(camera.get(CameraCharacteristics.LENS_FACING) ?: 2) { "External" }
            // A missing pixel array size counts as 0 pixels; 4000 x 3000 gives 12,000,000, shown
            // as 12.0 MP. A missing flash key prints false.
            val pixels = camera.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.let { it.width * it.height } ?: 0
            "Camera $id" to "$facing, %.1f MP, flash: %s".format(pixels / 1e6, camera.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true)
        }
    }
}

class MemoryInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val memory = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val storage = StatFs(Environment.getDataDirectory().path)
        // On current Android sizes count in powers of 1000, so 4,000,000,000 bytes reads "4.00
        // GB".
        val size = { bytes: Long -> Formatter.formatFileSize(this, bytes) }
        return listOf("Total RAM" to size(memory.totalMem), "Available RAM" to size(memory.availMem),
                "Internal storage" to size(storage.totalBytes), "Free storage" to size(storage.availableBytes))
    }
}

class SensorInfoActivity : InfoActivity() {
    override fun rows(): List<Pair<String, Any?>> {
        val sensors = (getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL)
        return listOf<Pair<String, Any?>>("Sensors" to sensors.size) + sensors.map { it.name to it.vendor }
    }
}
