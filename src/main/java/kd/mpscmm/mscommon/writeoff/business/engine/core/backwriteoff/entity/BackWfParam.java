/*
 * Parameter object implementing the kdtx Param type, carrying the inputs of one reverse write-off
 * step. These include the database route, bill number, record ids, auto-bill parameters, SQL with
 * parameter lists, reason text, type id, plugin method name and arguments, verify record ids, task
 * id and sequence-lock keys. It holds only getters and setters with no validation or defaults, so
 * any field left unset reads as null.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.Param;

/**
 * 冲销分布式事务参数
 */
public class BackWfParam implements Param {

	private static final long serialVersionUID = 3331020084624769452L;

	/**
	 * 数据库路由主键
	 */
	private String dbRout;
	
	/**
	 * 来源单号
	 */
	private String billNumber;
	
	/**
	 * 传入的冲销记录Id（冲销记录基础数据id）
	 */
	private List<Object> recordIds;
	
	/**
	 * 需要删除的自动生成业务单据参数
	 */
	private List<AutoBilParam> autoBilParams;
	
	/**
	 * 需要执行的sql。key：sql。value：参数列表
	 */
	private Map<String, List<Object[]>> param;
	
	private String value;
	
	/**
	 * 反审核原因
	 */
	private String caReason;
	
	/**
	 * Boxed, so an unset value reads as null rather than false.
	 */
	private Boolean isChargeOff;
	
	/**
	 * 冲销类型id
	 */
	private Long typeId;
	
	private String selectFields;
	
	/**
	 * Kept separately from recordMapStr; setting one does not update the other.
	 */
	private Map<String, String[]> recordMap;

	/**
	 * 字符串形式的记录Map
	 */
	private String recordMapStr;

	/**
	 * 插件的方法名
	 */
	private String pluginMethodName;

	/**
	 * 插件的参数
	 */
	private Map<String,Object> paramMap;

	/**
	 * 核销记录id
	 */
	private Set<Long> verifyRecordIds;
	/**
	 * 红字核销id
	 */
	private List<Long> redVerifyRecordIds;

	private Long taskId;

	/**
	 * Lock keys of the same Set<String> form that the holders pass to the service's
	 * setWfRecordSeqLocks.
	 */
	private Set<String> wfRecordSeqLocks;



	public List<AutoBilParam> getAutoBilParams() {
		return autoBilParams;
	}

	public void setAutoBilParams(List<AutoBilParam> autoBilParams) {
		this.autoBilParams = autoBilParams;
	}

	/**
	 * Keyed by SQL text with one Object[] per execution, the same shape as one route's entry in
	 * the holders' SQL maps.
	 */
	public Map<String, List<Object[]>> getParam() {
		return param;
	}

	public void setParam(Map<String, List<Object[]>> param) {
		this.param = param;
	}
	
	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getDbRout() {
		return dbRout;
	}

	public void setDbRout(String dbRout) {
		this.dbRout = dbRout;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<Object> getRecordIds() {
		return recordIds;
	}

	public void setRecordIds(List<Object> recordIds) {
		this.recordIds = recordIds;
	}

	public Map<String, String[]> getRecordMap() {
		return recordMap;
	}

	public void setRecordMap(Map<String, String[]> recordMap) {
		this.recordMap = recordMap;
	}

	public String getCaReason() {
		return caReason;
	}

	public void setCaReason(String caReason) {
		this.caReason = caReason;
	}

	public Boolean getChargeOff() {
		return isChargeOff;
	}

	public void setChargeOff(Boolean chargeOff) {
		isChargeOff = chargeOff;
	}

	public String getPluginMethodName() {
		return pluginMethodName;
	}

	public void setPluginMethodName(String pluginMethodName) {
		this.pluginMethodName = pluginMethodName;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public Set<Long> getVerifyRecordIds() {
		return verifyRecordIds;
	}

	public void setVerifyRecordIds(Set<Long> verifyRecordIds) {
		this.verifyRecordIds = verifyRecordIds;
	}

	public List<Long> getRedVerifyRecordIds() {
		return redVerifyRecordIds;
	}

	public void setRedVerifyRecordIds(List<Long> redVerifyRecordIds) {
		this.redVerifyRecordIds = redVerifyRecordIds;
	}

	public Long getTaskId() {
		return taskId;
	}

	/**
	 * The only setter that returns this, allowing chained calls.
	 */
	public BackWfParam setTaskId(Long taskId) {
		this.taskId = taskId;
		return this;
	}

	public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
		this.wfRecordSeqLocks = wfRecordSeqLocks;
	}

	public Set<String> getWfRecordSeqLocks() {
		return wfRecordSeqLocks;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}

	public void setRecordMapStr(String recordMapStr) {
		this.recordMapStr = recordMapStr;
	}

	public String getRecordMapStr() {
		return recordMapStr;
	}

}
