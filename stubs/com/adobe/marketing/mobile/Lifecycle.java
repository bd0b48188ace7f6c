// Stand-in for the Adobe Experience Platform SDK (com.adobe.marketing.mobile), written for this
// project: the SDK is not served here. It has only the members the app calls.
package com.adobe.marketing.mobile;

public class Lifecycle
{
	/** Recorded in MobileCore.events as registerExtension("Lifecycle"). */
	public static void registerExtension()
	{
		MobileCore.record("registerExtension", "Lifecycle");
	}
}
