/*
 * Stores the logging on/off switch as a boolean in the private "POI_PREFERENCES" store. The flag
 * reads as false until setLogEnabled has saved a value.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;

public final class LogPreferences {

    public static boolean isLogEnabled(Context context) {
        return context.getSharedPreferences("POI_PREFERENCES", Context.MODE_PRIVATE).getBoolean("ENABLE_LOG_KEY", false);
    }

    public static void setLogEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences("POI_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ENABLE_LOG_KEY", enabled);
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // isLogEnabled call made straight after already sees the new value.
        editor.apply();
    }
}
