/*
 * Builds the select list for one bill type and queries its rows, one row per bill or per row of
 * one chosen entry. getSelectFields walks every field in the bill's metadata and keeps header
 * fields and the fields of the named entry. addField adds each kept field, plus one column for
 * each sub-field of a referenced base-data type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProp;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 核销单据数据源：按单据查询核销对象行。
 * 每行含单据头字段（字段名）与核销分录字段（"分录.字段"，并按字段名），分录为空时按单据头取行。
 */
public class BillDataSource {

    public DynamicObjectCollection queryBillData(String billType, String entryKey, QFilter... filters) {
        // Joins the ordered field set with commas, so "id" is always the first selected column.
        return QueryServiceHelper.query(billType, String.join(",", getSelectFields(billType, entryKey)), filters);
    }

    private Set<String> getSelectFields(String billType, String entryKey) {
        // A LinkedHashSet keeps the order of insertion and drops a path that is added twice.
        Set<String> fields = new LinkedHashSet<>(32);
        fields.add("id");
        boolean hasEntry = StringUtils.isNotEmpty(entryKey);
        if (hasEntry) {
            // The entry row id is selected only when an entry key is given, so with no entry there
            // is one row per bill.
            fields.add(entryKey + ".id");
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        for (Map.Entry<String, IDataEntityProperty> field : entityType.getAllFields().entrySet()) {
            Object parent = field.getValue().getParent();
            // A field whose parent is not an entry belongs to the header and is always selected
            // under its own name.
            if (!(parent instanceof EntryType)) {
                addField(fields, field.getKey(), field.getKey(), field.getValue());
            } else if (hasEntry && entryKey.equals(((EntryType) parent).getName())) {
                fields.add(entryKey + "." + field.getKey());
                // For entry "billentry" and field "material" this adds "billentry.material" and
                // then "billentry.material as material", so the value can be read under either
                // key.
                addField(fields, entryKey + "." + field.getKey(), field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /**
     * 字段也按字段名取值（分录字段如 "mainbillid"），基础资料字段带出其属性（如 "material.masterid"）。
     */
    private static void addField(Set<String> fields, String path, String name, IDataEntityProperty field) {
        // A header field has the same path and name and is selected bare; an entry field gets an
        // alias so it reads by its bare name.
        fields.add(path.equals(name) ? name : path + " as " + name);
        MainEntityType refType = ((FieldProp) field).getRefType();
        // A null ref type means a plain field, so only the field itself is added.
        if (refType != null) {
            for (String sub : refType.getFields().keySet()) {
                // Each sub-field of the referenced type is aliased under the bare name, e.g.
                // "billentry.material.masterid as material.masterid".
                fields.add(path + "." + sub + " as " + name + "." + sub);
            }
        }
    }
}
