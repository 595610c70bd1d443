/*
 * Declares the app's GCM C2D_MESSAGE permission name as a constant.
 */
package com.dordanor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dordanor.gcm.permission.C2D_MESSAGE";
    }
}
