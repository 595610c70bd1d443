/*
 * Exposes a single permission name as a constant string.
 */
package com.selretro.library;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dordanor.gcm.permission.C2D_MESSAGE";
    }
}
