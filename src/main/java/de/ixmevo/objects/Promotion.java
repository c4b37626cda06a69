/*
 * Holds one promoted item, filled either from a '|'-separated server line in one of two layouts or
 * from a binary record, together with its image bytes. The text constructor sets special when the
 * time-left value begins with three "00" fields, and setKind() keeps kind within 0 to 3. toBytes()
 * and readFrom() share one field order that ends with the image length and bytes. setImageData()
 * or readFrom() must therefore supply imageData before toBytes() can succeed. code is read by
 * getCodePrefix() and getCodeHex() as a two-digit decimal prefix followed by a hexadecimal value.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Promotion {

    private String itemId = "";
    private String itemTitle = "";
    private String currentBid = "";
    private String buyNowPrice = "0";
    private String currency = "";
    private String timeLeft = "";
    private String shippingCost = "";
    private short kind = 1;
    /**
     * A one-byte array holding 0 or 1 is what isBlankImage() and isAltImage() test for; getImage()
     * returns null for any one-byte array.
     */
    private byte[] imageData = null;
    /**
     * Written as a 16-bit short, so only lengths up to 65535 round-trip.
     */
    private int imageLength;
    private boolean dismissed = false;
    private boolean special = false; // set when the time left starts with 00-00-00

    /**
     * Defaults for the three values that only the type-0 layout carries, so type-1 lines leave
     * them at -1, "000" and 2.
     */
    private short position = -1;
    private String code = "000";
    private short priority = 2;

    public Promotion(String itemId, String itemTitle, String currentBid, String buyNowPrice, String currency, String timeLeft, String shippingCost, short kind) {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.currentBid = currentBid;
        this.buyNowPrice = buyNowPrice;
        this.currency = currency;
        this.timeLeft = timeLeft;
        this.shippingCost = shippingCost;
        this.kind = kind;
    }

    public Promotion() {
    }

    /**
     * Type 0 expects eleven fields. Type 1 expects eight: parts[6] is skipped and shippingCost comes from
     * parts[7]. Any parse failure is swallowed, so fields set before it keep their new values,
     * later fields keep their defaults, and checkSpecial() does not run.
     */
    public Promotion(String original, short type) {
        try {
            String[] parts = HttpRequest.split(original, '|');

            switch (type) {
                case 0:
                    // Type 0 order is
                    // id|kind|title|bid|buyNow|currency|timeLeft|shipping|position|code|priority.
                    // kind goes through setKind(), so an unknown kind becomes 1.
                    this.itemId = parts[0];
                    setKind(Short.parseShort(parts[1]));
                    this.itemTitle = parts[2];
                    this.currentBid = parts[3];
                    this.buyNowPrice = parts[4];
                    this.currency = parts[5];
                    this.timeLeft = parts[6];
                    this.shippingCost = parts[7];
                    this.position = Short.parseShort(parts[8]);
                    this.code = parts[9];
                    this.priority = Short.parseShort(parts[10]);
                    break;

                case 1:
                    this.itemId = parts[0];
                    this.itemTitle = parts[1];
                    this.currentBid = parts[2];
                    this.buyNowPrice = parts[3];
                    this.currency = parts[4];
                    this.timeLeft = parts[5];
                    this.shippingCost = parts[7];
                    break;
            }

            // For any other type no field is set, so checkSpecial() sees the empty default time
            // left and leaves special false.
            checkSpecial();
        } catch (Exception exp) {
        }
    }

    /**
     * Layout is itemId, kind, title, bid, buy-now price, currency, time left, shipping, position,
     * code, priority, image length, then the image bytes; readFrom() mirrors it. dismissed and
     * special are not stored. With imageData still null, write() throws inside the try and null is
     * returned.
     */
    public final byte[] toBytes() {
        byte[] result = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(itemId);
            dos.writeShort(kind);
            dos.writeUTF(itemTitle);
            dos.writeUTF(currentBid);
            dos.writeUTF(buyNowPrice);
            dos.writeUTF(currency);
            dos.writeUTF(timeLeft);
            dos.writeUTF(shippingCost);

            dos.writeShort(position);
            dos.writeUTF(code);
            dos.writeShort(priority);

            dos.writeShort(imageLength);
            dos.write(imageData, 0, imageData.length);

            result = baos.toByteArray();

            baos.flush();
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
        itemId = in.readUTF();
        setKind(in.readShort());
        itemTitle = in.readUTF();
        currentBid = in.readUTF();
        buyNowPrice = in.readUTF();
        currency = in.readUTF();
        timeLeft = in.readUTF();
        shippingCost = in.readUTF();

        position = in.readShort();
        code = in.readUTF();
        priority = in.readShort();

        // Read unsigned, so this matches the writeShort() in toBytes() for lengths up to 65535.
        imageLength = in.readUnsignedShort();
        imageData = new byte[imageLength];
        in.read(imageData, 0, imageLength);
    }

    /**
     * Also sets imageLength, so toBytes() writes a length that matches the array.
     */
    public final void setImageData(byte[] data) {
        imageData = data;
        imageLength = data.length;
    }

    public final boolean isBlankImage() {
        return imageData.length == 1 && imageData[0] == 0;
    }

    public final boolean isAltImage() {
        return imageData.length == 1 && imageData[0] == 1;
    }

    /**
     * A decoding failure is swallowed and yields null, just like the one-byte markers.
     */
    public final Image getImage() {
        if (imageData == null || imageData.length == 1) {
            return null;
        }

        Image image = null;
        try {
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Throwable error) {
        }

        return image;
    }

    /**
     * Values outside 0 to 3 fall back to 1, the field default.
     */
    public final void setKind(short desiredKind) {
        switch (desiredKind) {
            case 0:
                kind = 0;
                break;
            case 1:
                kind = 1;
                break;
            case 2:
                kind = 2;
                break;
            case 3:
                kind = 3;
                break;
            default:
                kind = 1;
                break;
        }
    }

    public final short getKind() {
        return kind;
    }

    public final String getItemId() {
        return itemId;
    }

    public final String getItemTitle() {
        return itemTitle;
    }

    public final boolean isDismissed() {
        return dismissed;
    }

    public final void dismiss() {
        dismissed = true;
    }

    public final String getTimeLeft() {
        return timeLeft;
    }

    /**
     * Amount and currency joined by a space, for example "12.50 EUR".
     */
    public final String getCurrentBidText() {
        return currentBid + " " + currency;
    }

    /**
     * "0", "0.00", "" and "-" count as no value. "0.0" still counts as a bid.
     */
    public final boolean hasCurrentBid() {
        return !(currentBid.equals("0") || currentBid.equals("0.00") || currentBid.equals("") || currentBid.equals("-"));
    }

    /**
     * Treats the same values as empty as hasCurrentBid().
     */
    public final boolean hasBuyNowPrice() {
        return !(buyNowPrice.equals("0") || buyNowPrice.equals("0.00") || buyNowPrice.equals("") || buyNowPrice.equals("-"));
    }

    public final String getBuyNowPriceText() {
        return buyNowPrice + " " + currency;
    }

    public final boolean isSpecial() {
        return special;
    }

    public final void setItemId(String newItemId) {
        itemId = newItemId;
    }

    // hard code to check for 00-00-00-xx
    private void checkSpecial() {
        String[] parts = HttpRequest.split(getTimeLeft(), '-');
        if (parts != null) {
            if (parts.length > 3) {
                if (parts[0].equals("00") && parts[1].equals("00") && parts[2].equals("00")) {
                    special = true;
                }
            }
        }
    }

    public final short getPosition() {
        return position;
    }

    public final short getPriority() {
        return priority;
    }

    /**
     * Parses code from its third character onward as hexadecimal: "01FF" gives 255 and the default
     * "000" gives 0. A non-hex rest prints the stack trace and returns 0, while a code shorter
     * than two characters throws from substring.
     */
    public final int getCodeHex() {
        int val = 0;
        try {
            val = Integer.parseInt(code.substring(2), 16);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return val;
    }

    /**
     * Parses the first two characters as decimal: "01FF" gives 1 and "000" gives 0.
     */
    public final int getCodePrefix() {
        int val = 0;
        try {
            val = Integer.parseInt(code.substring(0, 2));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return val;
    }
}
