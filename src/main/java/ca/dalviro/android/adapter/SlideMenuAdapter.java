/*
 * Builds the rows of the slide-out menu from a list of strings and picks each row's icon by its
 * position. Rows 0 and 1 choose their icon by comparing their text with the login/logout or
 * change-password/register strings. Row 2 is the language row, with an expandable English/French
 * sub-menu, and rows 3 to 6 have fixed icons. Whether the sub-menu is open comes from the static
 * showLanguage flag, and the tick follows the language stored in the session manager. Choosing a
 * language stores it, updates the app's resource locale and starts HomeActivity again.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class SlideMenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> items;
    /**
     * Static, so it is shared by every instance of the adapter and keeps its value when a new
     * adapter is built.
     */
    static boolean showLanguage;

    public SlideMenuAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;

        final ViewHolder viewHolder;
        // A new row has its views looked up once and kept in a holder stored in the tag; a
        // recycled row reuses that holder.
        if (view == null) {
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.slide_menu_item, null);
            viewHolder.item = (TextView) rowView.findViewById(R.id.menu_item);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.menu_icon);
            viewHolder.language = (ImageView) rowView.findViewById(R.id.language);
            viewHolder.english = (LinearLayout) rowView.findViewById(R.id.english_language);
            viewHolder.french = (LinearLayout) rowView.findViewById(R.id.french_language);
            viewHolder.subMenu = (LinearLayout) rowView.findViewById(R.id.sub_items);
            viewHolder.englishCheckIcon = (ImageView) rowView.findViewById(R.id.check_icon);
            viewHolder.frenchCheckIcon = (ImageView) rowView.findViewById(R.id.check_icon_);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        //hide language controls on rows other than the language one
        if (position != 2) {
            viewHolder.language.setVisibility(View.GONE);
            viewHolder.subMenu.setVisibility(View.GONE);
        }

        viewHolder.item.setText(getItem(position));

        // The text decides row 0's icon, so the same position shows the logout icon when its
        // string is the logout text and the login icon when it is the login text.
        if (position == 0 && getItem(position).equals(context.getResources().getString(R.string.slide_logout))) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_logout));
        } else if (position == 0 && getItem(position).equals(context.getResources().getString(R.string.slide_login))) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_login));
        }
        if (position == 1 && getItem(position).equals(context.getResources().getString(R.string.slide_change_pass))) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_change_password));
        } else if (position == 1 && getItem(position).equals(context.getResources().getString(R.string.slide_register))) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_register));
        }
        // Only row 2 shows the arrow; whether its sub-menu is open is decided just below from
        // showLanguage.
        if (position == 2) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_language));
            viewHolder.language.setVisibility(View.VISIBLE);
        }
        if (position == 3) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_help));
        }
        if (position == 4) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_about_us));
        }
        if (position == 5) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_community));
        }
        if (position == 6) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_contact_us));
        }

        // When open, the sub-menu is visible and the arrow points up; when closed, the sub-menu is
        // hidden and the arrow points down.
        if (showLanguage && position == 2) {
            viewHolder.subMenu.setVisibility(View.VISIBLE);
            viewHolder.language.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
        }

        if (!showLanguage && position == 2) {
            viewHolder.subMenu.setVisibility(View.GONE);
            viewHolder.language.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_down));
        }

        // Any stored value other than "en-US" shows the French tick.
        if (CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) {
            viewHolder.englishCheckIcon.setVisibility(View.VISIBLE);
            viewHolder.frenchCheckIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.englishCheckIcon.setVisibility(View.INVISIBLE);
            viewHolder.frenchCheckIcon.setVisibility(View.VISIBLE);
        }
        // The listeners are set again on every bind, replacing the previous ones; the sub-menu
        // views exist in every row, even where they are hidden.
        viewHolder.english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.englishCheckIcon.setVisibility(View.VISIBLE);
                viewHolder.frenchCheckIcon.setVisibility(View.INVISIBLE);
                // The stored tag is "en-US" while the locale is built from "en"; the stored tag is
                // what the tick check above compares.
                CSA.getInstance().mSessionManager.setLanguage("en-US");
                Locale myLocale = new Locale("en");
                Resources res = context.getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                // Changing the configuration of the application resources makes resources loaded
                // afterwards use the new language, and the HomeActivity started next loads its
                // strings under it.
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
                Intent refresh = new Intent(context, HomeActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity, such as the application context.
                refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(refresh);
            }
        });
        viewHolder.french.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.englishCheckIcon.setVisibility(View.INVISIBLE);
                viewHolder.frenchCheckIcon.setVisibility(View.VISIBLE);
                CSA.getInstance().mSessionManager.setLanguage("fr");
                Locale myLocale = new Locale("fr");
                Resources res = context.getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
                Intent refresh = new Intent(context, HomeActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(refresh);
            }
        });
        return rowView;
    }

    public void setLanguage(boolean language) {
        // Only the flag changes and the adapter is not notified here, so row 2 opens or closes the
        // next time the list is bound again.
        showLanguage = language;
    }

    private class ViewHolder {
        TextView item;
        ImageView image;
        ImageView language;
        LinearLayout english, french, subMenu;
        ImageView englishCheckIcon, frenchCheckIcon;
    }
}
