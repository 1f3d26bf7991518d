/*
 * Holds the reply of the match and unmatch calls: a result code, a message and one detail per
 * matched row. Each detail links an order bill and entry to the advance receipt bill and entry it
 * had before matching, and to the entry id that exists after matching. A caller checks the code
 * first, then reads data to map order entries to their new receipt entries.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 期初预收接口（fi/ar SalOrderMatchArReceiveService / SalOrderUnMatchArReceiveService）返回值
 */
public class WriteOffArResponse {

    /** 0 成功，其他为失败 */
    private String code;

    private String message;

    /**
     * Starts as an empty list, so a reply that carries no details can be looped over without a
     * null check. This holds unless setData later stores null.
     */
    private List<Detail> data = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Detail> getData() {
        return data;
    }

    public void setData(List<Detail> data) {
        this.data = data;
    }

    /**
     * 匹配明细：订单分录与原预收单分录，newBillEntryId 为匹配后的预收单分录ID
     */
    public static class Detail {
        /**
         * Order bill and entry on the source side of the match; the two ids are read together as
         * one row.
         */
        private Long sourceBillId;
        private Long sourceBillEntryId;
        /**
         * Receipt bill and entry before matching. newBillEntryId is the entry that results, and it
         * may differ from oldBillEntryId.
         */
        private Long oldBillId;
        private Long oldBillEntryId;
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

        public Long getOldBillId() {
            return oldBillId;
        }

        public void setOldBillId(Long oldBillId) {
            this.oldBillId = oldBillId;
        }

        public Long getOldBillEntryId() {
            return oldBillEntryId;
        }

        public void setOldBillEntryId(Long oldBillEntryId) {
            this.oldBillEntryId = oldBillEntryId;
        }

        public Long getNewBillEntryId() {
            return newBillEntryId;
        }

        public void setNewBillEntryId(Long newBillEntryId) {
            this.newBillEntryId = newBillEntryId;
        }
    }
}
