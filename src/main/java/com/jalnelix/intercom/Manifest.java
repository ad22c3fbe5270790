package com.jalnelix.intercom;

/**
 * Holds the permission name the push library needs to deliver messages to this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission that is needed by the C2DM library to able to
         *         register and send messages to the phone.
         *      <p>Constant Value: "com.jalnelix.intercom.permission.C2D_MESSAGE"</p>
         */
        public static final String C2D_MESSAGE = "com.jalnelix.intercom.permission.C2D_MESSAGE";
    }
}
