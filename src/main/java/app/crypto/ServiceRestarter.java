package app.crypto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

public class ServiceRestarter<T extends Service> {
    private static final int RESTART_DELAY_MS = 60000;
    private int requestCode;

    public ServiceRestarter() {
        this.requestCode = 99;
    }

    public ServiceRestarter(int requestCode) {
        this.requestCode = 99;
        this.requestCode = requestCode;
    }

    private void scheduleRestart(T service) {
        Intent intent = new Intent(service.getApplicationContext(), service.getClass());
        intent.setPackage(service.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getService(service, this.requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        ((AlarmManager) service.getSystemService(StringDecoder.decodeShort("", '\\', '\u0001'))).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pendingIntent);
    }

    public void onTaskRemoved(T service) {
        scheduleRestart(service);
    }

    public void onServiceKilled(T service) {
        scheduleRestart(service);
    }
}
