/*
 * Base activity that reads the saved language and theme from the private my_settings preferences.
 * During onCreate it applies that language to the activity's resources, so resources loaded after
 * super.onCreate use the chosen locale.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LocalizedActivity extends AppCompatActivity {

    String language;
    int theme = 0;
    SharedPreferences prefs;

    /**
     * Changes both the process-wide default Locale, which affects locale-sensitive formatting
     * everywhere, and this activity's resource configuration.
     */
    public static void setAppLanguage(Activity activitiy, String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Resources res = activitiy.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

            // "system" uses the device language. If reading the preferences fails,
            // language stays null and the locale is left unchanged.
            language = prefs.getString("language","system");

            // Kept in the field and 0 when never saved; this class does not apply it itself.
            theme = prefs.getInt("theme", 0);

        }catch (Exception e){}

        try {
            // For "system", the language is taken from the system-wide resources rather than the
            // app's resources, so an override applied earlier does not carry over.
            setAppLanguage(this, (language.equals("system") ? Resources.getSystem().getConfiguration().locale.getLanguage() : language));
        } catch (Exception e) {

        }
    }

}
