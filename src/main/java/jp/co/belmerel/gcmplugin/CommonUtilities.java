/*
 * Holds the GCM plugin's logging switch; Log writes debug output only after
 * GCMPlugin.EnableLogging turns it on.
 */
package jp.co.belmerel.gcmplugin;

import android.util.Log;

public final class CommonUtilities {
	static String strReceiver;
	static boolean enableLogging = false;
    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMPlugin";
    static void Log(String tag, String message)
    {
    	if(enableLogging) Log.d(tag, message);
    }
}
