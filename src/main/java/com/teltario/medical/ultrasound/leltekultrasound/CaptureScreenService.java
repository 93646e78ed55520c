package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.ScreenRecorder.ScreenRecordUtils;

/**
 * Holds the screen-capture MediaProjection on Android 10 and later (the only versions it is started
 * on), where it may only be obtained inside a foreground service of type mediaProjection. The host
 * starts it with the result of the capture request (EXTRA_RESULT_CODE, EXTRA_RESULT_DATA) after
 * setting callback; once the projection is held, the service hands over through callback.resultQ,
 * which reads mMediaProjection.
 */
public class CaptureScreenService extends Service {
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";
    private static final String CHANNEL_ID = "CaptureScreenService";
    private static final int NOTIFICATION_ID = 1025;

    public static MediaProjection mMediaProjection;
    public static ScreenRecordUtils.RequestMediaProjectionCallback callback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.company_logo)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (callback != null) {
            callback.resultQ(resultCode, data);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
