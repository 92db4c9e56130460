package valnonix.apps.vd.cache3;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.a.uri.HostUtils;
import valnonix.apps.a.uri.UrlUtils;

/**
 * Records are equal and hash by url only; name, id and mime type play no part, and a null url
 * throws in hashCode.
 */
public class DownloadRecord {

    private String name;
    private String url;
    private String mimeType;
    private int id;

    public DownloadRecord(String url) {
        this(UrlUtils.getHost(url), url);
    }

    /**
     * The id is -1 until setId assigns one.
     */
    public DownloadRecord(String name, String url) {
        this(name, url, HostUtils.getBareHost(url), -1);
    }

    public DownloadRecord(String name, String url, int id) {
        this(name, url, HostUtils.getBareHost(url), id);
    }

    private DownloadRecord(String name, String url, String mimeType, int id) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
        this.id = id;
    }

    public DownloadRecord copy() {
        return new DownloadRecord(name, url, mimeType, id);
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

    public String getMimeType() {
        return mimeType;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DownloadRecord another = (DownloadRecord)obj;
        return ObjectHelper.equal(this.url, another.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
