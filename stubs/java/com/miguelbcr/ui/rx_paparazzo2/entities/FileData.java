// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), not the real library.
package com.miguelbcr.ui.rx_paparazzo2.entities;

import java.io.File;

public class FileData {
    private final File file;

    public FileData(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
