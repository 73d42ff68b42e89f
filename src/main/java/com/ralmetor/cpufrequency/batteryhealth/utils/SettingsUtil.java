/*
 * Two static helpers that keep no state: one switches the app's language, the other hands text to
 * the system share sheet.
 */
package com.ralmetor.cpufrequency.batteryhealth.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class SettingsUtil {

    /** Puts the language on the default locale and on the context's resources. */
    public static void setLanguage(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        // The default locale also changes number and date formatting across the process, not only
        // resource lookup.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Sends the text through the share chooser. */
    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title keeps the chooser's default heading; the ACTION_SEND intent travels inside
        // the chooser as its EXTRA_INTENT.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
