/*
 * Schedules local notifications for the current Unity activity through AlarmManager and cancels
 * them again. ScheduleNotification packs the text, the app_icon drawable id and the activity class
 * name into a broadcast Intent for LocalNotificationReceiver, sets an RTC_WAKEUP alarm and records
 * the id. ClearNotification rebuilds a matching PendingIntent for each recorded id to cancel its
 * alarm. CancelNotification does the same and also removes shown notifications. The id list
 * belongs to one instance, so only ids scheduled through that object are cancelled.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * ローカル通知プラグイン。
 */
public class LocalNotificationPlugin {

	/**
	 * Request codes of scheduled alarms; entries are never removed, and scheduling one id twice
	 * stores it twice.
	 */
	private ArrayList<Integer> notifications;

	public LocalNotificationPlugin() {
		this.notifications = new ArrayList<Integer>();
	}

	/**
	 * 初期化。
	 */
	public void Init() {
		return;
	}

	/**
	 * 通知を解除する。
	 */
	public void ClearNotification() {
		Activity activity = UnityPlayer.currentActivity;

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (Integer id : this.notifications) {
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			// Cancelling matches on receiver class and request code, not extras, so an Intent
			// without extras still finds the scheduled alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * 通知を解除する。
	 */
	public void CancelNotification() {
		this.ClearNotification();
		
		Activity activity = UnityPlayer.currentActivity;

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, not only those scheduled here.
		nm.cancelAll();
	}

	/**
	 * 通知をセットする。
	 */
	public void ScheduleNotification(int nID, String ticker, String title, String message, long unix_time) {
		// 秒ベースのunixtimeをミリ秒ベースに変更
		long millisec_unix_time = unix_time * 1000;

		// The time arrives in seconds, e.g. 90 becomes 90000 ms since the epoch.
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		intent.putExtra("notifyId", nID);
		intent.putExtra("icon", activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()));
		intent.putExtra("tickerText", ticker);
		intent.putExtra("contentTitle", title);
		intent.putExtra("contentText", message);
		intent.putExtra("activity", activity.getClass().getName());

		// Reusing an nID updates the existing PendingIntent's extras, and the alarm set with it
		// replaces the earlier one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, nID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, millisec_unix_time, pendingIntent);

		this.notifications.add(nID);
	}

}
