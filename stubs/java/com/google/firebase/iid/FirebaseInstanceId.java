// Stand-in for Firebase's FirebaseInstanceId (a token needs Google Play services and Google's
// servers, neither of which exists here). Only the members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Makes this installation's messaging token once, the first time it is asked for, and hands
 * out the same token from then on.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
