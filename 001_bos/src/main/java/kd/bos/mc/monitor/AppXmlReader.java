/*
 * Parses an application description XML with the shared SAX reader and walks every element depth
 * first. Package names are gathered into a set from name attributes and from the trimmed text of
 * leaf elements, so duplicates collapse and order is lost. Any read or parse failure is rethrown
 * as MonitorInvocationException with the url in the message.
 */
package kd.bos.mc.monitor;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mc.utils.SAXReaderFactory;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 读取应用仓库中的应用描述xml，获取其包含的部署包名称(不含 .zip/.jar 后缀)
 */
public class AppXmlReader {

    private static final AppXmlReader INSTANCE = new AppXmlReader();

    private AppXmlReader() {
    }

    public static AppXmlReader getInstance() {
        return INSTANCE;
    }

    /**
     * @param url xml 文件地址
     * @return 元素的 name 属性或文本中的部署包名称
     */
    public Set<String> read(String url) {
        try {
            Document document = SAXReaderFactory.getSAXReader().read(url);
            Set<String> names = new HashSet<>();
            collect(document.getRootElement(), names);
            return names;
        } catch (Exception e) {
            throw new MonitorInvocationException(String.format("读取应用描述文件%s异常，%s", url, e.getMessage()), e);
        }
    }

    /**
     * Every element contributes its name attribute, but only leaf elements also contribute their
     * text, so text inside elements that have children is ignored.
     */
    private void collect(Element element, Set<String> names) {
        add(element.attributeValue("name"), names);
        if (element.elements().isEmpty()) {
            add(element.getTextTrim(), names);
        }
        for (Element child : element.elements()) {
            collect(child, names);
        }
    }

    private static void add(String name, Set<String> names) {
        if (StringUtils.isNotBlank(name)) {
            // Blank values are skipped. The .zip suffix is removed first and then .jar, so
            // a.jar.zip becomes a, while a.zip.jar becomes a.zip.
            names.add(StringUtils.removeEnd(StringUtils.removeEnd(name.trim(), ".zip"), ".jar"));
        }
    }
}
