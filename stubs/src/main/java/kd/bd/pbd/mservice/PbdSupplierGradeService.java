// Stand-in replacement of the other app's (bd/pbd) supplier grade service, reached through
// DispatchServiceHelper.invokeBizService: stores each grade record in the store (pbd_suppliergrade).
package kd.bd.pbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PbdSupplierGradeService {

    public HashMap<String, Object> synchroSupplierGrade(List<Map<String, Object>> grades) {
        List<DynamicObject> records = new ArrayList<>(grades.size());
        for (Map<String, Object> grade : grades) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pbd_suppliergrade");
            grade.forEach(record::set);
            records.add(record);
        }
        Object[] ids = SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        HashMap<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("ids", ids);
        return result;
    }
}
