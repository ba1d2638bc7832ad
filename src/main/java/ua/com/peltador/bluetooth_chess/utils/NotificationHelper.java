/*
 * Posts a local notification that opens a given activity when tapped. createNotification builds
 * the tap intent, fills a notification builder, registers a channel on Android O and later, and
 * posts the result under the fixed id 0, so each call replaces the notification shown by the
 * previous one. The builder and manager fields are overwritten on every call.
 */
package ua.com.peltador.bluetooth_chess.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ua.com.peltador.bluetooth_chess.R;

public class NotificationHelper {
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;

    public final static String NOTIFICATION_CHANNEL_ID = "10001";

    public NotificationHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void createNotification( Class<?> cls, String title, String message) {
        Intent intent = new Intent(mContext, cls);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing instance of the target
        // instead of stacking another copy on top of them.
        intent.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent. getActivity(mContext, 0, intent, PendingIntent. FLAG_ONE_SHOT);

        String channelId = mContext.getString(R.string.default_notification_channel_id);
        mBuilder = new NotificationCompat.Builder(mContext,channelId );
        mBuilder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification) // required
                .setContentText(message) // required
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android oreo notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "NOTIFICATION_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            notificationChannel.enableVibration(true);

            // On Android O and later this replaces the channel id read from resources, so the
            // notification goes to the channel created below.
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            // Creating a channel whose id already exists leaves the user's settings for it
            // unchanged, so repeating this call on every notification does not reset them.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.notify(0, mBuilder.build());
    }
}
