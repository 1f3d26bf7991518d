// Stand-in for the fi/ar (receivables) application's SalOrderMatchArReceiveService and
// SalOrderUnMatchArReceiveService (both names are registered to this class): matches advance receipt
// (ar_receivedbill) entries to sales order entries and undoes such matches, keeping a match row per detail.
package kd.fi.ar.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.cas.stub.RecMatchStore;

public class SalOrderArReceiveService {

    /**
     * param: {uniqueId, operate: matchvalidate|match|unmatchvalidate|unmatch, details: [{billId, billEntryId,
     * sourceBillType, sourceBillId, sourceBillEntryId, matchAmt, ...}]}; answers {code: 0|1, message, data:
     * [{sourceBillId, sourceBillEntryId, oldBillId, oldBillEntryId, newBillEntryId}]}: each match keeps its own
     * match row and answers that row's id as newBillEntryId. An unmatch names such a row (billEntryId), removes it
     * and gives its amount back to the receipt entry (wfamount less, unwfamount more), since the matched part is
     * no entry row of its own here. Nothing is changed unless every detail passes.
     */
    public String execute(String param) {
        JSONObject req = JSON.parseObject(param);
        String operate = req.getString("operate");
        boolean unmatch = operate.startsWith("unmatch");
        RecMatchStore store = new RecMatchStore("ar_receivedbill", "t_ar_receivedbillmatch");
        JSONArray details = req.getJSONArray("details");
        List<DynamicObject> targets = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            DynamicObject target = unmatch ? store.match(d.getLong("billId"), d.getLong("billEntryId"))
                    : store.entry(d.getLong("billId"), d.getLong("billEntryId"));
            if (target == null) {
                errors.append("预收单分录").append(d.getLong("billEntryId")).append(unmatch ? "无可反匹配的记录；" : "不存在；");
            } else if (!unmatch && !store.take(target, d.getBigDecimal("matchAmt"))) {
                errors.append("预收单").append(store.label(target)).append("可匹配金额不足").append(d.getBigDecimal("matchAmt")).append("；");
            }
            targets.add(target);
        }
        JSONObject resp = new JSONObject();
        JSONArray out = new JSONArray();
        resp.put("code", errors.length() > 0 ? "1" : "0");
        resp.put("message", errors.toString());
        for (int i = 0; errors.length() == 0 && i < details.size() && !operate.endsWith("validate"); i++) {
            JSONObject d = details.getJSONObject(i);
            if (unmatch) {
                DynamicObject match = targets.get(i);
                DB.execute(new DBRoute("fi"), "UPDATE t_ar_receivedbillentry SET fwfamount = fwfamount - ?, funwfamount = funwfamount + ?"
                        + " WHERE fentryid = ?", new Object[] {match.getBigDecimal("matchamount"), match.getBigDecimal("matchamount"),
                        match.getParent().getPkValue()});
                store.delete(match.getPkValue());
                continue;
            }
            Object newRowId = store.insert(targets.get(i), d.getString("sourceBillType"), d.getLong("sourceBillId"),
                    d.getLong("sourceBillEntryId"), d.getBigDecimal("matchAmt"), null, req.getString("uniqueId"));
            JSONObject o = new JSONObject();
            o.put("sourceBillId", d.getLong("sourceBillId"));
            o.put("sourceBillEntryId", d.getLong("sourceBillEntryId"));
            o.put("oldBillId", d.getLong("billId"));
            o.put("oldBillEntryId", d.getLong("billEntryId"));
            o.put("newBillEntryId", newRowId);
            out.add(o);
        }
        resp.put("data", out);
        System.out.println("[fi/ar SalOrder" + (unmatch ? "Un" : "") + "MatchArReceiveService." + operate + "] -> " + resp);
        return resp.toJSONString();
    }
}
