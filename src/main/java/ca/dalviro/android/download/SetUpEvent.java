/*
 * Immutable event carrying one flag that tells its receiver whether a dialog is needed.
 */
package ca.dalviro.android.download;

public class SetUpEvent {
    private final boolean isDialogNeeded;

    public SetUpEvent(boolean isDialogNeeded) {
        this.isDialogNeeded = isDialogNeeded;
    }

    public boolean isDialogNeeded() {
        return isDialogNeeded;
    }
}
