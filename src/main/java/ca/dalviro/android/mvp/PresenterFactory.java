package ca.dalviro.android.mvp;

/**
 * Factory that creates a presenter.
 */
public interface PresenterFactory<T extends BasePresenter> {

    /**
     * Returns a presenter of type T, bounded by BasePresenter.
     */
    T create();
}
