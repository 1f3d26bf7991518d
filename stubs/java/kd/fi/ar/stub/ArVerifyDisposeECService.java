// Stand-in for the fi/ar (receivables) application's ArVerifyDisposeECService: keeps an AR verify disposal
// (ar_verifydispose) for each receivable bill line it is sent to verify; a batch (uniquekey) is done once.
package kd.fi.ar.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArVerifyDisposeECService {

    private static final Log logger = LogFactory.getLog(ArVerifyDisposeECService.class);

    private final Set<Object> doneKeys = new HashSet<>();

    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> param) {
        List<DynamicObject> verifyRecords = new ArrayList<>(8);
        for (Map<String, Object> dispose : (List<Map<String, Object>>) param.get("disposeList")) {
            String billType = (String) dispose.get("billtype");
            if (billType == null || !billType.startsWith("ar_") || !Boolean.TRUE.equals(dispose.get("isverify"))
                    || !doneKeys.add(dispose.get("uniquekey") + "#" + dispose.get("billentryid"))) {
                continue;
            }
            DynamicObject verifyRecord = BusinessDataServiceHelper.newDynamicObject("ar_verifydispose");
            for (String key : new String[]{"billtype", "billid", "billentryid", "verifyqty", "wfrecordid", "uniquekey"}) {
                verifyRecord.set(key, dispose.get(key));
            }
            verifyRecords.add(verifyRecord);
            logger.info("ar verify: " + billType + " " + dispose.get("billid") + " line " + dispose.get("billentryid")
                    + " qty " + ((java.math.BigDecimal) dispose.get("verifyqty")).stripTrailingZeros().toPlainString());
        }
        SaveServiceHelper.save(verifyRecords.toArray(new DynamicObject[0]));
    }
}
