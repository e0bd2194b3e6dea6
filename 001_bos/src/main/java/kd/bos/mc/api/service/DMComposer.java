/*
 * Interface for types that build a map describing an execution unit and turn patch package lists
 * into full URLs. Both default methods keep only entries ending in .zip and put pathUrl directly
 * in front of each, so pathUrl must end with its own separator. One takes the list directly; the
 * other downloads a .txt list file and can narrow entries by a name prefix.
 */
package kd.bos.mc.api.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 描述 : 补丁文件合集
 */
public interface DMComposer {

    public static Logger logger = LoggerBuilder.gotLogger(DMComposer.class);

    Map<String, Object> genExecuteUnitMap();

    /**
     * For example, pathUrl "base/" and dmList "a.zip, b.txt" give ["base/a.zip"].
     */
    default List<String> dmUrlsCompose(String pathUrl, String dmList) {
        return Arrays.stream(dmList.split(",")).map(String::trim).filter((url) -> url.endsWith(".zip")).map((url) -> {
            url = pathUrl + url;
            return url.trim();
        }).collect(Collectors.toList());
    }

    /**
     * Throws for a name not ending in .txt and for empty downloaded content; upgradeScope is
     * matched with startsWith against each trimmed entry before pathUrl is added.
     */
    default List<String> dmUrlsCompose(String pathUrl, String fileName, String upgradeScope) throws Exception {
        if (!fileName.endsWith(".txt")) {
            throw new Exception("目前只支持txt格式的文件。");
        }
        String fileUrl = pathUrl + fileName;
        String content = HttpsHelper.get(fileUrl);
        if (StringUtils.isEmpty(content)) {
            throw new Exception(String.format("文件[%s]不存在或内容为空。", fileUrl));
        }
        logger.info(String.format("读取文件内容：content %s", content));
        List<String> dmUrlsComposes;
        if (StringUtils.isEmpty(upgradeScope)) {
            dmUrlsComposes = Arrays.stream(content.split(",")).map(String::trim).filter((url) -> url.endsWith(".zip"))
                    .map((url) -> {
                        url = pathUrl + url;
                        return url.trim();
                    }).collect(Collectors.toList());
        } else {
            dmUrlsComposes = Arrays.stream(content.split(",")).map(String::trim).filter((url) -> url.endsWith(".zip") && url.startsWith(upgradeScope))
                    .map((url) -> {
                        url = pathUrl + url;
                        return url.trim();
                    }).collect(Collectors.toList());
        }
        return dmUrlsComposes;
    }
}
