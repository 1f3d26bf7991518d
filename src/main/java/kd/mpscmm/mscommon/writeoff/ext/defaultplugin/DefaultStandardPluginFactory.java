/*
 * Supplies the built-in plugins for each write-off extension point and a PluginProxy for each
 * point, each proxy keyed by its own string. Every list getter builds new plugin objects on each
 * call, hands them to CommonUtils.getPlugins and returns its result. getPrepareKeyPlugins merges
 * six of these lists into one, while the end write-back, main-field and type lists are reached
 * only through their own getters. Proxy getters come in two forms: one passes a caller-supplied
 * default plugin to PluginProxy.create, the other passes only the interface and the key.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArSingleSideVerifyPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.BusRedBlueVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FiBOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutWfRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.MateralWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmReturnWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffGeneratePlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmFlowBillExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmReturnMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmSupplierMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffDealSwapplCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueBeforeWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordDataCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.material.WriteOffDealCalMaterialPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderArWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsTeExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.HxResultFormplugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.IncomeAndExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MatchRulePlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInInvoiceWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInVoucherWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatOutInvoiceTaxWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatOutVoucherTaxWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffTypePlugin;

public class DefaultStandardPluginFactory {

    /**
     * 准备参数用标准插件
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(String wfmode){
        // The capacity of 16 is only a starting size; the six getters make 47 constructor calls
        // between them, and the list grows as needed. Entries follow the order match, filter,
        // strategy, check, write-off, then Kdtx. Several classes are constructed in more than one
        // getter, each time as a separate object.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        plugins.addAll(getMatchPlugin());
        plugins.addAll(getFilterPlugin());
        plugins.addAll(getWriteOffStrategyPlugin());
        plugins.addAll(getWriteOffCheckPlugin());
        // This is the only place a mode reaches getWriteOffPlugin on this path; the Kdtx step
        // below builds its BusRedBlueVerifyWriteOffPlugin with null instead.
        plugins.addAll(getWriteOffPlugin(wfmode));
        plugins.addAll(getKDTXWfPlugin());
        return plugins;
    }

    /**
     *
     *    匹配Plugin
     */
    public static List<IMatchPlugin> getMatchPlugin() {
        // ArOriginalWFRecordWriteOffPlugin and FinArSaloutWfRecordWriteOffPlugin are also
        // constructed in getWriteOffPlugin, so one getPrepareKeyPlugins call creates two objects
        // of each.
        return CommonUtils.getPlugins(
                new FiBOTPLinkMatcherNewPlugin(),
                new ArOriginalWFRecordWriteOffPlugin(),
                new BOTPLinkMatcherNewPlugin(),
                new FinArSaloutWfRecordWriteOffPlugin(),
                new MatchRulePlugin(),
                new PurOmReturnMatchPlugin(),
                new PurOmSupplierMatchPlugin()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin defaultPlugin) {
        // The default plugin passed in goes to PluginProxy.create with the interface and the match
        // key. The filter, check, write-off and end write-back proxies follow the same
        // three-argument pattern with their own keys.
        return PluginProxy.create(defaultPlugin,
                IMatchPlugin.class,
                "SCMC_WRITEOFF_MATCH");
    }

    /**
     *
     *    过滤Plugin
     */
    public static List<IFilterPlugin> getFilterPlugin() {
        // An empty array is passed, so no built-in filter plugin is constructed here.
        return CommonUtils.getPlugins(new IFilterPlugin[0]);
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IFilterPlugin> getFilterPluginProxy(IFilterPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin,
                IFilterPlugin.class,
                "SCMC_WRITEOFF_FILTER");
    }

    /**
     *
     *    核销策略Plugin
     */
    public static List<IWriteOffStrategyPlugin> getWriteOffStrategyPlugin() {
        return CommonUtils.getPlugins(
                new CktsScqyWriteOffStrategy(),
                new CktsThreeBillWriteOffStrategy(),
                new MateralWriteOffStrategy(),
                new PurOmWriteOffStrategy(),
                new PurOmReturnWriteOffStrategy()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IWriteOffStrategyPlugin> getWriteOffStrategyPluginProxy() {
        // Takes no default plugin and uses the two-argument create, as do the Kdtx, main-field and
        // type proxies.
        return PluginProxy.create(IWriteOffStrategyPlugin.class,
                "SCMC_WRITEOFF_STRATEGY_PLUGIN");
    }

    /**
     *
     *    核销校验Plugin
     */
    public static List<IWriteOffCheckPlugin> getWriteOffCheckPlugin() {
        // SalContractWriteOffPlugin, SalOrderWriteOffPlugin and SalOrderArWriteOffPlugin are
        // constructed here and again in getWriteOffPlugin, so getPrepareKeyPlugins creates two
        // separate objects of each.
        return CommonUtils.getPlugins(
                new CktsScqyWriteOffCheckPlugin(),
                new CktsThreeBillWriteOffCheckPlugin(),
                new SalContractWriteOffPlugin(),
                new SalOrderWriteOffPlugin(),
                new SalOrderArWriteOffPlugin(),
                new KITWriteOffCheckPlugin()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(IWriteOffCheckPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin,
                IWriteOffCheckPlugin.class,
                "SCMC_WRITEOFF_CHECK");
    }

    /**
     *
     *    单据核销Plugin
     */
    public static List<IWriteOffPlugin> getWriteOffPlugin(String wfMode) {
        // The 22 constructors run in the order listed. wfMode is passed on only to
        // ArRevVerifyWriteOffPlugin and BusRedBlueVerifyWriteOffPlugin, and a null mode reaches
        // those constructors unchanged.
        return CommonUtils.getPlugins(
                new AgencyWFPlugin(),
                new ArOriginalWFRecordWriteOffPlugin(),
                new ArRevVerifyWriteOffPlugin(wfMode),
                new BusRedBlueVerifyWriteOffPlugin(wfMode),
                new CktsThreeBillWriteOffPlugin(),
                new FinArSaloutWfRecordWriteOffPlugin(),
                new HxResultFormplugin(),
                new KITWriteOffGeneratePlugin(),
                new PurWriteOffInvokeCalPlugin(),
                new ReturnAgencyWFPlugin(),
                new SalContractWriteOffPlugin(),
                new SaleWriteOffInvokeCalPlugin(),
                new SalOrderWriteOffPlugin(),
                new SalOrderArWriteOffPlugin(),
                new TcvatWfWriteOffPlugin(),
                new WriteOffDealCalMaterialPlugin(),
                new WriteOffDealRecordDataCalPlugin(),
                new PurWriteOffDealSwapplCalPlugin(),
                new RedBlueBeforeWriteOffPlugin(),
                new PurOmWfExtPlugin(),
                new PurOmFlowBillExtPlugin(),
                new ArSingleSideVerifyPlugin()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(IWriteOffPlugin defaultPlugin) {
        // As with the match proxy, the caller's default plugin comes first, here paired with the
        // common write-off key.
        return PluginProxy.create(defaultPlugin,
                IWriteOffPlugin.class,
                "SCMC_WRITEOFF_COMMON_PLUGIN");
    }

    /**
     *
     *    Kdtx处理Plugin
     */
    public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
        // BusRedBlueVerifyWriteOffPlugin is built here with a null mode because this getter has no
        // mode parameter. Its Kdtx object therefore never sees the wfmode given to
        // getPrepareKeyPlugins, unlike the one built in getWriteOffPlugin.
        return CommonUtils.getPlugins(
                new MdcOmCmpWriteBackBillByPlugin(),
                new MdcOminWriteBackBillByPlugin(),
                new RevcfRedWriteBackBillByPlugin(),
                new SctmWriteBackBillByPlugin(),
                new WriteBackBillByPlugin(),
                new WriteBackMainBillPlugin(),
                new BusRedBlueVerifyWriteOffPlugin(null)
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
        // No default plugin is passed, so the proxy is built from the interface and the Kdtx key
        // alone.
        return PluginProxy.create(IKdtxWfPlugin.class,
                "SCMC_WRITEOFF_KDTX");
    }

    /**
     *
     *    核销结束回写Plugin
     */
    public static List<IWfEndWriteBackPlugin> getWfEndWriteBackPlugin() {
        // Not included in getPrepareKeyPlugins; end write-back plugins are obtained through this
        // getter only.
        return CommonUtils.getPlugins(
                new WriteBackVerifyStatusPlugin(),
                new CktsThreeBillWriteBackPlugin()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy(IWfEndWriteBackPlugin defaultPlugin) {
        // The three-argument form, so the caller's default plugin is passed along with the end
        // write-back key.
        return PluginProxy.create(defaultPlugin,
                IWfEndWriteBackPlugin.class,
                "SCMC_WRITEOFF_END_BACK");
    }

    /**
     *
     *    对应单据主表字段计算Plugin
     */
    public static List<IWriteOffMainFieldCalPlugin> getWfMainFieldPlugin() {
        // These 13 main-field calculators are also kept out of getPrepareKeyPlugins, and their
        // proxy getter takes no default plugin.
        return CommonUtils.getPlugins(
                new PurWfMainFieldPlugin(),
                new RevcfWfMainFieldPlugin(),
                new SalContractMainFieldPlugin(),
                new IncomeAndExportMainWriteOffPlugin(),
                new MainWriteOffPlugin(),
                new CktsThreeBillWfMainFieldPlugin(),
                new CktsScqyExportMainWriteOffPlugin(),
                new CktsTeExportMainWriteOffPlugin(),
                new TcvatWfMainFieldCalPlugin(),
                new TcvatInVoucherWfMainFieldCalPlugin(),
                new TcvatInInvoiceWfMainFieldCalPlugin(),
                new TcvatOutVoucherTaxWfMainFieldCalPlugin(),
                new TcvatOutInvoiceTaxWfMainFieldCalPlugin()
        );
    }

    /**
     * 获取代理方法
     */
    public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
        return PluginProxy.create(IWriteOffMainFieldCalPlugin.class,
                "SCMC_WRITEOFF_MAIN_FIELD");
    }


    public static List<IWriteOffTypePlugin> getTypeWriteBackPlugin(){
        // There are no built-in type plugins. Collections.emptyList() is immutable, so a caller
        // that tries to add to the returned list gets UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * 获取代理方法，参数未使用
     */
    public static PluginProxy<IWriteOffTypePlugin> getTypePluginProxy(Object o) {
        // o never reaches PluginProxy.create, so passing null or any object gives the same proxy
        // under the type key.
        return PluginProxy.create(IWriteOffTypePlugin.class,
                "SCMC_WRITEOFF_TYPE");
    }
}
