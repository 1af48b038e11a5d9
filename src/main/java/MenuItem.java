import javax.microedition.rms.RecordStore;

/**
 * One item sold by SMS: it needs total messages, and sent counts those confirmed so far. The count
 * is kept in a record store named after the item, so a purchase survives a restart.
 */
final class MenuItem {
    private final String name;
    int total;
    int sent;
    String[] lines;

    MenuItem(String name, byte count, byte stateId, String[] lines) {
        this.name = name;
        this.total = count;
        this.lines = lines;
    }

    // Restores sent from the item's record store.
    void layout() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.name, true);
            if (store.getNumRecords() > 0) {
                this.sent = store.getRecord(1)[0];
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Counts one confirmed message and answers true once the item is paid in full.
    boolean advance() {
        ++this.sent;
        this.save();
        return this.sent >= this.total;
    }

    void reset() {
        this.sent = 0;
        this.save();
    }

    private void save() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.name, true);
            byte[] data = {(byte)this.sent};
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 1);
            } else {
                store.addRecord(data, 0, 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
