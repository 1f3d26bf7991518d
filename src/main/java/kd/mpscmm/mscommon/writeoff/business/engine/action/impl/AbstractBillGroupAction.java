/*
 * Base for actions that turn the requested bills into match groups. doAction stores the subclass's
 * grouping in the execute context, and queryWriteOffObjects gives subclasses a common way to load
 * bill rows as write-off objects. isSingle reports the single-choice scheme only for manual
 * requests.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;

/**
 * 核销匹配分组：查询请求的单据，构建核销对象并按匹配规则分组，结果放入执行上下文
 */
public abstract class AbstractBillGroupAction extends AbstractWriteOffAction {

	@Override
	protected void doAction() {
		getExecuteContext().setMatchGroupMap(getBillGroup());
	}

	protected abstract List<WriteOffMatchGroup> getBillGroup();

	/**
	 * 手工核销选择了单选方案
	 */
	protected boolean isSingle() {
		Object reqParam = getExecuteContext().getReqParam();
		// A request that is not a manual one yields false without reading any scheme config.
		return reqParam instanceof AbstractManualReqParam
				&& ((AbstractManualReqParam) reqParam).getSchemeContextConfig().isSingle();
	}

	/**
	 * 查询单据的核销对象（有可核销字段时只取可核销数量不为0的行）
	 */
	protected List<WriteOffObject> queryWriteOffObjects(WriteOffBillConfig billConf, Collection<?> billIds) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("id", "in", billIds));
		filters.addAll(billConf.getFilters());
		if (billConf.getWriteOffColumnConfig().isWfBillField()) {
			// The non-zero filter is added only when the write-off column is a bill field.
			// Otherwise every row passing the id and config filters is returned, including rows
			// with zero quantity.
			filters.add(new QFilter(billConf.getWriteOffColumnConfig().getWriteOffFieldKey(), "!=", BigDecimal.ZERO));
		}
		List<WriteOffObject> objects = new ArrayList<>(16);
		// Each row returned for the main field entry becomes one write-off object, in the order
		// the data source yields them.
		for (DynamicObject row : getExecuteContext().getBillDataSource().queryBillData(billConf.getBillType(),
				billConf.getMainFieldEntry(), filters.toArray(new QFilter[filters.size()]))) {
			objects.add(WriteOffObject.create(billConf, row));
		}
		return objects;
	}
}
