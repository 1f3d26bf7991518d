// Stand-in for the fi/cas (cashier) application's recBusinessAccountService: matches receipt (cas_recbill) entries
// to sales order / contract entries and cancels such matches, keeping a match row per detail (see RecMatchStore).
package kd.fi.cas.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RecBusinessAccountService {

    /**
     * param: {operate: matchValidate|match|cancelMatchValidate|cancelMatch, batchNumber, details: [{sourceBillType,
     * sourceBillId, sourceBillEntryId, billId, billEntryId, matchAmt, sallDetailId, ...}]}; answers
     * {status: success|fail, message, details: [{sourceBillId, sourceBillEntryId, billId, billEntryId, newBillEntryId}]}.
     * Nothing is changed unless every detail passes.
     */
    public String operate(String param) {
        JSONObject req = JSON.parseObject(param);
        String operate = req.getString("operate");
        boolean cancel = operate.startsWith("cancel");
        RecMatchStore store = new RecMatchStore("cas_recbill", "t_cas_recbillmatch");
        JSONArray details = req.getJSONArray("details");
        List<Object> targets = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            DynamicObject entry = store.entry(d.getLong("billId"), d.getLong("billEntryId"));
            Object target = null;
            if (entry == null) {
                errors.append("收款单分录").append(d.getLong("billEntryId")).append("不存在；");
            } else if (!cancel && !store.take(entry, d.getBigDecimal("matchAmt"))) {
                errors.append("收款单").append(store.label(entry)).append("可匹配金额不足").append(d.getBigDecimal("matchAmt")).append("；");
            } else if (cancel) {
                for (DynamicObject match : entry.getDynamicObjectCollection("matchentry")) {
                    if (d.getLong("sallDetailId").equals(match.getLong("salldetailid"))) {
                        target = match.getPkValue();
                    }
                }
                if (target == null) {
                    errors.append("收款单").append(store.label(entry)).append("无抵销明细").append(d.getLong("sallDetailId")).append("的匹配；");
                }
            }
            targets.add(entry == null || !cancel ? entry : target);
        }
        JSONObject resp = new JSONObject();
        JSONArray out = new JSONArray();
        if (errors.length() > 0) {
            resp.put("status", "fail");
            resp.put("message", errors.toString());
        } else {
            resp.put("status", "success");
            for (int i = 0; i < details.size() && !operate.endsWith("Validate"); i++) {
                JSONObject d = details.getJSONObject(i);
                if (cancel) {
                    store.delete(targets.get(i));
                    continue;
                }
                store.insert((DynamicObject) targets.get(i), d.getString("sourceBillType"), d.getLong("sourceBillId"),
                        d.getLong("sourceBillEntryId"), d.getBigDecimal("matchAmt"), d.getLong("sallDetailId"), req.getString("batchNumber"));
                JSONObject o = new JSONObject();
                o.put("sourceBillId", d.getLong("sourceBillId"));
                o.put("sourceBillEntryId", d.getLong("sourceBillEntryId"));
                o.put("billId", d.getLong("billId"));
                o.put("billEntryId", d.getLong("billEntryId"));
                o.put("newBillEntryId", d.getLong("billEntryId"));
                out.add(o);
            }
        }
        resp.put("details", out);
        System.out.println("[fi/cas recBusinessAccountService." + operate + "] " + req.getString("batchNumber") + " -> " + resp);
        return resp.toJSONString();
    }
}
