/*
 * Runs a foreground service with an ongoing, silent notification while a meeting is active. The
 * companion's start passes mic and camera flags as extras. onStartCommand turns those flags into
 * the foreground service type, makes sure the channel exists and promotes the service, stopping
 * itself if that fails. Removing the task asks MeetingSession to leave and stops the service,
 * while the companion's stop ends it from outside.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 遠隔臨場に参加している間、前面サービスとして通知を出し続けるサービス。
 * 通知をタップするとアプリへ戻る。
 */
class MeetingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // With no intent, the defaults are mic on and camera off.
    val mic = intent?.getBooleanExtra(EXTRA_MIC, true) ?: true
    val camera = intent?.getBooleanExtra(EXTRA_CAMERA, false) ?: false
    createChannel()
    // FGS 種別は使うマイク/カメラに合わせる。
    val type =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Type bits are ORed, e.g. both flags give MICROPHONE | CAMERA; below R the type stays 0.
        var t = 0
        if (mic) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (camera) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        t
      } else {
        0
      }
    try {
      // 前面サービスを上げられなくてもアプリは落とさない。
      ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
    } catch (e: Exception) {
      Log.w("SkywayMeeting", "前面サービスを始められませんでした", e)
      // 上がらなかったサービスは止める。
      stopSelf()
    }
    // START_NOT_STICKY keeps the system from recreating the service after it is killed.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // タスクが消えたら退室してサービスを止める。
    MeetingSession.leaveSoon()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Returns early when the channel already exists, so repeated starts add nothing.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "遠隔臨場", NotificationManager.IMPORTANCE_LOW).apply {
        description = "遠隔臨場に参加している間の表示"
        setShowBadge(false)
        enableVibration(false)
        setSound(null, null)
      },
    )
  }

  private fun buildNotification(): Notification {
    // If the package has no launch intent, pending stays null and the notification has no tap
    // action.
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }
    // 通知タップでアプリを前面に戻す。
    val pending =
      launch?.let {
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("遠隔臨場に参加しています")
      .setContentText("タップすると会議の画面に戻ります")
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setOngoing(true)
      .setContentIntent(pending)
      .setCategory(Notification.CATEGORY_CALL)
      .setSilent(true)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "inshare-meeting"
    private const val NOTIFICATION_ID = 4711
    private const val EXTRA_MIC = "mic"
    private const val EXTRA_CAMERA = "camera"

    /** 使うデバイスに種別を合わせて前面サービスを起動する。 */
    fun start(context: Context, mic: Boolean, camera: Boolean) {
      // Starting with neither device would promote the service with type 0.
      if (!mic && !camera) return // マイクもカメラも使わないならサービスは不要
      val i = Intent(context, MeetingService::class.java)
        .putExtra(EXTRA_MIC, mic)
        .putExtra(EXTRA_CAMERA, camera)
      try {
        // On O and later this calls startForegroundService, which obliges onStartCommand to call
        // startForeground promptly.
        ContextCompat.startForegroundService(context, i)
      } catch (e: Exception) {
        // 起動できなくてもアプリは落とさない。
        Log.w("SkywayMeeting", "前面サービスを始められませんでした", e)
      }
    }

    fun stop(context: Context) {
      // 停止時の例外は無視する。
      runCatching { context.stopService(Intent(context, MeetingService::class.java)) }
    }
  }
}
