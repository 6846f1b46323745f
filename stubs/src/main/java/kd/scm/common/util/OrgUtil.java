// Stand-in replacement of the shared supply-chain library: the orgs a user may view, here every org in the store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {

    /**
     * The purchase orgs the user may view; the stand-in has no permissions, so every org (bos_org), whatever the entity.
     */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
