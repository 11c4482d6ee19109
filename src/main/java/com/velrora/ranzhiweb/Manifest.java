/*
 * Holds Android permission name strings as constants under a nested permission class.
 */
package com.velrora.ranzhiweb;

public final class Manifest {

    public final static class permission {

        public final static String CAMERA = "android.permission.CAMERA";

        public final static String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    }


}
