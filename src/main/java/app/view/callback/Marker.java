package app.view.callback;

/**
 * 标记接口。
 */

public interface Marker {
}
