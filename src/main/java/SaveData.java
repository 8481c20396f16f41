import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Persistent allowance counter of applied shop changes, kept in its own record store "sys".
 */
public final class SaveData {
    static int remaining;

    static void store() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(remaining);
            byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore("sys", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Actions.close(rs);
        }
    }

    /** Called at start-up; keeps the default when nothing was stored. */
    static void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sys", true);
            if (rs.getNumRecords() > 0) {
                remaining = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Actions.close(rs);
        }
    }
}
