/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.TelreRia.GoldfishSlots;

public final class Manifest
{
    public final static class permission
    {
        public final static String C2D_MESSAGE="net.TelreRia.GoldfishSlots.permission.C2D_MESSAGE";
    }
}
