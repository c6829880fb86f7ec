/*
 * Binds featured books into a RecyclerView, one card per FeaturedBook, using the activity for
 * Glide, the database and click handling. On each bind it checks the connection. Online it shows
 * the item's own title, cover URL and description. Offline it rebuilds the stored copies from disk
 * and the database, and takes text and cover from the entry whose book id matches. Either way a
 * click hands the bound item to the activity's tapOnFeaturedBook, and updateList clears and
 * refills the list given to the constructor, which is held by reference.
 */
package ca.dalviro.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.FeaturedBook;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.FeaturedViewHolder> {

    private List<FeaturedBook> featuredBooks = new ArrayList<>();
    private HomeActivity activity;

    public FeaturedAdapter(HomeActivity activity, List<FeaturedBook> featuredBooks) {
        this.activity = activity;
        this.featuredBooks = featuredBooks;
    }

    @Override
    public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_featured_books, parent, false);
        return new FeaturedViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FeaturedViewHolder holder, final int position) {
        final FeaturedBook featuredBook = featuredBooks.get(position);

        if (CheckInternetConnection.isConnectedToInternet(activity.getApplicationContext())) {
            // The raw title is set first and is then replaced by the quote-stripped title a few
            // lines below.
            holder.featuredTitle.setText(featuredBook.getTitle());
            Glide.with(activity).load(featuredBook.getCover()).into(holder.featuredCover);

            String title = featuredBook.getTitle();
            // A quote anywhere drops the first and last character, so a title wrapped in quotes,
            // such as "Poems", becomes Poems; the substring length is the same title's length.
            if (title.contains("\"")) {
                title = title.substring(1, featuredBook.getTitle().length() - 1);
            }
            holder.featuredTitle.setText(title);

            String description = featuredBook.getDescription();
            if (description != null) {

                if (description.contains("\"")) {
                    description = description.substring(1, description.length() - 1);
                }
            }
            // A null description clears the text a recycled view held.
            holder.featuredDescription.setText(description);
            if (description != null) {
                Timber.d("FEATURED DESCRIPTION %s", description);
            }

        } else {
            // Offline, each file in <external files>/CSA/featured is paired by index with a row
            // from getFeaturedBookOffline. The i-th file (in name order) takes the i-th row's id,
            // title and description; files beyond the rows are left out.
            File dir = new File(activity.getExternalFilesDir(null) +
                    File.separator + "CSA" + File.separator + "featured");
            // When the directory is missing, nothing is set in this branch, so the card keeps
            // whatever the recycled view last showed.
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // Sorting by path fixes the name order that the index pairing with database rows
                // depends on.
                Arrays.sort(files);
                // The stored rows are read from the database again on every bind; they are not
                // kept between binds.
                List<Books> bookList = DatabaseHelper.getInstance(activity).getFeaturedBookOffline();
                List<FeaturedBook> offlineBooks = new ArrayList<>();
                // With 4 files and 3 rows, i runs from 0 to 2 and builds three entries.
                for (int i = 0; i < files.length && i < bookList.size(); i++) {
                    FeaturedBook storedBook = new FeaturedBook();
                    storedBook.setFilePathOfflineMode(files[i].getAbsolutePath());
                    storedBook.setBooksBookID(bookList.get(i).getBooksId());
                    storedBook.setTitle(bookList.get(i).getTitle());
                    storedBook.setDescription(bookList.get(i).getDescriptionBook());

                    // Kept apart from the list that getItemCount reads.
                    offlineBooks.add(storedBook);
                }
                // The bound item itself comes last, for a book with no stored copy.
                offlineBooks.add(featuredBook);

                // The first entry whose book id equals the bound item's supplies the title,
                // description and cover (none without a stored copy). Quotes are stripped as in the
                // online branch.
                for (FeaturedBook offlineBook : offlineBooks) {
                    // Objects.equals matches ids even when both are null, and the bound item
                    // compares equal to itself, so the loop always finds a match and reaches
                    // break.
                    if (java.util.Objects.equals(offlineBook.getBooksBookID(), featuredBook.getBooksBookID())) {
                        String title = offlineBook.getTitle();
                        String description = offlineBook.getDescription();
                        if (title.contains("\"")) {
                            title = title.substring(1, title.length() - 1);
                        }
                        if (description != null && description.contains("\"")) {
                            description = description.substring(1, description.length() - 1);
                        }
                        holder.featuredTitle.setText(title);
                        holder.featuredDescription.setText(description);
                        // For a matched stored copy this is the absolute path of the sorted file;
                        // for the bound item it is whatever offline path that item carries.
                        Glide.with(activity).load(offlineBook.getFilePathOfflineMode()).into(holder.featuredCover);
                        break;
                    }
                }
            }
        }

        // The listener captures the item bound now, so a recycled holder always reports its
        // current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.tapOnFeaturedBook(featuredBook);
            }
        });
    }

    @Override
    public int getItemCount() {
        return featuredBooks.size();
    }

    class FeaturedViewHolder extends RecyclerView.ViewHolder {

        ImageView featuredCover;
        TextView featuredTitle, featuredDescription;

        public FeaturedViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every later bind.
            featuredCover = itemView.findViewById(R.id.book_cover);
            featuredTitle = itemView.findViewById(R.id.book_title);
            featuredDescription = itemView.findViewById(R.id.book_description);
        }
    }

    public void updateList(List<FeaturedBook> books) {
        this.featuredBooks.clear();
        this.featuredBooks.addAll(books);
        notifyDataSetChanged();
    }
}
