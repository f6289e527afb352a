/*
 * Holds one app update record: an integer code, a version string, a file name and a description,
 * each with a getter and a setter.
 */
package soldeza.soft.ytsl.utils;

public class UpdateInfo {
    private int appcode;
    private String appversion;
    private String filename;
    private String description;

    /**
     * Leaves appcode at 0 and the three strings null until setters fill them; the four-argument
     * constructor sets all of them at once.
     */
    public UpdateInfo() {
    }

    public UpdateInfo(int appcode, String appversion, String filename, String description) {
        this.appcode = appcode;
        this.appversion = appversion;
        this.filename = filename;
        this.description = description;
    }

    public int getAppcode() {
        return appcode;
    }

    public void setAppcode(int appcode) {
        this.appcode = appcode;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
