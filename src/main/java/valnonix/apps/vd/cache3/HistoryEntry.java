/*
 * Holds a visited page's url, a display name, the bare host derived from the url, and a row id
 * that is -1 until set. The public constructors compute the bare host from the url with HostUtils.
 * The private one takes the bare host as given, which lets copy avoid recomputing it. Name and id
 * can change later; url and bare host cannot.
 */
package valnonix.apps.vd.cache3;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.a.uri.HostUtils;
import valnonix.apps.a.uri.UrlUtils;

/**
 * Entries are equal and hash by url only; name, id and bare host play no part, and a null url
 * throws in hashCode.
 */
public class HistoryEntry {

    private String name;
    private String url;
    private String bareHost;
    private int id;

    public HistoryEntry(String url) {
        // With no name given, the url's host from UrlUtils serves as the display name.
        this(UrlUtils.getHost(url), url);
    }

    public HistoryEntry(String name, String url) {
        this(name, url, HostUtils.getBareHost(url), -1);
    }

    public HistoryEntry(String name, String url, int id) {
        this(name, url, HostUtils.getBareHost(url), id);
    }

    private HistoryEntry(String name, String url, String bareHost, int id) {
        this.name = name;
        this.url = url;
        this.bareHost = bareHost;
        this.id = id;
    }

    /**
     * Goes through the private constructor, so HostUtils is not called again.
     */
    public HistoryEntry copy() {
        return new HistoryEntry(name, url, bareHost, id);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBareHost() {
        return bareHost;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        HistoryEntry another = (HistoryEntry)obj;
        return ObjectHelper.equal(this.url, another.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
