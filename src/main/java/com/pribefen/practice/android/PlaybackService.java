/*
 * Runs playback as a foreground media service. On creation it sets up a notification channel, a
 * receiver that pauses all audio when output becomes noisy, and an active MediaSession whose pause
 * and stop callbacks also pause. Each start command refreshes the session state and the ongoing
 * notification, moves the service to the foreground and starts the shared AudioRuntime engine. A
 * start command with the STOP action, sent by the notification's Stop button, pauses playback and
 * stops the service. Destruction stops the engine and releases the receiver and session.
 */
package com.pribefen.practice.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/** Foreground service that keeps practice playback running. */
public final class PlaybackService extends Service {
    private static final String CHANNEL = "cadence_playback";
    private MediaSession session;

    /**
     * Fires on ACTION_AUDIO_BECOMING_NOISY, such as when headphones are unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioRuntime.get(context).pauseAll("Headphones disconnected. Playback paused.");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; low importance makes the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Practice playback", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Not exported, so other apps cannot deliver to it; the system's noisy broadcast still
        // arrives.
        ContextCompat.registerReceiver(this, noisy,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        session = new MediaSession(this, "Cadence practice");
        // System pause and stop both pause all audio; neither one stops the service.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                AudioRuntime.get(PlaybackService.this).pauseAll("Playback paused from system controls.");
            }

            @Override
            public void onStop() {
                AudioRuntime.get(PlaybackService.this).pauseAll("Playback paused from system controls.");
            }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Stop action restarts this service with the STOP action; it pauses, stops the service
        // and returns before any notification is built.
        if (intent != null && "STOP".equals(intent.getAction())) {
            AudioRuntime.get(this).pauseAll("Playback paused from system controls.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Tapping the notification opens MainActivity; Stop routes back into onStartCommand.
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, PlaybackService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Advertises only pause and stop, in the playing state at position 0 and speed 1.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                .build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Cadence practice")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Metronome & drones")
                .build());
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // setOnlyAlertOnce keeps the rebuild on each later start command from alerting again; the
        // compact media view shows action 0, the single Stop button.
        final Notification notification = builder
                .setSmallIcon(R.drawable.ic_stat_cadence)
                .setContentTitle("Cadence")
                .setContentText("Practice playback · tap Stop to silence")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Stop", stop).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        // From API 29 the foreground start declares the media playback type. Both branches use
        // notification id 24, so each start command replaces the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(24, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(24, notification);
        }
        // Give the service up if the audio engine cannot start.
        if (!AudioRuntime.get(this).start()) stopSelf();
        // Not sticky, so the system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the engine before releasing the receiver and session and leaving the foreground.
        AudioRuntime.get(this).stopEngine();
        try {
            unregisterReceiver(noisy);
        } catch (Exception ignored) {
            // Already unregistered.
        }
        if (session != null) session.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }
}
