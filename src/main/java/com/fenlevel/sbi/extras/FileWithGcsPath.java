package com.fenlevel.sbi.extras;

import java.io.File;

/**
 * A local file and the path of the same photo on the photo server.
 */
public class FileWithGcsPath {
    public File file;
    public String path;

    public FileWithGcsPath(File file, String path) {
        this.file = file;
        this.path = path;
    }
}
