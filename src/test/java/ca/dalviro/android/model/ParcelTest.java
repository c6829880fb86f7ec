/*
 * Checks that the Parcelable models write and read back the same data. Each value is written to a
 * fresh Parcel, rewound and rebuilt through its CREATOR, and then the original and the copy are
 * compared as Gson JSON. bookWithEveryField fills each parcelled field of Books by reflection with
 * a value of its own, so a field written or read in another's place shows up as a JSON mismatch.
 * roundTrip also fails when the reader leaves written bytes unread.
 */
package ca.dalviro.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Null fields are written as explicit nulls, so both JSON strings list every field and a
     * failing comparison names the field that differs.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end; without the rewind, createFromParcel would
            // start reading where no data is left.
            parcel.setDataPosition(0);
            T copy = creator.createFromParcel(parcel);
            // A reader that skips or leaves out a written field leaves bytes after the copy is
            // built, and dataAvail is then above zero.
            assertEquals("the reader consumes what the writer wrote", 0, parcel.dataAvail());
            return copy;
        } finally {
            // Recycling in finally returns the parcel even when the read or the assertion throws.
            parcel.recycle();
        }
    }

    /** Gives every parcelled field a value of its own, so that a field read in another's place shows. */
    private static Books bookWithEveryField() throws IllegalAccessException {
        Books book = new Books();
        int n = 1;
        for (Field field : Books.class.getDeclaredFields()) {
            // Static members such as CREATOR are skipped along with description, so n counts only
            // the fields that are filled.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("description")) {
                continue; // description is not parcelled
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            // With n = 3, a String field gets "v3", an int or Integer field gets 3, a long field
            // gets 3000 and a boolean field gets false.
            if (type == String.class) field.set(book, "v" + n);
            else if (type == int.class || type == Integer.class) field.set(book, n);
            else if (type == long.class) field.set(book, 1000L * n);
            else if (type == boolean.class || type == Boolean.class) field.set(book, n % 2 == 0);
            else throw new AssertionError("untested field type " + field);
            n++;
        }
        return book;
    }

    @Test
    public void booksSurvivesTheParcelOfAPopupWindowModel() throws IllegalAccessException {
        Books book = bookWithEveryField();
        PopupWindowModel model = new PopupWindowModel();
        model.setOpenedBook(book);

        // The book travels inside the model's own parcel, so roundTrip's dataAvail check covers
        // the model's fields and the book's fields together.
        Books copy = roundTrip(model, PopupWindowModel.CREATOR).getOpenedBook();

        assertEquals(GSON.toJson(book), GSON.toJson(copy));
    }

    @Test
    public void booksKeepsNullBoxedAndStringFields() throws IllegalAccessException {
        // Each boxed or String field that is set to null must come back as null, not as a default
        // value such as 0, false or an empty string.
        Books book = bookWithEveryField();
        book.setAccountCodeId(null);
        book.setRenewButtonRequired(null);
        book.setBelow30Days(null);
        book.setDaysRemaining(null);
        book.setDateExpired(null);

        Books copy = roundTrip(book, Books.CREATOR);

        assertNull(copy.getAccountCodeId());
        assertNull(copy.getRenewButtonRequired());
        assertEquals(GSON.toJson(book), GSON.toJson(copy));
    }

    @Test
    public void categorySurvivesTheParcel() {
        Category category = new Category();
        category.setId(7);
        category.setName("Fiction");
        category.setImage("http://127.0.0.1/c1.png");
        category.setImage2("http://127.0.0.1/c1b.png");
        category.setColor("#aa3300");
        category.setImagePathOffline("/files/CSA/category/0.png");

        Category copy = roundTrip(category, Category.CREATOR);

        assertEquals(GSON.toJson(category), GSON.toJson(copy));
        assertEquals("/files/CSA/category/0.png", copy.getImagePathOffline());
    }
}
