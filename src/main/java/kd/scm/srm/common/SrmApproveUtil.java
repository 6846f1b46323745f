package kd.scm.srm.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Supplier updates driven by approval bills: a supplier-approval bill (srm_supapprove) makes its
 * supplier effective or not (bd_supplier.enable "1"/"0"); a temporary-effect bill (srm_tempeffect)
 * sets or ends its supplier's temporary validity (bd_supplier.tempexpirydate).
 */
public class SrmApproveUtil {

    public static void updateSupplierStatus(List<Long> billIds, boolean enable) {
        DynamicObject[] suppliers = loadSuppliers(loadBills("srm_supapprove", billIds));
        for (DynamicObject supplier : suppliers) {
            supplier.set("enable", enable ? "1" : "0");
        }
        SaveServiceHelper.update(suppliers);
    }

    /**
     * On: the supplier is valid until the bill's expiry date. Off: its temporary validity ends now.
     */
    public static void updateSupplierTempExpiry(List<Long> billIds, boolean enable) {
        Map<Long, DynamicObject> bills = loadBills("srm_tempeffect", billIds);
        DynamicObject[] suppliers = loadSuppliers(bills);
        for (DynamicObject supplier : suppliers) {
            DynamicObject bill = bills.get(supplier.getLong("id"));
            supplier.set("tempexpirydate", enable ? bill.getDate("expirydate") : TimeServiceHelper.now());
        }
        SaveServiceHelper.update(suppliers);
    }

    // 单据按供应商ID分组（同一供应商取最后一张）
    private static Map<Long, DynamicObject> loadBills(String billEntity, List<Long> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,supplier,expirydate",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("supplier"), bill);
        }
        return billMap;
    }

    private static DynamicObject[] loadSuppliers(Map<Long, DynamicObject> bills) {
        return BusinessDataServiceHelper.load("bd_supplier", "id,enable,tempexpirydate",
                new QFilter[]{new QFilter("id", "in", bills.keySet())});
    }
}
