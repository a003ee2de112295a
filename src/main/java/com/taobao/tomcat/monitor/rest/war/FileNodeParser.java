/*
 * Turns a map of resource name to value array into a list of FileNode objects, one per entry, in
 * the map's iteration order. Each array holds last-modified milliseconds as a Long at index 0, the
 * loaded flag at index 1 and the is-file flag at index 2. Null or empty input gives a new empty
 * list.
 */
package com.taobao.tomcat.monitor.rest.war;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parse the information about the war's content.
 */
public class FileNodeParser {

    public static List<FileNode> parse(Map<String, Object[]> source) {

        if (source == null || source.isEmpty()) {
            return new ArrayList<FileNode>();
        }

        List<FileNode> fileNodes = new ArrayList<FileNode>();

        Iterator<Map.Entry<String, Object[]>> iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object[]> fileEntry = iterator.next();
            // Values past index 2 are ignored, but any array with fewer than three values aborts
            // the whole parse, so no list is returned.
            if (fileEntry.getValue().length < 3) {
                throw new IllegalArgumentException("File Entry information is NOT enough.");
            }

            String fileName = fileEntry.getKey();
            Date lastModified = new Date((Long) fileEntry.getValue()[0]);
            boolean isLoaded = (boolean) fileEntry.getValue()[1];
            boolean isFile = (boolean) fileEntry.getValue()[2];

            FileNode node = new FileNode();
            node.setFileName(fileName);
            node.setLastModified(lastModified);
            node.setLoaded(isLoaded);
            node.setFile(isFile);
            fileNodes.add(node);
        }

        return fileNodes;
    }
}
