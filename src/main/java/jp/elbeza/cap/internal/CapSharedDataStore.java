/*
 * Persists SDK data in an app-private SharedPreferences file chosen by the configured app id, with
 * one lock ordering every store, remove and load. Strings and string-set members are AES-encrypted
 * with a fixed key before writing and decrypted when read, falling back to the raw text when
 * either step throws; numbers and booleans are stored as they are. Typed helpers wrap particular
 * keys, and quest action data and the request waiting queue go through Jackson as JSON in wrapper
 * classes and are saved as encrypted strings. Failures are logged or printed and produce a
 * default, an empty collection or null instead of an exception.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.misc.CapFileUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;

public class CapSharedDataStore {

    /**
     * Shared monitor held by every store, remove, load and loadAll call, so edits and reads from
     * different threads run one at a time.
     */
    private static final String sSyncObject = "";

    /**
     * Strings already written were encrypted with this value, so reading them back depends on it
     * staying unchanged.
     */
    private static final String STORAGEDATA_SECURE_KEY = "STORAGE_KEY_0000"; /* key 16桁固定*/

    /**
     * The file is named "jp.elbeza.cap." plus the app id, e.g. app id 12 gives "jp.elbeza.cap.12".
     * Returns null if the client, config or activity lookup throws, and every caller treats null
     * as failure.
     */
    public static SharedPreferences getSharedPreferences() {
        SharedPreferences sharedPreferences = null;
        try {
            int appid = CapClient.getInstance().getConfig().getAppid();

            Context appContext = CapClient.getInstance().getActivity().getApplicationContext();
            String storageKey = "jp.elbeza.cap." + appid;
            sharedPreferences = appContext.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        } catch (Exception e) {
            sharedPreferences = null;
            e.printStackTrace();
        }
        return sharedPreferences;
    }

    public static void store(String key, Object val) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Supported types are Integer, Long, Float, Boolean, String and Set; anything
                // else, including null, throws into the catch below, so nothing is written and the
                // failure is only logged.
                if (val instanceof Integer) {
                    editor.putInt(key, (int) val);
                } else if (val instanceof Long) {
                    editor.putLong(key, (long) val);
                } else if (val instanceof Float) {
                    editor.putFloat(key, (float) val);
                } else if (val instanceof Boolean) {
                    editor.putBoolean(key, (boolean) val);
                } else if (val instanceof String) {
                    String item = (String) val;
                    String encryptedval = item;
                    try {
                        // If encryption throws, the plaintext is stored instead so the value is
                        // not lost.
                        encryptedval = CapAes128CryptUtil.encryptAes(STORAGEDATA_SECURE_KEY, item);
                    } catch (Exception e) {
                        CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + val);
                        encryptedval = item;
                    }
                    editor.putString(key, encryptedval);
                } else if (val instanceof Set) {
                    // The cast is unchecked; a non-String member throws ClassCastException in the
                    // loop, which the outer catch handles, so the whole set is not saved.
                    Set<String> set = (Set<String>) val;
                    Set<String> itemset = new HashSet<>();
                    for (String item : set) {
                        String encryptedval = item;
                        try {
                            encryptedval = CapAes128CryptUtil.encryptAes(STORAGEDATA_SECURE_KEY, item);
                        } catch (Exception e) {
                            CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + item);
                            encryptedval = item;
                        }
                        itemset.add(encryptedval);
                    }
                    editor.putStringSet(key, itemset);
                } else {
                    throw new Exception();
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following load sees the new value.
                editor.apply();
                CapLogUtil.debugLog("CapSharedDataStore.store called with key:" + key + ", val: " + val);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.store called but fail with key:" + key + ", val: " + val);
                e.printStackTrace();
            }
        }
    }

    public static void remove(String key) {
        synchronized (sSyncObject) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(key);
                editor.apply();
                CapLogUtil.debugLog("CapSharedDataStore.remove called get with key:" + key);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with key:" + key);
                e.printStackTrace();
            }
        }
    }

    /**
     * All keys are removed in one editor with a single apply. A null collection throws and is only
     * logged.
     */
    public static void remove(Collection<String> keys) {
        synchronized (sSyncObject) {
            StringBuilder keysStrings = new StringBuilder();
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (String key : keys) {
                    editor.remove(key);
                    keysStrings.append(key).append(",");
                }
                editor.apply();
                CapLogUtil.debugLog("CapSharedDataStore.remove called get with keys:" + keysStrings.toString());
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with keys:" + keysStrings.toString());
                e.printStackTrace();
            }
        }
    }

    public static Boolean load(String key, Boolean defaultval) {
        synchronized (sSyncObject) {
            Boolean val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                // The default is unboxed here, so a null default throws, and the catch returns
                // that null. The Integer, Long and Float loads behave the same way.
                val = sharedPreferences.getBoolean(key, defaultval);

                CapLogUtil.debugLog("CapSharedDataStore.load called get with key:" + key + ", val: " + val);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return val;
        }
    }

    public static Integer load(String key, Integer defaultval) {
        synchronized (sSyncObject) {
            Integer val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                val = sharedPreferences.getInt(key, defaultval);

                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + val);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return val;
        }
    }

    public static Long load(String key, Long defaultval) {
        synchronized (sSyncObject) {
            Long val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                val = sharedPreferences.getLong(key, defaultval);

                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + val);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return val;
        }
    }

    public static String load(String key, String defaultval) {
        synchronized (sSyncObject) {
            String val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                // For a missing key the default itself goes through the decrypt path. A null or
                // empty value gives "", and a value that fails to decrypt is returned raw.
                String encryptedval = sharedPreferences.getString(key, defaultval);
                val = "";
                if (!TextUtils.isEmpty(encryptedval)) {
                    try {
                        val = CapAes128CryptUtil.decryptAes(STORAGEDATA_SECURE_KEY, encryptedval);
                    } catch (Exception e) {
                        CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + encryptedval);
                        val = encryptedval;
                    }
                }
                // If this config lookup throws, the catch below discards the decrypted value and
                // returns the default.
                if (CapClient.getInstance().getConfig().isDebug()) {
                    CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + val + ", encryptedVal: " + encryptedval);
                }
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
                val = defaultval;
            }
            return val;
        }
    }

    public static Set<String> load(String key, Set<String> defaultval) {
        synchronized (sSyncObject) {
            Set<String> val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                // If the key is missing and the default is null, the loop throws and the catch
                // returns null. The result is always a new HashSet, never the instance held by
                // SharedPreferences.
                Set<String> storedval = sharedPreferences.getStringSet(key, defaultval);
                Set<String> itemset = new HashSet<>();

                for (String item : storedval) {
                    String decryptedval = item;
                    try {
                        decryptedval = CapAes128CryptUtil.decryptAes(STORAGEDATA_SECURE_KEY, item);
                    } catch (Exception e) {
                        CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + item);
                        decryptedval = item;
                    }
                    itemset.add(decryptedval);
                }
                val = itemset;
                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + storedval);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
                val = defaultval;
            }
            return val;
        }
    }

    public static Float load(String key, Float defaultval) {
        synchronized (sSyncObject) {
            Float val = defaultval;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }
                val = sharedPreferences.getFloat(key, defaultval);

                CapLogUtil.debugLog("CapSharedDataStore.load called with key:" + key + ", val: " + val);
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:" + key);
                e.printStackTrace();
            }
            return val;
        }
    }

    /**
     * Values come back exactly as stored, so strings and set members are still encrypted. Returns
     * null on failure.
     */
    public static Map<String, ?> loadAll() {
        synchronized (sSyncObject) {
            Map<String, ?> all = null;
            try {

                CapLogUtil.debugLog("CapSharedDataStore.loadAll");

                SharedPreferences sharedPreferences = getSharedPreferences();
                if (sharedPreferences == null) {
                    throw new Exception();
                }

                all = sharedPreferences.getAll();
            } catch (Exception e) {
                CapLogUtil.debugLog("CapSharedDataStore.loadAll called but fail");
                e.printStackTrace();
            }
            return all;
        }
    }

    public static String loadUUID() {
        // Holds the advertising id written by CapDevice.loadAdvertisingId, or "" when ad tracking
        // is limited.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.UUID, "");
    }

    public static void storeUUID(String str) {
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.UUID, str);
    }

    public static String loadFingerprintId() {
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.FPRINT, "");
    }

    public static void storeFingerprintId(String fpid) {
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.FPRINT, fpid);
    }

    public static String loadUser() {
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.USER, "");
    }

    public static void storeUser(String user) {
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.USER, user);
    }

    public static Long loadInstalled() {
        // 0 means no install recorded; CapDevice treats any value above 0 as tracked.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.INSTALLED, (long) 0);
    }

    public static void storeInstalled(long txtime) {
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.INSTALLED, txtime);
    }

    public static Long loadResetIntervalMSecs() {
        // Returns 0 when never stored.
        return CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, (long) 0);
    }

    public static void storeResetIntervalMSecs(long resetInterval) {
        CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, resetInterval);
    }

    /**
     * Stored as {"questactions": {...}}. An empty, missing or unparsable value gives a new empty
     * HashMap, so callers never get null.
     */
    public static Map<String, CapQuestAction> loadQuestActionData() {
        try {
            String data = CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, "");
            if (!TextUtils.isEmpty(data)) {
                ObjectMapper objectMapper = new ObjectMapper();
                QuestActionDataWrapper wrapperdata = objectMapper.readValue(data, QuestActionDataWrapper.class);
                if (wrapperdata != null && wrapperdata.questactions != null) {
                    return wrapperdata.questactions;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    /**
     * If serialization throws, store is never called and the previous saved data stays.
     */
    public static void storeQuestActionData(Map<String, CapQuestAction> questactions) {
        try {
            QuestActionDataWrapper wrapperdata = new QuestActionDataWrapper();
            wrapperdata.questactions = questactions;
            ObjectMapper objectMapper = new ObjectMapper();
            String data = objectMapper.writeValueAsString(wrapperdata);
            CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as {"contextlist": [...]}; an empty or unparsable value gives a new empty ArrayList,
     * never null.
     */
    public static List<CapRequestContext> loadRequestWaitingQueues() {
        try {
            String data = CapSharedDataStore.load(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, "");
            if (!TextUtils.isEmpty(data)) {
                ObjectMapper objectMapper = new ObjectMapper();
                RequestContextWrapper wrapperdata = objectMapper.readValue(data, RequestContextWrapper.class);
                if (wrapperdata != null && wrapperdata.contextlist != null) {
                    return wrapperdata.contextlist;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * On a serialization failure nothing is stored, so the earlier queue remains.
     */
    public static void storeRequestWaitingQueues(List<CapRequestContext> requestcontexts) {
        try {
            RequestContextWrapper wrapperdata = new RequestContextWrapper();
            wrapperdata.contextlist = requestcontexts;
            ObjectMapper objectMapper = new ObjectMapper();
            String data = objectMapper.writeValueAsString(wrapperdata);
            CapSharedDataStore.store(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra JSON properties are skipped instead of failing the read. Jackson maps the public field
     * by its name, contextlist.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestContextWrapper implements Serializable {
        public List<CapRequestContext> contextlist;
    }

    /**
     * Same pattern as the request wrapper, with its map serialized under questactions.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class QuestActionDataWrapper implements Serializable {
        public Map<String, CapQuestAction> questactions;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void checkFirstStartupAndCleanCaches(Context context) {
        // A null context, empty path or any exception leaves the stored data untouched.
        try {
            // アプリインストール後の最初の起動かを判断する
            if (context != null) {
                String writableFolder = context.getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(writableFolder)) {
                    String capInitFlagPath = writableFolder + "/.capsdk";
                    // When the check on the .capsdk folder under the app's files directory returns
                    // false, this counts as a first start. The install timestamp, user, quest data
                    // and request queue are cleared, while the UUID, fingerprint and reset
                    // interval are kept.
                    if (!CapFileUtil.isExistDirectory(new File(capInitFlagPath), true)) {
                        List<String> keys = new ArrayList<>();
                        keys.add(CapDefineKeys.UserDataStoreKeys.INSTALLED);
                        keys.add(CapDefineKeys.UserDataStoreKeys.USER);
                        keys.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
                        keys.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);

                        CapSharedDataStore.remove(keys);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears user-level data, including the reset interval, but keeps the install timestamp, UUID
     * and fingerprint, so isInstallEventTracked still reports true afterwards.
     */
    public static void clearUserCaches() {
        try {
            List<String> keys = new ArrayList<>();
            keys.add(CapDefineKeys.UserDataStoreKeys.USER);
            keys.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
            keys.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);
            keys.add(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL);

            CapSharedDataStore.remove(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
