/*
 * Produces consecutive write-off sequence numbers. batchGetArApSeq reads every verifyseq of the
 * given record bill type, optionally limited to one org, and keeps the largest. It then passes
 * that maximum to batchGenSeqs, which counts on from it.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销序号。
 */
public class WriteSeqHelper {

    /**
     * 接着已用序号数生成 count 个序号：如已用 2 个，取 3、4…。
     */
    public static List<Integer> batchGenSeqs(int usedCount, int count) {
        List<Integer> seqs = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            // Numbering starts one past usedCount. For example, usedCount 2 and count 3 give [3,
            // 4, 5]. A count of 0 or less gives an empty list.
            seqs.add(usedCount + i);
        }
        return seqs;
    }

    /**
     * 按核销记录单和组织已有的最大核销序号续号，生成 count 个序号。
     */
    public static List<Integer> batchGetArApSeq(String recordBillType, String orgIdStr, int count) {
        // A null org id builds no filter, so the maximum is taken across rows of all orgs.
        QFilter filter = orgIdStr == null ? null : new QFilter("org", "=", Long.valueOf(orgIdStr));
        int max = 0;
        // When no rows are found, max stays 0 and the new numbers start at 1.
        for (DynamicObject row : QueryServiceHelper.query(recordBillType, "verifyseq",
                filter == null ? new QFilter[0] : filter.toArray())) {
            max = Math.max(max, row.getInt("verifyseq"));
        }
        return batchGenSeqs(max, count);
    }
}
