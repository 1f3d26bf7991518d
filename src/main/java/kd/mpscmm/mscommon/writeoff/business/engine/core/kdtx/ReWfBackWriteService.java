/*
 * Runs the reversal's batched SQL on one db route, one batch for each SQL text with its parameter
 * rows. If the param carries a record map, it then calls KDTXHelper.endWriteBack for each entry on
 * the same route.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;

/**
 * 反核销最终一致性服务：在一个库路由上执行反写sql，冲回单据的已核销数据；
 * 带记录时（不拆分后置插件）随后执行反写后置插件
 */
public class ReWfBackWriteService {

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        String dbRout = backWfParam.getDbRout();
        DBRoute route = new DBRoute(dbRout);
        for (Map.Entry<String, List<Object[]>> sqlEntry : backWfParam.getParam().entrySet()) {
            // Entries run in map iteration order, one batch each.
            DB.executeBatch(route, sqlEntry.getKey(), sqlEntry.getValue());
        }
        Map<String, String[]> recordMap = backWfParam.getRecordMap();
        // With a null record map, only the SQL runs.
        if (recordMap != null) {
            for (Map.Entry<String, String[]> entry : recordMap.entrySet()) {
                KDTXHelper.endWriteBack(dbRout, entry.getKey(), Arrays.asList(entry.getValue()));
            }
        }
    }
}
