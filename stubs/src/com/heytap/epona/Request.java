// Stand-in for the epona IPC SDK's request (the SDK is not served by any registry); the project only passes it on.
package com.heytap.epona;

public class Request {
}
