// Stand-in replacement of the shared supply-chain library: admin users of business partners, from bos_bizpartneruser {bizpartner, user, isadmin}.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    /**
     * Business partner id -> the ids of its admin users.
     */
    public static Map<Long, List<Long>> getAdminSupUsersByBizPartners(List<Long> bizPartnerIds) {
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds);
        filter.and(new QFilter("isadmin", "=", true));
        Map<Long, List<Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner,user", new QFilter[] { filter })) {
            map.computeIfAbsent(row.getLong("bizpartner"), k -> new ArrayList<>()).add(row.getLong("user"));
        }
        return map;
    }
}
