/*
 * Calls a business service, located by cloud, app and service name, through DispatchServiceHelper.
 * It invokes the service's execute method with the given Param and returns the result. The shorter
 * overloads all delegate to the full one, filling the route, business infos, business id and async
 * flag with null or false. Business infos set for the thread through setBusinessInfo are used when
 * a call passes none.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 最终一致性服务调用：按云、应用和服务名找到服务，调用其execute(param)方法。
 * 服务在调用方的事务中执行，随调用方一同提交或回滚。
 */
public class ECServiceHelper {

    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /**
     * 当前线程分布式事务的业务信息，未传业务信息的调用使用它
     */
    private static final ThreadLocal<List<String>> BUSINESS_INFO = new ThreadLocal<>();

    public static Object execute(String sceneNumber, String serviceNumber, String cloudId, String appId, String serviceName,
                                 List<String> businessInfos, String businessId, Param param, boolean isAsyn) {
        // In the full overload business infos come before param and businessId after it, so this
        // call reorders its arguments.
        return execute(sceneNumber, serviceNumber, cloudId, appId, null, serviceName, businessInfos, param, businessId, isAsyn);
    }

    public static Object execute(String sceneNumber, String serviceNumber, String cloudId, String appId, String serviceName, Param param) {
        return execute(sceneNumber, serviceNumber, cloudId, appId, null, serviceName, null, param, null, false);
    }

    public static Object execute(String sceneNumber, String serviceNumber, String cloudId, String appId, String dbRoute,
                                 String serviceName, Param param, String businessId) {
        return execute(sceneNumber, serviceNumber, cloudId, appId, dbRoute, serviceName, null, param, businessId, false);
    }

    public static Object execute(String sceneNumber, String serviceNumber, String cloudId, String appId, String dbRoute,
                                 String serviceName, List<String> businessInfos, Param param, String businessId, boolean isAsyn) {
        // An explicit list wins over the thread's list, even when it is empty; only null falls
        // back.
        List<String> infos = businessInfos == null ? BUSINESS_INFO.get() : businessInfos;
        logger.info("最终一致性调用:" + sceneNumber + "/" + serviceNumber + " -> " + cloudId + "." + appId + "." + serviceName
                + ", route:" + dbRoute + ", businessId:" + businessId + ", businessInfos:" + infos + ", async:" + isAsyn);
        // The method name is always execute, and the service is located from cloudId, appId and
        // serviceName.
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param);
    }

    public static void setBusinessInfo(List<String> businessInfos) {
        BUSINESS_INFO.set(businessInfos);
    }
}
