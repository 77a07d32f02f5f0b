/*
 * Keeps the app's process in the foreground while the server is wanted. MainActivity starts it in
 * onStart and stops it a while after onStop; its end stops the server through NodeHost. It binds
 * nothing.
 */
package app.dorvivex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service that holds the embedded server's process up, with a low-importance notification. */
public class NodeService extends Service {

    private static final String CHANNEL = "node";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground at once: startForegroundService allows only a few seconds for this.
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, n);
        // Not restarted by the system on its own: the activity starts it, and the server, again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        NodeHost.get(this).stop();
        super.onDestroy();
    }
}
