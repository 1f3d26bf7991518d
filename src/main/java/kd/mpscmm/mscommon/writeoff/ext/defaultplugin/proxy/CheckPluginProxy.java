/*
 * Runs the check extension-point plugins against write-off record bills and turns their answers
 * into one result. The throwing variants stop at the first plugin that rejects and raise a
 * write-off validation failure, while checkWithoutException returns false instead. Each entry
 * point fetches plugins under its own method name, so a breaker set for one method does not affect
 * the others. overCheckInfo uses the unfiltered full list.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CheckPluginProxy extends AbstractWFPluginProxy<IWriteOffCheckPlugin>
{
	
	public CheckPluginProxy(WriteOffParamManager paramManager) {
		super(paramManager);
	}

	public boolean check(DynamicObject recordBill)
	{
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins("check");
		for (IWriteOffCheckPlugin plugin : allPlugins)
		{
			if (!plugin.check(recordBill))
			{
				// check never returns false: a rejection always becomes an exception, and later
				// plugins are not called.
				throw new KDBizException(EngineLang.writeOffValidateFail());
			}
		}
		
		return true;
	}
	
	public boolean checkWithoutException(DynamicObject recordBill)
	{
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins("checkWithoutException");
		for (IWriteOffCheckPlugin plugin : allPlugins)
		{
			if (!plugin.checkWithoutException(recordBill))
			{
				// Plugins after the first rejecting one are not asked.
				return false;
			}
		}
		
		return true;
	}

	public void batchCheckRecords(List<WriteOffRecordMapper> records)
	{
		// Null or empty input returns before any plugin is loaded or logged.
		if (records == null || records.isEmpty())
		{
			return;
		}
		List<DynamicObject> recordObjs = new ArrayList<>(records.size());
		for (WriteOffRecordMapper writeOffRecordMapper : records)
		{
			// Bills keep the order of the records, so position i in the list a plugin sees matches
			// records.get(i).
			recordObjs.add(writeOffRecordMapper.getRecordBill());
		}
		List<IWriteOffCheckPlugin> allPlugins = getAllPluginsWithLog("batchCheck");
		try(TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffCheckPlugin-batchCheck", "batchCheck"))
		{
			//批量处理
			for (IWriteOffCheckPlugin plugin : allPlugins)
			{
    			if (!plugin.batchCheck(recordObjs))
    			{
    				// Logs which plugin rejected before the batch fails.
    				log.info("核销校验插件：" + plugin.getClass().getSimpleName());
    				throw new KDBizException(EngineLang.writeOffValidateFail());
    			}
			}
		}		
	}	
	
	public String overCheckInfo(List<WriteOffOverCheckResult> checkResults)
	{
		List<IWriteOffCheckPlugin> plugins = getAllPlugins();
		String result = "";
		try
		{
    		for (IWriteOffCheckPlugin plugin : plugins)
    		{
    			String curInfo = plugin.overCheckInfo(checkResults);
    			if (StringUtils.isNotEmpty(curInfo))
    			{
    				// The last plugin returning non-empty text wins; for example, answers "a", ""
    				// and "b" give "b".
    				result = curInfo;
    			}
    		}
	    } catch (Exception e)
		{
	    	log.error("overCheckInfo",e);
	    	// An exception stops the loop. Text already found is kept; otherwise the string form
	    	// of the results list is returned.
	    	if (StringUtils.isEmpty(result))
	    	{
	    		result = String.valueOf(checkResults);
	    	}
	    	
	    }		
		return result;
	}
	
	
}
