// Stand-in for the msbd (supply chain master data) application's RecPayWriteBackHelper: writes received
// amounts back to the receipt plan entries of sales orders / contracts and allocates them to the material entries.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecPayWriteBackHelper {

    /**
     * params: mainbillid, mainbillentryid (plan entry id), amount (negative to reverse), settleorgid.
     * writeBackPlan adds the amount to the plan entry's recamount; allocate spreads it over the bill's
     * material entries (billentry.recamount) in proportion to their amountandtax, the last entry taking the rest.
     */
    public static void writeBackAndAllocate(String entity, boolean writeBackPlan, String planEntryKey, boolean allocate,
                                            List<Map<String, Object>> params, Map<String, Object> option) {
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Long billId = (Long) param.get("mainbillid");
            DynamicObject bill = bills.computeIfAbsent(billId, id -> BusinessDataServiceHelper.loadSingle(id, entity));
            if (bill == null) {
                throw new KDBizException(entity + " " + billId + " does not exist");
            }
            BigDecimal amount = (BigDecimal) param.get("amount");
            if (writeBackPlan) {
                DynamicObject planEntry = null;
                for (DynamicObject row : bill.getDynamicObjectCollection(planEntryKey)) {
                    if (row.getPkValue().equals(param.get("mainbillentryid"))) {
                        planEntry = row;
                    }
                }
                if (planEntry == null) {
                    throw new KDBizException(planEntryKey + " " + param.get("mainbillentryid") + " not in " + entity + " " + billId);
                }
                planEntry.set("recamount", nvl(planEntry.getBigDecimal("recamount")).add(amount));
            }
            if (allocate) {
                allocate(bill.getDynamicObjectCollection("billentry"), amount);
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }

    private static void allocate(DynamicObjectCollection rows, BigDecimal amount) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(nvl(row.getBigDecimal("amountandtax")));
        }
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal part = i == rows.size() - 1 || total.signum() == 0 ? rest
                    : amount.multiply(nvl(row.getBigDecimal("amountandtax"))).divide(total, 2, RoundingMode.HALF_UP);
            row.set("recamount", nvl(row.getBigDecimal("recamount")).add(part));
            rest = rest.subtract(part);
            if (total.signum() == 0) {
                return;
            }
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
