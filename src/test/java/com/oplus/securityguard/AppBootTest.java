/*
 * Looks up each authority through the content resolver and unwraps the in-process provider object.
 * A wrong class or a missing registration under an authority then fails the instanceof check.
 */
package com.oplus.securityguard;

import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import com.oplus.datamap.SampleProvider;
import com.oplus.securityguard.data.SecurityEventProvider;
import com.oplus.securityguard.database.SecurityGuardProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app boots from its manifest: its Application and its three providers are created. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SecurityGuardApplication);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertTrue(local(resolver, "com.oplus.securityguard.SecurityEventProvider") instanceof SecurityEventProvider);
        assertTrue(local(resolver, "com.oplus.securityguard.SecurityGuardProvider") instanceof SecurityGuardProvider);
        assertTrue(local(resolver, "com.oplus.datamap.SampleProvider") instanceof SampleProvider);
    }

    /**
     * Acquiring the client makes the resolver create or find the provider, and try-with-resources
     * releases the client once the object is read. An authority with no provider gives a null
     * client, so the test fails with an exception here.
     */
    private static Object local(ContentResolver resolver, String authority) {
        try (ContentProviderClient client = resolver.acquireContentProviderClient(authority)) {
            return client.getLocalContentProvider();
        }
    }
}
