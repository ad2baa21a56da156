/*
 * Looks up a Runnable in the shared static map by the string in the intent's "ok_confirm_action"
 * extra; a null intent, a missing extra or an unknown key gives null.
 */
package app.confirm;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于保存确定后回调的ID和传递值进行传递
 */
public class ConfirmActionRegistry {

    public static Map<String, Runnable> actions = new HashMap<>();



    public static Runnable getPendingAction(Intent intent) {
        if (intent == null || !intent.hasExtra("ok_confirm_action")) {
            return null;
        }
        return actions.get(intent.getStringExtra("ok_confirm_action"));
    }
}
