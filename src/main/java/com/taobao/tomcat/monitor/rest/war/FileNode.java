/*
 * A tree node for a web application's file listing. Each node holds a name, a modification time,
 * two flags and a list of child nodes, so a directory tree is built by nesting nodes. All state
 * comes through setters.
 */
package com.taobao.tomcat.monitor.rest.war;

import java.util.Date;
import java.util.List;

/**
 * A file or directory of the web application, with what is under it.
 */
public class FileNode {

    private String fileName;

    /**
     * The mutable Date is stored and returned as the same object, so changing it outside changes
     * this node.
     */
    private Date lastModified;

    private boolean loaded;

    private boolean file;

    /**
     * This stays null until set, so code walking the tree has to handle both null and empty lists.
     */
    private List<FileNode> subFiles;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public List<FileNode> getSubFiles() {
        return subFiles;
    }

    public void setSubFiles(List<FileNode> subFiles) {
        this.subFiles = subFiles;
    }
}
