// Stand-in for the epona IPC SDK's response (the SDK is not served by any registry).
package com.heytap.epona;

public class Response {
    /** A new response with no content, for a call no interceptor answered. */
    public static Response b() {
        return new Response();
    }
}
