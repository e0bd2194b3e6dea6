/*
 * Child-first class loader that searches a single Jedis jar in the third-party library directory
 * before asking its parent. The jar URL is worked out once at class initialization and used by the
 * one-argument constructor; the two-argument one takes any URL list. Classes not in the jar, or
 * all classes if the URL could not be formed, come from the parent.
 */
package kd.bos.mc.core.extensions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import kd.bos.util.StringUtils;

public class MCClassLoader extends URLClassLoader {


    private static final URL[] URLS;

    static {
        String mcTrdPath = MCClassLoader.getMCTrdPath();
        File file = new File(mcTrdPath, "jedis-3.8.0.jar");
        URL[] urls;
        try {
            // The URL is formed even if the jar is absent; lookups then fall through to the
            // parent.
            urls = new URL[]{file.toURL()};
        } catch (MalformedURLException e) {
            urls = new URL[0];
        }
        URLS = urls;
    }

    public MCClassLoader(ClassLoader classLoader) {

        this(URLS, classLoader);
    }

    public MCClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        synchronized (getClassLoadingLock(name)) {

            // First, check if the class has already been loaded
            Class<?> c = findLoadedClass(name);

            if (c == null) {

                // If still not found, then invoke findClass in order
                // to find the class.
                try {
                    // Own URLs are searched before the parent, reversing the default order, so the
                    // jar's classes win over copies on the parent's path.
                    c = findClass(name);
                } catch (ClassNotFoundException e) {

                    if (getParent() == null) {
                        throw e;
                    }

                    // 迭代到父加载器进行加载
                    c = getParent().loadClass(name);
                }
            }

            if (resolve) {
                resolveClass(c);
            }

            return c;
        }

    }

    private static String getMCTrdPath() {

        String mcTrdPath = System.getProperty("mc_trd_path");
        if (StringUtils.isEmpty(mcTrdPath)) {
            // 未配置 mc_trd_path 时默认取上级目录下的 lib/trd
            File file = new File("..");
            String absolutePath = file.getAbsolutePath();
            return absolutePath
                    + File.separator
                    + "lib"
                    + File.separator
                    + "trd";
        }

        return mcTrdPath;
    }
}
