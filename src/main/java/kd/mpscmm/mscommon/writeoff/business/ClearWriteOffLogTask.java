/*
 * Purges old write-off and reverse write-off execution log records as a scheduled task. execute
 * runs four sweeps in order over two log entities: failure rows at least 30 days old, then every
 * row at least 120 days old. Each sweep goes through deletelogData, which turns the cutoff date
 * into an upper ID bound. It then repeatedly queries a batch of matching IDs at or below that
 * bound, deletes them and lowers the bound to the smallest ID seen. A sweep ends when a query
 * comes back empty, the bound stops falling, or ten minutes have passed since that sweep began.
 */
package kd.mpscmm.mscommon.writeoff.business;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.id.IDGenner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ClearWriteOffLogTask extends AbstractTask {
    public static final Log log = LogFactory.getLog(ClearWriteOffLogTask.class);
    /**
     * Time limit in milliseconds (600000, ten minutes) for one deletelogData call; it is checked
     * only after a batch is deleted, so a sweep can run past it by one batch.
     */
    public static final int OVER_TIME = 10 * 60 * 1000;

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        //wfNLog 日志清理
        // 30天匹配失败数据清理
        Date before30Day = getBeforeDay(30);
        // Failure rows of the write-off log are those with errortype "B"; both conditions must
        // hold.
        QFilter matchFailFilter = new QFilter("createdate", "<=", before30Day).and("errortype", "=", "B");
        int matchFailCount = deleteWfNlogData(matchFailFilter, before30Day);
        log.info("已清理核销执行日志中 匹配失败数据" + matchFailCount + "条日志，过滤内容：" + matchFailFilter.toString());

        // 120天全量数据清理
        Date before120Day = getBeforeDay(120);
        // Runs after the 30-day pass, so its count leaves out the failure rows that pass already
        // removed.
        QFilter allFilter = new QFilter("createdate", "<=", before120Day);
        int allCounter = deleteWfNlogData(allFilter, before120Day);
        log.info("已清理核销执行日志中 全部数据" + allCounter + "条日志，过滤内容：" + allFilter.toString());

        //unwflog日志清理
        // 30天匹配失败数据清理
        QFilter matchFailUnWfFilter = new QFilter("createdate", "<=", before30Day).and("status", "=", "N");
        int matchFailUnWfCount = deleteUnWfNlogData(matchFailUnWfFilter, before30Day);
        log.info("已清理反核销执行日志中 匹配失败数据" + matchFailUnWfCount + "条日志，过滤内容：" + matchFailUnWfFilter.toString());

        // 120天全量数据清理
        QFilter allUnWfFilter = new QFilter("createdate", "<=", before120Day);
        int allUnWfCounter = deleteUnWfNlogData(allUnWfFilter, before120Day);
        log.info("已清理反核销执行日志中 全部数据" + allUnWfCounter + "条日志，过滤内容：" + allUnWfFilter.toString());


    }

    /**
     * 清除wfNlog日志
     */
    private int deleteWfNlogData(QFilter filter, Date date) {
        return deletelogData("msmod_wf_nlog", filter, date);
    }

    /**
     * 清除unwfLog日志
     */
    private int deleteUnWfNlogData(QFilter filter, Date date) {
        return deletelogData("msmod_unwflog", filter, date);
    }

    private int deletelogData(String entity, QFilter filter, Date date) {
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        IDGenner gen = new IDGenner(1, 1L);
        // The bound covers the whole cutoff day; the caller's createdate filter then keeps the
        // rows of that day that are newer than the cutoff.
        long minId = gen.getIDRangeOfDay(date).getMaxId();
        // Holds the bound used by the current round, so the round can tell whether it lowered the
        // bound.
        long preMinId = 0L;
        int deletesize = 0;
        long startTime = System.currentTimeMillis();
        do {
            preMinId = minId;
            // Each round fetches at most 10000 IDs at or below the bound, newest first;
            // try-with-resources closes the DataSet before the next round starts.
            try (DataSet results = QueryServiceHelper.queryDataSet("", entity, "id",
                    new QFilter("id", "<=", minId).and(filter).toArray()
                    , "id desc", 10000)) {
                // An empty batch means nothing matching is left below the bound, so the sweep ends
                // with the running total.
                if (!results.hasNext()) {
                    return deletesize;
                }

                Set<Long> ids = new HashSet<>();
                for (Row item : results) {
                    long id = item.getLong("id");
                    ids.add(id);
                    // The smallest ID of this batch becomes the next bound; because these rows are
                    // deleted below, the next query reaches older rows.
                    if (minId > id) {
                        minId = id;
                    }
                }
                DeleteServiceHelper.delete(entityType, ids.toArray(new Object[ids.size()]));
                deletesize += ids.size();
                log.info("当前待删除的最大id：" + minId);
                // 跳出
                long costTime = System.currentTimeMillis() - startTime;
                // Example: bound 900 gives a batch whose smallest ID is 400, so the next round
                // queries IDs up to 400; if a batch cannot lower the bound, the loop would repeat
                // the same query, so it stops.
                if (minId >= preMinId || costTime > OVER_TIME) {
                    log.info("已耗时：" + costTime / 1000 + "s，如果大于" + OVER_TIME / 1000 + "s，跳出循环");
                    log.info("当前最小id：" + minId + "，如果大于等于上一次最小id：" + preMinId + "，跳出循环");
                    return deletesize;
                }
            }
        } while (true);
    }

    /**
     * Subtracts whole days from the current moment and keeps the time of day, so 30 means exactly
     * 30 days before now.
     */
    private Date getBeforeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -day);
        return calendar.getTime();
    }

}
