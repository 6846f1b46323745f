// Stand-in for the host platform: a bill is in a workflow when entity wf_inprocess holds a row with its id.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return QueryServiceHelper.exists("wf_inprocess", new QFilter("billid", "=", businessKey).toArray());
    }
}
