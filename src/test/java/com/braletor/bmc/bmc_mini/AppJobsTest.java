/*
 * Drives MainActivity's method-channel jobs that touch only the phone. Each test gets a fresh
 * activity from AppHarness, calls a job through call, then inspects Robolectric shadows: started
 * intents, permission requests, logs, shared preferences and the event list. The mail test runs a
 * GreenMail SMTP server, and the cache tests read the JSON that getMap and readData answer.
 */
package com.braletor.bmc.bmc_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The jobs that need neither the device nor the data server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppHarness {

    @Test
    public void startRegistersBothChannelsAndEventsReachTheDartSide() {
        // Later intents carry "package:" plus this name, so the package name has to match.
        assertEquals("com.braletor.bmc.bmc_mini", activity.getPackageName());
        call("test");
        // The event list holds everything the event channel sent; exactly one "5" means the job
        // emitted one event.
        assertEquals(List.of("5"), events);
    }

    @Test
    public void disabledAnswersFromThePhonesBluetooth() {
        // Robolectric's adapter starts disabled, so the first answer is "OFF" until
        // setEnabled(true).
        assertEquals("OFF", call("disabled"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("ON", call("disabled"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("UNSUPPORT", call("disabled"));
    }

    @Test
    public void openBuleToothAsksTheSystemToTurnBluetoothOn() {
        call("openBuleTooth");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 1 here and 2 for the location settings let the activity tell the two
        // results apart.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void getLocationPermissionRequestsOnlyWhatIsNotGranted() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(activity.getApplication()).grantPermissions(location);
        call("getLocationPermission");
        // With both permissions granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("getLocationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying only the coarse permission still yields a request for both, fine first, in that
        // order.
        assertEquals(Arrays.asList(location), Arrays.asList(request.requestedPermissions));
        // Android 6.0 (API 23) is the first to ask at run time
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is forced through reflection; the finally block
        // restores it so the rest of the test sees Robolectric's own level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            call("getLocationPermission");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A new request object proves the job also asks at API level 23.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void getGPSStateAnswersOrOpensTheLocationSettings() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With flag false the job only reports the GPS provider's state and opens nothing.
        assertEquals(false, call("getGPSState", "flag", false));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, call("getGPSState", "flag", false));
        // With flag true the location settings screen is opened for a result instead.
        call("getGPSState", "flag", true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(2, request.requestCode);
    }

    @Test
    public void ignoreAsksToLeaveBatteryOptimisationUnlessAlreadyLeft() {
        call("ignore");
        // getNextStartedActivity consumes the intent, so the later null check sees only what the
        // second call started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.braletor.bmc.bmc_mini", intent.getDataString());
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // Once the package is marked as ignoring optimisation, the job starts nothing.
        call("ignore");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getPermissionOpensTheAppsDetailsScreen() {
        call("getPermission");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.braletor.bmc.bmc_mini", intent.getDataString());
    }

    @Test
    public void sendReportOffersTheReportThroughAChooser() {
        call("sendReport");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/report.png"));
    }

    @Test
    public void testshareLogsTheStoredValue() {
        // The key carries the "flutter." prefix that Flutter's shared_preferences plugin adds,
        // because the job reads the same file.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.AC:23:3F:49:20:0BSummarydataBaseCount", "42").commit();
        call("testshare");
        // The tag has trailing spaces and must match exactly, or no log entry is found.
        assertEquals("42", ShadowLog.getLogsForTag("flutter.sharedPreferences     ").get(0).msg);
    }

    @Test
    public void sendEmailDeliversTheTextToTheMailServer() throws Exception {
        // The server stays up on the port MailSender uses by default; the recipient check relies
        // on its default "support@localhost".
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        try {
            call("sendEmail", "context", "mask leaks at night");
            // Messages can be read right after call because MailSender.send joins its thread
            // before returning.
            assertEquals(1, greenMail.getReceivedMessages().length);
            assertEquals("mask leaks at night", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
            assertEquals("support@localhost", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            // Stopping in finally frees the SMTP port even when an assertion fails.
            greenMail.stop();
        }
    }

    @Test
    public void cacheJobsDumpClearAndDropEntries() {
        call("setDefault");
        call("cleanSecondRaw");
        // setDefault caches the default setup under key a55a82510043, and the entry survives
        // cleanSecondRaw.
        assertTrue(((String) call("getMap")).contains("\"a55a82510043\":\"a55a82510043080c"));
        // The value is a JSON string inside a JSON string, hence the escaped quotes.
        assertTrue(((String) call("readData", "type", "systemSetUp2", "flag", "1")).contains("\\\"uTreatP\\\":\\\"12\\\""));
        call("remaveSet");
        // remaveSet empties the whole cache, while cleanMap below drops the setup entry.
        assertEquals("{}", call("getMap"));
        call("setDefault");
        call("cleanMap");
        assertFalse(((String) call("getMap")).contains("a55a82510043"));
    }

    @Test
    public void getPreTimeSumsTheTreatmentMinutes() {
        // pressure in half units, then minutes: 8.0 for 30 min, 20.5 (counted) for 60, 21.0 (not counted) for 16
        assertEquals(0x1e + 0x3c, call("getPreTime", "preEvent", "101e293c2a10"));
        // An empty event string answers -1 rather than 0.
        assertEquals(-1, call("getPreTime", "preEvent", ""));
    }

    @Test
    public void getEventDataGivesANightsStatistics() {
        String pressures = "00000000" + "10f0" + "18" + "3c";
        // With flag true only the day count comes back.
        String days = (String) call("getEventData", "preEvent", pressures, "hpyEvent", "aaaaaa", "leaEvent", "000064780000051e",
                "apnEvent", "bbbbbbcccccc", "csaEvent", "dddddd", "flag", true);
        assertEquals("[\"1\"]", days);
        String all = (String) call("getEventData", "preEvent", pressures, "hpyEvent", "aaaaaa", "leaEvent", "000064780000051e",
                "apnEvent", "bbbbbbcccccc", "csaEvent", "dddddd", "flag", false);
        // 300 minutes: 240 at 8.0 and 60 at 12.0; hi from the hypopnea list, ai from apnea + central
        // leak 100 for 120 minutes and 5 for 30: an average leak of 81
        assertEquals("[\"8.8\",\"12\",\"0.8\",\"0.6\",\"0.2\",\"0.2\",\"81.0\",\"120\",\"0.8\",\"100\",\"300\",\"1\",\"12150\"]", all);
        // no minute at a treatment pressure, the leaks still averaged
        assertEquals("[\"0.0\",\"0\",\"0.0\",\"0.0\",\"0.0\",\"0.0\",\"81.0\",\"120\",\"0.8\",\"100\",\"0\",\"0\",\"12150\"]",
                call("getEventData", "preEvent", "0000000000780000", "hpyEvent", "", "leaEvent", "000064780000051e",
                        "apnEvent", "", "csaEvent", "", "flag", false));
        // An empty pressure list gives an empty array, whatever the other lists hold.
        assertEquals("[]", call("getEventData", "preEvent", "", "flag", false));
    }

    @Test
    public void setSummaryKeepsTheSummaryData() {
        String context = "{\"summaryData\":[\"a55a8848\"],\"pressuresData\":[\"a55a884a\"]}";
        call("setSummary", "context", context);
        // The whole context string is kept verbatim as the value of summaryUploadData.
        assertTrue(((String) call("getMap")).contains("\"summaryUploadData\":\"" + context.replace("\"", "\\\"") + "\""));
    }
}
