/*
 * Wraps the Adobe Experience Platform Mobile SDK for an Android app. Start must run first: it opts
 * privacy in, registers the extensions and starts the core, whose callback applies the app ID and
 * sets the started flag. The lifecycle methods and stop pause or resume lifecycle tracking, and
 * the tracking methods turn string arrays into named actions or states with context data.
 */
package com.galbetra.androidengine;

import android.app.Application;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;

import java.util.HashMap;

public class CitrusAdobeAEP {
    private static final String TAG = "CitrusAdobeAEP";

    /**
     * Set only in the MobileCore.start callback and never cleared, so started() reports true only
     * once configuration has run.
     */
    private static boolean isStarted = false;

    protected static void Start(Application application, String appID, int logLevel) {
        try {
            MobileCore.setApplication(application);

            // Any positive level turns on debug logging; zero or below leaves the SDK default.
            if (logLevel > 0)
                MobileCore.setLogLevel(LoggingMode.DEBUG);

            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
            try {
                Assurance.registerExtension();
                Analytics.registerExtension();
                Identity.registerExtension();
                Lifecycle.registerExtension();
                Signal.registerExtension();
                UserProfile.registerExtension();

                MobileCore.start(new AdobeCallback() {
                    @Override
                    public void call(Object o) {
                        MobileCore.configureWithAppID(appID);
                        isStarted = true;
                    }
                });
            } catch (Exception ee) {
                // Failures are printed and swallowed, so Start returns normally and isStarted
                // stays false.
                ee.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void onResume(Application application) {
        MobileCore.setApplication(application);
        MobileCore.lifecycleStart(null);
    }

    protected static void onPause() {
        MobileCore.lifecyclePause();
    }

    /**
     * sParms must have at least one element. Pairs with an empty key or value are skipped, and a
     * trailing key without a value is ignored, e.g. {"Buy","item","shoe","color",""} gives
     * {item=shoe}.
     */
    protected static void trackEventPage(boolean isAction, String[] sParms, int value, int noValue) {
        HashMap<String, String> adobeParms = new HashMap<String, String>();

        boolean empty = true;

        // sParms[0] is the event/page name, followed by key/value pairs
        for(int i=2;i<sParms.length;i=i+2) {
            if (sParms[i - 1].length() != 0 && sParms[i].length() != 0) {
                adobeParms.put(sParms[i - 1], sParms[i]);
                empty = false;
            }
        }

        // noValue acts as a sentinel: with value 5 and noValue -1, VALUE="5" is added.
        if (value != noValue) {
            adobeParms.put("VALUE", Integer.toString(value));
            empty = false;
        }

        // An empty map is sent as null, so no context data is attached.
        if (isAction)
            MobileCore.trackAction(sParms[0], empty ? null : adobeParms);
        else
            MobileCore.trackState(sParms[0], empty ? null : adobeParms);
    }

    protected static void CustomVariable(String[] sParms) {
        HashMap<String, String> adobeParms = new HashMap<String, String>();
        // Needs at least two elements: the action name, then its value.
        adobeParms.put("VALUE", sParms[1]);
        MobileCore.trackAction(sParms[0], adobeParms);
    }

    protected static void TrackPage(String pageName) {
        MobileCore.trackState(pageName, null);
    }

    protected static boolean started() {
        return isStarted;
    }

    protected static void stop() {
        // Only pauses lifecycle tracking; started() still returns true afterwards.
        MobileCore.lifecyclePause();
    }
}
