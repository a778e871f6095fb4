// Stand-in for the epona IPC SDK's route repository interface (the SDK is not served by any registry).
package com.heytap.epona;

public interface h_2 {
    /** The route registered under name, or null. */
    b_2 a(String name);

    /** The provider entry registered under name, or null. */
    Object b(String name);
}
