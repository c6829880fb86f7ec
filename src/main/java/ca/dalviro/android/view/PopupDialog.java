package ca.dalviro.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog in the given theme that is shown with its top left corner at a point of the screen.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Activity activity, int themeRes) {
        super(activity, themeRes);
    }

    public void showAtLocation(int x, int y) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            params.y = y;
            window.setAttributes(params);
        }
        show();
    }
}
