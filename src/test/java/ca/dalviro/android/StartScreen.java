/*
 * Launches HomeActivity under Robolectric from a launcher intent and keeps running the main looper
 * until both the category list and the featured RecyclerView have items, or until a 20-second
 * deadline passes. It then fixes the window at 480×800 pixels and prints the visible texts. Each
 * item of the drawer, category and featured lists is printed separately: for each position the
 * item view is built and passed through the same recursive texts() walk. Finally the laid-out
 * window is drawn into a bitmap and saved as a PNG.
 */
package ca.dalviro.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): not a test of its own (no *Test name, so `mvn test` skips
 * it). TestCSA has started the stand-in server and pointed csa.server at it; this starts
 * HomeActivity as the launcher does, lets its network calls finish, prints the texts the screen
 * shows and writes the screen as a PNG (target/screen.png, or the system property screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /**
     * The same size is used for the exact measure specs and for the bitmap, so the drawn window
     * fills the image with no margin and no cropping.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();

        HListView categories = activity.findViewById(R.id.categories_hList);
        RecyclerView featured = activity.findViewById(R.id.featured_hList);
        // Each pass sleeps so that background network threads can deliver their results, then runs
        // the queued main-thread callbacks. A timeout does not fail the run; it continues with
        // whatever has loaded. Both adapters must already be set by setup(), because they are read
        // on every pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
                && (categories.getAdapter().getCount() == 0 || featured.getAdapter().getItemCount() == 0)) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Let the images that Glide loads arrive as well.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // An explicit measure and layout at the fixed size gives the decor view real bounds, which
        // root.draw below needs in order to paint anything.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);

        System.out.println("== Server: " + System.getProperty("csa.server"));
        System.out.println("== Texts on the screen");
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        System.out.println("== Lists");
        ListView drawer = activity.findViewById(R.id.drawer);
        printList("Drawer menu", drawer.getAdapter(), drawer);
        printList("Categories", categories.getAdapter(), categories);
        List<String> books = new ArrayList<>();
        // Binding a freshly created holder for each position yields the texts of every item,
        // including those not laid out on screen. The holder is never attached to the list.
        for (int i = 0; i < featured.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = featured.getAdapter().createViewHolder(featured,
                    featured.getAdapter().getItemViewType(i));
            featured.getAdapter().bindViewHolder(holder, i);
            books.add(String.join(" / ", texts(holder.itemView)));
        }
        System.out.println("  Featured books: " + books);

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and the parent directory must
        // already exist.
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    /**
     * The non-empty texts of the visible TextViews under view, in order; the lists are left out
     * (they are printed item by item).
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view returns nothing, and its children are not visited either.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // The view's own text is added before its children's texts, giving a depth-first order.
        // TextView subclasses such as buttons are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof HListView)
                && !(view instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    private static void printList(String name, ListAdapter adapter, ViewGroup list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no convertView makes the adapter create a new view for each position. A row
            // showing "Fiction" and "3" is printed as "Fiction / 3".
            View item = adapter.getView(i, null, list);
            items.add(String.join(" / ", texts(item)));
        }
        System.out.println("  " + name + ": " + items);
    }
}
