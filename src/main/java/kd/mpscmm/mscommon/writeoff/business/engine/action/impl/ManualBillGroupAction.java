/*
 * Builds one manual group per bill type the user selected. Each bill type key is resolved to a
 * bill config of the requested write-off type, and the selected ids are queried as write-off
 * objects. An id filter on the same ids is attached to each group. A bill type not configured on
 * the write-off type aborts grouping with a business exception naming both the type and the bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;

/**
 * 手工核销分组：每个核销方选择的单据构成一个手工核销组，目标单据查询限定在所选单据内
 */
public class ManualBillGroupAction extends AbstractManualBillGroupAction {

	@Override
	protected List<WriteOffManualGroup> getManuBillGroup() {
		ManualWriteOffReqParam reqParam = (ManualWriteOffReqParam) getExecuteContext().getReqParam();
		// Read from the config manager, so the load action must have registered this type before
		// grouping runs, or the lookups below fail.
		WriteOffTypeConfig typeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
		List<WriteOffManualGroup> groups = new ArrayList<>(4);
		for (Map.Entry<String, List<Object>> bills : reqParam.getBillIds().entrySet()) {
			WriteOffBillConfig billConf = typeConfig.getBillConfByBillType(bills.getKey());
			if (billConf == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("核销类别“%1$s”未配置单据“%2$s”。",
						"ManualBillGroupAction_0", "mpscmm-mscommon-writeoff", new Object[0]), typeConfig.getName(), bills.getKey()));
			}
			// The filter repeats the selected ids for this bill type, so whatever consumes the
			// group is limited to the rows the user chose.
			List<IWFFilter> filters = Collections.singletonList(FilterFactory.create(bills.getKey(), "id", "in", bills.getValue()));
			groups.add(new WriteOffManualGroup(billConf, queryWriteOffObjects(billConf, bills.getValue()), filters));
		}
		return groups;
	}
}
