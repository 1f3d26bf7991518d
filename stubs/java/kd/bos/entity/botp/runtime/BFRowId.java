// Stand-in for the host platform: one bill row in a bill-to-bill link (bill id and entry id).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return billId + "/" + entryId;
    }
}
