package com.meldavik.vms.serenity.handler.events;

import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

/**
 * Cache helper that keys users by their UPN (name@domain), the form events name their source user
 * in.
 */
public class UpnCacheHelper implements DataCache.Helper<String, UserInfo> {

    @Override
    public String getKey(UserInfo entity) {
        return UserUtil.makeUpn(entity);
    }

    @Override
    public Operation<UserInfo> getOp(String key) {
        return UserUtil.queryByUpn(key);
    }

    @Override
    public String serializeKey(String key) {
        return key;
    }

    @Override
    public String deserializeKey(String str) {
        return str;
    }
}
