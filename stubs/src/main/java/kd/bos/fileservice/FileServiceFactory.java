// Stand-in for the host platform: the attachment and image file services.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }

    public static FileService getImageFileService() {
        return SERVICE;
    }
}
