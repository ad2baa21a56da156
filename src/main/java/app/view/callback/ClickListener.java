/*
 * Click callback that receives the clicked View and returns a boolean.
 */
package app.view.callback;

import android.view.View;

public interface ClickListener {
    public boolean onClick(View view);
}
