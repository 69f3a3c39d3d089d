/*
 * Keeps the app's process alive as a foreground VPN service and runs a periodic callback every 10
 * seconds. keepAlive shows the foreground notification, opens a tunnel whose descriptor is held in
 * the static pfd, and arms a wakeup alarm. The alarm broadcast reaches the receiver registered in
 * onCreate, which takes a partial wake lock and posts MSG_ALARM to the main-thread handler; the
 * handler calls aliveRun and re-arms the alarm. Subclasses put their periodic work in aliveRun.
 * setAlarmTime goes through the static instance, so it works only between onCreate and onDestroy.
 */
package com.oblazo.wlhy.assistant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.oblazo.wlhy.R;
import com.oblazo.wlhy.location.SendService;

import io.dcloud.PandoraEntryActivity;

public class AliveService extends VpnService {

    /**
     * Set in onCreate and cleared in onDestroy; the static setAlarmTime depends on it being
     * non-null.
     */
    private static AliveService instance = null;
    NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder=null;
    private static final String CHANNEL = "GYB";
    private static final String CHANNEL_NAME = "运输状态";
    private static final String TAG= SendService.class.getSimpleName();
    /**
     * Static, so it outlives any one service object; non-null means a tunnel is already
     * established and startVpn will not build another.
     */
    private static ParcelFileDescriptor pfd;

    private static int count = 0;

    /**
     * Shared by the intent in setAlarmTime and the filter in onCreate; the alarm reaches
     * alarmReceiver only because the two match.
     */
    private static final String BROADCAST_ACTION = "SEND_SERVICE_BROADCAST";
    public static final int STARTED = 1;  //已经开启服务
    public static final int STOPPING = 2; //服务停止中
    public static final int STOPPED= 3;  //服务停止


    public static AliveService getInstance() {
        return instance;
    }

    private final static int PENDING_REQUEST = 0;
    private static PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        // Only the first alarm creates and acquires the lock; later alarms see it non-null and do
        // nothing, so one lock stays held until releaseWakeLock.
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, AliveService.class.getSimpleName());
            if (wakeLock !=null){
                wakeLock.acquire();
            }
        }
    }
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }


    /**
     * alarmTime is a delay in milliseconds on the elapsed-realtime clock, which keeps counting
     * during sleep and wakes the device: called at elapsed 50000 with 10000, the alarm fires at
     * 60000. The PendingIntent has the same request code and intent every time, so set replaces
     * any alarm still pending rather than adding a second one.
     */
    public static void setAlarmTime(long alarmTime){
        AlarmManager alarmManager = (AlarmManager)instance.getSystemService(ALARM_SERVICE);
        long t = SystemClock.elapsedRealtime() +  alarmTime;
        Intent i = new Intent(BROADCAST_ACTION);
        PendingIntent pIntent = PendingIntent.getBroadcast(instance, PENDING_REQUEST,
                i, 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pIntent);
    }

    /**
     * Registered in onCreate. The wake lock is taken before the handoff so the device stays awake
     * until the handler runs. stop and onDestroy release it.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            acquireWakeLock();

            Message msg = new Message();
            msg.what = MSG_ALARM;
            sendHandler.sendMessage(msg);
        }
    };

    public final static int MSG_ALARM = 1;

    /**
     * Created without a Looper, so it binds to the thread that builds the service, the main
     * thread; aliveRun therefore runs there.
     */
    private final Handler sendHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_ALARM) {
                aliveRun();
                // Each tick schedules the next, so the 10 s chain continues only as long as this
                // handler keeps receiving MSG_ALARM.
                setAlarmTime(10000); //下次10s
            }
        }
    };


    public void aliveRun(){
        //相当于子类的 eventHandler；
    }



    /**
     * Reuses the builder from getNotification and id 71056 from startForeground, so it rewrites
     * the text of the same foreground notification. It does nothing until createChanel has set
     * notificationManager, which happens only on Android O and later.
     */
    public void updateNotify(String infoText){
        if (notificationManager != null && notificationBuilder != null) {
            notificationBuilder.setContentText(" ⚑ 运单"+infoText+"正在运输中...");
            notificationManager.notify(71056, notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public static final int MSG_LOCATION = 2;
    public final static int GYB_LOCATION_INTERVAL = 600000;


    private String getChannel(){
        // Notification channels are required from Android O on
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

            return createChanel();
        }

        return CHANNEL;
    }

    private Notification getNotification() {
        String CHANNEL_ID = getChannel();
        Intent notificationIntent = new Intent(this, PandoraEntryActivity.class);
        // Tapping the notification opens PandoraEntryActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Kept in a field so updateNotify can change the text later without rebuilding the rest of
        // the notification.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.icon)
                .setContentTitle("共运宝")
                .setContentText("服务正在运行")
                .setAutoCancel(true).setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    private Boolean startVpn(){

        // Repeated keepAlive calls from each onStartCommand skip this block while a tunnel is
        // open.
        if (pfd == null) {
            VpnService.Builder builder = new VpnService.Builder();
            try {
                // Limits the tunnel to that one package; if the package is not found, the
                // exception is only logged and the builder continues.
                builder.addAllowedApplication("com.android.vpndialogs");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            builder.setSession("共运宝专用网络");

            // The VPN interface MTU has to be as large as the largest packet we are going to receive.
            builder.setMtu(1500);

            // Private interface address, kept out of the local 192.168.0.0/16 range.
            builder.addAddress("172.19.0.1", 30);
            // Add a catch-all route for IPv4
            builder.addRoute("0.0.0.0", 0);


            builder.addDnsServer("114.114.114.114");
            builder.addDnsServer("8.8.4.4");
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("1.0.0.1");



            // Closing this descriptor in stop or onDestroy is what takes the tunnel down.
            pfd = builder.establish();
            Log.e("VPN","pfd established");
            if ( pfd == null)    // Null means not prepared or revoked.
                return false;
        }



        return true;
    }
    private void shutdown(){
        this.stopSelf();
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the receiver is registered, so setAlarmTime can already use it when the alarm
        // handler runs.
        instance = this;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        registerReceiver(this.alarmReceiver, intentFilter);

    }



    public void keepAlive() {
        // The notification is shown first, then the tunnel is opened, then the alarm is armed.
        // Because setAlarmTime replaces any pending alarm, every call restarts the chain with a 10
        // s wait.
        startForeground(71056, getNotification());
        startVpn();
        setAlarmTime(10000); //首次10秒；
    }

    /**
     * Unregisters the receiver registered in onCreate and closes the tunnel. After this,
     * getInstance returns null and setAlarmTime cannot be used.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(this.alarmReceiver);
        instance = null;
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // Cleared even when close throws, so a later startVpn builds a fresh tunnel.
        pfd = null;
        releaseWakeLock();
        Log.i("AliveService","onDestroy");

        super.onDestroy();
    }

    /**
     * Stops the service from inside: closes the tunnel, asks the system to stop the service,
     * removes the foreground notification and lets the device sleep. The receiver and instance
     * remain until the system follows stopSelf with onDestroy.
     */
    public void stop() {

        if (pfd != null) {
            try {
                pfd.close();
                pfd = null;
            } catch (Exception e) {
                // ignore
            }
        }

        stopSelf();
        stopForeground(true);

        releaseWakeLock();
    }



    /**
     * Reached only through getChannel's version check, since NotificationChannel needs API 26.
     */
    private String createChanel(){

        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        );

        // 如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);

        // 设置是否应在桌面图标右上角展示小红点
        notificationChannel.setShowBadge(true);

        // 设置是否应在锁定屏幕上显示此频道的通知
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The only assignment of notificationManager, which updateNotify checks before posting.
        notificationManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL;
    }
}
