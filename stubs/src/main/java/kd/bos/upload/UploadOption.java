// Stand-in for the Cosmic host's UploadOption: how an upload dialog opens.
package kd.bos.upload;

public class UploadOption {
    private String title;
    private String url;
    private String suffix;
    private boolean multiple;
    private boolean tempStorage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isTempStorage() {
        return tempStorage;
    }

    public void setTempStorage(boolean tempStorage) {
        this.tempStorage = tempStorage;
    }
}
