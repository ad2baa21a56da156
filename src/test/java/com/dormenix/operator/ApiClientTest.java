/*
 * Checks ApiClient's asynchronous replies by registering the test object on the default EventBus
 * and collecting what arrives there. A login posts either a LoginResult or a NetworkMessage, and
 * only the message's text is kept. An expired token must leave a sticky LoginExpireEvent, an
 * emptied stored token and a toast.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.ApiClient;
import app.core.PrefsStore;
import app.event.LoginExpireEvent;
import app.event.NetworkMessage;
import app.event.TitledText;

import com.dormenix.operator.api.bean.LoginResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** ApiClient's own calls against the backend stand-in. */
public class ApiClientTest extends AppTestBase {
    /**
     * Holds results and message texts in arrival order, so the index tells which reply came. JUnit
     * builds a new test object for each method, so every test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(LoginResult result) {
        events.add(result);
    }

    @Subscribe
    public void on(NetworkMessage message) {
        events.add(message.text);
    }

    @Test
    public void loginPostsTheResultOrTheServersMessage() {
        // Registration has to come before the request, or the reply is posted with no subscriber.
        // It is never undone here because the base class drops the whole default bus after each
        // test.
        EventBus.getDefault().register(this);
        ApiClient.getInstance().login("zhangsan", "123456");
        waitFor(() -> events.size() == 1);
        LoginResult result = (LoginResult) events.get(0);
        assertEquals("张三", result.name);
        assertTrue(result.token.length() > 0);

        ApiClient.getInstance().login("zhangsan", "wrong");
        waitFor(() -> events.size() == 2);
        // A wrong password must yield a non-empty message text rather than a second LoginResult.
        assertTrue(events.get(1) instanceof String && !((String) events.get(1)).isEmpty());
    }

    @Test
    public void anExpiredTokenClearsTheSessionAndPostsTheExpiry() {
        EventBus.getDefault().register(this);
        ApiClient.getInstance().login("zhangsan", "123456");
        waitFor(() -> events.size() == 1);
        EventBus.getDefault().post(new TitledText(((LoginResult) events.get(0)).token));
        backend.expireTokens();

        ApiClient.getInstance().fetchMyApplications(1, null);
        // Read as a sticky event, so it is found even though this test subscribes to no
        // LoginExpireEvent.
        waitFor(() -> EventBus.getDefault().getStickyEvent(LoginExpireEvent.class) != null);
        // With an empty-string default, a removed key passes as well as a cleared one.
        assertEquals("", PrefsStore.getInstance().prefs.getString("token", ""));
        waitForToast("登录已过期，请重新登录");
    }
}
