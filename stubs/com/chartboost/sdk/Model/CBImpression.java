/*
 * Stand-in for the Chartboost SDK (an ad service that no registry serves): the ad on screen, with
 * the ad server's response to it.
 */
package com.chartboost.sdk.Model;

import com.chartboost.sdk.Libraries.CBJSON;

public final class CBImpression {
    public final String location;
    final CBJSON response;

    public CBImpression(String location, String response) {
        this.location = location;
        this.response = new CBJSON(response);
    }
}
