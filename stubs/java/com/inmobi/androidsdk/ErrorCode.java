// Stand-in for the InMobi SDK's error codes.
package com.inmobi.androidsdk;

public enum ErrorCode {
    NO_FILL, INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR
}
