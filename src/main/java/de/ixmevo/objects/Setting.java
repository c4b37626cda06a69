/*
 * Stores one string value with an on/off flag and converts them to and from a two-field binary
 * record: the UTF value, then the flag.
 */
package de.ixmevo.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Setting {

    /**
     * Starts false; only enable() and readFrom() can set it, and nothing here clears it.
     */
    private boolean enabled = false;
    private String value = "";

    public Setting() {
    }

    public Setting(String value) {
        this.value = value;
    }

    /**
     * Returns null if writing fails; readFrom() reads the same two fields in the same order.
     */
    public final byte[] toBytes() {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try { // write the data
            dos.writeUTF(value);
            dos.writeBoolean(enabled);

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

    public final void readFrom(DataInputStream in) throws IOException {
        value = in.readUTF();
        enabled = in.readBoolean();
    }

    public final String getValue() {
        return value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void enable() {
        enabled = true;
    }
}
