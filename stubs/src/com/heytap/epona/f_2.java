// Stand-in for the epona IPC SDK's interceptor interface and its chain (the SDK is not served by any registry).
package com.heytap.epona;

public interface f_2 {
    /** Handles a call; hands it on through chain.d(). */
    void a(a_2 chain);

    interface a_2 {
        /** The request. */
        Request a();

        /** The call-back the response goes to. */
        com.heytap.epona.a_2 b();

        /** Whether the call is asynchronous. */
        boolean c();

        /** Runs the rest of the chain. */
        void d();
    }
}
