package com.taobao.tomcat.monitor.rest.war;

import com.alibaba.fastjson.JSON;
import com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitor;
import com.taobao.tomcat.monitor.util.DecompilerUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.MimeTypeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * 显示WEB模块内的元素
 */
@Path("/war")
@Api(tags = {"war", "dynamic"})
public class WarResource {

    @Inject
    private ClassLoaderMonitor classLoaderMonitor;

    @Context
    private UriInfo uriInfo;

    /**
     * List the resources's information, include sub-resources.
     *
     * @param path Path to the resource.
     * @return Response
     */
    @GET
    @Path("/{path: .*}")
    @Produces({"application/json;qs=0.1", "text/html"})
    public Response list(@PathParam("path") String path) {
        // Rejects paths that climb above the root before any lookup is made.
        checkRelativePath(path);
        Map<String, Object[]> resources = classLoaderMonitor.listResources(path);
        LoggerProvider.LOGGER.debug(this.getClass().getSimpleName(), JSON.toJSONString(resources, true));

        // A null listing means the path names a file, so the client is redirected with 303 to the
        // same URI plus "/content".
        if (resources == null) {//path points to a file, not a directory
            URI contentURI = UriBuilder.fromUri(uriInfo.getRequestUri()).path("content").build();
            return Response.seeOther(contentURI).build();
        }

        FileNode node = new FileNode();
        // The leading slash goes only on the displayed name. The lookup path itself stays
        // relative.
        node.setFileName("/" + path);

        listResources(path, node);

        return Response.ok(node).build();
    }

    /**
     * Get the content of the given file in war.
     *
     * @param path Path to the file.
     * @return Response
     */
    @GET
    @Path("/{path: .*}/content")
    @Produces({"application/json;qs=0.1", "text/html"})
    public Response contents(@PathParam("path") String path) {

        //deal with the condition that JAR as parameter.
        if (path.contains(".jar") && !path.contains(".jar!")) {
            // Only the first ".jar" is rewritten, so "lib/a.jar/x.class" becomes
            // "lib/a.jar!/x.class". This lets the split on "!" below separate the jar from the
            // entry.
            path = path.replaceFirst("\\.jar", ".jar!");
        }

        // The check runs after the rewrite, so it sees the path that is actually used. A "!" does
        // not count as a separator, so "a.jar!" counts as one level.
        checkRelativePath(path);

        String rootPath = classLoaderMonitor.findRepository();
        // The repository root is prefixed by plain concatenation. A root without a trailing slash
        // therefore runs straight into the path.
        String classPath = rootPath == null ? path : rootPath + path;
        String mimeType = MimeTypeUtil.getMimeType(path);

        Map<String, String> responseMap = new HashMap<String, String>();
        responseMap.put("content-type", mimeType);

        if (path.contains("WEB-INF/classes") && path.endsWith(".class")) {
            // Splits at the last slash, so "root/WEB-INF/classes/a/B.class" gives directory
            // "root/WEB-INF/classes/a" and name "B.class".
            int lastSlashIndex = classPath.lastIndexOf('/');
            String pathToClass = classPath.substring(0, lastSlashIndex);
            String className = classPath.substring(lastSlashIndex + 1);
            responseMap.put("body", DecompilerUtils.decompileClass(pathToClass, className));
            return Response.ok(responseMap).build();
        } else if (path.contains(".jar") && path.endsWith(".class")) {
            String[] jarClassTuple = classPath.split("!");
            // Exactly one "!" is required. Nested jars or a "!" elsewhere in the path are refused.
            if (jarClassTuple.length != 2) {
                throw new IllegalArgumentException("path is not correct, should be *.jar!/path.class");
            }
            String jarPath = jarClassTuple[0];//absolute path in file system
            // Drops the first character, which is expected to be the "/" after the "!".
            String classInJarPath = jarClassTuple[1].substring(1);//path in jar
            responseMap.put("body", DecompilerUtils.decompileClass(jarPath, classInJarPath));
            return Response.ok(responseMap).build();
        }

        byte[] contents = classLoaderMonitor.showContents(path);

        if (mimeType.contains("image/")) {
            // Images are sent as Base64 text because the body is a JSON string map. Everything
            // else is decoded as UTF-8.
            responseMap.put("body", Base64.encodeToString(contents, Base64.NO_WRAP));
        } else {
            responseMap.put("body", new String(contents, Charset.forName("UTF-8")));
        }

        LoggerProvider.LOGGER.debug(this.getClass().getSimpleName(), responseMap);

        return Response.ok(responseMap).build();
    }

    /**
     * Return the resources of the app, starts from root.
     *
     * @return Response
     */
    @GET
    @Produces({"application/json;qs=0.1", "text/html"})
    @ApiOperation(value = "List all the files inside the war.", response = FileNode.class)
    public Response root() {
        // The empty path is the root. It passes the depth check and is shown as "/".
        return list("");
    }

    @GET
    @Path("/path")
    @Produces({"application/json;qs=0.1", "text/html"})
    public Response findRepository(@PathParam("path") String path) {
        return Response.ok(classLoaderMonitor.findRepository()).build();
    }

    /**
     * Ensure the given path does not climb above the root of the web application.
     *
     * @param path Path relative to the root.
     */
    private static void checkRelativePath(String path) {
        if (path == null) {
            return;
        }
        int depth = 0;
        for (String segment : path.split("[/\\\\]")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    throw new IllegalArgumentException("path points outside of the web application: " + path);
                }
            } else {
                depth++;
            }
        }
    }

    /**
     * Recursively list the sub resources.
     *
     * @param path Path to the current resource.
     * @param node Current resource.
     */
    private void listResources(String path, FileNode node) {
        // Each call queries the monitor again, so the directory given to list() is queried twice.
        Map<String, Object[]> source = classLoaderMonitor.listResources(path);
        List<FileNode> resources = FileNodeParser.parse(source);
        if (resources == null) {
            //if resources is null, classLoaderMonitor fails to distinguish whether this location is a file or not,
            //then assume it is FILE.
            node.setFile(true);
        }
        // Only directories recurse, and each child path is built as parent + "/" + name. subFiles
        // is created lazily, so an empty directory keeps it null.
        for (FileNode subResource : resources) {
            if (!subResource.isFile()) {
                listResources(path + "/" + subResource.getFileName(), subResource);
            }

            if (node.getSubFiles() == null) {
                node.setSubFiles(new ArrayList<FileNode>());
            }
            node.getSubFiles().add(subResource);
        }
    }
}
