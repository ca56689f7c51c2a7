/*
 * A serializable record of one quest action: its name, a granularity type string, option text, the
 * last call time, an update time, an execution count and a completion count. Values are set
 * through chained setters. build creates an instance from server-side values and writes the same
 * unix time into both the action time and the update time. increaseActionCount is the only method
 * that derives a new value from the current one; every setter replaces its field outright.
 */
package jp.elbeza.cap.internal.quest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(value="ignoreUnknown = true")
public class CapQuestAction implements Serializable {

    // actionの粒度タイプ
    public enum ACTION_TYPE {
        D,
        T;

    }

    // 実行したactionの名前(ex: Login, FriendSync)
    private String mAction = "";

    // actionの粒度タイプ("D"ならactionName_isoDatetime, "T"ならactionName_isoDatetime_Time, "Day"ならactionName)
    private String mActionType = "";

    // オプション
    // ドメインなどのActionごとの追加情報(ex: Friendのコード、AppURLScheme)
    private String mOption = "";

    // actionが最後に呼ばれた時間
    private long mActionTime = 0L;

    // actionを実行した回数
    private int mActionCount = 0;

    // Actionの時間
    private long mUpdateTime = 0L;

    // actionが完了した回数
    private int mActionCompleteCount = 0;


    /**
     * 実行したactionの名前(ex: Login, FriendSync)
     */
    public String getAction() {
        return mAction;
    }

    /**
     * 実行したactionの名前(ex: Login, FriendSync)
     */
    public CapQuestAction setAction(String action) {
        this.mAction = action;
        return this;
    }

    /**
     * actionの粒度タイプ("D"ならactionName_isoDatetime, "T"ならactionName_isoDatetime_Time, "Day"ならactionName)
     */
    public String getActionType() {
        return mActionType;
    }

    /**
     * actionの粒度タイプ("D"ならactionName_isoDatetime, "T"ならactionName_isoDatetime_Time, "Day"ならactionName)
     */
    public CapQuestAction setActionType(String actionType) {
        // Accepts any string; it is not checked against the ACTION_TYPE constants.
        this.mActionType = actionType;
        return this;
    }

    /**
     * ドメインなどのActionごとの追加情報
     */
    public String getOption() {
        return mOption;
    }

    /**
     * ドメインなどのActionごとの追加情報
     */
    public CapQuestAction setOption(String option) {
        this.mOption = option;
        return this;
    }

    /**
     * actionを実行した回数
     */
    public int getActionCount() {
        return mActionCount;
    }

    /**
     * actionを実行した回数
     */
    public CapQuestAction setActionCount(int actionCount) {
        this.mActionCount = actionCount;
        return this;
    }

    /**
     * Increments the count and returns the new value, so 2 becomes 3 and 3 is returned. There is
     * no upper bound, so past Integer.MAX_VALUE the count wraps to a negative number.
     */
    public int increaseActionCount() {
        this.mActionCount++;

        return this.mActionCount;
    }

    /**
     * actionが完了した回数
     */
    public CapQuestAction setActionCompleteCount(int actionCompleteCount) {
        mActionCompleteCount = actionCompleteCount;
        return this;
    }

    /**
     * actionが完了した回数
     */
    public int getActionCompleteCount() {
        return mActionCompleteCount;
    }

    /**
     * actionが最後にコールされた時間
     */
    public long getActionTime() {
        return mActionTime;
    }

    /**
     * actionが最後にコールされた時間
     */
    public CapQuestAction setActionTime(long actionTime) {
        this.mActionTime = actionTime;
        return this;
    }

    /**
     * actionの実行日
     */
    public long getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * actionが最後にコールされた時間
     */
    public CapQuestAction setUpdateTime(long updateTime) {
        this.mUpdateTime = updateTime;
        return this;
    }



    /**
     * server responseなどからCapQuestActionを生成する
     * @param actionName actionName(ex: FriendSync, Login)
     * @param actionType actionType(Dなら、actionName+ISODate ex:30Wave, TならActionをしたときのISO Datetime Timeformat ex : 2016-09-01 01:00:11)
     * @param actionCompleteCount 完了回数
     * @param destinationUnixtime 完了時間unixtime
     * @param option optionがあればset
     * @return CapQuestAction
     */
    public static CapQuestAction build(String actionName, String actionType, int actionCompleteCount, long destinationUnixtime, String option) {
        // No argument is checked, so null names, types or options are stored as given and replace
        // the empty-string defaults.
        final CapQuestAction action = new CapQuestAction();
        // destinationUnixtime goes into both actionTime and updateTime, so a freshly built action
        // has the two equal. mActionCount is not set here and stays 0; completions and executions
        // are counted separately.
        action.setAction(actionName)
                .setActionType(actionType)
                .setActionCompleteCount(actionCompleteCount)
                .setActionTime(destinationUnixtime)
                .setOption(option)
                .setUpdateTime(destinationUnixtime);

        return action;
    }
}
