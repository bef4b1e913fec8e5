/*
 * Checks the licensing check's reports to the native side, which the shadow below records instead
 * of calling native code. Each test either binds a fake licensing service, makes binding fail, or
 * makes binding throw. It then asserts the exact reports: an answer, or an error code with its
 * retry flag. The timeout test drives the check's own "License Check" looper and waits across
 * threads for its report.
 */
package com.ea.gp.candcwarzones.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.RefusingLicensingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native side starts the check; the results go back to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenseVerificationTest.ShadowLicenseVerification.class)
public class LicenseVerificationTest {
    /**
     * This is the same string as ILicensingService.DESCRIPTOR.
     */
    private static final String LICENSING_ACTION = "com.android.vending.licensing.ILicensingService";

    /** Records the check's calls to the native side. */
    @Implements(LicenseVerification.class)
    public static class ShadowLicenseVerification {
        /**
         * A concurrent list, because reports can come from the check's own thread while the test
         * thread reads them.
         */
        static final List<String> reported = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeVerifyLicense(int responseCode, String signedData, String signature) {
            // Only the code and signed data are recorded. A null signedData appears as "null"
            // through string concatenation.
            reported.add("verify " + responseCode + " " + signedData);
        }

        @Implementation
        protected static void onError(int errorCode, boolean retryEnabled) {
            reported.add("error " + errorCode + " retry " + retryEnabled);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list is static, so it is emptied before each test to hold only that test's reports.
        ShadowLicenseVerification.reported.clear();
    }

    private void bindLicensingService(ILicensingService.Stub service) {
        // Robolectric hands the fake service to a bindService call made with this action and
        // package.
        Intent intent = new Intent(LICENSING_ACTION).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "LicensingService"), service);
    }

    @Test
    public void theRefusingServiceAnswersNotLicensedAndIsUnbound() {
        // The refusing service answers every check with response code 1 and null data.
        bindLicensingService(new RefusingLicensingService());
        LicenseVerification check = new LicenseVerification(app);
        check.startCheck(42);
        check.startCheck(43);
        shadowOf(Looper.getMainLooper()).idle();

        // Two starts yield exactly one verify report and one error 1 report, with the error listed
        // first.
        assertEquals(List.of("error 1 retry false", "verify 1 null"), ShadowLicenseVerification.reported);
        // Exactly one connection is unbound once the answer is in.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aServiceThatCannotBeBoundReportsError4() {
        // Binding for this action now returns false. Error 4 with retry is reported without idling
        // any looper.
        shadowOf(app).declareActionUnbindable(LICENSING_ACTION);
        new LicenseVerification(app).startCheck(42);

        assertEquals(List.of("error 4 retry true"), ShadowLicenseVerification.reported);
    }

    @Test
    public void aBindingRefusedForPermissionReportsError2() {
        // A context whose bindService throws SecurityException. The check turns this into error 2
        // without retry.
        ContextWrapper noPermission = new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                throw new SecurityException("CHECK_LICENSE not granted");
            }
        };
        new LicenseVerification(noPermission).startCheck(42);

        assertEquals(List.of("error 2 retry false"), ShadowLicenseVerification.reported);
    }

    @Test
    public void noReplyWithinTenSecondsReportsError3AndALateReplyIsDropped() throws Exception {
        // A one-element array, so the anonymous service can hand out the listener it receives.
        ILicenseResultListener[] listener = new ILicenseResultListener[1];
        bindLicensingService(new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener l) {
                // The listener is kept without answering, so the check waits for its timeout.
                listener[0] = l;
            }
        });
        new LicenseVerification(app).startCheck(42);
        // Idling the main looper completes the binding and the checkLicense call.
        shadowOf(Looper.getMainLooper()).idle();
        // get() throws if no looper runs on a thread named "License Check".
        ShadowLooper checkLooper = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("License Check"))
                .map(looper -> shadowOf(looper)).findFirst().get();

        // The timeout runs on the check's own thread: its report is awaited.
        checkLooper.idleFor(Duration.ofMillis(9999));
        // After 9999 ms, just short of ten seconds, this pause gives the check thread time to
        // report. Nothing must have arrived yet.
        Thread.sleep(200);
        assertEquals(List.of(), ShadowLicenseVerification.reported);
        // The final millisecond reaches 10000 ms and fires the timeout.
        checkLooper.idleFor(Duration.ofMillis(1));
        // Polls up to 100 × 50 ms = 5 s for the report from the other thread.
        for (int i = 0; i < 100 && ShadowLicenseVerification.reported.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("error 3 retry true"), ShadowLicenseVerification.reported);

        // A reply sent after the timeout adds no report.
        listener[0].verifyLicense(0, "late", "signature");
        assertEquals(List.of("error 3 retry true"), ShadowLicenseVerification.reported);
    }
}
