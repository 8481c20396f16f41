import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent allowance counter of applied shop changes, kept in its own record store "sys".
 */
public final class SaveData {
    static int remaining;

    static void store() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new DataOutputStream(bos).writeInt(remaining);
            Actions.writeRecord("sys", bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called at start-up; keeps the default when nothing was stored. */
    static void load() {
        byte[] data = Actions.readRecord("sys");
        try {
            if (data != null) {
                remaining = new DataInputStream(new ByteArrayInputStream(data)).readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
