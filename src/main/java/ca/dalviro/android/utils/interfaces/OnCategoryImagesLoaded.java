/*
 * Asynchronous contract: loadImagesForOfflineUse reports back through ImagesCallback, which
 * receives the resulting list of Category models.
 */
package ca.dalviro.android.utils.interfaces;

import ca.dalviro.android.model.Category;

import java.util.List;

public interface OnCategoryImagesLoaded {
    interface ImagesCallback {
        void onCategoryImagesLoaded(List<Category> categoryModelsList);
    }
    void loadImagesForOfflineUse(ImagesCallback callback);
}
