/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package net.selbevo.android.appcenter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.selbevo.android.appcenter.C2D_MESSAGE";
    }
}
