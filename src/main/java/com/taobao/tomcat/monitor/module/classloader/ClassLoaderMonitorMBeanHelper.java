/*
 * Builds and caches the JMX open types for jar rows: a composite type with the String items path
 * and type, and a table type over those rows, plus a factory that wraps a map into one row. Each
 * type getter builds its type on the first call and returns the static cached instance afterward.
 * The table getter first obtains the row type from the composite getter, so both share one row
 * definition.
 */
package com.taobao.tomcat.monitor.module.classloader;

import static com.taobao.tomcat.monitor.module.classloader.ClassLoaderMonitorMBean.*;

import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ClassLoaderMonitorMBeanHelper {

	private static CompositeType jarInfoCompositeType;
	private static TabularType jarInfoListType;

	/**
	 * The map must hold exactly the keys path and type with String values; a missing, extra or
	 * mistyped entry makes the constructor throw OpenDataException, which is rethrown unchecked.
	 */
	public static CompositeData getJarInfo(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getJarInfoCompositeType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	public static CompositeType getJarInfoCompositeType() {
		if (jarInfoCompositeType != null) {
			return jarInfoCompositeType;
		}
		CompositeType result = null;
		try {
			String[] itemNames = { PATH, TYPE };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.STRING, SimpleType.STRING };

			result = new CompositeType(JAR_INFO, // rowType name
					JAR_INFO, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		jarInfoCompositeType = result;
		return result;
	}

	public static TabularType getJarInfoListType() {
		if (jarInfoListType != null) {
			return jarInfoListType;
		}
		TabularType result = null;
		CompositeType rowType = getJarInfoCompositeType();

		try {
			// Both item names become index names, so a row is keyed by its path and type together;
			// two rows with the same pair cannot both be put in one TabularDataSupport.
			Set<String> types = rowType.keySet();

			result = new TabularType(JAR_INFO_LIST, // name
					JAR_INFO_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		jarInfoListType = result;

		return result;
	}

}
