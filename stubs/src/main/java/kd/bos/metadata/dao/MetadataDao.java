// Stand-in for the Cosmic host's MetadataDao: deploying an entity's metadata makes its runtime type and tables current.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.data.HostDatabase;

public class MetadataDao {
    private static final Pattern META = Pattern.compile("(?s)<DesignEntityMeta>(.*?)</DesignEntityMeta>");
    private static final Pattern NUMBER = Pattern.compile("<Number>\\s*([^<\\s]+)\\s*</Number>");
    private static final Pattern ID = Pattern.compile("<Id>\\s*([^<\\s]+)\\s*</Id>");
    private static final Map<String, String> NUMBER_BY_ID = new ConcurrentHashMap<>();

    /** deploys design metadata (DeployMetadata XML): its entities are registered by id and their tables brought up to date */
    public static void deployMetadata(String deployXml, String appId, String isv) {
        Matcher m = META.matcher(deployXml);
        while (m.find()) {
            Matcher n = NUMBER.matcher(m.group(1));
            Matcher i = ID.matcher(m.group(1));
            if (n.find()) {
                if (i.find()) {
                    NUMBER_BY_ID.put(i.group(1), n.group(1));
                }
                HostDatabase.refresh(n.group(1));
            }
        }
    }

    public static void rebuildRuntimeMetaByNumber(String number) {
        HostDatabase.refresh(number);
    }

    public static void rebuildMetaOfDiffVerById(String metaId) {
        String number = NUMBER_BY_ID.get(metaId);
        if (number == null) {
            throw new IllegalArgumentException("元数据不存在：" + metaId);
        }
        HostDatabase.refresh(number);
    }
}
