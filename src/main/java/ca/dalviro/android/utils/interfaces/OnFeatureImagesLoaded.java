/*
 * Same asynchronous shape for Books: loadFeatureImagesForOfflineUse delivers its resulting list
 * through FeaturesCallback.
 */
package ca.dalviro.android.utils.interfaces;

import ca.dalviro.android.model.Books;

import java.util.List;

public interface OnFeatureImagesLoaded {
    interface FeaturesCallback {
        void onFeatureImagesLoaded(List<Books> booksList);
    }
    void loadFeatureImagesForOfflineUse(FeaturesCallback callback);
}
