package ca.dalviro.android.mvp;

/**
 * This is a standard interface to define the basic methods that all
 * presenters must implement.
 */
public interface BasePresenter<T> {
    /**
     * The presenter is torn down here, separately from detaching its view.
     */
    void onDestroyed();

    void unregisterView();

    void registerView(T view);
}
