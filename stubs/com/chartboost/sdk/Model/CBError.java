/*
 * Stand-in for the Chartboost SDK (an ad service that no registry serves): its error kinds.
 */
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { INTERNAL, NO_AD_FOUND }

    public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED }
}
