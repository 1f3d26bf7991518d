package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 预置核销类别（HXLB）和核销方案（HXFA）的id
 */
public class WriteOffTypeIdConst {

    /** 采购核销 */
    public static final Long HXLB_PUR = 1000000000000000001L;
    /** 销售核销 */
    public static final Long HXLB_SALE = 1000000000000000002L;
    /** 出库红冲核销 */
    public static final Long HXLB_OUT_RED_FLUSH = 1000000000000000003L;
    /** 收入确认红冲核销 */
    public static final Long HXLB_REVCF_RED_FLUSH = 1000000000000000004L;
    /** 发票红冲核销 */
    public static final Long HXLB_INVOICE_RED_FLUSH = 1000000000000000005L;
    /** 采购收货核销 */
    public static final Long HXLB_PURRECEIVE = 1000000000000000006L;
    /** 生产委外核销 */
    public static final Long HXLB_PRODUCT_OM = 1000000000000000007L;
    /** 委外采购核销 */
    public static final Long HXLB_OM_PUR = 1000000000000000008L;
    /** 委外采购入库核销 */
    public static final Long HXLB_OS_PURIN = 1000000000000000009L;
    /** 销售委托核销 */
    public static final Long HXLB_WTDX_SALES = 1000000000000000010L;
    /** 销售委托退货核销 */
    public static final Long HXLB_WTDX_SALES_RETURN = 1000000000000000011L;
    /** 合同收款计划核销 */
    public static final Long HXLB_REC_PLAN = 1000000000000000012L;
    /** 订单收款计划核销 */
    public static final Long HXLB_ORDER_PLAN = 1000000000000000013L;
    /** 期初应收款匹配订单核销 */
    public static final Long HXLB_QCYSKPP_ORDER = 1000000000000000014L;

    /** 委外采购供应商维度核销方案 */
    public static final Long HXFA_PUR_OMSUPPLILER = 1000000000000001001L;
}
