/*
 * Converts between XML and JAXB-annotated beans. A file is parsed into a dom4j Document with the
 * shared SAX reader and then unmarshalled through a DocumentSource; a bean is marshalled to
 * formatted text. Each call builds a new JAXBContext for the class.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentSource;

/**
 * XML 与 JAXB Bean 互转
 */
public class JaxbUtils {

    private JaxbUtils() {
    }

    /**
     * 读取XML文件为Bean
     *
     * @param path XML文件路径
     */
    public static <T> T xml2Bean(String path, Class<T> clazz) throws JAXBException, FileNotFoundException {
        // A missing file throws FileNotFoundException here, before the try. Parse errors are
        // rewrapped as a JAXBException that names the path, and the stream is closed in every
        // case.
        InputStream in = new FileInputStream(new File(path));
        try {
            return xml2Bean(SAXReaderFactory.getSAXReader().read(in), clazz);
        } catch (DocumentException e) {
            throw new JAXBException(String.format("解析文件%s失败：%s", path, e.getMessage()), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * XML文档转为Bean，文档为空时返回 null
     */
    public static <T> T xml2Bean(Document document, Class<T> clazz) throws JAXBException {
        if (document == null) {
            return null;
        }
        return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new DocumentSource(document), clazz).getValue();
    }

    /**
     * Bean转为XML文本(UTF-8，格式化)
     */
    public static String beanToXml(Object obj, Class<?> clazz) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
        // The output goes to a StringWriter, so this setting only sets the encoding named in the
        // XML declaration.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter writer = new StringWriter();
        marshaller.marshal(obj, writer);
        return writer.toString();
    }

    /**
     * XML节点值是否为空
     */
    public static boolean isNull(String value) {
        // Whitespace-only text counts as empty; for example, " " returns true.
        return StringUtils.isBlank(value);
    }
}
