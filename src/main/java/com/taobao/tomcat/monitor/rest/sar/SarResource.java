/*
 * Serves a read-only REST browser over two directories named by system properties. GET /sar lists
 * the root, GET /sar/{path} lists a directory or a jar's entries as JSON, and GET
 * /sar/{path}/content returns a file's text. Paths containing ".jar.plugin" have that marker
 * stripped and resolve under tmp_path; all others resolve under pandora_path. Both endpoints
 * reject any path that normalizes outside its base directory before touching the disk. A listing
 * request for a plain file, or for a missing path inside a jar, redirects with 303 to the matching
 * content URI.
 */
package com.taobao.tomcat.monitor.rest.sar;

import com.alibaba.fastjson.JSON;
import com.taobao.tomcat.monitor.util.DecompilerUtils;
import com.taobao.tomcat.monitor.util.XUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/sar")
@Api(tags = { "sar", "dynamic" })
public class SarResource {
	
	// Base directory for every path without ".jar.plugin"; read once when the class loads.
	private static final String pandoraPath = System.getProperty("pandora_path");
	
	// Base directory used for paths containing ".jar.plugin".
	private static final String tmpPath = System.getProperty("com.taobao.pandora.tmp_path");
	
    // Injected per request; its request URI is the starting point for the 303 redirect targets.
    @Context private UriInfo uriInfo;
    
    @GET
    @Path("/{path: .*}")
    @Produces({ "application/json;qs=0.1", "text/html" })
    public Response list(@PathParam("path") String path) {
        
        // Dropping one trailing slash makes "lib/" and "lib" give the same originPath, so child
        // paths built below don't contain "//".
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        
        // originPath keeps the ".jar.plugin" marker so child links in the JSON route back to
        // tmp_path, while path loses it for the disk lookup: "a.jar.plugin/x" becomes path "a/x",
        // and its children get "a.jar.plugin/x/child".
        String originPath = path;
        File pathFile = null;
        String baseDir;
        
        if (path != null && path.contains(".jar.plugin")) {
        	
        	path = path.replace(".jar.plugin", "");
        	baseDir = tmpPath;
        	pathFile = new File(tmpPath + File.separator + path);
        } else {
        
        	baseDir = pandoraPath;
        	pathFile = new File(pandoraPath + File.separator + path);
        }
        
        // The not-found text is reused here, so a path escaping the base reads the same as a
        // missing file.
        if (!isWithinBase(baseDir, pathFile.getPath())) {
        	return Response.ok("file " + path + " not exist.").build();
        }
        
        return list(pathFile, path, originPath);
    }
    
    // Both sides are made absolute and normalized so ".." segments collapse before the prefix
    // test; Path.startsWith compares whole name elements, so "/base2/f" does not match "/base".
    // String.valueOf turns a null base into a literal "null" segment instead of throwing, and a
    // malformed path counts as outside.
    private static boolean isWithinBase(String base, String file) {
    	try {
    		java.nio.file.Path basePath = Paths.get(String.valueOf(base) + File.separator).toAbsolutePath().normalize();
    		java.nio.file.Path filePath = Paths.get(file).toAbsolutePath().normalize();
    		return filePath.startsWith(basePath);
    	} catch (InvalidPathException e) {
    		return false;
    	}
    }
    
    // Picks one of four outcomes in order: directory listing, jar entry listing, redirect to
    // content, or not-found text.
    private Response list(File pathFile, String path, String originPath) {
    	
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	// The file is a folder.
        if (pathFile.exists() && pathFile.isDirectory()) {

            File[] subFiles = pathFile.listFiles();
            List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();

            for (File f : subFiles) {

                Map<String, Object> fileAttrs = new HashMap<String, Object>();
                fileAttrs.put("fileName", f.getName());
                fileAttrs.put("filePath", f.getAbsolutePath());
                // The root request passes "", so top-level children get bare names rather than a
                // leading "/".
                fileAttrs.put("path", "".equals(originPath) ? f.getName() : originPath + "/" + f.getName());
                
                Date d = new Date();
                d.setTime(f.lastModified());
                fileAttrs.put("lastModified", dateformat.format(d));
                
                // Jars and plugin entries are flagged as parent so clients can drill into them
                // even though a .jar is a regular file.
                if (f.getName().endsWith(".jar.plugin") || f.getName().endsWith(".jar")) {
                	fileAttrs.put("parent", true);
                } else {

                	fileAttrs.put("parent", f.isDirectory());
                }

                fileAttrs.put("directory", f.isDirectory());

                resources.add(fileAttrs);
            }
            
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("fileName", pathFile.getName());
            result.put("filePath", pathFile.getAbsolutePath());
            
            Date d = new Date();
            d.setTime(pathFile.lastModified());
            result.put("lastModified", dateformat.format(d));
            result.put("parent", true);
            result.put("directory", true);
            result.put("subFiles", resources);
            result.put("path", originPath);

            return Response.ok(JSON.toJSONString(result)).build();
        }
        
        // The file is not a folder but a real file which exists.
        if (pathFile.exists()) {
        	
        	// Not a jar file: redirect to its content.
        	if (!path.endsWith(".jar") && !path.endsWith(".jar" + File.separator)) {
        		
                // Appends "content" to the current URI, so "/sar/conf/a.txt" redirects to
                // "/sar/conf/a.txt/content", which contents serves.
                URI contentURI = UriBuilder.fromUri(uriInfo.getRequestUri()).path("content").build();
                return Response.seeOther(contentURI).build();
        	}
        	
        	// Each entry map from XUtils carries a "fileName"; adding a path under originPath lets
        	// the client request that entry next.
        	List<Map<String, Object>> jarEntries = XUtils.listJarEntries(pathFile.getAbsolutePath());
        	
        	// Set path on each jar entry.
        	for (Map<String, Object> jarEntry : jarEntries) {
        		
        		jarEntry.put("path", originPath + "/" + jarEntry.get("fileName"));
        	}
        	
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("fileName", pathFile.getName());
            result.put("filePath", pathFile.getAbsolutePath());
            
            Date d = new Date();
            d.setTime(pathFile.lastModified());
            result.put("lastModified", dateformat.format(d));
            result.put("parent", true);
            result.put("directory", false);
            result.put("subFiles", jarEntries);
            result.put("path", originPath);

            return Response.ok(JSON.toJSONString(result)).build();
        }
        
        // A missing path containing ".jar" is taken as an entry inside a jar and redirected to
        // content, where the jar part is split off.
        if (path.contains(".jar")) {
        	
            URI contentURI = UriBuilder.fromUri(uriInfo.getRequestUri()).path("content").build();
            return Response.seeOther(contentURI).build();
        }

        // The file does not exist.
        return Response.ok("file " + path + " not exist.").build();
    }
    
    @GET
    @Path("/{path: .*}/content")
    @Produces({ "application/json;qs=0.1", "text/html" })
    public Response contents(@PathParam("path") String path) {

    	String file;
    	String baseDir;
    	
    	if (path != null && path.contains(".jar.plugin")) {
        	path = path.replace(".jar.plugin", "");
        	baseDir = tmpPath;
    		file = tmpPath + File.separator + path;
    	} else {
    		baseDir = pandoraPath;
    		file = pandoraPath + File.separator + path;
    	}
    	
    	if (!isWithinBase(baseDir, file)) {
    		return Response.ok("file " + path + " not exist.").build();
    	}
    	
    	// The first ".jar" splits the string; index is greater than zero whenever a non-empty base
    	// directory precedes it.
    	int index = file.indexOf(".jar");
    	
    	if (index > 0) {
    		
    		// Case #1 %JAR_FILE%.jar/%JAR_ENTRY%
    		// Case #2 %JAR_FILE%.jar/%CLASS_NAME%.class
    		String jarFile = file.substring(0, index + 4);
    		// Skips ".jar" plus one separator; Math.min keeps the index in range when the path
    		// ends at ".jar", giving an empty entry. E.g. "/base/lib/a.jar/com/X.class" gives jar
    		// "/base/lib/a.jar" and entry "com/X.class".
    		String jarEntry = file.substring(Math.min(index + 5, file.length()));
    		
    		if (path.endsWith(".class")) {
    			
    			String src = DecompilerUtils.decompileClass(jarFile, jarEntry);
    			
    			return Response.ok(src).build();
    		}
    		
    		return Response.ok(XUtils.readFromJarFile(jarFile, jarEntry)).build();
    	} else {
    		
    		if (file.endsWith(".class")) {

    			// Splits the request path at its last "/": "com/X.class" gives pathToClass "com"
    			// and className "/X.class"; with no slash, pathToClass is "" and className is the
    			// whole path.
    			int lastSlashIndex = path.lastIndexOf('/');
                String pathToClass = path.substring(0, Math.max(lastSlashIndex, 0));
                String className = path.substring(Math.max(lastSlashIndex, 0));
    			String src = DecompilerUtils.decompileClass(pathToClass, className);
    			
    			return Response.ok(src).build();
    		}
    		
        	String content = XUtils.readRegularFile(file);
        	
        	return Response.ok(content).build();
    	}
    }
    
    @GET
    @Produces({ "application/json;qs=0.1", "text/html" })
    @ApiOperation("List all the files inside the sar.")
    public Response root() {
        // The empty path resolves to the pandora_path directory itself, so the root listing is its
        // top level.
        return list("");
    }
}
