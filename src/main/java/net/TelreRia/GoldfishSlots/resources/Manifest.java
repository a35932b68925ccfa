/*
 * Holds the same C2D_MESSAGE permission name string under the resources package.
 */
package net.TelreRia.GoldfishSlots.resources;

public final class Manifest
{
    public final static class permission
    {
        public final static String C2D_MESSAGE="net.TelreRia.GoldfishSlots.permission.C2D_MESSAGE";
    }
}
