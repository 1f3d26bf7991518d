/*
 * Immutable record of one bill row whose write-off amount exceeds its remaining amount; only
 * toString reads the fields.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 超额校验结果：单据行本次核销数量超过其可核销数量
 */
public class WriteOffOverCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String billType;
    private final Object billId;
    private final Object entryId;
    private final BigDecimal remaining;
    private final BigDecimal wfQty;

    public WriteOffOverCheckResult(String billType, Object billId, Object entryId, BigDecimal remaining, BigDecimal wfQty) {
        this.billType = billType;
        this.billId = billId;
        this.entryId = entryId;
        this.remaining = remaining;
        this.wfQty = wfQty;
    }

    @Override
    public String toString() {
        // stripTrailingZeros followed by toPlainString prints remaining 5.000 and write-off 7.50
        // as "remaining=5, writeoff=7.5" and avoids exponent forms such as 1E+1 for 10.
        return billType + "[" + billId + "/" + entryId + "] remaining=" + remaining.stripTrailingZeros().toPlainString()
                + ", writeoff=" + wfQty.stripTrailingZeros().toPlainString();
    }
}
