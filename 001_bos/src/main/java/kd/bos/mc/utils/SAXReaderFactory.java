/*
 * Builds a dom4j SAXReader that rejects any DOCTYPE declaration and does not load external DTDs.
 */
package kd.bos.mc.utils;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 创建禁用外部实体(防XXE)的 SAXReader
 */
public class SAXReaderFactory {

    private SAXReaderFactory() {
    }

    public static SAXReader getSAXReader() {
        SAXReader reader = SAXReader.createDefault();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A parser that rejects either feature fails here rather than returning a reader
            // without the setting.
            throw new IllegalStateException(e);
        }
        return reader;
    }
}
