/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * the controller of one ad, holding its placement id.
 */
package com.facebook.ads.internal;

public final class DisplayAdController {
    private final String placementId;

    public DisplayAdController(String placementId) {
        this.placementId = placementId;
    }
}
