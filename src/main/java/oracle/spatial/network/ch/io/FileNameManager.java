package oracle.spatial.network.ch.io;

import java.io.File;

/**
 * A <code>FileNameManager</code> helps build file names from given file
 * prefix, path, and number index for binary data and properties files.
 *
 */
public class FileNameManager {
	
	/**
	 * The default properties file extension.
	 */
	public static final String DEFAULT_PROPERTIES_FILE_EXTENSION = ".properties";
	
	/**
	 * The default binary file extension.
	 */
	public static final String DEFAULT_BINARY_FILE_EXTENSION = ".bin";
	
	/**
	 * The default data source node file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_NODE_FILE = "ds_node";
	
	/**
	 * The default data source link file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_LINK_FILE = "ds_link";
	
	/**
	 * The default data source node geometry file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_NODE_GEOMETRY_FILE = "ds_node_geometry";
	
	/**
	 * The default data source link geometry file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_LINK_GEOMETRY_FILE = "ds_link_geometry";
	
	/**
	 * The default data source node cost file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_NODE_COST_FILE = "ds_node_cost";
	
	/**
	 * The default data source link cost file prefix.
	 */
	public static final String DEFAULT_DATA_SOURCE_LINK_COST_FILE = "ds_link_cost";
	
	/**
	 * The default data source file prefix for node Boolean user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_BOOLEAN_NODE_USER_DATA_FILE = "ds_boolean_node_user_data";
	
	/**
	 * The default data source file prefix for link Boolean user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_BOOLEAN_LINK_USER_DATA_FILE = "ds_boolean_link_user_data";
	
	/**
	 * The default data source file prefix for node byte user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_BYTE_NODE_USER_DATA_FILE = "ds_byte_node_user_data";
	
	/**
	 * The default data source file prefix for link byte user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_BYTE_LINK_USER_DATA_FILE = "ds_byte_link_user_data";
	
	/**
	 * The default data source file prefix for node float user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_FLOAT_NODE_USER_DATA_FILE = "ds_float_node_user_data";
	
	/**
	 * The default data source file prefix for link float user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_FLOAT_LINK_USER_DATA_FILE = "ds_float_link_user_data";
	
	/**
	 * The default data source file prefix for node int user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_INT_NODE_USER_DATA_FILE = "ds_int_node_user_data";
	
	/**
	 * The default data source file prefix for link int user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_INT_LINK_USER_DATA_FILE = "ds_int_link_user_data";
	
	/**
	 * The default data source file prefix for node short user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_SHORT_NODE_USER_DATA_FILE = "ds_short_node_user_data";
	
	/**
	 * The default data source file prefix for link short user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_SHORT_LINK_USER_DATA_FILE = "ds_short_link_user_data";
	
	/**
	 * The default data source file prefix for node String user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_STRING_NODE_USER_DATA_FILE = "ds_string_node_user_data";
	
	/**
	 * The default data source file prefix for link String user data file.
	 */
	public static final String DEFAULT_DATA_SOURCE_STRING_LINK_USER_DATA_FILE = "ds_string_link_user_data";
	
	/**
	 * The default network info properties file prefix.
	 */
	public static final String DEFAULT_NETWORK_INFO_FILE = "network_info";
	
	/**
	 * The default network file prefix.
	 */
	public static final String DEFAULT_NETWORK_FILE = "network";
	
	/**
	 * The default network structure file prefix.
	 */
	public static final String DEFAULT_NETWORK_STRUCTURE_FILE = "network_structure";
	
	/**
	 * The default dual network file prefix.
	 */
	public static final String DEFAULT_DUAL_NETWORK_FILE = "dual_network";
	
	/**
	 * The default contraction hierarchy file prefix.
	 */
	public static final String DEFAULT_CONTRACTION_HIERARCHY_FILE = "contraction_hierarchy";
	
	/**
	 * The default partitioned contraction hierarchy file prefix.
	 */
	public static final String DEFAULT_PARTITIONED_CONTRACTION_HIERARCHY_FILE = "partitioned_contraction_hierarchy";
	
	/**
	 * The default core contraction hierarchy file prefix.
	 */
	public static final String DEFAULT_CORE_CONTRACTION_HIERARCHY_FILE = "core_contraction_hierarchy";
	
    /**
     * The default core node ID map file prefix.
     */
    public static final String DEFAULT_CORE_NODE_ID_MAP_FILE = "core_node_id_map";		
    
    /**
     * The default core link ID map file prefix.
     */
    public static final String DEFAULT_CORE_LINK_ID_MAP_FILE = "core_link_id_map";		
    
    /**
     * The default node ID map file prefix.
     */
    public static final String DEFAULT_NODE_ID_MAP_FILE = "node_id_map";

    /**
     * The default link ID map file prefix.
     */
    public static final String DEFAULT_LINK_ID_MAP_FILE = "link_id_map";
	
	/**
	 * The default node cost file prefix.
	 */
	public static final String DEFAULT_NODE_COST_FILE = "node_cost";
	
	/**
	 * The default link cost file prefix.
	 */
	public static final String DEFAULT_LINK_COST_FILE = "link_cost";
	
	/**
	 * The default node geometry file prefix.
	 */
	public static final String DEFAULT_NODE_GEOMETRY_FILE = "node_geometry";
	
	/**
	 * The default link geometry file prefix.
	 */
	public static final String DEFAULT_LINK_GEOMETRY_FILE = "link_geometry";
	
	/**
	 * The default max reach sparsification helper file prefix. 
	 */
	public static final String DEFAULT_MAX_REACH_FILE = "max_reach";
	
	/**
	 * The default lands-end sparsification helper file prefix. 
	 */
	public static final String DEFAULT_LANDS_END_FILE = "lands_end";
	
	/**
	 * The default node file prefix for internal sample node ids.
	 */
	public static final String DEFAULT_SAMPLE_NODE_FILE = "sample_node";
	
	/**
	 * The default node component file prefix for connected components.
	 */
	public static final String DEFAULT_CONNECTED_COMPONENT_FILE = "connected_component";
	
	/**
	 * The default node CH level file prefix.
	 */
	public static final String DEFAULT_NODE_LEVEL_FILE = "node_level";
	
	/**
	 * The default CH level table name prefix.
	 */
	public static final String DEFAULT_NODE_CH_LEVEL_TABLE_NAME = "NODE_CH_LEVEL";
	
	/**
	 * The default Boolean node user data file prefix.
	 */
	public static final String DEFAULT_BOOLEAN_NODE_USER_DATA_FILE = "boolean_node_user_data";
	
	/**
	 * The default Boolean link user data file prefix.
	 */
	public static final String DEFAULT_BOOLEAN_LINK_USER_DATA_FILE = "boolean_link_user_data";

	/**
	 * The default byte node user data file prefix.
	 */
	public static final String DEFAULT_BYTE_NODE_USER_DATA_FILE = "byte_node_user_data";
	
	/**
	 * The default byte link user data file prefix.
	 */
	public static final String DEFAULT_BYTE_LINK_USER_DATA_FILE = "byte_link_user_data";
	
	/**
	 * The default float node user data file prefix.
	 */
	public static final String DEFAULT_FLOAT_NODE_USER_DATA_FILE = "float_node_user_data";
	
	/**
	 * The default float link user data file prefix.
	 */
	public static final String DEFAULT_FLOAT_LINK_USER_DATA_FILE = "float_link_user_data";
	
	/**
	 * The default int node user data file prefix.
	 */
	public static final String DEFAULT_INT_NODE_USER_DATA_FILE = "int_node_user_data";
	
	/**
	 * The default int link user data file prefix.
	 */
	public static final String DEFAULT_INT_LINK_USER_DATA_FILE = "int_link_user_data";
	
	/**
	 * The default short node user data file prefix.
	 */
	public static final String DEFAULT_SHORT_NODE_USER_DATA_FILE = "short_node_user_data";
	
	/**
	 * The default short link user data file prefix.
	 */
	public static final String DEFAULT_SHORT_LINK_USER_DATA_FILE = "short_link_user_data";
	
	/**
	 * The default String node user data file prefix.
	 */
	public static final String DEFAULT_STRING_NODE_USER_DATA_FILE = "string_node_user_data";
	
	/**
	 * The default String link user data file prefix.
	 */
	public static final String DEFAULT_STRING_LINK_USER_DATA_FILE = "string_link_user_data";
    
	/**
	 * Gets the file prefix with the path.
	 * 
	 * @param path path
	 * @param fileName file name
	 * @return file prefix with the path
	 */
	public static String getFilePrefixWithPath(String path, String fileName) {
		// A null path is treated as empty, so the result is fileName alone and resolves against
		// the working directory.
		if(path == null) {
			path = "";
		}
		
		// Surrounding whitespace is removed from path only; fileName is appended unchanged.
		path = path.trim();
		
		// get the file separator
		String fileSep = System.getProperty("file.separator");
		
		// A separator is added only to a non-empty path that does not already end with the
		// platform separator. With "/" as separator, "data" and "data/" both give "data/net_" for
		// fileName "net_". Only the platform separator counts, so a path ending in the other kind
		// of slash still gets one appended.
		if((path.length() > 0) && !path.endsWith(fileSep)) {
			path = path + fileSep;
		}
		
		// A null fileName is appended as the text "null" by string concatenation.
		return path + fileName;
	}
	
	/**
	 * Gets multiple file names.
	 *	 
	 * @param path
	 * @param prefix
	 * @param extension
	 * @param index
	 * @param count
	 * @return array of formatted file names
	 */
	public static String[] getFileNameSeries(String path, String prefix, String extension, int index, int count) {
		// count sizes the array directly. 0 gives an empty array, and a negative count throws
		// NegativeArraySizeException.
		String[] fileNames = new String[count];
		for(int i = 0; i < count; ++i) {
			// path is joined without a separator, so callers pass a value that already ends in
			// one, as getFilePrefixWithPath produces. Index 3, count 2, prefix "p" and ".bin" give
			// p_3.bin and p_4.bin. Index 0 gives p_0.bin, not an unnumbered name.
			fileNames[i] = path + prefix + "_" + (index + i) + extension;
		}
		return fileNames;
	}
	
	/**
	 * Gets the file names for a combined primary and secondary data, e.g., combined 
	 * contraction hierarchy, node cost data, link cost data.
	 * The first file name has no index number; the others are numbered from 1.
	 * 
	 * @param path
	 * @param prefix
	 * @param extension
	 * @param count
	 * @return array of formatted file names
	 */
	public static String[] getCombinedPrimarySecondaryFileNameSeries(
			String path, String prefix, String extension, int count) {
		// The array is sized before the check, so a negative count throws
		// NegativeArraySizeException. The check only handles zero, which returns the empty array.
		String[] fileNames = new String[count];
		if (count > 0) {
			//the primary and first secondary
			fileNames[0] = path + prefix + extension;
			// Secondary names are numbered by array position starting at 1, so count 3 gives
			// p.bin, p_1.bin, p_2.bin.
			for(int i = 1 ; i < count; ++i) {
				fileNames[i] = path + prefix + "_" + i + extension;
			}
		}
		return fileNames;
	}
	
	/* FILE NAME PREFIX+NUMBER FORMAT */
	
	/**
	 * Gets the file name for link cost binary file.
	 * The file name is built with given path, prefix, "link_cost", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultLinkCostFileName(String path, String prefix) {
		// The prefix goes directly before the type tag with nothing in between, so prefix "west_"
		// and path "d" give d/west_link_cost.bin on a "/" platform.
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_LINK_COST_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for node cost binary file.
	 * The file name is built with given path, prefix, "node_cost", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNodeCostFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_NODE_COST_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}	

	/**
	 * Gets the file name for contraction hierarchy binary file.
	 * The file name is built with given path, prefix, "contraction_hierarchy", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultContractionHierarchyFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_CONTRACTION_HIERARCHY_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a given partitioned contraction hierarchy binary file.
	 * The file name is built with given path, prefix, "partitioned_contraction_hierarchy", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultPartitionedContractionHierarchyFileName(String path, String prefix, int index) {
		// Index 0 yields the same name as the two-argument overload below; positive indexes add
		// "_" and the number.
		return getFileNameWithIndex(path, prefix, DEFAULT_PARTITIONED_CONTRACTION_HIERARCHY_FILE, index);
	}
	
	/**
	 * Gets the file name for partitioned contraction hierarchy binary file.
	 * The file name is built with given path, prefix, "partitioned_contraction_hierarchy", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultPartitionedContractionHierarchyFileName(String path, String prefix) {
		// The same name that getFileNameWithIndex builds for index 0.
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_PARTITIONED_CONTRACTION_HIERARCHY_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a network binary file.
	 * The file name is built with given path, prefix, "network", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNetworkFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_NETWORK_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a network structure binary file.
	 * The file name is built with given path, prefix, "network_structure", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNetworkStructureFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_NETWORK_STRUCTURE_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a network connected component binary file.
	 * The file name is built with given path, prefix, "connected_component", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultConnectedComponentFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_CONNECTED_COMPONENT_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a given max reach sparsification helper data.
	 * The file name is built with given path, prefix, "max_reach", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultMaxReachFileName(String path, String prefix, int index) {
		return getFileNameWithIndex(path, prefix, DEFAULT_MAX_REACH_FILE, index);
	}
	
	/**
	 * Gets the file names for max reach sparsification helper data.
	 * The file names have format given path, prefix, "max_reach" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultMaxReachFileNames(String path, String prefix, int index, int count) {
		// From here on prefix already holds the path and separator. It is passed as the path
		// argument of the series builders, and the type tag is passed as their prefix.
		prefix = getFilePrefixWithPath(path, prefix);
		// Index 0 selects the combined layout: the first name carries no number and the rest start
		// at _1. Any other index numbers every name starting from index. Index 0, count 3 gives
		// max_reach.bin, max_reach_1.bin, max_reach_2.bin. Index 2, count 2 gives max_reach_2.bin
		// and max_reach_3.bin.
		if (index == 0) {
			return getCombinedPrimarySecondaryFileNameSeries(prefix, DEFAULT_MAX_REACH_FILE, DEFAULT_BINARY_FILE_EXTENSION, count);	
		}
		return getFileNameSeries(prefix, DEFAULT_MAX_REACH_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file name for a lands-end sparsification helper binary data.
	 * The file name is built with given path, prefix, "lands_end", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultLandsEndFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_LANDS_END_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a network info properties file.
	 * The file name is built with given path, prefix, "network_info", and extension .properties.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNetworkInfoFileName(String path, String prefix) {
		// This is the only single-file name built with the properties extension; all the others
		// use the binary extension.
		prefix = getFilePrefixWithPath(path, prefix);
		
		return prefix + DEFAULT_NETWORK_INFO_FILE + DEFAULT_PROPERTIES_FILE_EXTENSION;
	}	
	
	/**
	 * Gets the file name for a node ID map binary file.
	 * The file name is built with given path, prefix, "node_id_map", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNodeIdMapFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_NODE_ID_MAP_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}

	/**
	 * Gets the file name for a link ID map binary file.
	 * The file name is built with given path, prefix, "link_id_map", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultLinkIdMapFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_LINK_ID_MAP_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}
	
	/**
	 * Gets the file name for a core node ID map binary file.
	 * The file name is built with given path, prefix, "core_node_id_map", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultCoreNodeIdMapFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_CORE_NODE_ID_MAP_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}

	/**
	 * Gets the file name for a core link ID map binary file.
	 * The file name is built with given path, prefix, "core_link_id_map", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultCoreLinkIdMapFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_CORE_LINK_ID_MAP_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}

	/**
	 * Gets the file name for a node geometry binary file.
	 * The file name is built with given path, prefix, "node_geometry", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultNodeGeometryFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_NODE_GEOMETRY_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}		

	/**
	 * Gets the file name for a link geometry binary file.
	 * The file name is built with given path, prefix, "link_geometry", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */
	public static String getDefaultLinkGeometryFileName(String path, String prefix) {
		prefix = getFilePrefixWithPath(path, prefix);
		return prefix + DEFAULT_LINK_GEOMETRY_FILE + DEFAULT_BINARY_FILE_EXTENSION;
	}		
	
    /**
	 * Gets the file name for a contraction hierarchy binary file.
	 * The file name is built with given path, prefix, "contraction_hierarchy", and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the index number
	 * @return the formatted file names
	 */
    public static String getDefaultContractionHierarchyFileName(String path, String prefix,  int index) {
		// Index 0 gives contraction_hierarchy.bin, the same file as the two-argument overload and
		// the first entry of the combined series.
		return getFileNameWithIndex(path,prefix,DEFAULT_CONTRACTION_HIERARCHY_FILE,index);
    }
    	
	/**
	 * Gets the file names for contraction hierarchy binary files.
	 * The file names have format given path, prefix, "contraction_hierarchy" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultContractionHierarchyFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		// Same branch rule as the max reach names: index 0 starts with the unnumbered
		// contraction_hierarchy.bin, any other index starts at contraction_hierarchy_index.bin.
		if (index == 0) {
			return getCombinedPrimarySecondaryFileNameSeries(prefix, DEFAULT_CONTRACTION_HIERARCHY_FILE, DEFAULT_BINARY_FILE_EXTENSION, count);
		}
		return getFileNameSeries(prefix, DEFAULT_CONTRACTION_HIERARCHY_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for node cost binary files.
	 * The file names have format given path, prefix, "node_cost" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultNodeCostFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		// Index 0 starts with the unnumbered node_cost.bin followed by node_cost_1.bin onward.
		// Other indexes number every name from index.
		if (index == 0) {
			return getCombinedPrimarySecondaryFileNameSeries(prefix, DEFAULT_NODE_COST_FILE, DEFAULT_BINARY_FILE_EXTENSION, count);
		}
		return getFileNameSeries(prefix, DEFAULT_NODE_COST_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for link cost binary files.
	 * The file names have format given path, prefix, "link_cost" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultLinkCostFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		// Index 0 starts with the unnumbered link_cost.bin followed by link_cost_1.bin onward.
		// Other indexes number every name from index.
		if (index == 0) {
			return getCombinedPrimarySecondaryFileNameSeries(prefix, DEFAULT_LINK_COST_FILE, DEFAULT_BINARY_FILE_EXTENSION, count);
		}
		return getFileNameSeries(prefix, DEFAULT_LINK_COST_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for Boolean node user data binary files.
	 * The file names have format given path, prefix, "boolean_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultBooleanNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		// User data names have no combined layout. Every name carries a number, so index 0 starts
		// at boolean_node_user_data_0.bin rather than at an unnumbered file.
		return getFileNameSeries(prefix, DEFAULT_BOOLEAN_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for Boolean link user data binary files.
	 * The file names have format given path, prefix, "boolean_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultBooleanLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_BOOLEAN_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	/**
	 * Gets the file names for byte node user data binary files.
	 * The file names have format given path, prefix, "byte_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultByteNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_BYTE_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for byte link user data binary files.
	 * The file names have format given path, prefix, "byte_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultByteLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_BYTE_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for float node user data binary files.
	 * The file names have format given path, prefix, "float_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultFloatNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_FLOAT_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for float link user data binary files.
	 * The file names have format given path, prefix, "float_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultFloatLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_FLOAT_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for int node user data binary files.
	 * The file names have format given path, prefix, "int_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultIntNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_INT_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for int link user data binary files.
	 * The file names have format given path, prefix, "int_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultIntLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_INT_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for short node user data binary files.
	 * The file names have format given path, prefix, "short_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultShortNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_SHORT_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for short link user data binary files.
	 * The file names have format given path, prefix, "short_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultShortLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_SHORT_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for String node user data binary files.
	 * The file names have format given path, prefix, "string_node_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultStringNodeUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_STRING_NODE_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	
	/**
	 * Gets the file names for String link user data binary files.
	 * The file names have format given path, prefix, "string_link_user_data" and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the starting index number
	 * @param count the number of files
	 * @return the formatted file names
	 */	
	public static String[] getDefaultStringLinkUserDataFileNames(String path, String prefix,  int index, int count) {
		prefix = getFilePrefixWithPath(path, prefix);
		return getFileNameSeries(prefix, DEFAULT_STRING_LINK_USER_DATA_FILE, DEFAULT_BINARY_FILE_EXTENSION, index, count);
	}
	/**
	 * Gets the file names for contraction hieararchy binary files.
	 * The file names have format given path, prefix, "contraction_hierarchy"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultContractionHierarchyFileNames(String path, String prefix) {
		// The count comes from listing path with the bare prefix plus tag. Names are then built
		// from 0 in the combined layout, covering the unnumbered file and _1 up to the highest
		// number found. With no matching file the result is an empty array.
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_CONTRACTION_HIERARCHY_FILE);
		return getDefaultContractionHierarchyFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for node cost binary files.
	 * The file names have format given path, prefix, "node_cost"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultNodeCostFileNames(String path, String prefix) {
		// As for the hierarchy: the count is read from the directory, and names run from the
		// unnumbered node_cost.bin upward.
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_NODE_COST_FILE);
		return getDefaultNodeCostFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for link cost binary files.
	 * The file names have format given path, prefix, "link_cost"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultLinkCostFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_LINK_COST_FILE);
		return getDefaultLinkCostFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for Boolean node user data binary files.
	 * The file names have format given path, prefix, "boolean_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultBooleanNodeUserDataFileNames(String path, String prefix) {
		// Numbers found on disk count from 0 and the user data series also starts at _0. A
		// directory holding _0 to _3 therefore yields the four names _0 to _3.
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_BOOLEAN_NODE_USER_DATA_FILE);
		return getDefaultBooleanNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for Boolean link user data binary files.
	 * The file names have format given path, prefix, "boolean_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultBooleanLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_BOOLEAN_LINK_USER_DATA_FILE);
		return getDefaultBooleanLinkUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for Byte node user data binary files.
	 * The file names have format given path, prefix, "byte_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultByteNodeUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_BYTE_NODE_USER_DATA_FILE);
		return getDefaultByteNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for byte link user data binary files.
	 * The file names have format given path, prefix, "byte_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultByteLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_BYTE_LINK_USER_DATA_FILE);
		return getDefaultByteLinkUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for float node user data binary files.
	 * The file names have format given path, prefix, "float_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultFloatNodeUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_FLOAT_NODE_USER_DATA_FILE);
		return getDefaultFloatNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for float link user data binary files.
	 * The file names have format given path, prefix, "float_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultFloatLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_FLOAT_LINK_USER_DATA_FILE);
		return getDefaultFloatLinkUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for int node user data binary files.
	 * The file names have format given path, prefix, "int_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultIntNodeUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_INT_NODE_USER_DATA_FILE);
		return getDefaultIntNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for int link user data binary files.
	 * The file names have format given path, prefix, "int_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultIntLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_INT_LINK_USER_DATA_FILE);
		return getDefaultIntLinkUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for short node user data binary files.
	 * The file names have format given path, prefix, "short_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultShortNodeUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_SHORT_NODE_USER_DATA_FILE);
		return getDefaultShortNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for short link user data binary files.
	 * The file names have format given path, prefix, "short_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultShortLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_SHORT_LINK_USER_DATA_FILE);
		return getDefaultShortLinkUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for String node user data binary files.
	 * The file names have format given path, prefix, "string_node_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultStringNodeUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_STRING_NODE_USER_DATA_FILE);
		return getDefaultStringNodeUserDataFileNames(path, prefix, 0, count);
	}
	
	/**
	 * Gets the file names for String link user data binary files.
	 * The file names have format given path, prefix, "string_link_user_data"+index and extension {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return the formatted file names
	 */		
	public static String[] getDefaultStringLinkUserDataFileNames(String path, String prefix) {
		int count = getMaxFileNumberWithPrefix(path, prefix + DEFAULT_STRING_LINK_USER_DATA_FILE);
		return getDefaultStringLinkUserDataFileNames(path, prefix, 0, count);
	}
	/**
	 * Gets the file name with given prefix, prefix tag, number index, and {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 * 
	 * @param path the path
	 * @param prefix the prefix
	 * @param prefixTag the prefix tag
	 * @param index the number index
	 * @return the formatted file name
	 */
	public static String getFileNameWithIndex(String path, String prefix, String prefixTag, int index) {
		String indexStr = "";
		// Index 0 and negative indexes both give the unnumbered name, which matches the first
		// entry of the combined series. Only positive indexes add "_" and the number. Path "d",
		// prefix "x_", tag "max_reach" and index 2 give d/x_max_reach_2.bin where the separator is
		// "/".
		if(index > 0) {
			indexStr = "_" + index;
		}
		
		// prefix is reused to hold the complete file name.
		prefix = getFilePrefixWithPath(path, prefix) + prefixTag + indexStr + DEFAULT_BINARY_FILE_EXTENSION;
		
		return prefix;
	}
	
	/**
	 * Gets the formatted node cost file name with given path, prefix, index and {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the index
	 * @return the formatted file name
	 */
	private static String getDefaultNodeCostFileName(String path, String prefix, int index) {
		// Follows the combined layout: index 0 names the primary node cost file, and an index i
		// above 0 names node_cost_i.bin.
		return getFileNameWithIndex(path, prefix, DEFAULT_NODE_COST_FILE, index);
	}
	
	/**
	 * Gets the formatted link cost file name with given path, prefix, index and {@link #DEFAULT_BINARY_FILE_EXTENSION}.
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @param index the index
	 * @return the formatted file name
	 */
	private static String getDefaultLinkCostFileName(String path, String prefix, int index) {
		// Follows the combined layout: index 0 names the primary link cost file, and an index i
		// above 0 names link_cost_i.bin.
		return getFileNameWithIndex(path, prefix, DEFAULT_LINK_COST_FILE, index);
	}
	
	/**
	 * Gets one more than the highest file number for given path and prefix from all numbered files found in the path folder.<br/>
	 * e.g. return 4 if there are files with given path and names prefix.bin, prefix_1.bin, prefix_2.bin, prefix_3.bin<br/>
	 * return 1 if there is only file with given path and name prefix.bin<br/>
	 * return 0 if there is no file
	 *	 
	 * @param path the file path
	 * @param prefix the prefix
	 * @return number of the files in the folder
	 */
	public static int getMaxFileNumberWithPrefix(String path, String prefix) {
		// path is used exactly as given, without the separator handling of getFilePrefixWithPath.
		// prefix is matched against bare file names, so it must not include the path.
		File file = new File(path);
		// File.list returns null when path does not name a directory that can be listed, which
		// is treated as having no matching file.
		String[] children = file.list();
		if (children == null) {
			return 0;
		}
		int maxNumber = -1;
		
		// The prefix length lets the loop skip the prefix and its underscore when cutting out the
		// number.
		int length = prefix.length();
		int extensionLength = DEFAULT_BINARY_FILE_EXTENSION.length();
		// Every entry in the directory is examined, including names of other types. Only the
		// prefix test separates them, so the prefix plus tag must not be the start of another
		// type's name.
		for(int i = 0; i < children.length; i++) {
			// Any extension after the dot counts as the unnumbered file. The maxNumber < 0 guard
			// stops an unnumbered file seen after numbered ones from pulling the result back to 0.
			// The order of names from list() is not defined, so this guard is what makes the
			// result independent of listing order.
			if (children[i].startsWith(prefix+".") && maxNumber < 0) {
				maxNumber = 0;
			//numbered file
			} else if (children[i].startsWith(prefix+"_")) {
				// Whatever follows the prefix and underscore, minus the last four characters, is
				// parsed as the number. Numbered files are therefore assumed to end in a
				// four-character extension such as ".bin". For prefix "node_cost" and file
				// "node_cost_12.bin", stripping gives "node_cost_12", and substring(10) gives
				// "12".
				String numberStr = children[i].substring(0, children[i].length() - extensionLength);
				numberStr = numberStr.substring(length+1);
				try {
					// Names that start with the prefix and an underscore but carry no number are
					// skipped here. With prefix "network", "network_structure.bin" leaves
					// "structure" and "network_info.properties" leaves "info.proper". Both fail to
					// parse and leave maxNumber unchanged.
					int number = Integer.parseInt(numberStr);
					if (number > maxNumber) {
						maxNumber = number;
					}
				} catch(NumberFormatException e) {
					//The file don't follow naming convention.
				}
			}
		}
		
		// The result is the highest number found plus one, not the number of files present. p.bin
		// with p_5.bin gives 6, p.bin alone gives 1, and no matching file gives 0 from the
		// starting -1. Gaps in the numbering are not detected.
		return (maxNumber + 1);
	}
	
	/**
	 * Gets the count of float node user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of float node user data files
	 */
	public static int getMaxFloatNodeUserDataFileNumber(String path, String prefix) {
		// Returns the highest file number plus one, not a file count. Files numbered _0 to _2 give
		// 3, and a gap such as _0 and _4 gives 5.
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_FLOAT_NODE_USER_DATA_FILE);
	}
	
	/**
	 * Gets the count of float link user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of float link user data files
	 */
	public static int getMaxFloatLinkUserDataFileNumber(String path, String prefix) {
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_FLOAT_LINK_USER_DATA_FILE);
	}
	
	/**
	 * Gets the count of int node user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of int node user data files
	 */
	public static int getMaxIntNodeUserDataFileNumber(String path, String prefix) {
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_INT_NODE_USER_DATA_FILE);
	}
	
	/**
	 * Gets the count of int link user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of int link user data files
	 */
	public static int getMaxIntLinkUserDataFileNumber(String path, String prefix) {
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_INT_LINK_USER_DATA_FILE);
	}
	
	/**
	 * Gets the count of String node user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of String node user data files
	 */
	public static int getMaxStringNodeUserDataFileNumber(String path, String prefix) {
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_STRING_NODE_USER_DATA_FILE);
	}
	
	/**
	 * Gets the count of String link user data files.
	 *	 
	 * @param path
	 * @param prefix
	 * @return count of String link user data files
	 */
	public static int getMaxStringLinkUserDataFileNumber(String path, String prefix) {
		return getMaxFileNumberWithPrefix(path, prefix + DEFAULT_STRING_LINK_USER_DATA_FILE);
	}
}
