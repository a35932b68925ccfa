package com.dralatec.traceback;

/**
 * Told by the SDK when an integration's ad is displayed or closed.
 */
public interface AdListener {
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
