/*
 * Checks each info screen's lines against values planted in Robolectric's shadows of Build, the
 * telephony, Wi-Fi, camera, activity and sensor services, StatFs and a sticky battery broadcast.
 * Each test plants its values before building the screen, because rows() reads them only once in
 * onCreate; shown then splits the text view back into lines. The first test covers the home tiles:
 * the three that need permissions ask first and open their screens only after the grant.
 */
package com.ralmetor.cpufrequency.batteryhealth

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.os.BatteryManager.*
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import android.util.Size
import android.view.View
import com.ralmetor.cpufrequency.batteryhealth.activity.*
import kotlinx.android.synthetic.main.activity_info.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

/** Each info screen shows what it reads on the device, given here through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup takes the screen through create, start and resume, so the text is in place when read;
     * the split gives one entry per row.
     */
    private fun shown(screen: Class<out InfoActivity>) = Robolectric.buildActivity(screen).setup().get().tvInfo.text.split("\n")

    @Test
    fun eachTileOpensItsScreenAndAGatedOneAsksFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Device and network share request 19951, camera uses 19952; no component starts while a
        // request is open.
        for ((tile, code) in mapOf(R.id.device_info to 19951, R.id.network_info to 19951, R.id.camera_info to 19952)) {
            activity.findViewById<View>(tile).performClick()
            assertEquals(code, shadowOf(activity).lastRequestedPermission.requestCode)
            assertNull(shadowOf(activity).nextStartedActivity?.component)
        }
        shadowOf(app).grantPermissions(READ_PHONE_STATE, CAMERA)
        activity.onRequestPermissionsResult(19951, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(19952, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        for ((tile, screen) in mapOf(R.id.chipset_info to ChipsetInfoActivity::class, R.id.system_info to SystemInfoActivity::class,
                R.id.device_info to DeviceInfoActivity::class, R.id.network_info to NetworkInfoActivity::class,
                R.id.wifi_info to WifiInfoActivity::class, R.id.battery_info to BatteryInfoActivity::class,
                R.id.screen_info to ScreenInfoActivity::class, R.id.camera_info to CameraInfoActivity::class,
                R.id.memory_info to MemoryInfoActivity::class, R.id.sensor_info to SensorInfoActivity::class)) {
            activity.findViewById<View>(tile).performClick()
            // nextStartedActivity removes what it returns, so each round sees only its own tile's
            // start.
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun chipsetShowsCoresAbisHardwareAndTheInterstitial() {
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        val rows = shown(ChipsetInfoActivity::class.java)
        val cores = Runtime.getRuntime().availableProcessors()
        assertEquals(listOf("Cores: $cores", "ABIs: arm64-v8a, armeabi-v7a", "Hardware: qcom"), rows.take(3))
        assertEquals(3 + cores, rows.size)
        // The interstitial appears as a dialog once the looper runs the stub's posted load.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun systemShowsVersionsBuildAndKernel() {
        ShadowBuild.setVersionRelease("15")
        ShadowBuild.setId("AB1C")
        val rows = shown(SystemInfoActivity::class.java)
        assertEquals(listOf("Android version: 15", "API level: ${Build.VERSION.SDK_INT}"), rows.take(2))
        // Index 2, the security patch, is skipped; Build ID and Kernel are indexes 3 and 4.
        assertEquals(listOf("Build ID: AB1C", "Kernel: ${System.getProperty("os.version")}"), rows.subList(3, 5))
    }

    @Test
    fun deviceShowsBuildAndSim() {
        ShadowBuild.setModel("X1")
        with(shadowOf(app.getSystemService(TelephonyManager::class.java))) {
            setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
            setSimCountryIso("de")
            setSimOperatorName("Telco")
        }
        val rows = shown(DeviceInfoActivity::class.java)
        // take(1) plus takeLast(3) skips Manufacturer, Brand, Device and Product.
        assertEquals(listOf("Model: X1", "Phone type: GSM", "SIM country: de", "SIM operator: Telco"), rows.take(1) + rows.takeLast(3))
    }

    @Test
    fun networkShowsOperatorTypeAndSimState() {
        with(shadowOf(app.getSystemService(TelephonyManager::class.java))) {
            setNetworkOperatorName("Telco")
            setNetworkCountryIso("fr")
            // NETWORK_TYPE_LTE is 13, the position of "LTE" in the screen's array.
            setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
            setSimState(TelephonyManager.SIM_STATE_READY)
            setIsNetworkRoaming(true)
        }
        assertEquals(listOf("Operator: Telco", "Country: fr", "Data network type: LTE", "SIM state: Ready", "Roaming: true"),
                shown(NetworkInfoActivity::class.java).take(5))
    }

    @Test
    fun wifiShowsTheConnection() {
        val info = ShadowWifiInfo.newInstance()
        with(shadowOf(info)) {
            setSSID("home")
            // The address is stored in the int the screen unpacks byte by byte, which brings back
            // 192.168.1.20.
            setInetAddress(InetAddress.getByName("192.168.1.20"))
            setLinkSpeed(433)
            setRssi(-55)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val rows = shown(WifiInfoActivity::class.java)
        // The SSID comes back in double quotes. Rows 1, 3 and 4 are SSID, IP and link speed, row 6
        // the signal.
        assertEquals(listOf("SSID: \"home\"", "IP: 192.168.1.20", "Link speed: 433 Mbps"), listOf(rows[1], rows[3], rows[4]))
        assertEquals("Signal: -55 dBm", rows[6])
    }

    @Test
    fun batteryShowsTheStickyIntent() {
        // A sticky broadcast is what registerReceiver with a null receiver returns. Level 40 of
        // scale 50 gives 40 * 100 / 50 = 80 %, and 315 tenths give 31.5 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 40).putExtra(EXTRA_SCALE, 50)
                .putExtra(EXTRA_HEALTH, BATTERY_HEALTH_GOOD).putExtra(EXTRA_STATUS, BATTERY_STATUS_CHARGING)
                .putExtra(EXTRA_PLUGGED, BATTERY_PLUGGED_USB).putExtra(EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(EXTRA_TEMPERATURE, 315).putExtra(EXTRA_VOLTAGE, 4100))
        assertEquals(listOf("Level: 80 %", "Health: Good", "Status: Charging", "Plugged: USB", "Technology: Li-ion",
                "Temperature: 31.5 °C", "Voltage: 4100 mV"), shown(BatteryInfoActivity::class.java))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun screenShowsResolutionDensityAndSize() {
        // w360dp-h640dp at xhdpi (density 2.0, 320 dpi) is 720 x 1280 pixels; 2.25 by 4.0 inches
        // makes a 4.59-inch diagonal, printed as 4.6.
        assertEquals(listOf("Resolution: 720 x 1280", "Density: 2.0 (320 dpi)", "Size: 4.6 inches", "Refresh rate: 60 Hz"),
                shown(ScreenInfoActivity::class.java))
    }

    @Test
    fun cameraShowsEachCamera() {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(LENS_FACING, LENS_FACING_BACK)
        // 4000 x 3000 is 12,000,000 pixels, 12.0 MP. The front camera has no size or flash keys,
        // so it shows 0.0 MP and flash false.
        shadowOf(back).set(SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        shadowOf(back).set(FLASH_INFO_AVAILABLE, true)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(LENS_FACING, LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        assertEquals(listOf("Cameras: 2", "Camera 0: Back, 12.0 MP, flash: true", "Camera 1: Front, 0.0 MP, flash: false"),
                shown(CameraInfoActivity::class.java))
    }

    @Test
    fun memoryShowsRamAndStorage() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
                ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = 1_500_000_000 })
        // Blocks are 4096 bytes: 10,000,000 blocks make 40.96 GB and the 2,500,000 available ones
        // 10.24 GB; the 5,000,000 free blocks never show, as the screen reads availableBytes. RAM
        // uses powers of 1000, so 4,000,000,000 bytes is 4.00 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10_000_000, 5_000_000, 2_500_000)
        assertEquals(listOf("Total RAM: 4.00 GB", "Available RAM: 1.50 GB", "Internal storage: 40.96 GB", "Free storage: 10.24 GB"),
                shown(MemoryInfoActivity::class.java))
    }

    @Test
    fun sensorsShowsEachSensor() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensor).setName("Accelerometer")
        ReflectionHelpers.setField(sensor, "mVendor", "Bosch")
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        // One count row, then the sensor's name as label and its vendor as value.
        assertEquals(listOf("Sensors: 1", "Accelerometer: Bosch"), shown(SensorInfoActivity::class.java))
    }
}
