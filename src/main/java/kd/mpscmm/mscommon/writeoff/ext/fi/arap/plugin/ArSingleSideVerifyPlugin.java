/*
 * Adjusts write-off record items before records are generated, so that their verified amounts,
 * local amounts and taxes line up with the receivable entries they draw on.
 * beforeAllWfRecordGenerate walks every item of every record bill and first calls setDefaultValue.
 * That call fills a fully verified side (main or assistant) from the item's own totals and returns
 * the entry ids of sides still partly verified. Those ids are queried in one batch for their
 * uninvoiced and issued-invoice figures, and reCalcRecordItem then either closes each side out
 * against the remaining balance or prorates it. setDefaultValue must run first, since it decides
 * which items and entry ids reach the query.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class ArSingleSideVerifyPlugin implements IWriteOffPlugin {
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Returns the write-off type ids this plugin is registered for; the values are used as
        // given.
        return CommonUtils.getIdSet(2174796683848847360L,2377087081500539904L);
    }

    private static final Log logger = LogFactory.getLog(ArSingleSideVerifyPlugin.class);
    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        // needReCalcItems holds items with at least one partly verified side, and reCalcEntry
        // holds their entry ids as a set, so an entry shared by several items is queried once.
        DynamicObjectCollection needReCalcItems = new DynamicObjectCollection();
        Set<Long> reCalcEntry = new HashSet<>();
        for(DynamicObject recordBill : recordBills){
            DynamicObjectCollection recordBillItems = (DynamicObjectCollection) recordBill.get("entry");
            for(DynamicObject recordBillItem : recordBillItems){
                // Runs for every item and fills fully verified sides in place; an empty result
                // means both sides are complete and the item needs no query.
                Set<Long> needCalcEntryId = setDefaultValue(recordBillItem);
                if(!needCalcEntryId.isEmpty()){
                    needReCalcItems.add(recordBillItem);
                    reCalcEntry.addAll(needCalcEntryId);
                }
            }
        }

        logger.info("beforeAllWfRecordGenerate needCalcEntryId is :{}", reCalcEntry);

        // The query is skipped when every item was fully verified on both sides.
        if(!needReCalcItems.isEmpty()){
            String selector = "entry.id,entry.e_uninvoicedqty,entry.e_uninvoicedamt,entry.e_uninvoicedlocalamt,entry.e_issueinvamt,entry.e_issueinvlocalamt";
            Map<Long,Map<String,BigDecimal>> entryAmtMap = new HashMap<>();
            // One query with an in filter over all collected ids; try-with-resources closes the
            // DataSet after the rows are read.
            try(DataSet entry = QueryServiceHelper.queryDataSet("verify_ar_finarbill","ar_finarbill",selector,new QFilter[]{new QFilter("entry.id","in",reCalcEntry)},"",-1)){
                for(Row row :entry){
                    Map<String,BigDecimal> entryAmt = new HashMap<>();
                    entryAmt.put("e_uninvoicedqty",row.getBigDecimal("entry.e_uninvoicedqty"));
                    entryAmt.put("e_uninvoicedamt",row.getBigDecimal("entry.e_uninvoicedamt"));
                    entryAmt.put("e_uninvoicedlocalamt",row.getBigDecimal("entry.e_uninvoicedlocalamt"));
                    entryAmt.put("e_issueinvamt",row.getBigDecimal("entry.e_issueinvamt"));
                    entryAmt.put("e_issueinvlocalamt",row.getBigDecimal("entry.e_issueinvlocalamt"));
                    // Keyed by entry id, with the five figures stored under names without the
                    // entry. prefix, which is how reCalcRecordItem looks them up.
                    entryAmtMap.put(row.getLong("entry.id"),entryAmt);
                }
            }
            for(DynamicObject recordBillItem : needReCalcItems){
                // An id absent from the query result yields null, and reCalcRecordItem then leaves
                // that side as setDefaultValue set it.
                reCalcRecordItem(recordBillItem,entryAmtMap.get(recordBillItem.getLong("billentryid")),entryAmtMap.get(recordBillItem.getLong("assbillentryid")));
            }
        }
    }

    /**
     * Recomputes one item's verified figures for the main side, then the assistant side, from that
     * side's source-entry figures; a side whose map is null or empty is left untouched.
     * payproperty.isbasedonamt chooses whether progress is measured by price-tax amount or by
     * quantity.
     */
    protected void reCalcRecordItem(DynamicObject recordBillItem, Map<String, BigDecimal> mainEntryAmt, Map<String, BigDecimal> assEntryAmt) {
        boolean isAmtBase = recordBillItem.getBoolean("payproperty.isbasedonamt");
        if(mainEntryAmt != null && !mainEntryAmt.isEmpty()){
            // A side closes out when the verified amount or quantity equals what is still
            // uninvoiced on the source entry; compareTo ignores scale, so 30.0 and 30.00 match.
            boolean isCompleteVerify = isAmtBase ? recordBillItem.getBigDecimal("verifypricetax").compareTo(mainEntryAmt.get("e_uninvoicedamt")) == 0 : recordBillItem.getBigDecimal("verifyqty").compareTo(mainEntryAmt.get("e_uninvoicedqty")) == 0;
            // On close-out the figures are taken as remainders rather than prorated, so no
            // rounding residue is left. For example, amount 100, e_issueinvamt 70 and
            // verifypricetax 33.90 give verifyamt 30 and verifytax 3.90.
            if(isCompleteVerify){
                recordBillItem.set("verifylocpricetax",mainEntryAmt.get("e_uninvoicedlocalamt"));
                recordBillItem.set("verifyamt",recordBillItem.getBigDecimal("amount").subtract(mainEntryAmt.get("e_issueinvamt")));
                recordBillItem.set("verifylocamt",recordBillItem.getBigDecimal("localamt").subtract(mainEntryAmt.get("e_issueinvlocalamt")));
                // The tax lines read verifyamt and verifylocamt set just above, so they must come
                // after them.
                recordBillItem.set("verifytax",recordBillItem.getBigDecimal("verifypricetax").subtract(recordBillItem.getBigDecimal("verifyamt")));
                recordBillItem.set("verifyloctax",recordBillItem.getBigDecimal("verifylocpricetax").subtract(recordBillItem.getBigDecimal("verifylocamt")));
            }else if(isAmtBase && recordBillItem.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO)!=0 || !isAmtBase && recordBillItem.getBigDecimal("billqty").compareTo(BigDecimal.ZERO)!=0){
                // The ratio keeps 10 decimal places. For example, verifypricetax 30.00 of
                // pricetaxtotal 90.00 gives 0.3333333333, so amount 79.65 prorates to 26.55 and
                // tax 10.35 to 3.45.
                BigDecimal verifyRatio = isAmtBase ?
                        recordBillItem.getBigDecimal("verifypricetax").divide(recordBillItem.getBigDecimal("pricetaxtotal"), 10, RoundingMode.HALF_UP) :
                        recordBillItem.getBigDecimal("verifyqty").divide(recordBillItem.getBigDecimal("billqty"), 10, RoundingMode.HALF_UP);
                // Each prorated figure is rounded HALF_UP to the price-tax total's scale.
                int amtScale = recordBillItem.getBigDecimal("pricetaxtotal").scale();
                recordBillItem.set("verifylocpricetax", verifyRatio.multiply(recordBillItem.getBigDecimal("locpricetaxtotal")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("verifyamt", verifyRatio.multiply(recordBillItem.getBigDecimal("amount")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("verifylocamt", verifyRatio.multiply(recordBillItem.getBigDecimal("localamt")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("verifytax", verifyRatio.multiply(recordBillItem.getBigDecimal("tax")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("verifyloctax", verifyRatio.multiply(recordBillItem.getBigDecimal("loctax")).setScale(amtScale, RoundingMode.HALF_UP));
            }
        }

        // The assistant side mirrors the main side field for field, using the ass-prefixed fields
        // and the assistant entry's figures.
        if(assEntryAmt != null && !assEntryAmt.isEmpty()){
            boolean isCompleteVerify = isAmtBase ? recordBillItem.getBigDecimal("assverifypricetax").compareTo(assEntryAmt.get("e_uninvoicedamt")) == 0 : recordBillItem.getBigDecimal("assverifyqty").compareTo(assEntryAmt.get("e_uninvoicedqty")) == 0;
            if(isCompleteVerify){
                recordBillItem.set("assverifylocpricetax",assEntryAmt.get("e_uninvoicedlocalamt"));
                recordBillItem.set("assverifyamt",recordBillItem.getBigDecimal("assamount").subtract(assEntryAmt.get("e_issueinvamt")));
                recordBillItem.set("assverifylocamt",recordBillItem.getBigDecimal("asslocamt").subtract(assEntryAmt.get("e_issueinvlocalamt")));
                recordBillItem.set("assverifytax",recordBillItem.getBigDecimal("assverifypricetax").subtract(recordBillItem.getBigDecimal("assverifyamt")));
                recordBillItem.set("assverifyloctax",recordBillItem.getBigDecimal("assverifylocpricetax").subtract(recordBillItem.getBigDecimal("assverifylocamt")));
            }else if(isAmtBase && recordBillItem.getBigDecimal("asspricetaxtotal").compareTo(BigDecimal.ZERO)!=0 || !isAmtBase && recordBillItem.getBigDecimal("assbillqty").compareTo(BigDecimal.ZERO)!=0){
                BigDecimal verifyRatio = isAmtBase ?
                        recordBillItem.getBigDecimal("assverifypricetax").divide(recordBillItem.getBigDecimal("asspricetaxtotal"), 10, RoundingMode.HALF_UP) :
                        recordBillItem.getBigDecimal("assverifyqty").divide(recordBillItem.getBigDecimal("assbillqty"), 10, RoundingMode.HALF_UP);
                // The rounding scale comes from asspricetaxtotal even when the ratio is quantity
                // based.
                int amtScale = recordBillItem.getBigDecimal("asspricetaxtotal").scale();
                recordBillItem.set("assverifylocpricetax", verifyRatio.multiply(recordBillItem.getBigDecimal("asslocpricetaxtotal")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("assverifyamt", verifyRatio.multiply(recordBillItem.getBigDecimal("assamount")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("assverifylocamt", verifyRatio.multiply(recordBillItem.getBigDecimal("asslocamt")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("assverifytax", verifyRatio.multiply(recordBillItem.getBigDecimal("asstax")).setScale(amtScale, RoundingMode.HALF_UP));
                recordBillItem.set("assverifyloctax", verifyRatio.multiply(recordBillItem.getBigDecimal("assloctax")).setScale(amtScale, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Returns at most two entry ids, one per side still incomplete; if both sides use the same
     * entry, the set holds it once.
     */
    protected Set<Long> setDefaultValue(DynamicObject recordBillItem) {
        Set<Long> needCalcEntryId = new HashSet<>();
        boolean isAmtBase = recordBillItem.getBoolean("payproperty.isbasedonamt");
        boolean isMainCompleteVerify, isAsstCompleteVerify;
        // Completeness here is judged against the item's own totals, unlike reCalcRecordItem,
        // which compares against the source entry's uninvoiced balance.
        if (isAmtBase) {
            isMainCompleteVerify = recordBillItem.getBigDecimal("verifypricetax").compareTo(recordBillItem.getBigDecimal("pricetaxtotal")) == 0;
            isAsstCompleteVerify = recordBillItem.getBigDecimal("assverifypricetax").compareTo(recordBillItem.getBigDecimal("asspricetaxtotal")) == 0;
        } else {
            isMainCompleteVerify = recordBillItem.getBigDecimal("verifyqty").compareTo(recordBillItem.getBigDecimal("billqty")) == 0;
            isAsstCompleteVerify = recordBillItem.getBigDecimal("assverifyqty").compareTo(recordBillItem.getBigDecimal("assbillqty")) == 0;
        }
        // A complete side gets all six verify fields copied from the totals, including the
        // price-tax fields, so its figures match exactly with no prorating.
        if (isMainCompleteVerify) {
            recordBillItem.set("verifyamt", recordBillItem.getBigDecimal("amount"));
            recordBillItem.set("verifylocamt", recordBillItem.getBigDecimal("localamt"));
            recordBillItem.set("verifytax", recordBillItem.getBigDecimal("tax"));
            recordBillItem.set("verifyloctax", recordBillItem.getBigDecimal("loctax"));
            recordBillItem.set("verifypricetax", recordBillItem.getBigDecimal("pricetaxtotal"));
            recordBillItem.set("verifylocpricetax", recordBillItem.getBigDecimal("locpricetaxtotal"));
        }
        if (isAsstCompleteVerify) {
            recordBillItem.set("assverifyamt", recordBillItem.getBigDecimal("assamount"));
            recordBillItem.set("assverifylocamt", recordBillItem.getBigDecimal("asslocamt"));
            recordBillItem.set("assverifytax", recordBillItem.getBigDecimal("asstax"));
            recordBillItem.set("assverifyloctax", recordBillItem.getBigDecimal("assloctax"));
            recordBillItem.set("assverifypricetax", recordBillItem.getBigDecimal("asspricetaxtotal"));
            recordBillItem.set("assverifylocpricetax", recordBillItem.getBigDecimal("asslocpricetaxtotal"));
        }

        // An incomplete side's entry id is added even when the other side is complete, so the item
        // is recalculated only for the sides whose figures the query returns.
        if(!isMainCompleteVerify){
            needCalcEntryId.add(recordBillItem.getLong("billentryid"));
        }
        if(!isAsstCompleteVerify){
            needCalcEntryId.add(recordBillItem.getLong("assbillentryid"));
        }
        return needCalcEntryId;
    }
}
