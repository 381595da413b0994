/*
 * Constants naming the app's own permissions for cloud messages and map data.
 */
package com.dm.dmbook5;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.dm.dmbook5.permission.C2D_MESSAGE";
        public final static String MAPS_RECEIVE = "com.dm.dmbook5.permission.MAPS_RECEIVE";
    }
}
