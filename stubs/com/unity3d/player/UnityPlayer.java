// Stand-in for Unity's UnityPlayer: Unity itself is not here, so each message to a Unity object
// is printed as one line, object.Method(arg).
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String object, String method, String arg) {
		System.out.println(object + "." + method + "(" + arg + ")");
	}
}
