// Stand-in for the request security library's uploaded file (not available here): one file part of
// a multipart request, as SecurityFilter parsed it with commons-fileupload.
package com.adventnet.iam.security;

import java.io.File;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class UploadedFileItem {
    private final DiskFileItem diskFileItem;
    private final UploadException exception;

    /** Why an upload failed: error code 1, the file is larger than the limit. */
    public static class UploadException extends Exception {
        public static final int FILE_TOO_LARGE = 1;
        private final int errorCode;

        public UploadException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public UploadedFileItem(DiskFileItem diskFileItem, UploadException exception) {
        this.diskFileItem = diskFileItem;
        this.exception = exception;
    }

    /** Null, or why the upload failed. */
    public UploadException getException() {
        return exception;
    }

    public DiskFileItem getDiskFileItem() {
        return diskFileItem;
    }

    /** The temporary file that holds the upload (none for an empty one). */
    public File getUploadedFile() {
        return diskFileItem.getStoreLocation();
    }

    public long getFileSize() {
        return diskFileItem.getSize();
    }

    public String getFileName() {
        return diskFileItem.getName();
    }
}
