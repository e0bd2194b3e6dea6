// Stand-in for the Cosmic host's BizAppServiceHelp: the business app a form belongs to, as its form metadata declares ("app").
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class BizAppServiceHelp {

    /** 表单元数据未声明所属应用时返回 null */
    public static String getAppIdByFormNum(String formNum) {
        try (InputStream in = BizAppServiceHelp.class.getClassLoader()
                .getResourceAsStream("metadata/forms/" + formNum + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject form = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            return form.getString("app");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
