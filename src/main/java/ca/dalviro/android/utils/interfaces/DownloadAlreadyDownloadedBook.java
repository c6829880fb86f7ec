/*
 * One-method contract receiving an account id, a product id and a Books object.
 */
package ca.dalviro.android.utils.interfaces;

import ca.dalviro.android.model.Books;

public interface DownloadAlreadyDownloadedBook {
    void downloadBookContentAndUserData(int accountId, int productId, Books dbBook);
}
