// Stand-in for the Cosmic host's FileServiceFactory: the attachment file service lives in the folder of setting host.attachment.dir.
package kd.bos.fileservice;

import java.io.File;
import java.nio.file.Paths;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("host.attachment.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "host-attachments")).toAbsolutePath().normalize());
    }
}
