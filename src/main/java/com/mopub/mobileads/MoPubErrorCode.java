/*
 * Holds a single constant, SERVER_ERROR, which AdLoadTask reports for any failed fetch.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    SERVER_ERROR
}
