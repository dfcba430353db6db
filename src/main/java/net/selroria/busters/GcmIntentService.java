/*
 * Turns incoming GCM data messages into tappable status bar notifications that reopen
 * MainActivity. onHandleIntent reads the title, content, reqcode and param extras, and drops the
 * message unless the first three exist and reqcode parses to a positive int; sendNotification then
 * builds and posts the notification. The request code serves three roles: PendingIntent request
 * code, notification id, and the reqcode extra handed back to MainActivity, so messages sharing a
 * code replace each other. onHandleIntent then releases the wake lock held for the intent by
 * GcmBroadcastReceiver.
 */
package net.selroria.busters;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class GcmIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 1;
	private static final int REQUEST_CODE_NOTIFY_PROMOTION = 10400;
	private static final int REQUEST_CODE_NOTIFY_FULL_CORESTONE = 10401;
	private static final int REQUEST_CODE_NOTIFY_INVITATION = 10402;

	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             * */
            // If it's a regular GCM message, do some work.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String strTitle = intent.getStringExtra("title");
                String strContent = intent.getStringExtra("content");
                String strRequestCode = intent.getStringExtra("reqcode");
                String strParam = intent.getStringExtra("param");
                if (strTitle != null && strContent != null && strRequestCode != null) {
                	int nRequestCode = 0;
	                // A non-numeric reqcode leaves nRequestCode at 0, so the check below drops the
	                // message; for example "10400" posts a notification, while "abc" or "-5" do
	                // not.
	                try { nRequestCode = Integer.parseInt(strRequestCode); } catch(NumberFormatException ex) {}
	                if (nRequestCode > 0) {
	                	sendNotification(nRequestCode, this, strTitle, strContent, strParam);
	                }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    

    /**
     * Put the message into a notification and post it.
     */
    
    private void sendNotification(int nRequestCode, Context context, String strTitle, String strMsg, String strParam) {
    	
    	
    	if (strTitle == null || strMsg == null) { return; }
    	
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        

        Intent intent;
        {
	        intent = new Intent(this.getApplicationContext(), MainActivity.class);
	        // Single-top plus clear-top reuse a running MainActivity, which receives the intent
	        // through onNewIntent instead of a new instance being started; NEW_TASK is required
	        // because a Service, not an Activity, is starting it.
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.putExtra("reqcode", nRequestCode);
	        if (strParam != null) { intent.putExtra("param", strParam); }
        }
        
        
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a newer param for reqcode 10400 overwrites the older one rather than
        // being ignored.
        PendingIntent contentIntent = PendingIntent.getActivity(this, nRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (contentIntent == null) {
        	Log.d("dada.util.gcm", "contentIntent == null");
        	return;
        }

        
        Resources res = context.getResources();
        if (res == null) {
        	Log.d("dada.util.gcm", "res == null");
        	return;
        }
        
		// the white status bar icon is always used
		boolean whiteIcon = true;
		int nIconID;
		if (whiteIcon) {
			// getIdentifier returns 0 when the drawable is absent, which the check below turns
			// into a silent skip.
			nIconID = res.getIdentifier("ic_notification", "drawable", context.getPackageName());
        } else {
        	nIconID = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        }

		if (nIconID <= 0) { return; }
		
		
        NotificationCompat.Builder mBuilder = 
        		new NotificationCompat.Builder(this)
		        .setSmallIcon(nIconID)
		        .setContentTitle(strTitle)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(strMsg))
		        .setContentText(strMsg)
		        .setAutoCancel(true)
                .setVibrate(new long[] {0, 500});
        		        
        if (mBuilder == null) { 
        	Log.d("dada.util.gcm", "mBuilder == null"); return; 
        }
        mBuilder.setContentIntent(contentIntent);
        
        // send the notification! 
        Notification noti = mBuilder.build();
        try {
            // Using nRequestCode as the id means a second message with the same code replaces the
            // visible notification instead of adding another.
            mNotificationManager.notify(nRequestCode, noti);
        } catch (Exception ex) {
        	Log.d("dada.util.gcm", "Exception:" + ex.getMessage());
        	
        }
        
    }
    
    /**
     * Cancels every notification this app has posted, not only GCM ones; relies on
     * UnityPlayer.currentActivity being set.
     */
    public static void clearAllNotifications() {
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
    }
    
}
