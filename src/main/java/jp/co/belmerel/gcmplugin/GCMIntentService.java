package jp.co.belmerel.gcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";

	@Override
	protected String[] getSenderIds (Context context) { 
		SharedPreferences prefs = getSharedPreferences("013835573394", Context.MODE_PRIVATE);

		String[] senderIds = new String[1];
		senderIds [0] = prefs.getString("537458326","");
		
		return senderIds;
	}	

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.Log(TAG, "Device registered: regId = " + registrationId);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtilities.Log(TAG, "Device unregistered");

		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			CommonUtilities.Log(TAG, "Ignoring unregister callback");
		}

	}

	/**
	 * Method called on Notification receiving
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		CommonUtilities.Log(TAG, "Received message");
		String message = intent.getStringExtra("message");

		// notifies user
		generateNotification(context, message);
	}

	/**
	 * Method called on Deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		CommonUtilities.Log(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		CommonUtilities.Log(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		CommonUtilities.Log(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		Class<?> cls;
		try {
			SharedPreferences prefs = context.getSharedPreferences("013835573394", Context.MODE_PRIVATE);
			String strClsName = prefs.getString("9473955","");
			cls = Class.forName(strClsName);

			Resources res = context.getResources();
			int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
			long when = System.currentTimeMillis();

			String title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));

			// Bring the existing activity to the front instead of starting a new one
			Intent notificationIntent = new Intent(context, cls);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			Notification notification = new Notification(icon, message, when);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, notification);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
