/*
 * Pairs each library variable name with its subdirectory in the application store.
 */
package kd.bos.mc.sec;

/**
 * 应用仓库库目录，及 setappenv 中对应的库变量
 */
public enum AppStoreDir {
    BOS_LIBS("BOSLIBS", "bos"),
    BIZ_LIBS("BIZLIBS", "biz"),
    TRD_LIBS("TRDLIBS", "trd"),
    CUS_LIBS("CUSLIBS", "cus");

    private final String lib;
    private final String dir;

    AppStoreDir(String lib, String dir) {
        this.lib = lib;
        this.dir = dir;
    }

    /**
     * @return 应用仓库下的子目录
     */
    public String getDir() {
        return dir;
    }

    /**
     * @return setappenv 中的库变量名
     */
    public static String[] getLibsArray() {
        // Keeps declaration order, so the result is BOSLIBS, BIZLIBS, TRDLIBS, CUSLIBS, and any
        // new constant is included automatically.
        AppStoreDir[] values = values();
        String[] libs = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            libs[i] = values[i].lib;
        }
        return libs;
    }
}
