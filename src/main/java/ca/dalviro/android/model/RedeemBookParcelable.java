/*
 * Carries one redeemable book (title, file size, IDs, expiry flag) between Android components as
 * an immutable Parcelable. The constructor sets all six fields once. writeToParcel and the Parcel
 * constructor move them in the same fixed order.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RedeemBookParcelable implements Parcelable {
    private final String title;
    /**
     * A long, so it is written with writeLong and read with readLong; an int pair would misalign
     * the fields that follow.
     */
    private final long fileSize;
    private final int accountCodeId;
    private final int bookId;
    private final boolean isExpired;
    private final int productId;

    public RedeemBookParcelable(String title, long fileSize, int accountCodeId, int bookId, boolean isExpired, int productId) {
        this.title = title;
        this.fileSize = fileSize;
        this.accountCodeId = accountCodeId;
        this.bookId = bookId;
        this.isExpired = isExpired;
        this.productId = productId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeLong(this.fileSize);
        dest.writeInt(this.accountCodeId);
        dest.writeInt(this.bookId);
        // The boolean goes out as one byte: 1 for true, 0 for false.
        dest.writeByte(this.isExpired ? (byte) 1 : (byte) 0);
        dest.writeInt(this.productId);
    }

    /**
     * Must read in the same order as writeToParcel: title, fileSize, accountCodeId, bookId,
     * isExpired, productId.
     */
    protected RedeemBookParcelable(Parcel in) {
        this.title = in.readString();
        this.fileSize = in.readLong();
        this.accountCodeId = in.readInt();
        this.bookId = in.readInt();
        // Any nonzero byte reads back as true, matching the 1/0 written above.
        this.isExpired = in.readByte() != 0;
        this.productId = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<RedeemBookParcelable> CREATOR = new Parcelable.Creator<RedeemBookParcelable>() {
        @Override
        public RedeemBookParcelable createFromParcel(Parcel source) {
            return new RedeemBookParcelable(source);
        }

        @Override
        public RedeemBookParcelable[] newArray(int size) {
            return new RedeemBookParcelable[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getAccountCodeId() {
        return accountCodeId;
    }

    public int getBookId() {
        return bookId;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public int getProductId() {
        return productId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
