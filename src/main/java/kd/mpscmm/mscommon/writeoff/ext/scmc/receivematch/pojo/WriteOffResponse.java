/*
 * Holds the reply of the receipt change call: a status string, a message and one detail per row.
 * Each detail links a source bill entry to a receipt bill entry and to the receipt entry produced
 * by matching. Success is read from status here, while the AR reply reads a code field.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 收款单变更接口（fi/cas recBusinessAccountService.operate）返回值
 */
public class WriteOffResponse {

    /** success 成功，其他为失败 */
    private String status;

    private String message;

    /**
     * Initialised to an empty list, so readers can loop over it even when the reply has no
     * details.
     */
    private List<Detail> details = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    /**
     * 匹配明细：源单（订单/合同）分录与收款单分录，newBillEntryId 为匹配后的收款单分录ID
     */
    public static class Detail {
        /**
         * Order or contract bill and entry on the source side; the two are read together as one
         * source row.
         */
        private Long sourceBillId;
        private Long sourceBillEntryId;
        /**
         * Receipt bill and entry before matching. newBillEntryId holds the receipt entry that
         * results from the match.
         */
        private Long billId;
        private Long billEntryId;
        private Long newBillEntryId;

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public Long getSourceBillEntryId() {
            return sourceBillEntryId;
        }

        public void setSourceBillEntryId(Long sourceBillEntryId) {
            this.sourceBillEntryId = sourceBillEntryId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(Long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Long getNewBillEntryId() {
            return newBillEntryId;
        }

        public void setNewBillEntryId(Long newBillEntryId) {
            this.newBillEntryId = newBillEntryId;
        }
    }
}
