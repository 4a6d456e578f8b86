// Stand-in for Unity's UnityPlayer, which the Unity engine brings at run time; the engine is not
// rebuilt here. It holds the activity that Unity would hold and keeps the last message sent to Unity,
// where the example and the tests read it. It is compiled with the plug-in but left out of its jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** GameObject, method and parameter of the last message sent to Unity, or null. */
	public static String[] lastMessage;

	public static void UnitySendMessage( String gameObject, String methodName, String parameter )
	{
		// Unity's UnitySendMessage delivers to the named GameObject. This stub only keeps the
		// call, replacing the one before.
		lastMessage = new String[] { gameObject, methodName, parameter };
	}
}
