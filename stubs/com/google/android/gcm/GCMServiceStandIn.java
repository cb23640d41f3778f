/*
 * Stand-in for Google's GCM service (a server, reached through Google's services on the device), which is not
 * rebuilt: a register request is answered with a REGISTRATION intent to the app, carrying a new
 * registration id made for that app and sender.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class GCMServiceStandIn extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String app = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		answer.setPackage(app);
		answer.addCategory(app);
		answer.putExtra("registration_id", app + ":" + intent.getStringExtra("sender") + ":" + UUID.randomUUID());
		sendBroadcast(answer);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
