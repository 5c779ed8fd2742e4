package com.solbera;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds the permission names this app declares, as string constants.
     */
    public static final class permission {
        /**
         * Permission required to receive from C2D messaging service
         */
        public static final String C2D_MESSAGE="com.solbera.permission.C2D_MESSAGE";
    }
}
