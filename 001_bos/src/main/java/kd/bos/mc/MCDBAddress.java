/*
 * Represents a database endpoint as a host and a port, and converts between three forms: a
 * comma-separated host:port string, a connection record, and a list of addresses. A connection
 * record holds either a single ip and port or a cluster entry table. The getAddresses methods
 * build lists from strings or records, and getUrls turns a list back into a string with duplicates
 * removed. getWriteable picks the one address to write to, using the flag set through
 * setWriteable.
 */
package kd.bos.mc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

public class MCDBAddress {

    private String host;
    private int port;
    /**
     * Stays false until setWriteable is called; only getWriteable reads it, and equals ignores it.
     */
    private boolean writeable = false;

    public MCDBAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    private boolean isWriteable() {
        return writeable;
    }

    @Override
    public String toString() {
        // Formats only this address, so host db1 with port 3306 gives "db1:3306".
        return getUrls(Collections.singletonList(this));
    }

    public static String getUrls(List<MCDBAddress> addresses) {
        if (addresses.isEmpty()) {
            return StringUtils.getEmpty();
        }
        // distinct drops repeated pairs and keeps the first-seen order, so [a:1, b:2, a:1] becomes
        // "a:1,b:2".
        return addresses.stream().map(address -> address.getHost() + ":" + address.getPort())
                .distinct().collect(Collectors.joining(","));
    }

    public static String getUrls(DynamicObject conn) {
        return getUrls(getAddresses(conn));
    }

    public static List<MCDBAddress> getAddresses(String urls) {
        List<MCDBAddress> addresses = new ArrayList<>(2);
        if (StringUtils.isEmpty(urls)) {
            return addresses;
        }
        // Pieces without exactly one colon are skipped, so "db1" or an IPv6 literal adds nothing.
        // A port that is not a number makes Integer.parseInt throw NumberFormatException.
        for (String url : urls.split(",")) {
            String[] info = url.split(":");
            if (info.length == 2) {
                addresses.add(new MCDBAddress(info[0], Integer.parseInt(info[1])));
            }
        }
        return addresses;
    }

    public static List<MCDBAddress> getAddresses(DynamicObject conn) {
        // A cluster record reads its hosts from the entryentity rows and ignores the ip and port
        // fields.
        boolean isCluster = conn.getBoolean("iscluster");
        if (isCluster) {
            return getAddresses(conn.getDynamicObjectCollection("entryentity"));
        }
        String ip = conn.getString("ip");
        List<MCDBAddress> addresses = getAddresses(ip);
        // The ip field may itself hold several host:port pairs, and then they are used as parsed
        // and the port field is ignored. With zero or one pair, the whole ip text becomes the
        // host, so "db1:5432" gives host "db1:5432" together with the port field.
        if (addresses.size() > 1) {
            return addresses;
        }
        int port = conn.getInt("port");
        return Collections.singletonList(new MCDBAddress(ip, port));
    }

    public static List<MCDBAddress> getAddresses(DynamicObjectCollection urls) {
        List<MCDBAddress> addresses = new ArrayList<>(urls.size());
        for (DynamicObject url : urls) {
            String ips = url.getString("ips");
            int ports = url.getInt("ports");
            addresses.add(new MCDBAddress(ips, ports));
        }
        return addresses;
    }

    public static MCDBAddress getWriteable(List<MCDBAddress> addresses) {
        // A single address is returned whatever its flag. An empty list, or several addresses with
        // none flagged, reaches the exception.
        if (addresses.size() == 1) {
            return addresses.get(0);
        }
        for (MCDBAddress address : addresses) {
            if (address.isWriteable()) {
                return address;
            }
        }
        throw new RuntimeException("No address can be provided.");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MCDBAddress)) return false;
        MCDBAddress ano = (MCDBAddress) obj;
        // Equality uses only the host and the port; a null host on this side throws
        // NullPointerException.
        return this.getHost().equals(ano.getHost()) && this.getPort() == ano.getPort();
    }
}
