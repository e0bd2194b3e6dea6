/*
 * Plain data holder for one file: its name, where it sits on a file server and of which server
 * type, its destination path, and whether it needs updating. It has no logic beyond one getter and
 * setter per field.
 */
package kd.bos.mc.api.bo;

public class File {

  private String name;

  private String fileServerPath;

  private String serverType;

  private String destPath;

  private boolean needUpdate;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFileServerPath() {
    return fileServerPath;
  }

  public void setFileServerPath(String fileServerPath) {
    this.fileServerPath = fileServerPath;
  }

  public String getServerType() {
    return serverType;
  }

  public void setServerType(String serverType) {
    this.serverType = serverType;
  }

  public String getDestPath() {
    return destPath;
  }

  public void setDestPath(String destPath) {
    this.destPath = destPath;
  }

  public boolean isNeedUpdate() {
    return needUpdate;
  }

  public void setNeedUpdate(boolean needUpdate) {
    this.needUpdate = needUpdate;
  }
}
