/*
 * Creates a new BooksPresenter on each call, giving outside code access to its package-private
 * constructor.
 */
package ca.dalviro.android.books;

import ca.dalviro.android.mvp.PresenterFactory;

public class BookPresenterFactory implements PresenterFactory<BooksPresenter> {

    @Override
    public BooksPresenter create() {
        return new BooksPresenter();
    }
}
