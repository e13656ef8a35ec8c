/*
 * Holds the app's cloud-messaging permission name as a string constant.
 */
package it.lannora.gt13_9;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.lannora.gt13_9.gcm.permission.C2D_MESSAGE";
    }
}
