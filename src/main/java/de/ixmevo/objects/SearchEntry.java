/*
 * Models a search result parsed from a '|'-separated line of title, category, label, amount,
 * currency, details and link, plus a seen mark and a count. Its flagged, promoted and expired
 * fields hide the public ones in Entry. The overridden get...Value() methods read these
 * package-level copies, which the constructor leaves false. toBytes() and readFrom() replace
 * Entry's record with one of their own, so Entry's name, order and selected are not stored.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SearchEntry extends Entry {

    /**
     * These are separate from Entry's fields of the same names; code that holds this object as an
     * Entry reads Entry's fields instead.
     */
    boolean flagged = false;
    boolean promoted = false;
    boolean expired = false;
    private String title = "";
    private String categoryName = "";
    private String label = "";
    private String amount = "";
    private String currency = "";
    private String details = "";
    private String linkUrl = "";
    /**
     * Stays -1 unless readFrom() loads a stored value.
     */
    private int count = -1;
    private boolean seen = false;

    /**
     * Calls Entry() implicitly, so Entry.name stays "" and getName() is overridden to return the
     * title. Fewer than seven fields throw ArrayIndexOutOfBoundsException, and empty fields arrive
     * from split() as " ".
     */
    public SearchEntry(String name) {
        String[] parts = HttpRequest.split(name, '|');
        try {
            this.title = parts[0];
            this.categoryName = parts[1];
            this.label = parts[2];
            this.amount = parts[3];
            this.currency = parts[4];
            this.details = parts[5];
            this.linkUrl = parts[6];
        } catch (NumberFormatException exp) {
        }
    }

    public final boolean getSeen() {
        return seen;
    }

    public final String getCategoryName() {
        return this.categoryName;
    }

    public final String getLabel() {
        return label;
    }

    public final String getPriceText() {
        return amount + " " + currency;
    }

    public final String getDetails() {
        return details;
    }

    public final String getName() {
        return title;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final void markSeen() {
        seen = true;
    }

    public final int getFlaggedValue() {
        if (flagged) {
            return 1;
        }

        return 0;
    }

    public final int getPromotedValue() {
        if (promoted) {
            return 1;
        }

        return 0;
    }

    public final int getExpiredValue() {
        if (expired) {
            return 0;
        }

        return 1;
    }

    /**
     * Layout is title, category, label, amount, details, link, seen, then the int count;
     * readFrom() must follow the same order. A failure before toByteArray() returns null.
     */
    public final byte[] toBytes() {
        byte[] result = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(title);
            dos.writeUTF(categoryName);
            dos.writeUTF(label);
            dos.writeUTF(amount);
            dos.writeUTF(details);
            dos.writeUTF(linkUrl);
            dos.writeBoolean(seen);
            dos.writeInt(count);

            result = baos.toByteArray();
            // reset() only empties the stream after the bytes have been copied out, so result is
            // unaffected.
            baos.reset();
        } catch (Throwable outpEx) {
            try {
                dos.close();
            } catch (Throwable ex) {
            }

            return result;
        }
        try {
            dos.close();
        } catch (Throwable e) {
        }

        return result;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        title = in.readUTF();
        categoryName = in.readUTF();
        label = in.readUTF();
        amount = in.readUTF();
        details = in.readUTF();
        linkUrl = in.readUTF();
        seen = in.readBoolean();
        count = in.readInt();
    }
}
