/*
 * Keeps app settings in one private SharedPreferences file named "SensilConfig", reached through a
 * single shared instance. setConfig must be called with the Application before any other method,
 * because getConfig returns the field it sets and every load or save uses it. Each save or remove
 * opens an editor, applies one change and commits it synchronously, swallowing any exception so
 * callers never see a failure. Each load has a short form that supplies a fixed default.
 */
package jp.elbeza.sensil.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ResourcesUtil {
    /**
     * Created eagerly, so getInstance never returns null, but the instance cannot be used until
     * setConfig runs.
     */
    private static final ResourcesUtil instance = new ResourcesUtil();

    private SharedPreferences config;
    static public ResourcesUtil getInstance() {
        return instance;
    }

    private ResourcesUtil () {

    }

    public void setConfig(Application application){
        // Calling setConfig again only reassigns the field to the same named file.
        config = application.getApplicationContext().getSharedPreferences("SensilConfig", Context.MODE_PRIVATE);
    }

    private SharedPreferences getConfig() {
        return config;
    }

    public void saveBoolPreference(String key, boolean val){
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            editor.putBoolean(key, val);
        } catch (Exception e) {
        } finally {

            // commit sits in finally so it runs even after a failed put. Its boolean result is
            // dropped, so a failed write goes unnoticed.
            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public boolean loadBoolPreference(String key){
        // A missing key reads as false.
        return loadBoolPreference(key, false);
    }

    public boolean loadBoolPreference(String key, boolean defValue){
        SharedPreferences pref = getConfig();
        // Each typed load throws ClassCastException if the key was stored with another type. For
        // example, a key saved with saveIntPreference and then read with loadBoolPreference
        // throws.
        return pref.getBoolean(key, defValue);
    }

    public void saveIntPreference(String key, int val){
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            editor.putInt(key, val);
        } catch (Exception e) {
        } finally {

            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public int loadIntPreference(String key){
        // A missing key reads as 0.
        return loadIntPreference(key, 0);
    }

    public int loadIntPreference(String key, int defValue){
        SharedPreferences pref = getConfig();
        return pref.getInt(key, defValue);
    }



    public void saveLongPreference(String key, Long val){
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            // A null Long fails while unboxing inside the try. That failure is swallowed, so the
            // commit that follows writes no change.
            editor.putLong(key, val);
        } catch (Exception e) {
        } finally {

            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public long loadLongPreference(String key){
        return loadLongPreference(key, 0);
    }

    public long loadLongPreference(String key, long defValue){
        SharedPreferences pref = getConfig();
        return pref.getLong(key, defValue);
    }

    public void saveFloatPreference(String key, float val){
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            editor.putFloat(key, val);
        } catch (Exception e) {
        } finally {

            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public float loadFloatPreference(String key){
        return loadFloatPreference(key, 0);
    }

    public float loadFloatPreference(String key, float defValue){
        SharedPreferences pref = getConfig();
        return pref.getFloat(key, defValue);
    }

    public void saveStringPreference(String key, String val){
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            editor.putString(key, val);
        } catch (Exception e) {
        } finally {

            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public String loadStringPreference(String key){
        // A missing key reads as null, unlike the numeric loads.
        return loadStringPreference(key, null);
    }

    public String loadStringPreference(String key, String defValue){
        SharedPreferences pref = getConfig();
        return pref.getString(key, defValue);
    }



    public boolean isContainPreference(String key){
        SharedPreferences pref = getConfig();
        // True for a key stored with any type, even when its value equals a default such as 0 or
        // false.
        return pref.contains(key);
    }

    public void removePreference(String key) {
        SharedPreferences.Editor editor = getConfig().edit();
        try {
            editor.remove(key);
        } catch (Exception e) {
        } finally {
            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    public void removePreferenceAll(){
        SharedPreferences pref = getConfig();
        SharedPreferences.Editor editor = pref.edit();

        try {
            // Clears every key in "SensilConfig" only; other preference files are left untouched.
            editor.clear();
        } catch (Exception e) {
        } finally {
            try {
                editor.commit();
            } catch (Exception e) {
            }
        }
    }
}
