/*
 * Holds the service state reported by the server: a maintenance flag, a URL to show during
 * maintenance, a list of service entries, and the interval after which user data is due for reset.
 */
package jp.elbeza.cap.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CapServiceStatus{

    private  boolean mMaintenance = false;
    private String mContentViewUrl = "";   //メンテナンス時に表示用のurl
    /**
     * The default is an immutable empty list, so callers must not add to it. The setter keeps
     * whatever reference it is given, null included.
     */
    private List<Map<String, Object>> mServiceList = Collections.emptyList();
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private long mResetIntervalMSec = 1000L * 60L * 60L * 24L;    // 1日 userdataのリセット対象として設定するTimeintervalのデフォルト値
    
    public boolean isAvailableService() {
        // Availability is only the negation of the maintenance flag.
        return !mMaintenance;
    }

    public boolean isMainenance() {
        return mMaintenance;
    }
    public void setMainenance(boolean maintenance) {
        this.mMaintenance = maintenance;
    }
    public String getContentViewUrl() {
        return mContentViewUrl;
    }
    public void setContentViewUrl(String contentViewUrl) {
        this.mContentViewUrl = contentViewUrl;
    }
    public List<Map<String, Object>> getServiceList() {
        return mServiceList;
    }
    public void setServiceList(List<Map<String, Object>> serviceList) {
        this.mServiceList = serviceList;
    }
    public long getResetIntervalMSec() {
        return mResetIntervalMSec;
    }
    public void setResetIntervalMSec(long resetIntervalMSec) {
        this.mResetIntervalMSec = resetIntervalMSec;
    }
}
