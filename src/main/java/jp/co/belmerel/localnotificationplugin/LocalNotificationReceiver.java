/*
 * Handles the alarm broadcast and posts a notification built from its extras. The stored activity
 * class name is resolved by reflection so that tapping the notification opens that activity.
 * notifyId is both the tap PendingIntent's request code and the notification id, so a later alarm
 * with the same id replaces the one shown. If the class cannot be loaded, nothing is posted.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ローカル通知を受信するクラス。
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	/*
	 * (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intentから値を取得
		int notifyId = intent.getIntExtra("notifyId", 0);
		// A missing extra yields 0, which is not a valid resource id.
		int icon = intent.getIntExtra("icon", 0);
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");
		String activity = intent.getStringExtra("activity");

		try {
			// IntentからActivityを検索
			Class<?> cls = Class.forName(activity);

			// Notificationをセット
			Notification notification = new Notification();
			notification.icon = icon;
			notification.tickerText = tickerText;
			notification.when = System.currentTimeMillis();

			// Notification押下時での遷移先Intentをセット
			Intent notification_intent = new Intent(context, cls);
			// Request code notifyId keeps one tap Intent per notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notifyId, notification);
		}
		catch (ClassNotFoundException e) {
			// Only the stack trace is printed and no notification appears.
			e.printStackTrace();
		}
	}

}
