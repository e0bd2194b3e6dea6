// Stand-in for the Cosmic host's ResManager: localised texts; the code's own (Chinese) text is the zh_CN one.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project) {
        // Unlike the host, which returns the text for the user's language, this stub always
        // returns text as given and ignores resourceId and project.
        return text;
    }
}
