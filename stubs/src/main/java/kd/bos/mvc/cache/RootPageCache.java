// Stand-in for the Cosmic host's RootPageCache: the pages opened under a root (main) page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RootPageCache {
    private static final Map<String, Set<String>> PAGES = new ConcurrentHashMap<>();

    public static void addPageId(String rootPageId, String pageId) {
        PAGES.computeIfAbsent(rootPageId, k -> ConcurrentHashMap.newKeySet()).add(pageId);
    }

}
