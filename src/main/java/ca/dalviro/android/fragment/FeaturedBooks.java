/*
 * Builds one pager page from local data only. It reads the page index from its arguments (0 when
 * there are none), fills the title and description from the offline featured rows, and loads the
 * image with the same index from the featured folder. Each lookup is guarded by its own size
 * check, so a page beyond the rows or beyond the images leaves those views as the layout made
 * them.
 */
package ca.dalviro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * One page of the featured pager: the featured book at "current_page", taken as the pager's
 * offline source takes it (the i-th image in <external files>/CSA/featured with the i-th
 * featured row).
 */
public class FeaturedBooks extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_featured_books, container, false);
        int page = getArguments() != null ? getArguments().getInt("current_page") : 0;

        List<Books> books = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getFeaturedBookOffline();
        if (page < books.size()) {
            ((TextView) view.findViewById(R.id.book_title)).setText(books.get(page).getTitle());
            ((TextView) view.findViewById(R.id.book_description)).setText(books.get(page).getDescriptionBook());
        }
        // listFiles returns null when the folder is missing or cannot be read, hence the null
        // check before indexing.
        File[] images = new File(getActivity().getApplicationContext().getExternalFilesDir(null) +
                File.separator + "CSA" + File.separator + "featured").listFiles();
        if (images != null && page < images.length) {
            Glide.with(this).load(images[page]).into((ImageView) view.findViewById(R.id.book_cover));
        }
        return view;
    }
}
