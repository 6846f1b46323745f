// Stand-in for the host platform: flat queries on the in-memory store (see QueryEngine).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.store.QueryEngine;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selects, QFilter[] filters) {
        return query(entity, selects, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selects, QFilter[] filters, String orderBy) {
        return QueryEngine.query(entity, selects, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selects, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selects, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryEngine.load(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selects, QFilter[] filters, String orderBy) {
        DataSet dataSet = new DataSet();
        for (DynamicObject row : query(entity, selects, filters, orderBy)) {
            dataSet.add(row.getValues());
        }
        return dataSet;
    }
}
