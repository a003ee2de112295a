/*
 * Serves a file browser under /sroot with two GET endpoints. file_browse returns a directory or a
 * jar as a JSON node tree. file_browse/content returns the raw bytes of a file on disk or of an
 * entry inside a jar. Both endpoints first check the sec_no token, then normalise the path and
 * check FileUtils.havePermission before touching anything. Directory listings pass through
 * SecurityFileFilter. When file_browse is asked for a plain file, it answers with a 303 redirect
 * to the content endpoint.
 */
package com.taobao.tomcat.monitor.rest.file;

import com.alibaba.fastjson.JSON;
import com.taobao.tomcat.monitor.util.FileUtils;
import com.taobao.tomcat.monitor.util.LoggerProvider;
import com.taobao.tomcat.monitor.util.MD5Utils;
import com.taobao.tomcat.monitor.util.XUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/sroot")
public class FileResource {
	/**
	 * This is the base directory that "sar/... .jar.plugin" paths are mapped onto.
	 */
	private static final String tmpPath = System.getProperty("com.taobao.pandora.tmp_path");

	private static final String PROJECT_NAME = System.getProperty("project.name");
	private static final String USER_HOME = System.getProperty("user.home");
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	// _skip_sec is honoured only where the server itself allows it
	private static final boolean SKIP_SEC_ALLOWED = Boolean.getBoolean("tomcat.monitor.file_browse.skip_sec");
	/**
	 * The URI of the current request, injected by JAX-RS; it is used to build the redirect to the
	 * content endpoint.
	 */
	@Context
	private UriInfo uriInfo;

	@GET
	@Path("/file_browse")
	public Response list(@QueryParam(value = "path") String path, @QueryParam(value = "get_all") Boolean needAll,
			@QueryParam(value = "sec_no") String secNo,
			@QueryParam(value = "_skip_sec") Boolean skipSec, @QueryParam(value = "showParent") Boolean showParent)
			throws IOException, NoSuchAlgorithmException {
		LoggerProvider.LOGGER.info("Rest Request for List File Resource. Path：{}, needAll:{}", path, needAll);
         
		if (!secured(secNo, skipSec)) {
			return Response.status(Status.FORBIDDEN).build();
		}

		if (path == null || "".equals(path.trim())) {
			path = USER_HOME;
		}
		try {
			// A "file:" URL is reduced to its path part, so "file:/x/a.jar" becomes "/x/a.jar". A
			// malformed URL is answered with 406.
			if (path.contains("file:")) {
				URL url = new URL(path);
				path = url.getFile();
			}
		} catch (Exception e) {
			LoggerProvider.LOGGER.info("The file path is not valid. path :{}", path);
			return Response.status(Status.NOT_ACCEPTABLE).build();
		}

		// Drops the "!/" that jar-root ids end with, so "/x/a.jar!/" becomes "/x/a.jar". Otherwise
		// only one trailing separator is removed. "/" becomes "" here, and the next step turns it
		// back into "/".
		if (path != null && path.endsWith("!" + File.separator)) {
			path = path.substring(0, path.length() - 2);
		} else if (path != null && path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		if (path != null && !path.startsWith(File.separator)) { // 兼容
			path = File.separator + path;
		}

		String originPath = path;

		File pathFile = null;
		// Plugin paths are rewritten under tmpPath. For example, "/y/sar/p.jar.plugin/lib"
		// resolves to tmpPath + "/" + "/y/sar/p/lib".
		if (path != null && (path.contains(".jar.plugin") && path.contains(File.separator + "sar"))) {
			path = path.replace(".jar.plugin", "");
			pathFile = new File(tmpPath + File.separator + path);
		} else {
			pathFile = new File(path);
		}
		try {
			// A query flag that is left out arrives as null and is treated as false.
			return list(pathFile, path, originPath, needAll == null ? false : needAll, showParent == null ? false : showParent);
		} catch (Exception e) {
			LoggerProvider.LOGGER.error("", "Throw Exception." + pathFile, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * The token is the MD5 of PROJECT_NAME + "#" + the number of whole 8-hour windows since the
	 * epoch. For example, 1,000,000,000,000 ms / 28,800,000 = 34722, so a token only matches until
	 * that window rolls over. Skipping the check needs both _skip_sec=true in the query and the
	 * system property tomcat.monitor.file_browse.skip_sec set to true.
	 */
	private static boolean secured(String secNo, Boolean skipSec) throws IOException, NoSuchAlgorithmException {
		if (skipSec != null && skipSec && SKIP_SEC_ALLOWED) {
			return true;
		}
		long time = System.currentTimeMillis()/(8*60*60*1000);
		return MD5Utils.encoderByMd5(PROJECT_NAME + "#" + time).equals(secNo);
	}

	private Response list(File pathFile, String path, String originPath, boolean needAll, boolean showParent)
			throws IOException {
		// The home directory is listed without the permission check, but only when its canonical
		// path equals the user.home string exactly. Any other path is checked before its existence
		// is tested, so a path without permission gets 403 even if it is missing.
		if (pathFile.exists() && pathFile.getCanonicalPath().equals(USER_HOME)) {
			FileBrowseInfo result = getResultWhenDirectory(pathFile, needAll, true);
			// showParent decides whether the client gets the root node itself or only its children
			// array.
			return Response.ok(showParent ? JSON.toJSONString(result) : JSON.toJSONString(result.getChildren()), MediaType.APPLICATION_JSON).build();
		} else {
			// 0. 权限判断
			if (!FileUtils.havePermission(pathFile.getCanonicalPath())) {
				return Response.status(Status.FORBIDDEN).build();
			}
		}

		// 1. 判断pathFile的类型: 文件 or 目录 or jar
		if (!pathFile.exists()) {
			return Response.ok("file " + path+ " not exist.").build();
		}

		if (pathFile.exists() && pathFile.isDirectory()) {
			FileBrowseInfo result = getResultWhenDirectory(pathFile, needAll, true);
			return Response.ok(showParent ? JSON.toJSONString(result) : JSON.toJSONString(result.getChildren()), MediaType.APPLICATION_JSON).build();
		}

		// The jar test looks at the suffix of the path after the rewrite, not at the file's
		// contents.
		if (pathFile.exists() && (path.endsWith(".jar") || path.endsWith(".jar" + File.separator))) { // jar
																									// 展开逻辑
			FileBrowseInfo result = getResultWhenJar(pathFile);
			return Response.ok(showParent ? JSON.toJSONString(result) : JSON.toJSONString(result.getChildren()), MediaType.APPLICATION_JSON).build();
		}

		// 文件Location转到content
		URI contentURI = UriBuilder.fromUri(uriInfo.getRequestUri()).path("content").build();
		return Response.seeOther(contentURI).build();
	}

	/**
	 * All entries are read into nodes while the jar is open; the finally block closes it
	 * afterwards. An IOException is logged and rethrown, and the endpoint turns it into a 500.
	 */
	private FileBrowseInfo getResultWhenJar(File pathFile) throws IOException {
		JarFile jar = null;
		try {
			jar = new JarFile(pathFile);
			Enumeration<JarEntry> entries = jar.entries();
			List<FileBrowseInfo> result = listFileInJar(jar, entries);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
			String dt = simpleDateFormat.format(pathFile.lastModified());
			FileBrowseInfo fileBrowseInfo = new FileBrowseInfo(pathFile, dt);
			fileBrowseInfo.setChildren(result);
			return fileBrowseInfo;
		} catch (IOException e) {
			LoggerProvider.LOGGER.error("", "Throw Exception." + pathFile, e);
			throw e;
		} finally {
			closeJar(jar);
		}
	}
	/**
	 * Accepts null, and ignores any failure while closing.
	 */
	public static void closeJar(JarFile jarFile) {
		if (jarFile != null) {
			try {
				jarFile.close();
			} catch (IOException e) {

			}
		}
	}
	
	@GET
	@Path("/file_browse/content")
	public Response contents(@QueryParam(value = "path") String path, @QueryParam(value = "sec_no") String secNo,
			@QueryParam(value = "_skip_sec") Boolean skipSec) throws IOException, NoSuchAlgorithmException {
		if (!secured(secNo, skipSec)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		if (path == null) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		if (path != null && path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		if (path != null && !path.startsWith(File.separator)) { // 兼容
			path = File.separator + path;
		}
		// 1. 判断path是否为jar内的文件
		int index = path.indexOf(".jar");
		if (index > 0) {
			String jarFile = path.substring(0, index + 4);
			String jarEntry = path.substring(Math.min(index + 6, path.length()));
			if (path.endsWith(".class")) { // 不展开jar下的class
				return Response.status(Status.NOT_ACCEPTABLE).build();
			}
			// Permission is checked on the jar file, not on the entry inside it.
			if (!FileUtils.havePermission(new File(jarFile).getCanonicalPath())) {
				return Response.status(Status.FORBIDDEN).build();
			}
			return Response.ok(XUtils.readFromJarFile(jarFile, jarEntry)).build();
		} 
		if (path.endsWith(".class")) {
			return Response.status(Status.NOT_ACCEPTABLE).build();
		}
		File file = new File(path);
		if (!FileUtils.havePermission(file.getCanonicalPath())) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// Files whose FileUtils.getFileSize value is over 5 are refused with 416 before any bytes
		// are read.
		if (FileUtils.getFileSize(file) > 5) {
			return Response.status(Status.REQUESTED_RANGE_NOT_SATISFIABLE).build();
		}
		byte[] result = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// Reads file.length() bytes, cast to int. The finally block closes the stream whether
			// or not the read fails.
			result = XUtils.read(inputStream, (int) file.length());
		} catch (Exception e) {
			LoggerProvider.LOGGER.error("", "Throw Exception." + file, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return Response.ok(result).build();
	}

	/**
	 * runContinue controls how deep the listing goes. The top call passes true, and children
	 * receive needAll. So with needAll false, subdirectories stay one level deep and keep their
	 * Boolean children flag; with needAll true, the whole subtree is walked.
	 */
	private FileBrowseInfo getResultWhenDirectory(File pathFile, boolean needAll, boolean runContinue)
			throws IOException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
		String dt = simpleDateFormat.format(pathFile.lastModified());
		FileBrowseInfo result = new FileBrowseInfo(pathFile, dt);
		if (!runContinue) {
			return result;
		}

		File[] subFiles = pathFile.listFiles(new SecurityFileFilter());

		// listFiles returns null for an unreadable directory. In that case, as for an empty one,
		// the node gets an empty list, so the client sees no children rather than an expandable
		// flag.
		if (subFiles == null || subFiles.length == 0) {
			result.setChildren(new ArrayList<FileBrowseInfo>(2));
			return result;
		}
		List<FileBrowseInfo> resources = new ArrayList<FileBrowseInfo>();
		for (File f : subFiles) {
			FileBrowseInfo subFileBrowseInfo = getResultWhenDirectory(f, needAll, needAll);
			resources.add(subFileBrowseInfo);
		}
		result.setChildren(resources);
		return result;
	}

	/**
	 * Rebuilds a tree from the flat list of jar entries, even when directory entries are missing
	 * or come after their children. Nodes are kept in a map keyed by entry path without the
	 * trailing separator. For example, if "a/b/C.txt" comes first, C and then a made-up "a/b/" are
	 * pushed. Then "a/b/" pushes itself and "a/". "a/" goes to the top level, "a/b/" hangs under
	 * a, and C hangs under a/b.
	 */
	private List<FileBrowseInfo> listFileInJar(JarFile jar, Enumeration<JarEntry> entries) throws IOException {
		// 遍历目录树
		List<FileBrowseInfo> result = new ArrayList<FileBrowseInfo>();
		Map<String, FileBrowseInfo> fileBrowseInfoMap = new HashMap<String, FileBrowseInfo>(); // 以空间换时间
		LinkedList<JarEntry> pending = new LinkedList<JarEntry>(); // 缺少目录条目的父目录先于子节点处理
		while (!pending.isEmpty() || entries.hasMoreElements()) {
			// Pending entries are drained before the next real entry is read, so a parent is
			// always built before the child that waits on it.
			JarEntry jarEntry = pending.isEmpty() ? entries.nextElement() : pending.pop();
			String pathName = jarEntry.getName();
			// 目录条目以分隔符结尾，去掉末尾的分隔符
			if (jarEntry.isDirectory()) {
				pathName = pathName.substring(0, pathName.length() - 1);
			}

			int lastDirectoryIndex = pathName.lastIndexOf(File.separator);
			String fileName = lastDirectoryIndex < 0 ? pathName
					: pathName.substring(lastDirectoryIndex + 1, pathName.length());

			FileBrowseInfo currentFileBrowseInfo = fileBrowseInfoMap
					.get(pathName);
			// This id is the form that list() strips at "!/" and that contents() splits at ".jar".
			String wholePath = jar.getName() + "!" + File.separator + pathName;
			if (currentFileBrowseInfo == null) {
				currentFileBrowseInfo = new FileBrowseInfo(fileName, wholePath, jarEntry);
				fileBrowseInfoMap.put(pathName, currentFileBrowseInfo);
			} else {
				// This is a later real directory entry for a placeholder that already exists.
				// reset keeps the children gathered so far, and the contains checks below stop the
				// node from being added twice.
				currentFileBrowseInfo.reset(fileName, wholePath, jarEntry);
			}

			// 关联父节点
			String parentDirectoryName = null;
			FileBrowseInfo parentFileBrowseInfo = null;
			// A separator at index 0 does not count as a parent, so such a name is placed at the
			// top level.
			if (lastDirectoryIndex > 0) {
				parentDirectoryName = pathName.substring(0, lastDirectoryIndex);
				parentFileBrowseInfo = fileBrowseInfoMap.get(parentDirectoryName);
				if (parentFileBrowseInfo == null) { // 先处理父目录(挂到它的父节点上)，再处理自己；
													// 遍历到作为目录文件时只再更新一遍。
					JarEntry parentEntry = new JarEntry(parentDirectoryName + File.separator);
					// The made-up parent shows size 0 and an unset time in its title until its
					// real directory entry, if any, resets it.
					parentEntry.setSize(0);
					pending.push(jarEntry);
					pending.push(parentEntry);
					continue;
				} else {
					// The constructor left true or false here for a directory or jar, so the first
					// child attached replaces that flag with a real list.
					if (parentFileBrowseInfo.getChildren() == null
							|| parentFileBrowseInfo.getChildren() instanceof Boolean) { // 兼容
						// 父结点空，或者再次遇上自己
						parentFileBrowseInfo.setChildren(new ArrayList<FileBrowseInfo>());
					}
					if (parentFileBrowseInfo.getChildren() instanceof List
							&& !((List<FileBrowseInfo>) parentFileBrowseInfo.getChildren()).contains(currentFileBrowseInfo)) {
						((List<FileBrowseInfo>) parentFileBrowseInfo.getChildren()).add(currentFileBrowseInfo);
					}
				}
			} else if (!result.contains(currentFileBrowseInfo)) {
				result.add(currentFileBrowseInfo);
			}
		}
		return result;
	}

	 /**
	  * Each path is resolved to its canonical form before the permission check, so ".." and links
	  * are judged by their real target. A path that cannot be resolved is left out.
	  */
	 static class SecurityFileFilter implements FileFilter {

		public boolean accept(File pathname) {
			String path = null;
			try {
				path = pathname.getCanonicalPath();
			} catch (IOException e) {
				LoggerProvider.LOGGER.error("Path is invalid.{}", pathname.getPath());
				return false;
			}
			return FileUtils.havePermission(path);
		}

	}

}
