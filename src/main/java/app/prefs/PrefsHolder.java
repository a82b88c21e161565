/*
 * Holds the application's private SharedPreferences file named DEFAULT, opened in the constructor,
 * next to a static instance slot.
 */
package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHolder {
    public static PrefsHolder instance;
    public final SharedPreferences preferences;

    public PrefsHolder(Application app) {
        this.preferences = app.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    }
}
