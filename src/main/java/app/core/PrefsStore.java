/*
 * Holds the app's private SharedPreferences file, created lazily by getInstance, and relays each
 * preference change to the listener registered for that key.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormenix.operator.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PrefsStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static PrefsStore instance = null;

    public static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    public SharedPreferences prefs;
    /**
     * One listener per key, held weakly so registering does not keep it alive; a collected
     * listener is skipped without removing its entry.
     */
    public Map<String, WeakReference<ValueChangeListener>> listeners = new HashMap<>();

    public PrefsStore() {
        prefs = App.instance.getSharedPreferences("szwy_operator", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        WeakReference<ValueChangeListener> ref = listeners.get(key);
        if (ref != null) {
            ValueChangeListener listener = ref.get();
            if (listener != null) {
                // The new value is read as a string, with an empty string when the key has been
                // removed.
                listener.onValueChanged(key, sp.getString(key, ""));
            }
        }
    }

    public interface ValueChangeListener {
        void onValueChanged(String key, String newValue);
    }
}
