/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), a sign-in style service that
 * is not served by any registry: register issues a new random registration id, and the message
 * type is read from the received intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * A random id with no network call, where real GCM registers with Google's servers and may
     * throw.
     */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    /** A received intent without a message_type extra is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
