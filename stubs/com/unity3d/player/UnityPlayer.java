/*
 * Stand-in for Unity's engine, which is not rebuilt here: the activity that the C# side reaches, and
 * UnitySendMessage, which logs what it is handed under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
