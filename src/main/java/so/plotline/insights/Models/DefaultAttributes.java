/*
 * Carries device and app attributes as a bean. The five string fields start as null and are filled
 * through their setters. The OS name and SDK version come from fixed values instead of fields, so
 * nothing can set them.
 */
package so.plotline.insights.Models;

/** The device and app attributes sent with every identify. */
public class DefaultAttributes {
    public static final String SDK_VERSION = "1.0";

    public String appVersion;
    public String androidVersion;
    public String appVersionCode;
    public String deviceModel;
    public String deviceManufacturer;

    public String getOs() { return "android"; }
    public String getSdkVersion() { return SDK_VERSION; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getAndroidVersion() { return androidVersion; }
    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }
    public String getAppVersionCode() { return appVersionCode; }
    public void setAppVersionCode(String appVersionCode) { this.appVersionCode = appVersionCode; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public String getDeviceManufacturer() { return deviceManufacturer; }
    public void setDeviceManufacturer(String deviceManufacturer) { this.deviceManufacturer = deviceManufacturer; }
}
