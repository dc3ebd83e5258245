/*
 * Drives the page-facing SMS, biometric and Google sign-in commands of the activity under
 * Robolectric, using helpers from the base class. Each test sends a named command with a JSON
 * argument. It then plays the device side: SMS Retriever broadcasts, activity results, the
 * biometric shadow and package signatures. Finally it checks the text that reaches the page. The
 * activity and the AppPreferences singleton carry state between steps within a test.
 */
package ru.quavinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import ru.quavinia.android.utils.AppPreferences;

public class SmsAuthTest extends AppTestBase {

    /**
     * Grants the SMS Retriever send permission first, so a receiver that demands that sender
     * permission accepts the broadcast. The status extra is put after the given extras, so it wins
     * over any status in them. Idling afterwards lets the receiver run before the caller checks
     * output.
     */
    private void smsBroadcast(int status, Intent extras) {
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status)));
        idle();
    }

    @Test
    public void smsRetrieverAnswersFailureMessageTimeoutAndNothingAfterStop() {
        // The start reply itself carries an error, yet the broadcasts below still reach the page,
        // so delivery does not depend on that reply.
        String callbackId = post("smsRetrieveStart", "{}");
        assertTrue(answer(callbackId).contains("\"error\""));
        smsBroadcast(CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "code 1234"));
        assertTrue(js(), js().contains("code 1234"));
        smsBroadcast(CommonStatusCodes.TIMEOUT, new Intent());
        assertTrue(js().contains("\"error\":\"timeout\""));
        // After stop, a further timeout broadcast must leave the page output exactly as it was.
        call("smsRetrieveStop", "{}");
        String stopped = js();
        smsBroadcast(CommonStatusCodes.TIMEOUT, new Intent());
        assertEquals(stopped, js());
    }

    @Test
    public void smsUserConsentPassesTheMessageOrTheCancel() {
        String callbackId = post("smsOtpStart", "{}");
        smsBroadcast(CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")));
        // The consent intent from the broadcast is launched for a result, and both outcomes are
        // fed back through that same intent.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "code 99"));
        assertTrue(answer(callbackId).contains("code 99"));
        // A cancelled result with no data is reported to the page as a denial rather than being
        // dropped.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(js().contains("SMS consent denied"));
    }

    @Test
    public void smsRetrieveHashIsTheAppHash() {
        // One fixed signature is installed for the app's package, so the expected hash below holds
        // only for this package name and signature.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("abcd")};
        assertTrue(call("smsRetrieveHash", "{}").contains("\"hash\":\"cdC0uUD5Mx6\""));
    }

    @Test
    public void biometricSetupAndLoginFollowTheDevice() {
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With the device unable to authenticate, setup answers granted false.
        biometrics.setCanAuthenticate(false);
        assertTrue(call("biometricAuthSetup", "{\"isAutoLogin\":true}").contains("\"granted\":false"));
        biometrics.setCanAuthenticate(true);
        // Once the device can authenticate, login answers granted true and turns the stored
        // biometric flag on.
        assertTrue(call("biometricAuthOnLogin", "{\"isAutoLogin\":true}").contains("\"granted\":true"));
        assertTrue(AppPreferences.getInstance().isBiometricEnabled());
        // Setup with isAutoLogin false answers granted false and clears the flag, even though the
        // device can authenticate.
        assertTrue(call("biometricAuthSetup", "{\"isAutoLogin\":false}").contains("\"granted\":false"));
        assertFalse(AppPreferences.getInstance().isBiometricEnabled());
    }

    @Test
    public void googleSignInAnswersTheErrorOrRejectsTheResponseType() {
        // A response_type of code is rejected at once, without launching anything.
        assertTrue(call("onNativeOauth", "{\"social\":\"gp\",\"credentials\":{\"response_type\":\"code\"}}").contains("Not acceptable responseType!"));
        // An idToken request launches the sign-in activity, and cancelling it answers the pending
        // callback with an error status.
        String callbackId = post("onNativeOauth", "{\"social\":\"gp\",\"credentials\":{\"response_type\":\"idToken\",\"client_id\":\"id.example\"}}");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(answer(callbackId).contains("\"status\":\"error\""));
    }
}
