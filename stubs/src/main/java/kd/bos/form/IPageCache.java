// Stand-in for the Cosmic host's IPageCache: string values kept for a page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
