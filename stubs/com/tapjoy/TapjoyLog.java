// Stand-in for Tapjoy's ad SDK logging switch; the stand-in has no debug log to switch.
package com.tapjoy;

public class TapjoyLog {
	public static void enableLogging(boolean enable) {
	}
}
