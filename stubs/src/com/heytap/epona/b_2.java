// Stand-in for the epona IPC SDK's route type (the SDK is not served by any registry); the project only
// stores and returns routes.
package com.heytap.epona;

public interface b_2 {
}
