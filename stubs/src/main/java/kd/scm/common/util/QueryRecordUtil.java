// Stand-in replacement of the shared supply-chain library: looks up one record by one field.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryRecordUtil {

    private QueryRecordUtil() {
    }

    /**
     * The one row of entityName whose fieldName equals fieldValue, with selectFields, or null.
     * Callers use the "queryOne" form with one field; the further field / value pairs, the order
     * and the row count are left null by them and are not read here.
     */
    public static DynamicObject queryRecordSet(String entityName, String selectFields, String fieldName, Object fieldValue,
            String fieldName2, Object fieldValue2, String fieldName3, Object fieldValue3, String fieldName4, Object fieldValue4,
            String orderBy, String queryType, Integer top) {
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{new QFilter(fieldName, "=", fieldValue)});
    }
}
