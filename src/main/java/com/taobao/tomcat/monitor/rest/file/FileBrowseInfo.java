/*
 * Builds the node records that the file browser serializes to JSON, one per file, directory or jar
 * entry. Each node carries an id path, a display name, a type code from FileType, a state block, a
 * title string and a children slot. The children slot holds either a Boolean flag, saying whether
 * the node can be expanded later, or a List of nodes already filled in. FileType picks the type
 * code from where a file lives and from its extension.
 */
package com.taobao.tomcat.monitor.rest.file;

import com.taobao.tomcat.monitor.util.DateUtils;
import com.taobao.tomcat.monitor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.jar.JarEntry;

public class FileBrowseInfo {
	private String id;
	private String text;

	private String icon; // 定制化展示图标
	private FileState state;
	private String type;
	// 用于生成子节点。可以用一个基础节点数组，也可以使用布尔类型，设为true就可以在需要的时候懒加载
	private Object children;
	// 控制a_attr中的属性
	private AAttribute a_attr;

	public FileBrowseInfo() {

	}

	/**
	 * The id is the canonical path, so links and ".." are resolved and the id can be sent back as
	 * a path. The title puts FileUtils' size text together with the date string the caller already
	 * formatted. Directories and ".jar" files get children = true so the client can expand them
	 * later; plain files get false.
	 */
	public FileBrowseInfo(File file, String dateTime) throws IOException {
		this.id = file.getCanonicalPath();
		this.text = file.getName();
		type = FileType.confirmFileType(file).code;
		state = new FileState();
		AAttribute aa = new AAttribute();
		String title = file.getName() + "(Size: " + FileUtils.getFileSizeStr(file) + " M)" + " Modified at "
				+ dateTime;
		aa.setTitle(title);
		a_attr = aa;
		setChildren(file.isDirectory() || (this.id.endsWith(".jar")));
	}

	/**
	 * The id is whatever path the caller passes; listFileInJar passes the "jar!/entry" form. The
	 * size goes from bytes to M by dividing by 2^20. Any whole number divided by 2^20 has a finite
	 * decimal, so BigDecimal.divide never runs out of digits here: 524288 bytes gives "0.5". The
	 * time is shown as raw epoch milliseconds.
	 */
	public FileBrowseInfo(String fileName, String pathName, java.util.jar.JarEntry entry) throws IOException {
		this.id = pathName;
		this.text = fileName;
		type = FileType.confirmFileType(entry).code;
		state = new FileState();
		AAttribute aa = new AAttribute();
		String title = fileName + "(Size: "
				+ new BigDecimal(entry.getSize()).divide(new BigDecimal(1024 * 1024)).toPlainString() + " M)"
				+ " Modified at " + entry.getTime();
		aa.setTitle(title);
		a_attr = aa;
		setChildren(entry.isDirectory() || (this.id.endsWith(".jar")));
	}

	/**
	 * Refreshes every field except children, so a placeholder node that already holds collected
	 * children keeps them when its real jar entry turns up later.
	 */
	public void reset(String fileName, String pathName, java.util.jar.JarEntry entry) throws IOException {
		this.id = pathName;
		this.text = fileName;
		type = FileType.confirmFileType(entry).code;
		state = new FileState();
		AAttribute aa = new AAttribute();
		String title = fileName + "(Size: "
				+ new BigDecimal(entry.getSize()).divide(new BigDecimal(1024 * 1024)).toPlainString() + " M)"
				+ " Modified at " + entry.getTime();
		aa.setTitle(title);
		a_attr = aa;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FileState getState() {
		return state;
	}

	public void setState(FileState state) {
		this.state = state;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Holds Boolean true or false from the constructors, or a List<FileBrowseInfo> once children
	 * are attached.
	 */
	public Object getChildren() {
		return children;
	}

	public void setChildren(Object children) {
		this.children = children;
	}

	public AAttribute getA_attr() {
		return a_attr;
	}

	public void setA_attr(AAttribute a_attr) {
		this.a_attr = a_attr;
	}

	/**
	 * All three flags start false; each constructor and reset installs a fresh instance.
	 */
	static class FileState {
		private boolean opened;
		private boolean disabled;
		private boolean selected;

		public boolean isOpened() {
			return opened;
		}

		public void setOpened(boolean opened) {
			this.opened = opened;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	/**
	 * Holds only the title text that the constructors build from name, size and modification time.
	 */
	static class AAttribute {
		private String title;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

	}

	/**
	 * The code string of each constant is what ends up in a node's type field.
	 */
	enum FileType {
		DEFAULT("default"), HTML("html"), XML("xml"), SVG("svg"), CSS("css"), IMG("img"), JS("js"), CODE("code"), FILE(
				"file"), LOG("log"), NEW_LOG("newlog"), JAVA_CLASS("javaclass"), SHELL("shell")
		;

		private String code;

		private FileType(String code) {
			this.code = code;
		}

		/**
		 * These paths are built once, when the class loads. If project.name is unset, the string
		 * "null" becomes part of the two project paths.
		 */
		private static final String APP_LOGS_PATH = System.getProperty("user.home") + File.separator
				+ System.getProperty("project.name") + File.separator + "logs";

		private static final String APP_SHELL_PATH = System.getProperty("user.home") + File.separator
				+ System.getProperty("project.name") + File.separator + "bin";

		private static final String MIDDLEWARE_LOGS_PATH = System.getProperty("user.home") + File.separator + "logs";

		/**
		 * The order of the checks decides the result. A file under either logs directory whose
		 * path contains ".log" is NEW_LOG if it was modified today or its extension is "log".
		 * Otherwise any path containing ".log" falls to LOG at the next check. Only after that are
		 * the bin directory and then the extension tested.
		 */
		public static FileType confirmFileType(File f) {

			String path = f.getAbsolutePath();
			String name = f.getName();
			if (f.isDirectory()) {
				return DEFAULT;
			}
			String fileSuffix = FileUtils.getFileExtension(name);
			// 日志文件
			if (path.startsWith(APP_LOGS_PATH) || path.startsWith(MIDDLEWARE_LOGS_PATH)) {

				if ((DateUtils.isToday(f.lastModified()) || "log".equalsIgnoreCase(fileSuffix))
						&& path.contains(".log")) {
					return NEW_LOG;
				}
			}
			// This is a substring test, so ".log" anywhere in the path counts, including a
			// directory name.
			if (path.contains(".log")) {
				return LOG;
			}

			if (path.startsWith(APP_SHELL_PATH)) {
				return SHELL;
			}

			return confirmFileTypeBySuffix(fileSuffix);

		}

		/**
		 * Jar entries have no real location on disk, so only the extension decides their type.
		 */
		public static FileType confirmFileType(JarEntry entry) {
			String name = entry.getName();
			if (entry.isDirectory()) {
				return DEFAULT;
			}
			String fileSuffix = FileUtils.getFileExtension(name);
			return confirmFileTypeBySuffix(fileSuffix);
		}

		/**
		 * Extensions are compared without regard to case. A nested jar maps to DEFAULT, the same
		 * code as a directory, and any unmatched extension gives FILE.
		 */
		private static FileType confirmFileTypeBySuffix(String fileSuffix) {
			if ("jpeg".equalsIgnoreCase(fileSuffix) || "jpg".equalsIgnoreCase(fileSuffix)
					|| "gif".equalsIgnoreCase(fileSuffix) || "png".equalsIgnoreCase(fileSuffix)
					|| "bmp".equalsIgnoreCase(fileSuffix)) {
				return IMG;
			} else if ("java".equalsIgnoreCase(fileSuffix)) {
				return CODE;
			} else if ("xml".equalsIgnoreCase(fileSuffix)) {
				return XML;
			}else if("sh".equalsIgnoreCase(fileSuffix)){
				return SHELL;
			}else if("jar".equalsIgnoreCase(fileSuffix)){
				return DEFAULT;
			}else if("class".equalsIgnoreCase(fileSuffix)){
				return JAVA_CLASS;
			} else {
				return FILE;
			}
		}
	}

}
