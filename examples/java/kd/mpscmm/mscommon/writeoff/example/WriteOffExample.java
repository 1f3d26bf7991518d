/*
 * Runs one write-off job against a store filled from a JSON data file, then prints the state the
 * job leaves. main always loads the file first and then dispatches by job name to clearLog, flow,
 * manual or unwf. Each of these calls one service entry point and then reuses printWriteOff and
 * the other print helpers, which only query and format. load, fill and date turn the file's
 * entities, nested entry rows and date strings into DynamicObjects and save them one entity at a
 * time. Jobs that catch KDBizException print its message and still print the resulting state.
 */
package kd.mpscmm.mscommon.writeoff.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityTypeBase;
import kd.bos.exception.KDBizException;
import kd.bos.entity.FieldProp;
import kd.bos.id.IDGenner;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ClearWriteOffLogTask;
import kd.mpscmm.mscommon.writeoff.business.UnWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.WriteOffService;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteInfo;

/**
 * Does the host's part of starting a job: loads a data file into the store, starts the job where the
 * host would, and prints what the job changed.
 * Usage: WriteOffExample <job> [data file, default examples/data/<job>.json] [job args...]
 * Data file: {"<entity>": [{"<field>": value, "<entry>": [{...}]}]}; a ref field takes the referenced pk;
 * dates "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "@-31d" (31 days ago at the time of now). A row without
 * "id" gets one from IDGenner on its createdate (now when it has none).
 */
public class WriteOffExample {

    /**
     * args[0] picks the job, default clearlog. args[1] picks the data file, whose default name
     * follows the job, so job flow reads flow.json in the default data folder. Anything after that
     * goes to the job.
     */
    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "clearlog";
        String file = args.length > 1 ? args[1] : "examples/data/" + job + ".json";
        String[] jobArgs = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        // The file is loaded before the switch, so even an unknown job name has already written
        // its data into the store.
        load(file);
        switch (job) {
            case "clearlog":
                clearLog();
                break;
            case "flow":
                flow(jobArgs);
                break;
            case "manual":
                manual(jobArgs);
                break;
            case "unwf":
                unwf(jobArgs);
                break;
            default:
                System.out.println("Unknown job " + job + " (jobs: clearlog, flow, manual, unwf); args " + Arrays.toString(jobArgs));
        }
    }

    /** The host scheduler runs the log clean-up task. */
    static void clearLog() {
        // Counts are printed before the task runs so they can be compared with what printLogs
        // lists afterwards.
        System.out.println("Before: " + count("msmod_wf_nlog") + " write-off logs, " + count("msmod_unwflog") + " un-write-off logs");
        Map<String, Object> params = new HashMap<>();
        // The task gets an empty parameter map and the current request context.
        new ClearWriteOffLogTask().execute(RequestContext.get(), params);
        printLogs("msmod_wf_nlog", "errortype");
        printLogs("msmod_unwflog", "status");
    }

    /** A bill operation is done; args: [bill entity] [operation] [bill ids, comma separated]. */
    static void flow(String[] args) {
        // Each argument falls back to its default on its own. No args audits im_purinbill 7001,
        // and a single arg im_purreceivebill audits im_purreceivebill 7001.
        String entity = args.length > 0 ? args[0] : "im_purinbill";
        String op = args.length > 1 ? args[1] : "audit";
        List<Object> ids = new ArrayList<>();
        // split drops a trailing empty piece, so 7001, still gives one id. An empty piece at the
        // front or in the middle throws NumberFormatException before the service runs.
        for (String id : (args.length > 2 ? args[2] : "7001").split(",")) {
            ids.add(Long.valueOf(id));
        }
        System.out.println("Workflow write-off: " + entity + " " + op + " " + ids);
        WriteOffExecuteInfo info = WriteOffService.flowWriteOff(entity, op, ids);
        // flowWriteOff does not rethrow the exception held in its execute info, so the message is
        // read from the info and printed here.
        System.out.println("Infos: " + info.getInfos() + (info.hasError() ? "  Error: " + info.getException().getMessage() : ""));
        printWriteOff();
    }

    /** Manual write-off; args: [type id] [scheme id] [single] [nolog] [entity:id,id ...] (first side is the main one). */
    static void manual(String[] args) {
        // The args are copied into an ArrayList because entries are removed. The first two are
        // taken in order as type and scheme ids, then single and nolog are removed wherever they
        // appear. For example, 1001 3001 nolog im_purinbill:7001 gives noLog true and one side.
        List<String> list = new ArrayList<>(Arrays.asList(args));
        Long typeId = Long.valueOf(list.isEmpty() ? "1001" : list.remove(0));
        Long schemeId = Long.valueOf(list.isEmpty() ? "3001" : list.remove(0));
        // List.remove(Object) deletes only the first occurrence and reports whether the flag was
        // present, so a repeated flag stays behind and is read as a side.
        boolean single = list.remove("single");
        boolean noLog = list.remove("nolog");
        // With no side left, the two default sides are used, so an empty bill map is never passed
        // on.
        if (list.isEmpty()) {
            list = Arrays.asList("im_purinbill:7001,7002", "im_purreceivebill:8001,8002");
        }
        // LinkedHashMap keeps argument order, which matters because the first side is the main
        // one. A repeated entity name replaces the earlier ids but keeps its first position.
        Map<String, List<Object>> bills = new LinkedHashMap<>();
        for (String side : list) {
            List<Object> ids = new ArrayList<>();
            // Ids are read after the first colon and the entity name before it. A side without a
            // colon reads the whole text as ids and fails with NumberFormatException.
            for (String id : side.substring(side.indexOf(':') + 1).split(",")) {
                ids.add(Long.valueOf(id));
            }
            bills.put(side.substring(0, side.indexOf(':')), ids);
        }
        System.out.println("Manual write-off: type " + typeId + " scheme " + schemeId + (single ? " single " : " ") + (noLog ? "nolog " : "") + bills);
        try {
            // The cast gives the singleton map the Map<String, Object> type the service takes.
            // Without nolog, null is passed and manualWriteOff skips merging parameters.
            WriteOffService.manualWriteOff(typeId, new SchemeContextManualConfig(schemeId, single, false, false), bills,
                    noLog ? Collections.singletonMap("isNotWriteLog", (Object) Boolean.TRUE) : null);
            System.out.println("Done");
        } catch (KDBizException e) {
            System.out.println("Message: " + e.getMessage());
        }
        printWriteOff();
    }

    /** Un-write-off of records; args: [record ids, comma separated] [chargeoff=<reason>] [batch=<size>] [record=<record entity>]. */
    static void unwf(String[] args) {
        List<Long> ids = new ArrayList<>();
        String reason = null;
        String recordEntity = "msmod_purwfrecord";
        // Options are recognised by prefix and may come in any order. Every other argument is a
        // comma separated id list, and several such lists add up: 9001 and 9002,9003 give three
        // ids.
        for (String arg : args) {
            if (arg.startsWith("record=")) {
                recordEntity = arg.substring("record=".length());
            } else if (arg.startsWith("chargeoff=")) {
                reason = arg.substring("chargeoff=".length());
            } else if (arg.startsWith("batch=")) {
                // batch= saves a wf_unwfsplitbatchsize row in im_invdbparam as soon as it is
                // parsed. That is before unWriteOff creates its parameter manager. The text after
                // the prefix is saved as given, without a check that it is a number.
                DynamicObject param = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
                param.set("key", "wf_unwfsplitbatchsize");
                param.set("value", arg.substring("batch=".length()));
                SaveServiceHelper.save(new DynamicObject[] {param});
            } else {
                for (String id : arg.split(",")) {
                    ids.add(Long.valueOf(id));
                }
            }
        }
        if (ids.isEmpty()) {
            ids = Arrays.asList(9001L, 9002L, 9003L);
        }
        System.out.println("Before:");
        printWriteOff();
        List<DynamicObject> autoBills = QueryServiceHelper.query("msmod_purwfrecord", "id,autobillentry.autobilltype,autobillentry.autobillid",
                new QFilter("autobillentry.autobillid", ">", 0).toArray(), "id");
        System.out.println((reason == null ? "Un-write-off" : "Charge-off (" + reason + ")") + " of records " + ids);
        try {
            // A charge-off is requested exactly when chargeoff= was given. Its text, even an empty
            // one, becomes the reason.
            UnWriteOffService.unWriteOff(recordEntity, ids, reason != null, reason);
            System.out.println("Done");
        } catch (KDBizException e) {
            System.out.println("Message: " + e.getMessage());
        }
        printWriteOff();
        // An auto bill prints as deleted when no row with its id is left in its own bill entity.
        for (DynamicObject a : autoBills) {
            String type = a.getString("autobillentry.autobilltype");
            Object id = a.get("autobillentry.autobillid");
            System.out.println("  auto-generated bill " + type + " " + id + " of record " + a.get("id")
                    + (QueryServiceHelper.queryOne(type, "id", new QFilter("id", "=", id).toArray()) == null ? " deleted" : " kept"));
        }
        for (DynamicObject r : QueryServiceHelper.query("msmod_purwfrecord", "id,srcrecordid,careason", null, "id")) {
            // Rows with a non-zero srcrecordid print as red records pointing at that source record
            // and its careason.
            if (r.getLong("srcrecordid") != 0) {
                System.out.println("  red record " + r.get("id") + " charges off record " + r.get("srcrecordid") + ", reason " + r.get("careason"));
            }
        }
        System.out.println("Un-write-off logs:");
        // Each log's task rows are joined by service name with commas. The reason is shown only
        // when chargeoff is set, and errormsg only when it is neither null nor empty.
        for (DynamicObject log : BusinessDataServiceHelper.load("msmod_unwflog", "id", null)) {
            StringBuilder tasks = new StringBuilder();
            for (DynamicObject task : log.getDynamicObjectCollection("taskentry")) {
                tasks.append(tasks.length() == 0 ? "" : ", ").append(task.get("servicename"));
            }
            System.out.println("  records " + log.get("recordids") + " status " + log.get("status")
                    + (log.getBoolean("chargeoff") ? " charge-off reason " + log.get("careason") : "")
                    + (log.getString("errormsg") == null || log.getString("errormsg").isEmpty() ? "" : " msg " + log.get("errormsg")) + " tasks [" + tasks + "]");
        }
    }

    /**
     * Only queries and prints, so the same call serves as the before and after view of a job. It
     * covers records, the two purchase bill types, receipt matching, write-off logs and plug-in
     * targets.
     */
    private static void printWriteOff() {
        System.out.println("Write-off records:");
        // Header and entry fields are selected together. Each result row therefore carries one
        // entry's values beside its record's header values, and each row prints as one line.
        for (DynamicObject r : QueryServiceHelper.query("msmod_purwfrecord", "id,billno,writeofftypeid,entry.e_billno,"
                + "entry.e_entryid,entry.e_ismain,entry.e_wfqty,entry.e_material", null, "id")) {
            System.out.println("  record " + r.get("id") + " type " + r.get("writeofftypeid") + " " + r.get("billno") + ": "
                    + r.get("entry.e_billno") + " row " + r.get("entry.e_entryid") + (r.getBoolean("entry.e_ismain") ? " (main)" : "")
                    + " qty " + r.getBigDecimal("entry.e_wfqty").stripTrailingZeros().toPlainString()
                    + " material " + r.get("entry.e_material"));
        }
        for (String bill : new String[] {"im_purinbill", "im_purreceivebill"}) {
            System.out.println("Bills " + bill + " (row: qty / written / remaining):");
            for (DynamicObject r : QueryServiceHelper.query(bill, "billno,billentry.id,billentry.qty,billentry.wfqty,billentry.unwfqty", null, "billno")) {
                System.out.println("  " + r.get("billno") + " row " + r.get("billentry.id") + ": " + num(r, "billentry.qty")
                        + " / " + num(r, "billentry.wfqty") + " / " + num(r, "billentry.unwfqty"));
            }
        }
        // The two counts are added, so receipt matching is printed when either sales orders or
        // contracts have any row, and skipped when both are empty.
        if (count("sm_salorder") + count("conm_salcontract") > 0) {
            printReceiptMatch();
        }
        System.out.println("Write-off logs:");
        for (DynamicObject r : QueryServiceHelper.query("msmod_wf_nlog", "id,writeofftype,errortype,errormsg,billnos", null, "id")) {
            System.out.println("  log type " + r.get("writeofftype") + " errortype " + r.get("errortype") + " bills " + r.get("billnos")
                    + (r.getString("errormsg").isEmpty() ? "" : " msg " + r.get("errormsg")));
        }
        printPluginBills();
    }

    /** What the write-off plug-ins changed on other applications' bills and stand-ins; entities without rows are left out. */
    private static void printPluginBills() {
        // Each view pairs an entity with one comma separated field list. That list is both the
        // query selector and, split again, the print order, so a field added here is read and
        // printed.
        String[][] views = {{"ar_finarbill", "billno,verifystatus,unverifyamount,entry.e_unverifyqty,entry.e_verifiedqty"},
            {"ap_finapbill", "billno,verifystatus,unverifyamount,detailentry.unverifyquantity,detailentry.verifyquantity"},
            {"ar_revcfmbill", "billno,verifystatus,unverifyamt,entry.e_unverifyqty,entry.e_verifiedqty"},
            {"im_saloutbill", "billno,billentry.unwfqty,billentry.wfqty"}, {"im_ospurinbill", "billno,billentry.unwfqty,billentry.wfqty"},
            {"im_osmaterialreqoutbill", "billno,billentry.unwfqty,billentry.wfqty"},
            {"sctm_scpo", "billno,billentry.qty,billentry.verifyqty"}, {"cal_costrecord", "bizbillid,calaction,billstatus"},
            {"ar_verifydispose", "billtype,billid,billentryid,verifyqty,wfrecordid"}, {"ar_singlewfrecord", "billno,entry.e_billno,"
            + "entry.billentryid,entry.verifyqty,entry.verifypricetax,entry.verifyamt,entry.verifytax,entry.verifylocpricetax,entry.verifyloctax"}};
        for (String[] view : views) {
            List<DynamicObject> rows = QueryServiceHelper.query(view[0], view[1], null, "id");
            // The entity name line appears only when the entity has rows, so an empty entity
            // prints nothing at all.
            if (!rows.isEmpty()) {
                System.out.println(view[0] + ":");
            }
            for (DynamicObject row : rows) {
                StringBuilder line = new StringBuilder(" ");
                for (String field : view[1].split(",")) {
                    Object value = row.get(field);
                    // BigDecimal values are normalised like num, so 12.500 prints as 12.5. Other
                    // values, null included, print through string conversion.
                    line.append(' ').append(field).append('=').append(value instanceof java.math.BigDecimal
                            ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                System.out.println(line);
            }
        }
    }

    /** Receipt matching: match records, receipt plans, contracts, receipts and their match rows. */
    private static void printReceiptMatch() {
        System.out.println("Receipt match records (order/contract row <- receipt row):");
        // Order matches and contract matches use the same field names, so one selector reads both
        // entities.
        for (String entity : new String[] {"sm_somatch", "conm_scmatch"}) {
            for (DynamicObject r : QueryServiceHelper.query(entity, "id,writeofftypeid,entry.billno,entry.billentryid,"
                    + "entry.curwfamount,entry.assbillno,entry.assbillentryid,entry.sallDetailId", null, "id")) {
                System.out.println("  " + entity + " " + r.get("id") + " type " + r.get("writeofftypeid") + ": " + r.get("entry.billno")
                        + " row " + r.get("entry.billentryid") + " <- " + r.get("entry.assbillno") + " row " + r.get("entry.assbillentryid")
                        + " amount " + num(r, "entry.curwfamount") + " detail " + r.get("entry.sallDetailId"));
            }
        }
        System.out.println("Receipt plans (row: plan / received / written / remaining), material rows received:");
        // Each pair is a bill entity and the name of its plan entry: recplanentry for orders,
        // payentry for contracts. Both are read for billentry material rows too.
        for (String[] bill : new String[][] {{"sm_salorder", "recplanentry"}, {"conm_salcontract", "payentry"}}) {
            for (DynamicObject b : BusinessDataServiceHelper.load(bill[0], "id", null)) {
                StringBuilder text = new StringBuilder("  " + b.get("billno"));
                for (DynamicObject r : b.getDynamicObjectCollection(bill[1])) {
                    text.append(" | row ").append(r.getPkValue()).append(": ").append(num(r, "planamount")).append(" / ").append(num(r, "recamount"))
                            .append(" / ").append(num(r, "wfamount")).append(" / ").append(num(r, "unwfamount"));
                }
                for (DynamicObject r : b.getDynamicObjectCollection("billentry")) {
                    text.append(" | material row ").append(r.getPkValue()).append(": ").append(num(r, "recamount"));
                }
                // Only contracts, whose entity name starts with conm, add the orderrecamount
                // total.
                System.out.println(text + (bill[0].startsWith("conm") ? " | orders received " + num(b, "orderrecamount") : ""));
            }
        }
        System.out.println("Receipts (row: amount / written / remaining; matches):");
        // Receipts of both entities print one line per entry row. The line ends with that row's
        // matchentry rows, given as core bill id, row id and matched amount.
        for (String entity : new String[] {"cas_recbill", "ar_receivedbill"}) {
            for (DynamicObject b : BusinessDataServiceHelper.load(entity, "id", null)) {
                for (DynamicObject r : b.getDynamicObjectCollection("entry")) {
                    StringBuilder text = new StringBuilder("  " + b.get("billno") + " row " + r.getPkValue() + ": " + num(r, "recamount")
                            + " / " + num(r, "wfamount") + " / " + num(r, "unwfamount") + ";");
                    for (DynamicObject m : r.getDynamicObjectCollection("matchentry")) {
                        text.append(" ").append(m.get("corebillid")).append(" row ").append(m.get("corebillentryid")).append(" ").append(num(m, "matchamount"));
                    }
                    System.out.println(text);
                }
            }
        }
    }

    /**
     * Drops trailing zeros without exponent form: 10.00 becomes 1E+1 after stripTrailingZeros and
     * then prints as 10.
     */
    private static String num(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static int count(String entity) {
        // Counts by fetching every id of the entity, so the cost grows with the number of rows.
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    private static void printLogs(String entity, String typeField) {
        System.out.println("Left in " + entity + ": " + count(entity));
        long now = System.currentTimeMillis();
        // Rows come newest first. Age is whole days by integer division, so an age of 31 days and
        // 20 hours prints 31.
        for (DynamicObject log : QueryServiceHelper.query(entity, "id,createdate," + typeField, null, "createdate desc")) {
            long days = (now - log.getDate("createdate").getTime()) / 86400000L;
            System.out.println("  id " + log.get("id") + "  " + days + " days old  " + typeField + " " + log.get(typeField));
        }
    }

    /** Loads a data file into the store through the ORM. */
    public static void load(String file) throws Exception {
        // The whole file is read as UTF-8. Each top-level key is an entity name whose array holds
        // that entity's rows.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            DynamicObject[] objs = new DynamicObject[rows.size()];
            for (int i = 0; i < objs.length; i++) {
                // fill runs first, so the createdate read next already holds the parsed Date
                // rather than the text.
                objs[i] = fill(BusinessDataServiceHelper.newDynamicObject(entity), rows.getJSONObject(i));
                Object createDate = objs[i].getDataEntityType().getFields().containsKey("createdate") ? objs[i].get("createdate") : null;
                // An id is generated only when the row has no pk, has a createdate and the pk is
                // not a string. A row with createdate @-31d gets an id for that moment, while a
                // row without createdate keeps its empty pk.
                if (ORM.isEmptyPk(objs[i].getPkValue()) && createDate != null && !objs[i].getDataEntityType().isStringPk()) {
                    objs[i].set("id", IDGenner.genLongIdOf((Date) createDate));
                }
            }
            // All rows of one entity are saved in a single call, one save per top-level key.
            SaveServiceHelper.save(objs);
        }
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject row) throws ParseException {
        EntityTypeBase type = obj.getDataEntityType();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            String name = value.getKey();
            // A key that names an entry of the entity is read as an array of rows, each filled
            // recursively into a new collection row. Entries nested inside entry rows work the
            // same way.
            if (type.getEntries().containsKey(name)) {
                JSONArray entryRows = (JSONArray) value.getValue();
                for (int i = 0; i < entryRows.size(); i++) {
                    fill(obj.getDynamicObjectCollection(name).addNew(), entryRows.getJSONObject(i));
                }
                continue;
            }
            FieldProp field = type.getFields().get(name);
            // Only fields typed date or datetime go through date. Every other value, including a
            // ref field's referenced pk, is set as fastjson parsed it.
            boolean isDate = field != null && ("date".equals(field.getType()) || "datetime".equals(field.getType()));
            obj.set(name, isDate ? date((String) value.getValue()) : value.getValue());
        }
        return obj;
    }

    private static Date date(String text) throws ParseException {
        // Null or empty text gives null, which is then set on the field.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // The first and last characters are dropped and the rest is parsed as a day count, so
        // @-31d moves now back 31 days and keeps the time of day. Whatever the last character is,
        // it is dropped the same way.
        if (text.startsWith("@")) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DAY_OF_YEAR, Integer.parseInt(text.substring(1, text.length() - 1)));
            return now.getTime();
        }
        // Text longer than 10 characters is parsed with seconds. Shorter text is parsed as a date
        // at midnight. Both use the default time zone.
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }
}
