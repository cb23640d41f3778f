/*
 * Bridges Unity scripts to Google Cloud Messaging registration, acting on whatever activity
 * UnityPlayer.currentActivity holds at the time of each call. Register saves the activity's class
 * name and the sender id in private preferences. GCMIntentService reads these back from the same
 * keys, to supply sender ids and to open that activity from a notification.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMPlugin {
	public void Init(String strSenderId){
	}
    public void Register(String strSenderId){
    	Activity activity = UnityPlayer.currentActivity;
    	
    	GCMRegistrar.checkDevice(activity);
    	GCMRegistrar.checkManifest(activity);
    	SharedPreferences prefs = activity.getSharedPreferences("013835573394", Context.MODE_PRIVATE);
    	String strClsName = activity.getClass().getName();
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("9473955", strClsName);
		editor.putString("537458326",strSenderId);
		editor.commit();

    	String regId = GCMRegistrar.getRegistrationId(activity);
    	// An empty id means no registration is stored yet, so a new registration is requested only
    	// then; an existing id is kept.
    	if (regId.equals("")) {
     		GCMRegistrar.register(activity, strSenderId);
     	}
    }
    public void Destroy(){
    	Activity activity = UnityPlayer.currentActivity;
		GCMRegistrar.onDestroy(activity);
    }
    public void SetRegisteredOnServer(boolean bFlag)
    {
    	Activity activity = UnityPlayer.currentActivity;
    	GCMRegistrar.setRegisteredOnServer(activity, bFlag);
    }
    public boolean IsRegisteredOnServer()
    {
    	Activity activity = UnityPlayer.currentActivity;
    	return GCMRegistrar.isRegisteredOnServer(activity);
    }
    public String GetRegistrationId()
    {
    	Activity activity = UnityPlayer.currentActivity;
    	return GCMRegistrar.getRegistrationId(activity);
    }
    public void EnableLogging(boolean bFlag){
    	CommonUtilities.enableLogging = bFlag;
    }

}
