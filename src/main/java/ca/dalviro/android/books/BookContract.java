/*
 * Defines the presenter and view pair for opening a book: the presenter's openBook drives the
 * progress dialog, then calls either startActivity or onFailure on the view.
 */
package ca.dalviro.android.books;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.mvp.BasePresenter;

public interface BookContract {

    interface Presenter extends BasePresenter<View> {
        void openBook(Books book, PrepareBookModel bookModel, boolean openOldVersion);
    }

    interface View {
        void onFailure(String message);

        void showProgressDialog(boolean show);
        void startActivity(boolean openOldVersion);
    }
}
