/*
 * Keeps a clock corrected to the server by storing one server timestamp and the device time when
 * it arrived, then adding device time elapsed since then.
 */
package jp.elbeza.cap.internal;

import java.util.Date;

public class CapServerTime {

    private static CapServerTime sInstance = null;

    /**
     * サーバとの通信で取得した時間（msec単位）を保持する.
     */
    private long mServerTimeMSec = 0L;
    /** サーバー時刻と同期した時点の端末の時刻を保存する */
    private long mBaseClientTimeMSec = 0L;

    /**
     * シングルトン.
     * @return CapServerTime
     */
    public static synchronized CapServerTime getInstance() throws Exception {
        if (sInstance == null) {
            sInstance = new CapServerTime();
        }
        return sInstance;
    }

    /**
     * サーバーから送られてきた時刻（msec単位）で同期をする
     * 0以下の場合は同期を行わない
     *
     * @param serverTimeMsec サーバーから送られてきたmsec単位のunixtime
     */
    public  void updateServerTime(long serverTimeMsec) {
        // Non-positive values are ignored, so a bad response keeps the previous sync.
        if (serverTimeMsec > 0) {
            mServerTimeMSec = serverTimeMsec;
            // Example: server time 1,000,000 synced at device time 400,000 and read at device time
            // 403,000 gives 1,003,000. Before any sync both fields are 0, so getServerTimeMsec
            // returns plain device time.
            mBaseClientTimeMSec = (new Date()).getTime();
        }
    }

    /**
     * サーバー時刻を取得する。
     * @return 同期時のサーバー時刻に同期後の経過時間を足した時刻（msec単位）
     */
    public long getServerTimeMsec() {

        // システム時間の取得
        final long now = (new Date()).getTime();

        // MEMO
        // 時刻同期をした時点のシステム時刻と、取得した時刻に
        // 差分を足すことで、システム時刻とは独立した補正後の時刻になり、
        // 端末上の時刻改竄対応を行う。
        return mServerTimeMSec + (now - mBaseClientTimeMSec);

    }
}
