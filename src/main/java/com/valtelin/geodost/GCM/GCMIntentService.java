/*
 * Receives push messages delivered through Google Cloud Messaging and turns each ordinary message
 * into a system notification that reopens the app at its splash screen. onHandleIntent runs on the
 * IntentService worker thread. It copies the "msg" extra into an AppNotifications object and
 * passes that to sendNotification, then hands the intent to
 * GCMBroadcastReceiver.completeWakefulIntent. Other message types produce no notification.
 */
package com.valtelin.geodost.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtelin.geodost.AppWindow;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.AppNotifications;

public class GCMIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
           
    public GCMIntentService() {
        // The string passed to super names the worker thread. It is not sent anywhere.
        super("YOUR_GCM_SENDER_ID");
    }       

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // isEmpty() has effect of unparcelling Bundle; only regular GCM messages are handled
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                AppNotifications appNotif = new AppNotifications();
            	appNotif.title=extras.getString("msg");

                sendNotification(this, appNotif);
        }
        // Called for every intent, whether or not a notification was shown.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
          
    private void sendNotification(Context context, AppNotifications appNotif) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
               
        try {
        	
        	 Intent intent = 
        	         new Intent(context, 
        	        	 AppWindow.class);
            
            // NEW_TASK lets the activity start from a non-activity context. CLEAR_TASK discards
            // the app's existing task, so AppWindow starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
           // remoteID is never set in onHandleIntent, so it is 0 here. Every message therefore
           // reuses request code 0, and FLAG_CANCEL_CURRENT replaces the earlier PendingIntent.
           PendingIntent contentIntent = PendingIntent.getActivity(this, appNotif.remoteID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    
            
           NotificationCompat.Builder mBuilder =
                   new NotificationCompat.Builder(this)
                   .setSmallIcon(R.drawable.ic_launcher)
                   .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
            		
                   .setStyle(new NotificationCompat.BigTextStyle()
                   .bigText(appNotif.title))
                   .setContentText(appNotif.title);

           mBuilder.setContentIntent(contentIntent);

           Notification notification = mBuilder.build();
           notification.defaults |= Notification.DEFAULT_ALL;
       	   // Plain assignment replaces any flags the builder set. The notification is removed once
       	   // it is tapped.
       	   notification.flags = Notification.FLAG_AUTO_CANCEL;
       	   
       	   // The id is 0 as well, so a newer message replaces the notification already shown
       	   // instead of adding a second one.
       	   mNotificationManager.notify(appNotif.remoteID, notification);

		} catch (Exception e) {
			// Failures are only logged, and the caller is not told.
			Log.i("snr", "EXCEPTION OCCURED WHILE NOTIFYING USER ABT THE REPORT NOTIFICATION");
		}
    }
}
