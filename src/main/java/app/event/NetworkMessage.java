/*
 * Holds one text message; createNetworkError builds an instance carrying a fixed network-error
 * text.
 */
package app.event;

public class NetworkMessage {
    public NetworkMessage(String s) {
        text = s;
    }

    public static NetworkMessage createNetworkError() {
        return new NetworkMessage("网络错误，请稍后再试");
    }

    public String text;
}
