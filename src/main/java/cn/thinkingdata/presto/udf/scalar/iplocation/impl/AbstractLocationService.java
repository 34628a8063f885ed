package cn.thinkingdata.presto.udf.scalar.iplocation.impl;

import cn.thinkingdata.presto.udf.scalar.iplocation.IpDB;
import cn.thinkingdata.presto.udf.scalar.iplocation.IpLocation;
import cn.thinkingdata.presto.udf.util.SyncRemoteFileUtil;

import com.google.common.base.Throwables;

import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;

import java.io.IOException;

import net.ipip.ipdb.City;

/**
 * Caches one City database per instance and reloads it when it is older than REFRESH_TIME or after
 * refreshIpDB clears it.
 */
public abstract class AbstractLocationService implements IpDB, IpLocation {

    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
     */
    private static final int REFRESH_TIME = 24 * 60 * 60 * 1000;

    /**
     * Volatile, and written after lastUpdatetime, so a thread that sees a loaded city also sees its
     * load time. Each check reads it once into a local, as refreshIpDB may clear it at any time.
     */
    private volatile City city;
    private volatile Long lastUpdatetime;

    @Override
    public Object loadIpDB(String path) {
        City loaded = city;
        if (loaded != null && !needUpdateDb()) {
            return loaded;
        }

        // Double-checked so that concurrent callers that all saw a stale database trigger only one
        // sync and load.
        synchronized (this) {
            //再次检测，是否需要更新
            loaded = city;
            if (loaded != null && !needUpdateDb()) {
                return loaded;
            }

            try {
                //同步并加载地理位置信息库
                loaded = new City(SyncRemoteFileUtil.syncIpDataFromRemotePath(path));
                // Set only after a successful load, so a failed load leaves city unchanged and the
                // next call retries.
                lastUpdatetime = System.currentTimeMillis();
                city = loaded;
                return loaded;
            } catch (IOException e) {
                // Wraps the IOException so the query fails with the full cause in the message
                // instead of using a null database.
                throw new TrinoException(StandardErrorCode.GENERIC_USER_ERROR, "init ip db file failed: " + Throwables.getStackTraceAsString(e));
            }
        }
    }


    private boolean needUpdateDb() {
        // A null city also covers the first call, where lastUpdatetime is still null and would
        // fail to unbox below.
        if (city == null) {
            return true;
        }
        Long currentTime = System.currentTimeMillis();

        return currentTime - lastUpdatetime > REFRESH_TIME;
    }

    @Override
    public void refreshIpDB() {
        // Forces a reload on the next loadIpDB call without touching lastUpdatetime.
        city = null;
    }

}
