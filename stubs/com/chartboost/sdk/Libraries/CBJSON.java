/*
 * Stand-in for the Chartboost SDK (an ad service that no registry serves): an ad server response,
 * kept as its JSON text.
 */
package com.chartboost.sdk.Libraries;

public final class CBJSON {
    private final String text;

    public CBJSON(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
