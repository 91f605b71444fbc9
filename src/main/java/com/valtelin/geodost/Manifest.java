package com.valtelin.geodost;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * This class is generated, so edit the manifest instead. The value is already fully qualified
     * with the application package.
     */
    public static final class permission {
        /**
         * Prevents other Android applications from registering and receiving the
         * Android application's messages. There is no difference between the permission
         * constant's value and its name, so the following string is just the constant's
         * value. The permission string value to use when referencing this permission in
         * AndroidManifest.xml is NOT Manifest.permission.C2D_MESSAGE .
         * To reference this permission in AndroidManifest.xml you MUST prepend the package
         * name to a string value. For example if your Android application's package name
         * is com.mydomain, you MUST use <permission android:name="com.mydomain.com.snr.geodost.permission.C2D_MESSAGE" />
         * in AndroidManifest.xml to reference this permission constant.
         */
        public static final String C2D_MESSAGE="com.valtelin.geodost.permission.C2D_MESSAGE";
    }
}
