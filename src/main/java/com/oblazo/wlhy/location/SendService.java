/*
 * Keep-alive service whose aliveRun posts a track report once each waybill interval has passed,
 * unless reporting is paused or has no parameters.
 */
package com.oblazo.wlhy.location;

import android.content.Intent;
import android.os.SystemClock;

import com.oblazo.wlhy.assistant.AliveService;
import com.oblazo.wlhy.model.ReportDTO;

/**
 * 运输中保活并按运单间隔上报轨迹
 */
public class SendService extends AliveService {

    /**
     * 上次轨迹上报的 elapsedRealtime，-1 表示还未上报
     */
    private long lastTrackTime = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        keepAlive();
        ReportDTO dto = LocationApi.getReportDTO();
        if (dto != null) {
            updateNotify(dto.transportUuid);
        }
        return START_STICKY;
    }

    @Override
    public void aliveRun() {
        ReportDTO dto = LocationApi.getReportDTO();
        if (dto == null || LocationApi.paused) {
            return;
        }
        // interval is in minutes, so 5 gives 300000 ms; 0 or less uses GYB_LOCATION_INTERVAL.
        long interval = dto.interval > 0 ? dto.interval * 60000L : GYB_LOCATION_INTERVAL;
        long now = SystemClock.elapsedRealtime();
        // The first run after creation reports at once; later runs report only when a full
        // interval has passed since the last.
        if (lastTrackTime < 0 || now - lastTrackTime >= interval) {
            lastTrackTime = now;
            LocationApi.report(this, "track", null, null);
        }
    }
}
