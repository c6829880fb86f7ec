/*
 * Gson fills the five annotated fields from the server's keys, and callers set imagePathOffline
 * afterwards. To cross between activities the object is flattened by writeToParcel and rebuilt by
 * CREATOR through the Parcel constructor. That constructor must read the six values in exactly the
 * order they were written.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A book category. It travels to BooksActivity as an intent extra, so it is Parcelable.
 * imagePathOffline is the local image file used when there is no connection.
 */
public class Category implements Parcelable {

    /**
     * SerializedName fixes the JSON key, so renaming the Java field does not change what is read
     * from the server.
     */
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("image2")
    @Expose
    private String image2;

    @SerializedName("color")
    @Expose
    private String color;

    /**
     * This field has no Expose or SerializedName annotation. A Gson built to require Expose leaves
     * it out of JSON, but it is still written to and read from the Parcel.
     */
    private String imagePathOffline;

    public Category() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Category(Parcel in) {
        // The int comes first and then five strings in write order. If two of these reads were
        // swapped, the image URL, for example, would land in name.
        this.id = in.readInt();
        this.name = in.readString();
        this.image = in.readString();
        this.image2 = in.readString();
        this.color = in.readString();
        this.imagePathOffline = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImagePathOffline() {
        return imagePathOffline;
    }

    public void setImagePathOffline(String imagePathOffline) {
        this.imagePathOffline = imagePathOffline;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field needs a write here and a read at the same position in the Parcel
        // constructor, or every value after it shifts.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.image2);
        dest.writeString(this.color);
        dest.writeString(this.imagePathOffline);
    }

    /**
     * Android finds the creator by the exact name CREATOR. newArray returns an array of nulls for
     * the system to fill.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
