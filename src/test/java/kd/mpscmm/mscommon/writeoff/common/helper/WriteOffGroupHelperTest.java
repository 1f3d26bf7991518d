package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.WriteOffServiceTest;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 按匹配规则分组：发起方匹配条件字段值相同的对象同组，单选方案不分组；目标方查询条件取自各组的值。
 */
public class WriteOffGroupHelperTest {

    private static List<WriteOffMatchGroup> group(boolean single) throws Exception {
        WriteOffServiceTest.load("manual.json");
        WriteOffTypeConfig type = WriteOffTypeConfig.build(BusinessDataServiceHelper.loadSingle(1001L, "msmod_writeofftype"));
        SchemeConfig scheme = SchemeConfig.build(BusinessDataServiceHelper.loadSingle(3001L, "msmod_scheme"));
        WriteOffBillConfig billConf = type.getBillConf("A");
        List<WriteOffObject> objects = new ArrayList<>();
        for (DynamicObject row : new BillDataSource().queryBillData("im_purinbill", "billentry",
                new QFilter("id", "in", Arrays.asList(7001L, 7002L, 7003L)))) {
            objects.add(WriteOffObject.create(billConf, row));
        }
        // 再加一行与第一行同供应商、同物料的对象
        objects.add(objects.get(0));
        return WriteOffGroupHelper.groupByMatchRule(type, billConf, new SchemeContextConfig(3001L, single, false, false), scheme,
                scheme.getMatchRuleConfig(), objects, new PluginFactory(null));
    }

    @Test
    public void groupsByThePromoterConditionValues() throws Exception {
        List<WriteOffMatchGroup> groups = group(false);
        assertEquals(3, groups.size());
        assertEquals("{supplier=301, billentry.material=401}", groups.get(0).getMatchKeys().toString());
        assertEquals(2, groups.get(0).getWriteOffObjects().size());
        assertEquals("{supplier=303, billentry.material=401}", groups.get(2).getMatchKeys().toString());
        assertEquals("[supplier in [301, 302, 303], billentry.material in [401, 402]]", groups.get(0).getSchemeConfig()
                .getMatchRuleConfig().getByPromoter("A").get(0).getHintFilter(groups, "billentry.id").toString());

        List<WriteOffMatchGroup> single = group(true);
        assertEquals(1, single.size());
        assertEquals(4, single.get(0).getWriteOffObjects().size());
    }
}
