package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Promotion {

    private String title = "";
    private String label = "";
    private String amount = "";
    private String price = "0";
    private String currency = "";
    private String description = "";
    private String notes = "";
    private short kind = 1;
    private byte[] imageData = null;
    private int imageLength;
    private boolean dismissed = false;
    private boolean special = false; // set when the description starts with 00-00-00

    private short position = -1;
    private String code = "000";
    private short priority = 2;

    public Promotion(String title, String label, String amount, String price, String currency, String description, String notes, short kind) {
        this.title = title;
        this.label = label;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
        this.description = description;
        this.notes = notes;
        this.kind = kind;
    }

    public Promotion() {
    }

    /**
     * Type 0 expects eleven fields. Type 1 expects eight: parts[6] is skipped and notes comes from
     * parts[7]. Any parse failure is swallowed, so fields set before it keep their new values,
     * later fields keep their defaults, and checkSpecial() does not run.
     */
    public Promotion(String original, short type) {
        try {
            String[] parts = HttpRequest.split(original, '|');

            switch (type) {
                case 0:
                    this.title = parts[0];
                    setKind(Short.parseShort(parts[1]));
                    this.label = parts[2];
                    this.amount = parts[3];
                    this.price = parts[4];
                    this.currency = parts[5];
                    this.description = parts[6];
                    this.notes = parts[7];
                    this.position = Short.parseShort(parts[8]);
                    this.code = parts[9];
                    this.priority = Short.parseShort(parts[10]);
                    break;

                case 1:
                    this.title = parts[0];
                    this.label = parts[1];
                    this.amount = parts[2];
                    this.price = parts[3];
                    this.currency = parts[4];
                    this.description = parts[5];
                    this.notes = parts[7];
                    break;
            }

            checkSpecial();
        } catch (NumberFormatException nfe) {
        } catch (Exception exp) {
        }
    }

    /**
     * The field order must match readFrom(). imageData must be set first, or the write throws and
     * null is returned. The length is written as a short, so an image must stay under 32768 bytes
     * to read back as a positive length. dismissed and special are not stored.
     */
    public final byte[] toBytes() {
        byte[] result = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(title);
            dos.writeShort(kind);
            dos.writeUTF(label);
            dos.writeUTF(amount);
            dos.writeUTF(price);
            dos.writeUTF(currency);
            dos.writeUTF(description);
            dos.writeUTF(notes);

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
        title = in.readUTF();
        setKind(in.readShort());
        label = in.readUTF();
        amount = in.readUTF();
        price = in.readUTF();
        currency = in.readUTF();
        description = in.readUTF();
        notes = in.readUTF();

        position = in.readShort();
        code = in.readUTF();
        priority = in.readShort();

        // Read unsigned, so this matches the writeShort() in toBytes() for lengths up to 65535.
        imageLength = in.readUnsignedShort();
        imageData = new byte[imageLength];
        in.read(imageData, 0, imageLength);
    }

    public final void setImageData(byte[] data) {
        imageData = data;
        imageLength = data.length;
    }

    /**
     * A one-byte image holding 0 marks a blank image, and one holding 1 marks the alternate image.
     * getImage() returns null for both.
     */
    public final boolean isBlankImage() {
        if (imageData.length == 1) {
            if (imageData[0] == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean isAltImage() {
        if (imageData.length == 1) {
            if (imageData[0] == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Also returns null when the bytes are not a decodable image.
     */
    public final Image getImage() {
        if (imageData == null || imageData.length == 1) {
            return null;
        }

        Image aImage = null;
        try {
            aImage = Image.createImage(imageData, 0, imageData.length);
        } catch (Throwable error) {
        }

        if (aImage != null) {
            return aImage;
        } else {
            return null;
        }
    }

    /**
     * Only kinds 0 to 3 are kept; any other value becomes 1.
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

    public final String getTitle() {
        return title;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isDismissed() {
        return dismissed;
    }

    public final void dismiss() {
        dismissed = true;
    }

    public final String getDescription() {
        return description;
    }

    public final String getAmountText() {
        return amount + " " + currency;
    }

    /**
     * "0", "0.00", "" and "-" count as no value. "0.0" still counts as an amount.
     */
    public final boolean hasAmount() {
        return !(amount.equals("0") || amount.equals("0.00") || amount.equals("") || amount.equals("-"));
    }

    public final boolean hasPrice() {
        return !(price.equals("0") || price.equals("0.00") || price.equals("") || price.equals("-"));
    }

    public final String getPriceTextValue() {
        return price + " " + currency;
    }

    public final boolean isSpecial() {
        return special;
    }

    public final void setTitle(String desiredTitle) {
        title = desiredTitle;
    }

    // hard code to check for 00-00-00-xx
    private void checkSpecial() {
        // Needs more than three '-' pieces: "00-00-00-12" is special, but "00-00-00" is not.
        String[] parts = HttpRequest.split(getDescription(), '-');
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
     * Parses code from its third character on as hex. For example, "01A" gives 10, and the default
     * "000" gives 0. code must have at least two characters.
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
     * Parses the first two characters of code as decimal. For example, "01A" gives 1.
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
