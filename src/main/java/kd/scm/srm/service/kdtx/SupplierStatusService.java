/*
 * Base class for the supplier status microservices. It gives them a per-class logger and
 * getRequestParams, which turns the businesskeys value of a CommonParam into a non-empty list of
 * bill ids. Each subclass calls it first in doExecute, so a bad request fails before any update.
 */
package kd.scm.srm.service.kdtx;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 供应商状态调整微服务接口实现父类
 */
public abstract class SupplierStatusService extends BaseECService {
    /**
     * getClass() resolves to the running subclass, so each service's log lines carry its own class
     * name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * 校验传入参数，获取业务主键ID列表
     * @param object
     * @return List<Long>
     */
    protected List<Long> getRequestParams(Object object){
        // Anything other than a CommonParam, including null, is rejected at once.
        if (!(object instanceof CommonParam)){
            throw new KDBizException(ResManager.loadKDString("传入接口参数类型不正确，不是CommonParam类型。", "SupplierStatusService_0",
                    "scm-srm-mservice", new Object[0]));
        }
        CommonParam params = (CommonParam)object;
        Object idKeyObject = params.get("businesskeys");
        if (idKeyObject == null){
            throw new KDBizException(ResManager.loadKDString("传入接口参数没有businesskeys数据。", "SupplierStatusService_1",
                    "scm-srm-mservice", new Object[0]));
        }
        List<Long> billIds = new ArrayList<>(16);
        //参数可能通过多种不同的类型传递过来。通过instanceof进行判断。
        if (idKeyObject instanceof List || idKeyObject instanceof ArrayList){
            List businesskeys = (List)idKeyObject;
            if (businesskeys != null && !businesskeys.isEmpty()){
                Iterator iter = businesskeys.iterator();
                while (iter.hasNext()) {
                    Object idkey = iter.next();
                    // Null and blank entries are skipped. A non-numeric entry makes parseLong
                    // throw NumberFormatException, which the subclasses wrap as KDBizException.
                    if(idkey != null && StringUtils.isNotEmpty(idkey.toString().trim())){
                        billIds.add(Long.parseLong(idkey.toString().trim()));
                    }
                }
            }
        }
        //参数可能通过多种不同的类型传递过来。通过instanceof进行判断。
        else if (idKeyObject instanceof JSONArray) {
            JSONArray businesskeys = (JSONArray)idKeyObject;
            if (businesskeys != null && !businesskeys.isEmpty()){
                for(int i = 0;i < businesskeys.size();i++){
                    billIds.add(businesskeys.getLong(i));
                }
            }
        }

        // This catches an empty list, a list of only null or blank entries, and a businesskeys
        // value of any other type, which leaves billIds empty.
        if(billIds.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("传入接口参数businesskeys内容为空。", "SupplierStatusService_2",
                    "scm-srm-mservice", new Object[0]));
        }
        return billIds;
    }

}
