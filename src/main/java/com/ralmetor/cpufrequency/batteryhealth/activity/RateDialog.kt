/*
 * Shows a rating prompt that cannot be cancelled, so its two buttons are the only way to close it.
 * Tapping rate sets a preference flag, sends 4- and 5-star ratings to the store page, and closes
 * the dialog half a second later.
 */
package com.ralmetor.cpufrequency.batteryhealth.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Window
import com.ralmetor.cpufrequency.batteryhealth.R
import kotlinx.android.synthetic.main.rate_dialog.*

class RateDialog : Dialog{

    internal var context: Context

    constructor(context: Context) : super(context, R.style.DialogCustom) {
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(layoutInflater.inflate(R.layout.rate_dialog, null))
        tvNextTime.setOnClickListener {
            dismiss()
            cancel()
        }
        btnRate.setOnClickListener {
            // The RATE flag is saved for every rating, including low ones that never reach the
            // store.
            context.getSharedPreferences("SAVE_ADS", Context.MODE_PRIVATE).edit().putBoolean("RATE", true).apply()
            // The rating is a float that toInt truncates, so 4.5 counts as 4 and opens the store,
            // while 3.5 becomes 3 and does not.
            if (ratingBar.rating.toInt() == 4 || ratingBar.rating.toInt() == 5) {
                val appPackageName = context.packageName
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    // The market: link needs a store app to handle it, so without one the browser
                    // URL is opened instead.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }

                Handler().postDelayed({
                    dismiss()
                    cancel()
                }, 500)
            } else {
                Handler().postDelayed({
                    dismiss()
                    cancel()
                }, 500)
            }
        }
    }
}
