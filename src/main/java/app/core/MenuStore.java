/*
 * Reads the menu list stored as JSON under preference key "farm", defaulting to "[]" so an absent
 * key yields an empty list.
 */
package app.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormenix.operator.api.bean.MenuItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MenuStore {
    public static final MenuStore instance = new MenuStore();

    public List<MenuItem> getMenuItems() {
        String json = PrefsStore.getInstance().prefs.getString("farm", "[]");
        Type listType = new TypeToken<ArrayList<MenuItem>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }
}
