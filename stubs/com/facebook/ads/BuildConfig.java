/*
 * Stand-in for Audience Network (an ad service with no served version that has these classes):
 * its build facts.
 */
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "4.99.0-standin";
}
