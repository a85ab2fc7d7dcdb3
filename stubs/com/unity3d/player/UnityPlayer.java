// Stand-in for the Unity engine's player class, which no registry serves: it holds only the members that the
// plug-in calls. The game's own Unity build brings the real class, so the plug-in's jar leaves this one out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * This stub only logs, whereas Unity calls the named GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
