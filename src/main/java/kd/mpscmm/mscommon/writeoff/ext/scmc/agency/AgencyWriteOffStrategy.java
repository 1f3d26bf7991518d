package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SequenceWriteOffStrategy;

/**
 * 销售委托单、销售委托退货单的核销策略：按顺序核销（执行器先核销拣出的红字队列，再核销全部队列）
 */
public class AgencyWriteOffStrategy extends SequenceWriteOffStrategy {
}
