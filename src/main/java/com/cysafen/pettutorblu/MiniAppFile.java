/*
 * Holds a mini app file's name, its ParseObject and whether it is stored locally; the no-argument
 * constructor gives an empty name, no object and not local.
 */
package com.cysafen.pettutorblu;

import com.parse.ParseObject;

public class MiniAppFile {
    public String fileName;
    public ParseObject fileObject;
    public boolean isLocal;

    public MiniAppFile()  {
        fileName = "";
        fileObject = null;
        isLocal = false;
    }

    public MiniAppFile(String fileName, ParseObject fileObject, boolean isLocal) {
        this.fileName = fileName;
        this.fileObject = fileObject;
        this.isLocal = isLocal;
    }
}
