/*
 * Plain parameter holder: report serializes every field into the POST body it sends to notifyUrl,
 * and SendService reads interval as minutes between track reports.
 */
package com.oblazo.wlhy.model;

/**
 * 运费计算所需参数，见 GybNativeModule.run
 */
public class ReportDTO {
    public String serviceCode;
    public String userType;
    public String driverId;
    public String transportUuid;
    /**
     * 上报间隔，分钟
     */
    public int interval;
    public String reportPlanId;
    public String user;
    public String pass;
    public String taxUserType;
    public String apiVersion;
    public int envType;
    public String certifyId;
    public String notifyUrl;
    public String callbackUrl;
    public int maxStopTime;
    public int maxDistance;
}
