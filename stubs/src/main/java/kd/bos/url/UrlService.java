// Stand-in for the Cosmic host's UrlService: urls of this host, from setting domain.contextUrl.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** 相对地址补全为本机可下载的完整地址 */
    public static String getAttachmentFullUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return getDomainContextUrl() + (url.startsWith("/") ? url : "/" + url);
    }
}
