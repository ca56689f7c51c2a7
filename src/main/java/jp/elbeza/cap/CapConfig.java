/*
 * Holds the app settings the SDK runs with: appid, secure key, language, debug and sandbox flags,
 * content view URL and a C++ module flag. Its setters return this, so calls can be chained.
 * Instances come from the five-argument build, from build(String), which copies only the keys
 * present in the parsed map, or from new plus setters. toJson turns an instance back into a string
 * through CapJsonUtil. The JsonProperty names on three getters match lowercase keys that
 * build(String) reads.
 */
package jp.elbeza.cap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import jp.elbeza.cap.internal.misc.CapJsonUtil;

/**
 * 連携に利用するアプリ情報を設定します。
 */
public class CapConfig {
    /**
     * サンドボックス環境用CAPサーバーHost
     */
    public static String sCapServerSandboxHost = "alpha-rpc.example";
    /**
     * 本番環境用CAPサーバーHost
     */
    public static String sCapServerProductionHost = "rpc.example";

    /**
     * Static and mutable like the two host fields above, so an assignment applies process-wide
     * rather than per instance.
     */
    public static String sCapContentSandboxUrl = "";

    /**
     * Defaults are appid 0, empty language and key, debug off, sandbox on, null content URL and
     * C++ flag off. Any key missing from the JSON passed to build(String) leaves its field at
     * these values.
     */
    private int mAppid = 0;
    private String mLang = "";
    private boolean mDebug = false;
    private boolean mSandbox = true;
    private String mSecureKey = "";
    private String mContentViewUrl = null;
    private boolean mCppModule = false;

    /**
     * 連携に利用するappIdを返します。
     * @return アプリ間連携に利用するappId
     */
    public int getAppid() {
        return mAppid;
    }

    /**
     * 連携で利用するappIdを指定します。
     * @param appid 連携に利用するappId
     * @return CapConfigインスタンス
     */
    public CapConfig setAppid(int appid) {
        this.mAppid = appid;
        return this;
    }

    /**
     * 連携で利用するsecureKeyを返します。
     * @return 連携に利用するsecureKey
     */
    @JsonProperty("securekey")
    public String getSecureKey() {
        return mSecureKey;
    }

    /**
     * 連携で利用するsecureKeyを指定します。
     * @param secureKey 連携に利用するsecureKey
     * @return CapConfigインスタンス
     */
    public CapConfig setSecureKey(String secureKey) {
        this.mSecureKey = secureKey;
        return this;
    }

    /**
     * コンテンツビューの翻訳言語を返します。
     * @return 翻訳言語
     */
    public String getLang() {
        return mLang;
    }

    /**
     * コンテンツビューの翻訳言語を指定します。
     * @param lang 翻訳言語
     * @return CapConfigインスタンス
     */
    public CapConfig setLang(String lang) {
        this.mLang = lang;
        return this;
    }

    /**
     * コンテンツビューの表示URLを取得します。
     * @return コンテンツ表示URL
     */
    @JsonProperty("contentviewurl")
    public String getContentViewUrl() {
        return mContentViewUrl;
    }

    /**
     * コンテンツビュー機能を利用するためのURLを指定するメソッドです。
     * @param contentViewUrl コンテンツ表示URL
     * @return　CapConfigインスタンス
     */
    public CapConfig setContentViewUrl(String contentViewUrl) {
        this.mContentViewUrl = contentViewUrl;
        return this;
    }

    /**
     * CAP SDKデバッグが利用可能かを返をします。
     * @return CAP SDKデバッグログを利用する場合はtrue, 利用しない場合はfalse
     */
    public boolean isDebug() {
        return mDebug;
    }

    /**
     * CAP SDKデバッグを設定します。
     * @param debug CAP SDKデバッグログの利用可否
     * @return CapConfigインスタンス
     */
    public CapConfig setIsDebug(boolean debug) {
        this.mDebug = debug;
        return this;
    }

    /**
     * サンドボックス環境の利用可否を返します。
     * @return　サンドボックス環境を利用する場合はtrue,利用しない場合はfalse
     */
    public boolean isSandbox() {
        return mSandbox;
    }

    /**
     * サンドボックス環境の利用可否を指定します。
     * @param sandbox　サンドボックス環境を利用する場合はtrue,利用しない場合はfalse
     * @return CapConfigインスタンス
     */
    public CapConfig setIsSandbox(boolean sandbox) {
        this.mSandbox = sandbox;
        return this;
    }


    /**
     * C++モジュールとして動作しているかを判定します。
     * @return　C++モジュールの場合はtrue, Javaモジュールの場合はfalse
     */
    @JsonProperty("cppmodule")
    public boolean isCppModule() {
        return mCppModule;
    }

    /**
     * C++として使用されている場合のモジュールかを設定します。
     * @param cppModule C++モジュールの場合はtrue, Javaモジュールの場合はfalse
     * @return CapConfigインスタンス
     */
    public CapConfig setIsCppModule(boolean cppModule) {
        this.mCppModule = cppModule;
        return this;
    }

    /**
     * OTP認証用シークレットキーを返します。
     * @param txid 先頭三文字を利用する文字列
     * @param txtime 時間に関する変数
     * @return OTP認証用のシークレットキー（txidが三文字未満の場合は空文字）
     */
    public String getOTPSecret(String txid, long txtime) {
        // txid must be non-null, and fewer than three characters gives an empty string. For
        // example, key "k", txtime 1500 and txid "abcdef" give "k1500abc".
        if (txid.length() < 3) return "";
        return mSecureKey + txtime + txid.substring(0, 3);
    }

    /**
     * 指定した各パラメータを元に、CapConfigを取得します。
     * @param lang 言語
     * @param appid appid
     * @param secureKey シークレットキー
     * @param sandbox　サンドボックス環境かの設定
     * @param debug　デバッグフラグ
     * @return CapConfigインスタンス
     */
    public static CapConfig build(String lang, int appid, String secureKey, boolean sandbox, boolean debug) {
        CapConfig config = new CapConfig();
        // The content view URL and the C++ flag keep their defaults on this path.
        return config.setLang(lang)
                .setAppid(appid)
                .setSecureKey(secureKey)
                .setIsSandbox(sandbox)
                .setIsDebug(debug);
    }

    /**
     * 指定したJSONを元にCapConfigインスタンスを取得します。
     * @param json 指定するJSON
     * @return CapConfigインスタンス
     */
    public static CapConfig build(String json) {
        CapConfig config = new CapConfig();
        try {
            // Each value is cast to the type its setter needs, so a value of another type throws
            // ClassCastException, and a null for a boolean key throws on unboxing. The keys are
            // applied in this fixed order, and the first failure skips the rest.
            Map<String, Object> j = CapJsonUtil.parse(json);
            if (j != null) {
                if (j.containsKey("lang")){
                    config.setLang((String)j.get("lang"));
                }
                if (j.containsKey("debug")){
                    config.setIsDebug((Boolean)j.get("debug"));
                }
                if (j.containsKey("sandbox")){
                    config.setIsSandbox((Boolean)j.get("sandbox"));
                }
                if (j.containsKey("contentviewurl")){
                    config.setContentViewUrl((String)j.get("contentviewurl"));
                }
                if (j.containsKey("appid")){
                    config.setAppid((Integer)j.get("appid"));
                }
                if (j.containsKey("securekey")){
                    config.setSecureKey((String)j.get("securekey"));
                }
                if (j.containsKey("cppmodule")){
                    config.setIsCppModule((Boolean)j.get("cppmodule"));
                }
            }
        } catch (Exception e) {
            // A parse or cast failure is only printed. The method still returns the config,
            // holding the fields set before the failure and defaults for the rest.
            e.printStackTrace();
        }
        return config;
    }

    /**
     * CAPSDKの設定情報をJSON形式文字列として取得します。
     * @return　JSON形式のCAPSDK設定情報
     */
    public String toJson() {
        // An empty string comes back when stringify throws, so callers see "" rather than an
        // exception.
        String result = "";
        try {
            result = CapJsonUtil.stringify(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
