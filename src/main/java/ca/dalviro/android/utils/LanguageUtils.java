/*
 * Applies the app-wide locale from the saved language. Exactly "en-US" selects English and any
 * other stored value selects French. The locale becomes the JVM default and is pushed into the
 * application's resource configuration.
 */
package ca.dalviro.android.utils;

import android.content.res.Configuration;

import ca.dalviro.android.CSA;

import java.util.Locale;

public class LanguageUtils {
    public static void setLocalization() {
        Locale locale = null;
        if(CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) {
            locale = new Locale("en");
        }
        else {
            locale = new Locale("fr");
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        CSA.getInstance().getResources().updateConfiguration(configuration, CSA.getInstance().getResources().getDisplayMetrics());
    }
}
