/*
 * Feeds a horizontal list of categories, one row per Category, holding the caller's list by
 * reference so that updateList refills that same list. Each getView reuses a recycled row through
 * its ViewHolder tag. It then checks the connection on every bind: online it loads the remote
 * image with Glide, and offline it decodes the stored file from disk. Clicks on a row are passed
 * to the parent HListView as item clicks.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalviro.android.R;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.model.Category;

import com.bumptech.glide.Glide;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    private Context mContext;
    private List<Category> categoriesList = new ArrayList<>();
    private LayoutInflater inflater;

    public CategoriesAdapter(Context context, List<Category> categoriesList) {
        this.mContext = context;
        this.categoriesList = categoriesList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Category getItem(int position) {
        return categoriesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the clicks forwarded by getView also pass 0 as the id.
        return 0;
    }

    @Override
    public int getCount() {
        return this.categoriesList.size();
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        View rowView = view;
        final ViewHolder viewHolder;

        //Inflate layout
        if (view == null) {
            viewHolder = new CategoriesAdapter.ViewHolder();
            rowView = inflater.inflate(R.layout.categories_fragment, null);

            //region View Holder
            viewHolder.categoryImage = (ImageView) rowView.
                    findViewById(R.id.category_image);
            viewHolder.categoryName = (TextView) rowView.
                    findViewById(R.id.category_name);
            //endregion

            //Save in view viewHolder
            rowView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was tagged on it when it was first
            // inflated, so the view lookups are skipped.
            viewHolder = (CategoriesAdapter.ViewHolder) view.getTag();
        }

        //Check internet connection
        if (CheckInternetConnection.isConnectedToInternet(mContext.getApplicationContext())) {
            //Load image with glide
            String name = getItem(position).getName();
            viewHolder.categoryName.setText(name);

            final String image = getItem(position).getImage();
            Glide.with(mContext).load(image).into(viewHolder.categoryImage);
        } else {
            // Offline, the image comes from the stored file path; BitmapFactory.decodeFile returns
            // null when the file cannot be decoded, which leaves the image empty.
            String name = getItem(position).getName();
            String offlinePath = getItem(position).getImagePathOffline();
            File f = new File(offlinePath);
            String path = f.getAbsolutePath();
            Bitmap myBitmap = BitmapFactory.decodeFile(path);
            viewHolder.categoryImage.setImageBitmap(myBitmap);
            // A double quote anywhere in the name drops the first and last character, so a name
            // wrapped in quotes, such as "Science", becomes Science; the online branch shows the
            // name unchanged.
            if (name.contains("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            viewHolder.categoryName.setText(name);

        }
        // A new listener is set on every bind so that the position matches the item now shown; the
        // parent must be an HListView or the cast fails.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HListView) parent).performItemClick(v, position, 0);
            }
        });
        return rowView;
    }

    private class ViewHolder {
        TextView categoryName;
        ImageView categoryImage;
    }

    public void updateList(List<Category> categories) {
        this.categoriesList.clear();
        this.categoriesList.addAll(categories);
        this.notifyDataSetChanged();
    }
}
