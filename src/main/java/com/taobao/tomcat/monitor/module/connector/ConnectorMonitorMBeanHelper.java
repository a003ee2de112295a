/*
 * Builds the JMX open types that the connector monitor reports through. For each row kind (global
 * request processor, thread info, global stats, per-request stats, slow connection) there is a
 * composite row type, a table type over it, and a factory that turns an item map into one row.
 * These fixed types are built lazily on first request and kept in static fields. Each table getter
 * obtains its row type from the matching composite getter, so both share one definition. The
 * connector-result types differ: they wrap a caller-given table type beside a connector name and
 * are rebuilt on every call rather than cached.
 */
package com.taobao.tomcat.monitor.module.connector;

import static com.taobao.tomcat.monitor.module.connector.ConnectorMonitorMBean.*;

import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ConnectorMonitorMBeanHelper {

	/**
	 * Lazily filled caches, one row type and one table type per row kind; once set they are never
	 * cleared, and no lock guards the first fill, so concurrent first calls may each build an
	 * equal instance before one assignment wins.
	 */
	private static CompositeType connectorGlobalRequestProcessorCompositeType;
	private static TabularType connectorGlobalRequestProcessorListType;

	private static CompositeType connectorThreadInfoCompositeType;
	private static TabularType connectorThreadInfoListType;

	private static CompositeType connectorGlobalStatsCompositeType;
	private static TabularType connectorGlobalStatsListType;

	private static CompositeType slowConnectionCompositeType;
	private static TabularType slowConnectionListType;

	private static CompositeType connectorStatsCompositeType;
	private static TabularType connectorStatsListType;

	public static TabularType getConnectorGlobalRequestProcessorListType() {
		if (connectorGlobalRequestProcessorListType != null) {
			return connectorGlobalRequestProcessorListType;
		}

		TabularType result = null;
		CompositeType rowType = getConnectorGlobalRequestProcessorCompositeType();

		try {
			// Every item of the row is an index name, so a row is identified by all eight values
			// together and TabularDataSupport refuses a second row equal in every item.
			result = new TabularType(CONNECTOR_GLOBAL_REQUEST_PROCESSOR_LIST, // name
					CONNECTOR_GLOBAL_REQUEST_PROCESSOR_LIST, // description
					rowType, // rowType
					rowType.keySet().toArray(new String[0])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorGlobalRequestProcessorListType = result;

		return result;
	}

	public static CompositeType getConnectorGlobalRequestProcessorCompositeType() {
		if (connectorGlobalRequestProcessorCompositeType != null) {
			return connectorGlobalRequestProcessorCompositeType;
		}

		CompositeType result = null;

		try {
			// itemNames and itemTypes are parallel arrays: the type at each position applies to
			// the name at the same position, so an item must be added to both at the same index;
			// differing lengths make the CompositeType constructor throw IllegalArgumentException,
			// which is not caught here.
			String[] itemNames = { CONNECTOR, BYTES_SEND, BYTES_RECEIVE,
					PROCESS_TIME, ERROR_COUNT, MAX_START_TIME, MAX_TIME,
					REQUEST_COUNT };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.STRING, SimpleType.LONG,
					SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER,
					SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER };

			result = new CompositeType(CONNECTOR_GLOBAL_REQUEST_PROCESSOR, // rowType
																			// name
					CONNECTOR_GLOBAL_REQUEST_PROCESSOR, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorGlobalRequestProcessorCompositeType = result;
		return result;
	}

	/**
	 * The map must have exactly the eight item keys with matching boxed types, for instance an
	 * Integer for error_count and a Long for bytes_send; any mismatch becomes OpenDataException
	 * and is rethrown unchecked.
	 */
	public static CompositeData getConnectorGlobalRequestProcessor(
			Map<String, Object> items) {
		try {
			return new CompositeDataSupport(
					getConnectorGlobalRequestProcessorCompositeType(), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	/**
	 * Example map: thread_count 200, thread_busy 5, min_pool_size 10, max_pool_size 200, all as
	 * Integer; passing 5L for thread_busy fails the type check and surfaces as RuntimeException.
	 */
	public static CompositeData getConnectorThreadInfo(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getConnectorThreadInfoCompositeType(),
					items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	public static CompositeType getConnectorThreadInfoCompositeType() {
		if (connectorThreadInfoCompositeType != null) {
			return connectorThreadInfoCompositeType;
		}

		CompositeType result = null;

		try {
			String[] itemNames = { THREAD_COUNT, THREAD_BUSY, MIN_POOL_SIZE,
					MAX_POOL_SIZE };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.INTEGER, SimpleType.INTEGER,
					SimpleType.INTEGER, SimpleType.INTEGER };

			result = new CompositeType(CONNECTOR_THREAD_INFO, // rowType
																// name
					CONNECTOR_THREAD_INFO, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorThreadInfoCompositeType = result;
		return result;
	}

	public static TabularType getConnectorThreadInfoListType() {
		if (connectorThreadInfoListType != null) {
			return connectorThreadInfoListType;
		}
		TabularType result = null;
		CompositeType rowType = getConnectorThreadInfoCompositeType();

		try {
			// Index names are all four counts, so two rows with identical counts clash when put in
			// the same table.
			Set<String> types = rowType.keySet();

			result = new TabularType(CONNECTOR_THREAD_INFO_LIST, // name
					CONNECTOR_THREAD_INFO_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorThreadInfoListType = result;

		return result;
	}

	public static CompositeType getConnectorGlobalStatsCompositeType() {
		if (connectorGlobalStatsCompositeType != null) {
			return connectorGlobalStatsCompositeType;
		}

		CompositeType result = null;

		try {
			// REQUEST_COUNT_PER_SECOND is INTEGER while the byte rates are LONG, so callers must
			// box each value to match.
			String[] itemNames = { TIME, REQUEST_COUNT,
					REQUEST_COUNT_PER_SECOND, AVG_TIME, MAX_TIME, BYTES_SEND,
					BYTES_SEND_PER_SECOND, BYTES_RECEIVE,
					BYTES_RECEIVE_PER_SECOND, ERROR_COUNT, MAX_START_TIME };
			String[] itemDescriptions = itemNames;
			// request_count and error_count are INTEGER, while time, avg_time, the max times and
			// the byte totals are LONG, so an Integer must be supplied for those two even where
			// neighbouring items take Long.
			OpenType<?>[] itemTypes = { SimpleType.LONG, SimpleType.INTEGER,
					SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG,
					SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
					SimpleType.LONG, SimpleType.INTEGER, SimpleType.LONG };

			result = new CompositeType(CONNECTOR_GLOBAL_STATS, // rowType
																// name
					CONNECTOR_GLOBAL_STATS, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorGlobalStatsCompositeType = result;
		return result;
	}

	/**
	 * Rows are built against the cached global stats type, so the map needs all eleven keys with
	 * the types listed above, for example time as 1000L and request_count as 50.
	 */
	public static CompositeData getConnectorGlobalStats(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getConnectorGlobalStatsCompositeType(),
					items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	public static TabularType getConnectorGlobalStatsListType() {
		if (connectorGlobalStatsListType != null) {
			return connectorGlobalStatsListType;
		}
		TabularType result = null;
		CompositeType rowType = getConnectorGlobalStatsCompositeType();

		try {
			// With all eleven items as index names, two samples collide only if every value, time
			// included, is equal.
			Set<String> types = rowType.keySet();

			result = new TabularType(CONNECTOR_GLOBAL_STATS_LIST, // name
					CONNECTOR_GLOBAL_STATS_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorGlobalStatsListType = result;

		return result;
	}

	public static CompositeType getConnectorStatsCompositeType() {
		if (connectorStatsCompositeType != null) {
			return connectorStatsCompositeType;
		}

		CompositeType result = null;

		try {
			// Nine items; process_time, request_process_time and thread_id are LONG, and the other
			// six are String.
			String[] itemNames = { OBJECT_NAME_PROP, REMOTE_ADDR, URL,
					QUERY_STRING, METHOD, PROCESS_TIME, REQUEST_PROCESS_TIME,
					THREAD_ID, STAGE };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.STRING, SimpleType.STRING,
					SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
					SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
					SimpleType.STRING };

			result = new CompositeType(CONNECTOR_STATS, // rowType name
					CONNECTOR_STATS, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorStatsCompositeType = result;
		return result;
	}

	public static TabularType getConnectorStatsListType() {
		if (connectorStatsListType != null) {
			return connectorStatsListType;
		}
		TabularType result = null;
		CompositeType rowType = getConnectorStatsCompositeType();

		try {
			// All nine items index the table, so an identical request row cannot be put twice.
			Set<String> types = rowType.keySet();

			result = new TabularType(CONNECTOR_STATS_LIST, // name
					CONNECTOR_STATS_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		connectorStatsListType = result;

		return result;
	}

	/**
	 * CompositeDataSupport accepts a null value, such as an absent query string, but every key
	 * must still be present in the map.
	 */
	public static CompositeData getConnectorStats(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getConnectorStatsCompositeType(),
					items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	public static CompositeType getSlowConnectionCompositeType() {
		if (slowConnectionCompositeType != null) {
			return slowConnectionCompositeType;
		}

		CompositeType result = null;

		try {
			// A slow connection row carries its object name property, start time, url, max time
			// and connector; start_time and max_time are LONG.
			String[] itemNames = { OBJECT_NAME_PROP, START_TIME, URL, MAX_TIME,
					CONNECTOR };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.STRING, SimpleType.LONG,
					SimpleType.STRING, SimpleType.LONG, SimpleType.STRING };

			result = new CompositeType(SLOW_CONNECTION, // rowType name
					SLOW_CONNECTION, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		slowConnectionCompositeType = result;
		return result;
	}

	public static TabularType getSlowConnectionListType() {
		if (slowConnectionListType != null) {
			return slowConnectionListType;
		}
		TabularType result = null;
		CompositeType rowType = getSlowConnectionCompositeType();

		try {
			// Rows are indexed by all five items, so the same connection recorded twice with the
			// same values cannot share one table.
			Set<String> types = rowType.keySet();

			result = new TabularType(SLOW_CONNECTION_LIST, // name
					SLOW_CONNECTION_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		slowConnectionListType = result;

		return result;
	}

	/**
	 * Items must match the slow connection type; a mismatch is rethrown as RuntimeException.
	 */
	public static CompositeData getSlowConnection(Map<String, Object> items) {
		try {
			return new CompositeDataSupport(getSlowConnectionCompositeType(),
					items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	/**
	 * Not cached: a new composite type is built on each call around the given listType, which
	 * becomes the type of the valueList item; a null listType makes the constructor throw
	 * IllegalArgumentException.
	 */
	public static CompositeType getConnectorResultCompositeType(TabularType listType) {
		CompositeType result = null;

		try {
			String[] itemNames = { CONNECTOR_NAME, CONNECTOR_VALUE_LIST };
			String[] itemDescriptions = itemNames;
			OpenType<?>[] itemTypes = { SimpleType.STRING, listType };

			result = new CompositeType(CONNECTOR_RESULT, // rowType name
					CONNECTOR_RESULT, // rowType description
					itemNames, // item names
					itemDescriptions, // item descrs
					itemTypes); // item types
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
		return result;
	}

	/**
	 * valueList must be a TabularData whose type equals listType, for instance one built with
	 * getConnectorStatsListType, and connectorName a String; the row type is rebuilt on each call,
	 * but rebuilt types with the same names and item types compare equal, so rows made by separate
	 * calls still fit one result table.
	 */
	public static CompositeData getConnectorResult(Map<String, Object> items,
			TabularType listType) {
		try {
			return new CompositeDataSupport(getConnectorResultCompositeType(listType), items);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}
	}

	/**
	 * Builds a table of per-connector results whose rows pair a name with a nested table of
	 * listType; pass the same listType used for getConnectorResult so the row types are equal.
	 */
	public static TabularType getConnectorResultListType(TabularType listType) {
		TabularType result = null;
		CompositeType rowType = getConnectorResultCompositeType(listType);

		try {
			// Both items, including the nested table, become index names.
			Set<String> types = rowType.keySet();

			result = new TabularType(CONNECTOR_RESULT_LIST, // name
					CONNECTOR_RESULT_LIST, // description
					rowType, // rowType
					types.toArray(new String[types.size()])); // indexNames

		} catch (OpenDataException ex) {
			throw new RuntimeException(ex); // Should be unreachable
		}

		return result;
	}

}
