/*
 * Keeps login state and a per-user login history in PrefsStore: a non-empty token means logged in,
 * logout clears the session keys, and the history is a JSON list of NameTriple.
 */
package app.core;

import android.text.TextUtils;

import app.model.NameTriple;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    public static final SessionManager instance = new SessionManager();

    public boolean isLoggedIn() {
        String token = PrefsStore.getInstance().prefs.getString("token", "");
        return !TextUtils.isEmpty(token);
    }

    /**
     * Each key is removed in its own asynchronous edit, and "auth" is reset to an empty JSON array
     * rather than removed; ApiClient calls this when a reply carries code -99.
     */
    public final void logout() {
        PrefsStore.getInstance().prefs.edit().remove("token").apply();
        PrefsStore.getInstance().prefs.edit().remove("username").apply();
        PrefsStore.getInstance().prefs.edit().remove("orgName").apply();
        PrefsStore.getInstance().prefs.edit().remove("enterpriseName").apply();
        PrefsStore.getInstance().prefs.edit().remove("main_activity_menu").apply();
        PrefsStore.getInstance().prefs.edit().putString("auth", "[]").apply();
    }

    // 登录页面相关的逻辑
    public final List<NameTriple> getLoginHistory() {
        String json = PrefsStore.getInstance().prefs.getString("login_info", "[]");
        Type listType = new TypeToken<ArrayList<NameTriple>>() {
        }.getType();
        List<NameTriple> list = new Gson().fromJson(json, listType);
        // Gson returns null for an empty or literal null string, so callers always get a
        // modifiable list.
        return list != null ? list : new ArrayList<>();
    }

    public void saveLoginInfo(String username, String orgName, String farmName) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        if (orgName == null) {
            orgName = "";
        }
        if (farmName == null) {
            farmName = "";
        }
        List<NameTriple> loginList = getLoginHistory();
        // Removes the first entry with the same username, then appends, so the latest login sits
        // last: saving b over [a, b, c] gives [a, c, b].
        for (int i = 0; i < loginList.size(); ++i) {
            NameTriple person = loginList.get(i);
            if (TextUtils.equals(person.first, username)) {
                loginList.remove(i);
                break;
            }
        }
        loginList.add(new NameTriple(username, orgName, farmName));

        PrefsStore store = PrefsStore.getInstance();
        String loginInfoJson = new Gson().toJson(loginList);
        store.prefs.edit().putString("login_info", loginInfoJson).apply();
    }
}
