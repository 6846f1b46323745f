/*
 * Seeds the in-memory store for access-flow tests and renders a supplier approval's node rows as a
 * compact string for assertions. load must run first in each test, because it clears the store,
 * loads the shared data and then loads the caller's additions.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

/**
 * Access flow test data: access nodes, categories 11 / 12, material 21, and the audited review 100 with two
 * category rows and the nodes review (1, done), scene (2), sample (3) and approval (5).
 */
public final class AccessFlowData {
    /**
     * Prefix for the node service class names, so Scene resolves to
     * kd.scm.srm.service.nodeflow.SrmSceneNodeService.
     */
    private static final String NS = "kd.scm.srm.service.nodeflow.Srm";

    private AccessFlowData() {
    }

    public static void load(boolean newFlow, String data) {
        MemoryStore.clear();
        // newFlow is written as the text true or false into the global newaccessflow parameter.
        // Only nodes 2 and 3 get a service class.
        MemoryStore.load("{srm_param:[{key:'newaccessflow',org:0,value:'" + newFlow + "'}],srm_accessnode:["
                + "{id:1,bizobject:'srm_aptitudeexam'},{id:5,bizobject:'srm_supapprove'},"
                + "{id:2,name:'Scene',bizobject:'srm_sceneexam',serviceclass:'" + NS + "SceneNodeService'},"
                + "{id:3,name:'Sample',bizobject:'srm_sampleexam',serviceclass:'" + NS + "SampleNodeService'}],"
                + "bd_materialgroup:[{id:11,name:'Chips'},{id:12,name:'Boxes'}],bd_material:[{id:21,name:'Resistor'}],"
                + "srm_aptitudeexam:[{id:100,billno:'ZS-100',isscene:true,issample:true,isapprove:true,"
                + "examresult:'0',auditstatus:'C',auditdate:'2024-05-06',"
                + "entryentity:[{categorytype:'B',category:11},{categorytype:'B',category:12}],entry_node:[{accessnode:1,"
                + "nodestatus:'1'},{accessnode:2,nodestatus:' '},{accessnode:3,nodestatus:' '},{accessnode:5,nodestatus:' '}]}]}");
        // The caller's data is loaded after the shared set; tests with nothing to add pass "{}".
        MemoryStore.load(data);
    }

    /** The approval's node rows, e.g. "11:2=1/XC-400,3=0/ ;12:..." (category: access node = status / bill number). */
    public static String nodes(Object approveId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : MemoryStore.get("srm_supapprove", approveId).getDynamicObjectCollection("entryentity")) {
            sb.append(row.getLong("category")).append(':');
            for (DynamicObject node : row.getDynamicObjectCollection("subentryentity")) {
                sb.append(node.getLong("accessnode")).append('=').append(node.getString("nodestatus"))
                        .append('/').append(node.getString("nodebillno")).append(',');
            }
            // Turns each row's trailing comma into ';', so a row with category 11 and node 2 in
            // status 1 with bill XC-400 gives "11:2=1/XC-400;". A row with no nodes gets its ':'
            // replaced instead, and an approval with no rows gives an empty string.
            sb.setCharAt(sb.length() - 1, ';');
        }
        return sb.toString();
    }
}
