package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 反核销把核销记录序列化后交给最终一致性服务，接收方还原的记录须与原记录一致。
 */
public class DynamicSerializeHelperTest {

    @Test
    public void recordsSurviveTheRoundTrip() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_purwfrecord");
        record.set("id", 11L);
        record.set("billno", "WF-1");
        record.set("org", 100L);
        record.set("billtype", "im_purinbill");
        Date created = new Date(1700000000000L);
        record.set("createtime", created);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("id", 12L);
        row.set("e_billid", 7L);
        row.set("e_ismain", true);
        row.set("e_wfqty", new BigDecimal("3.50"));

        String[] serials = DynamicSerializeHelper.serializeTwo(new DynamicObject[]{record});
        List<DynamicObject> back = DynamicSerializeHelper.deserializeList(Arrays.asList(serials), "msmod_purwfrecord");

        DynamicObject copy = back.get(0);
        assertEquals(11L, copy.getPkValue());
        assertEquals("WF-1", copy.getString("billno"));
        assertEquals(100L, copy.get("org_id"));
        assertEquals("im_purinbill", copy.get("billtype_id"));
        assertEquals(created, copy.getDate("createtime"));
        DynamicObject copyRow = copy.getDynamicObjectCollection("entry").get(0);
        assertEquals(12L, copyRow.getPkValue());
        assertEquals(7L, copyRow.getLong("e_billid"));
        assertEquals(true, copyRow.getBoolean("e_ismain"));
        assertEquals(new BigDecimal("3.50"), copyRow.getBigDecimal("e_wfqty"));
    }
}
