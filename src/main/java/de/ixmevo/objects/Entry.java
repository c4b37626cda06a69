/*
 * Models a list entry with a name, three flags, an order number and a selection mark. It is built
 * from a '|'-separated server line or restored from bytes. toBytes() and readFrom() use the same
 * field order, so a record written by one is read back by the other. The get...Value() methods
 * turn the flags back into the 0/1 values used in the text form.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Entry {

    public boolean flagged = false;
    public boolean promoted = false;
    public boolean expired = false;
    public boolean selected = false;
    public String name = "";
    public int order = 0;

    public Entry() {
    }

    /**
     * Expects name|flagged|promoted|expired|order, with 1 meaning true. For example, "123|1|0|1|5"
     * gives name "123", flagged and expired true, promoted false and order 5.
     */
    public Entry(String data) {
        parse(HttpRequest.split(data, '|'));
    }

    /**
     * Only NumberFormatException is caught: fields parsed before it keep their values and the rest
     * keep defaults. An empty flag field arrives from split() as " " and stops parsing there.
     * Fewer than five fields throw ArrayIndexOutOfBoundsException out of the constructor.
     */
    private void parse(String[] parts) {
        try {
            this.name = parts[0];
            this.flagged = Integer.parseInt(parts[1]) == 1;
            this.promoted = Integer.parseInt(parts[2]) == 1;
            this.expired = Integer.parseInt(parts[3]) == 1;
            this.order = Integer.parseInt(parts[4]);
        } catch (NumberFormatException exp) {
        }
    }

    public Entry(String name, int flagged, int promoted, int expired, int order, boolean selected) {
        this.name = name;
        this.flagged = flagged == 1;
        this.promoted = promoted == 1;
        this.expired = expired == 1;
        this.order = order;
        this.selected = selected;
    }

    /**
     * Layout is the UTF name, then flagged, promoted and expired, then the int order, then
     * selected; readFrom() must read in this order. result is set only after every write succeeds,
     * so a failure returns null.
     */
    public byte[] toBytes() {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(name);
            dos.writeBoolean(flagged);
            dos.writeBoolean(promoted);
            dos.writeBoolean(expired);
            dos.writeInt(order);
            dos.writeBoolean(selected);

            result = baos.toByteArray();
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

    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        flagged = in.readBoolean();
        promoted = in.readBoolean();
        expired = in.readBoolean();
        order = in.readInt();
        selected = in.readBoolean();
    }

    public String getName() {
        return name;
    }

    public int getFlaggedValue() {
        if (flagged) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getPromotedValue() {
        if (promoted) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getExpiredValue() {
        if (expired) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Compares as numbers when both strings parse as long, so "007" matches "7"; otherwise it
     * falls back to exact string equality.
     */
    public final boolean matches(String id) {
        try {
            long thisId = Long.parseLong(id);
            long theirId = Long.parseLong(name);
            return thisId == theirId;
        } catch (Throwable ex) {
        }

        return name.equals(id);
    }
}
