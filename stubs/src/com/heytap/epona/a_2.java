// Stand-in for the epona IPC SDK's call-back interface (the SDK is not served by any registry).
package com.heytap.epona;

public interface a_2 {
    /** Receives the response of a call. */
    void a(Response response);
}
