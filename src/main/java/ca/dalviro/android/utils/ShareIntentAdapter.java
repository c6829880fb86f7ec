/*
 * Backs a share-chooser list in which each item is a ResolveInfo. Each row shows the owning app's
 * label and icon, loaded from the package manager. An item of any other type makes the cast in
 * getView throw.
 */
package ca.dalviro.android.utils;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalviro.android.R;

public class ShareIntentAdapter extends ArrayAdapter {
    private final Activity context;
    Object[] items;

    public ShareIntentAdapter(Activity context, Object[] items) {
        super(context, R.layout.row_share_dialog, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on each call rather than reusing the passed view. With a null
        // parent, the layout parameters of the row's root are not applied.
        View rowView = inflater.inflate(R.layout.row_share_dialog, null, true);
        TextView shareName = (TextView) rowView.findViewById(R.id.shareName);
        ImageView shareImage = (ImageView) rowView.findViewById(R.id.shareImage);

        String appName = ((ResolveInfo) items[position]).activityInfo.applicationInfo
                .loadLabel(context.getPackageManager()).toString();
        shareName.setText(appName);

        shareImage.setImageDrawable(
                ((ResolveInfo) items[position]).activityInfo
                        .applicationInfo
                        .loadIcon(context.getPackageManager()));

        return rowView;
    }

}
