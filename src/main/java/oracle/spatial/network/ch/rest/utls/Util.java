/*
 * Converts network-analysis request and response models to and from JSON, and supplies GeoJSON,
 * map-view and browser-display helpers around them. Generic output walks an object's getter
 * methods by reflection. Responses with geometry are written field by field and then re-read so
 * that each geometry string becomes an embedded JSON object. Parsing reads a JSON tree and fills a
 * new instance through its setters, recursing into nested objects and arrays; JsonProperty
 * annotations on fields map JSON names to field names. The GeoJSON helpers collect every
 * "geometry" member and parse it into JGeometry, and the MBR, zoom and centre helpers derive view
 * settings from those geometries. Many failures are printed and swallowed, so callers receive
 * null, partial or empty output rather than an exception.
 */
package oracle.spatial.network.ch.rest.utls;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.spatial.dep3prt.GeoJsonParser;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeomToGeoJson;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.Path;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.analysis.TspTour;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.NumberComparisonOperator;
import oracle.spatial.network.ch.analysis.StringComparisonOperator;
import oracle.spatial.network.ch.rest.models.Metadata;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisRequest;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisResponse;
import oracle.spatial.network.ch.rest.models.NetworkConfigurationRequest;
import oracle.spatial.network.ch.rest.models.constraint.Constraint;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathResponse;
import oracle.spatial.network.ch.rest.models.tsp.TspResponse;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonResponse;
import oracle.spatial.util.jsonproc.JsonFactory;
import oracle.spatial.util.jsonproc.JsonGenerator;
import oracle.spatial.util.jsonproc.JsonMappingException;
import oracle.spatial.util.jsonproc.JsonNode;
import oracle.spatial.util.jsonproc.JsonProcessingException;
import oracle.spatial.util.jsonproc.ObjectMapper;
import oracle.spatial.util.jsonproc.annotation.JsonProperty;

/**
 * Several utility functions
 * */

@SuppressWarnings("unchecked")
public class Util {
	/**
	 * Writes pretty-printed JSON into a StringWriter through toJsonHelper and passes the whole
	 * text through DataValidator.sanitize; string leaves are also sanitized one by one in
	 * toJsonBasicTypeHelper. An IOException is printed, and whatever was written before it is
	 * still returned. A null argument writes nothing, so the result is the sanitized empty string.
	 */
	public static <T> String toJson(T t) {
		JsonFactory jf = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createGenerator(sw);
		jg.useDefaultPrettyPrinter();
		try {
			toJsonHelper(t, jg);
			// Closing flushes the generator into sw; reading sw before this could miss buffered
			// output.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String json = sw.toString();
		
		return DataValidator.sanitize(json, true);
	}
	
	/**
	 * Tries the cases in a fixed order: null writes nothing, basic types become scalars, arrays
	 * and Lists become JSON arrays, and anything else becomes an object with one member per
	 * getter. Reflection failures are caught and printed, which can leave an object or array in
	 * the output without its closing bracket.
	 */
	private static <T> void toJsonHelper(T t, JsonGenerator jg) {
		try {
			// A null array or list element writes nothing, so it is dropped rather than written as
			// JSON null. For getter values, the caller skips nulls before writing the field name,
			// so no name is left without a value.
			if (t == null)
				return;
			if (isBasicType(t.getClass())) {
				toJsonBasicTypeHelper(t, jg);
				return;
			}
			if (t.getClass().isArray()) {
				 int length = Array.getLength(t); 
				 jg.writeStartArray();
				 for (int i = 0; i < length; i++) {
					 toJsonHelper(Array.get(t, i), jg);
				 }
				 jg.writeEndArray();
				 return;
			}
			if (t instanceof List) {
				List<?> list = (List<?>)t;
				jg.writeStartArray();
				for (Object obj: list) {
					toJsonHelper(obj, jg);
				}
				jg.writeEndArray();
				return;
			}
			jg.writeStartObject();
			// getDeclaredMethods returns only methods declared on the runtime class, so getters
			// inherited from a superclass are not written. Reflection gives these methods in no
			// particular order, so member order in the output is not fixed.
			Method[] methods = t.getClass().getDeclaredMethods();
			// find all methods that have get or is prefix
			for (Method method: methods) {
				// A matched method that takes parameters makes invoke throw
				// IllegalArgumentException. That exception is caught below and stops this object's
				// output partway through.
				if (isGetter(method.getName())) {
					String fieldName = retrieveGetterFieldName(method.getName());
					method.setAccessible(true);
					Class<?> returnType = method.getReturnType();
					// firstly consider the basic type includig enum 
					// method's basic return type, boolean, Boolean, int, Integer,
					// double Double, String, and enum type
					Object obj = method.invoke(t);
					// A null getter result skips both the name and the value. The four branches
					// below all do the same thing: they write the field name and then recurse.
					if (obj != null) {
						if (isBasicType(obj.getClass())) {
							jg.writeFieldName(fieldName);
							toJsonHelper(obj, jg);
						} else if (obj.getClass().isArray()) {
								jg.writeFieldName(fieldName);
								toJsonHelper(obj, jg);
						} else if (obj instanceof List<?>) {
								jg.writeFieldName(fieldName);
								toJsonHelper(obj, jg);	
						} else {
							jg.writeFieldName(fieldName);
							toJsonHelper(obj, jg);
						}
					}
				}
			}
			jg.writeEndObject();
		} catch (IllegalAccessException | IllegalArgumentException 
				| InvocationTargetException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * These are the only types written as JSON scalars. Any other value, such as a Float, Short or
	 * Character, falls through to the object path and is written through its own declared getters.
	 */
	private static <T> boolean isBasicType(Class<T> type) {
		if (type == boolean.class)
			return true;
		if (type == Boolean.class)
			return true;
		if (type == int.class)
			return true;
		if (type == Integer.class)
			return true;
		if (type == long.class)
			return true;
		if (type == Long.class)
			return true;
		if (type == double.class)
			return true;
		if (type == Double.class)
			return true;
		if (type == String.class)
			return true;
		if (type.isEnum())
			return true;
		return false;
	}
	
	/**
	 * obj always arrives boxed, because its class comes from getClass(), so only the wrapper-class
	 * comparisons can match. Enums are written through toString(). A type outside these branches
	 * writes nothing, but callers only pass values that isBasicType accepts.
	 */
	private static void toJsonBasicTypeHelper(Object obj, JsonGenerator jg) 
			throws IOException {
		if (obj.getClass().isEnum())
			jg.writeString(obj.toString());
		else if (obj.getClass()==String.class)
			jg.writeString(DataValidator.sanitize((String)obj, true));
		else if (obj.getClass()==boolean.class || obj.getClass() == Boolean.class)
			jg.writeBoolean((Boolean)obj);
		else if (obj.getClass()==int.class || obj.getClass() == Integer.class)
			jg.writeNumber((Integer)obj);
		else if (obj.getClass()==double.class || obj.getClass() == Double.class)
			jg.writeNumber((Double)obj);	
		else if (obj.getClass()==long.class || obj.getClass() == Long.class)
			jg.writeNumber((Long)obj);	
	}
		
	// Returns the getters sorted by their field names
	private static Method[] findGettersInOrder(Method[] meths) {
		// When both getX and isX exist, both map to "x", and the one listed later by
		// getDeclaredMethods replaces the earlier one.
		Map<String, Method> fieldMethodMap = new HashMap<String, Method>();
		for (Method meth: meths) {
			if (isGetter(meth.getName())) {	
			 	String fieldName = retrieveGetterFieldName(meth.getName());
			 	fieldMethodMap.put(fieldName, meth);
			}
		}
		 return fieldMethodMap.entrySet()
				 .stream()
				 .sorted(Map.Entry.comparingByKey())
				 .map((e)->{
					 return e.getValue();
				 })
				 .collect(Collectors.toList()).toArray(new Method[0]);
	}
	
	
	// only for getters and is
	private static boolean isGetter(String methodName) {
		// A "get" prefix needs at least one more character; an "is" prefix needs at least one more
		// because of the length check above. For example, "getCost" and "isValid" match, while
		// "get" and "is" do not. Any name that starts with these letters counts, so "isolate"
		// matches as well.
		if (methodName == null || methodName.length() <= 2)
			return false;	
		char[] cCharArray = methodName.toCharArray();
		if (cCharArray.length > 3 && cCharArray[0] == 'g' 
				&& cCharArray[1] == 'e' && cCharArray[2] == 't') { 
			 return true;	
		}
		if (cCharArray.length > 2 && cCharArray[0] == 'i' 
				&& cCharArray[1] == 's') {
			return true;
		}
		return false;
	}
	
	// retrieve the field name
	public static String retrieveGetterFieldName(String methodName) {
			// Strips the "get" or "is" prefix and lowercases the next character: "getCost" gives
			// "cost", "isValid" gives "valid", and "getURL" gives "uRL". A name that matches
			// neither prefix, such as "get" itself, leaves the array null, and new String(null)
			// then throws NullPointerException.
			char[] cCharArray = methodName.toCharArray();
			char[] fieldNameCharArray = null;
			if (cCharArray.length > 3 && cCharArray[0] == 'g' 
					&& cCharArray[1] == 'e' && cCharArray[2] == 't') {
				fieldNameCharArray = new char[cCharArray.length - 3];
				for (int i = 0; i < fieldNameCharArray.length; ++i) {
					fieldNameCharArray[i] = cCharArray[i + 3];
				}
				fieldNameCharArray[0] = Character.toLowerCase(fieldNameCharArray[0]);
			} else if (cCharArray.length > 2 && cCharArray[0] == 'i' 
					&& cCharArray[1] == 's') {
				fieldNameCharArray = new char[cCharArray.length - 2];
				for (int i = 0; i < fieldNameCharArray.length; ++i) {
					fieldNameCharArray[i] = cCharArray[i + 2];
				}
				fieldNameCharArray[0] = Character.toLowerCase(fieldNameCharArray[0]);
			}
		return new String(fieldNameCharArray);
	}
	
	/**
	 * Generate the JSON-format string for the given NetworkAnalysisResponse
	 * 
	 * @param networkAnalysisResponse The networkAnalysis response object
	 * */
	// NetworkAnalysisResponse ==>json
	public static String networkAnalysisResponseToJson(NetworkAnalysisResponse networkAnalysisResponse) {
		// A null response gives null. When neither a cost-matrix nor a secondary-cost part is
		// present, the hand-written writer runs and its geometry strings are then turned into
		// objects. Otherwise the generic reflective toJson is used. If the hand-written writer
		// fails, it returns null, and the transfer step then returns null too.
		String result = null;
		if (networkAnalysisResponse == null)
			return result;
		if (networkAnalysisResponse.getCostMatrixResponse() == null
				&& networkAnalysisResponse.getSecondaryCostResponse() == null) {
			result = transferJsonResponseWithGeojsonStringToJsonObject(
				networkAnalysisResponseWithGeometryToJson(networkAnalysisResponse));
		} else {
			result = toJson(networkAnalysisResponse);
		}
		return result;
	}	

	// NetworkAnalysisResponse ==>json
	// use stringWriter and retrun the "geometry" as a string
	public static String networkAnalysisResponseWithGeometryToJson(NetworkAnalysisResponse networkAnalysisResponse) {
		// Writes a single top-level object containing at most one response kind. The kind is
		// chosen by the first matching branch, in this order: top-level error, shortest-path
		// error, shortest path, within-cost error, within-cost polygon, and finally the
		// multi-stop, alternative or TSP list. Geometry is written as a JSON string value, which
		// transferJsonResponseWithGeojsonStringToJsonObject later unwraps. Any exception,
		// including one caused by a null argument, is printed and gives null.
		try {
			JsonFactory jf = new JsonFactory();
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jf.createGenerator(sw);
			jg.useDefaultPrettyPrinter();
			jg.writeStartObject();
			// A non-empty top-level error replaces everything else, so the output is just
			// {"error": ...}.
			if (networkAnalysisResponse.getError() != null && networkAnalysisResponse.getError().length() != 0) {
				jg.writeStringField("error", DataValidator.sanitize(networkAnalysisResponse.getError(), true));
			} else if (networkAnalysisResponse.getShortestPathResponse() != null && 
				networkAnalysisResponse.getShortestPathResponse().getError() != null && 
				networkAnalysisResponse.getShortestPathResponse().getError().length() != 0) {
				jg.writeFieldName("shortestPathResponse");
				jg.writeStartObject();
				jg.writeStringField("error", DataValidator.sanitize(networkAnalysisResponse.getShortestPathResponse().getError(), true));
				jg.writeEndObject();
			} else if (networkAnalysisResponse.getShortestPathResponse() != null) {
				// "unit" is written only in this branch and in the list branch, never for
				// within-cost polygons.
				if (networkAnalysisResponse.getUnit() != null)
					jg.writeStringField("unit", DataValidator.sanitize(networkAnalysisResponse.getUnit(), true));
				ShortestPathResponse shortestPathResponse = networkAnalysisResponse.getShortestPathResponse();
				jg.writeFieldName("shortestPathResponse");
				jg.writeStartObject();
				// cost is always written for a successful path; every field below is written only
				// when its getter returns non-null.
				jg.writeNumberField("cost", shortestPathResponse.getCost());
				if (shortestPathResponse.getGeometry() != null) {
					jg.writeFieldName("geometry");
					// Writing the geometry with writeString quotes and escapes its inner quotes;
					// transferGeojsonString reverses this after the tree is re-read.
					jg.writeString(DataValidator.sanitize(shortestPathResponse.getGeometry(), true));
				}
				if (shortestPathResponse.getVerticesBefore() != null) {
					jg.writeNumberField("verticesBefore", shortestPathResponse.getVerticesBefore());
				}
				if (shortestPathResponse.getVerticesAfter() != null) {
					jg.writeNumberField("verticesAfter", shortestPathResponse.getVerticesAfter());
				}
				if (shortestPathResponse.getNodeIds() != null) {
					jg.writeFieldName("nodeIds");
					jg.writeStartArray();
					for (Long id: shortestPathResponse.getNodeIds())
						jg.writeNumber(id);
					jg.writeEndArray();
				}
				if (shortestPathResponse.getLinkIds() != null) {
					jg.writeFieldName("linkIds");
					jg.writeStartArray();
					for (Long id: shortestPathResponse.getLinkIds())
						jg.writeNumber(id);
					jg.writeEndArray();
				}
				if (shortestPathResponse.getStartIndex() != null) {
					jg.writeNumberField("startIndex", shortestPathResponse.getStartIndex());
				}
				if (shortestPathResponse.getStartPercentage() != null) {
					jg.writeNumberField("startPercentage",shortestPathResponse.getStartPercentage());
				}
				if (shortestPathResponse.getEndIndex() != null) {
					jg.writeNumberField("endIndex", shortestPathResponse.getEndIndex());
				}
				if (shortestPathResponse.getEndPercentage() != null) {
					jg.writeNumberField("endPercentage", shortestPathResponse.getEndPercentage()) ;
				}	
				jg.writeEndObject();
			} else if (networkAnalysisResponse.getWithinCostPolygonResponse() != null  && 
				networkAnalysisResponse.getWithinCostPolygonResponse().getError() != null && 
				networkAnalysisResponse.getWithinCostPolygonResponse().getError().length() != 0) {
				jg.writeFieldName("withinCostPolygonResponse");
				jg.writeStartObject();
				jg.writeStringField("error", DataValidator.sanitize(networkAnalysisResponse.getWithinCostPolygonResponse().getError(), true));
				jg.writeEndObject();
			} else if (networkAnalysisResponse.getWithinCostPolygonResponse() != null) {
				// Mirrors the shortest-path branch without cost, ids, indexes or unit, and adds
				// the centre coordinates as a number array.
				WithinCostPolygonResponse withinCostPolygonResponse = networkAnalysisResponse.getWithinCostPolygonResponse();
				jg.writeFieldName("withinCostPolygonResponse");
				jg.writeStartObject();
				if (withinCostPolygonResponse.getGeometry() != null) {
					jg.writeFieldName("geometry");
					jg.writeString(DataValidator.sanitize(withinCostPolygonResponse.getGeometry(), true));
				}
				if (withinCostPolygonResponse.getVerticesBefore() != null) {
					jg.writeNumberField("verticesBefore", withinCostPolygonResponse.getVerticesBefore());
				}
				if (withinCostPolygonResponse.getVerticesAfter() != null) {
					jg.writeNumberField("verticesAfter", withinCostPolygonResponse.getVerticesAfter());
				}
				if (withinCostPolygonResponse.getCenterPointCoordinates() != null) {
					List<Double> list = withinCostPolygonResponse.getCenterPointCoordinates();
					jg.writeFieldName("centerPointCoordinates");
					jg.writeStartArray();
					for (double coord : list)
						jg.writeNumber(coord);
					jg.writeEndArray();
				}
				jg.writeEndObject();
			} else {
				// Takes the first non-null of the multi-stop, alternative-paths and TSP responses.
				// If all three are null, the object ends up holding only "unit" or nothing.
				if (networkAnalysisResponse.getUnit() != null)
					jg.writeStringField("unit", DataValidator.sanitize(networkAnalysisResponse.getUnit(), true));
				List<ShortestPathResponse> shortestPaths = null;
				String shortestPathName = null;
				String error = null;
				if (networkAnalysisResponse.getMultiStopShortestPathResponse() != null) {
					shortestPathName = "multiStopShortestPathResponse";
					shortestPaths = networkAnalysisResponse.getMultiStopShortestPathResponse().getShortestPath();
					error = networkAnalysisResponse.getMultiStopShortestPathResponse().getError();
				} else if (networkAnalysisResponse.getAlternativePathsResponse() != null) {
					shortestPathName = "alternativePathsResponse";
					shortestPaths = networkAnalysisResponse.getAlternativePathsResponse().getShortestPath();	
					error = networkAnalysisResponse.getAlternativePathsResponse().getError();
				} else if (networkAnalysisResponse.getTspResponse() != null) {
					shortestPathName = "tspResponse";
					shortestPaths = networkAnalysisResponse.getTspResponse().getShortestPath();
					error = networkAnalysisResponse.getTspResponse().getError(); 
				}
				// A non-empty container-level error replaces the whole path list with a single
				// "error" member.
				if (shortestPathName != null && error != null && error.length() != 0) {
					jg.writeFieldName(shortestPathName);
					jg.writeStartObject();
					jg.writeStringField("error", DataValidator.sanitize(error, true));
					jg.writeEndObject();
				} else if (shortestPathName != null) {
					jg.writeFieldName(shortestPathName);
					jg.writeStartObject();
					if (shortestPaths != null) {		
						jg.writeFieldName("shortestPath");
						jg.writeStartArray();
						for (ShortestPathResponse shortestPathResponse: shortestPaths) {
							jg.writeStartObject();
							// A failed path becomes an element holding only "error". That element
							// is closed here because the else branch closes its own object at its
							// end.
							if (shortestPathResponse.getError() != null && shortestPathResponse.getError().length() != 0) {
								jg.writeStringField("error", DataValidator.sanitize(shortestPathResponse.getError(), true));
								jg.writeEndObject();
							} else {
								jg.writeNumberField("cost", shortestPathResponse.getCost());
								if (shortestPathResponse.getGeometry() != null) {
									jg.writeFieldName("geometry");
									jg.writeString(DataValidator.sanitize(shortestPathResponse.getGeometry(), true));
								}
								if (shortestPathResponse.getVerticesBefore() != null) {
									jg.writeNumberField("verticesBefore", shortestPathResponse.getVerticesBefore());
								}
								if (shortestPathResponse.getVerticesAfter() != null) {
									jg.writeNumberField("verticesAfter", shortestPathResponse.getVerticesAfter());
								}
								if (shortestPathResponse.getNodeIds() != null) {
									jg.writeFieldName("nodeIds");
									jg.writeStartArray();
									for (Long id: shortestPathResponse.getNodeIds())
										jg.writeNumber(id);
									jg.writeEndArray();
								}
								if (shortestPathResponse.getLinkIds() != null) {
									jg.writeFieldName("linkIds");
									jg.writeStartArray();
									for (Long id: shortestPathResponse.getLinkIds())
										jg.writeNumber(id);
									jg.writeEndArray();
								}
								if (shortestPathResponse.getStartIndex() != null) {
									jg.writeNumberField("startIndex", shortestPathResponse.getStartIndex());
								}
								if (shortestPathResponse.getStartPercentage() != null) {
									jg.writeNumberField("startPercentage",shortestPathResponse.getStartPercentage());
								}
								if (shortestPathResponse.getEndIndex() != null) {
									jg.writeNumberField("endIndex", shortestPathResponse.getEndIndex());
								}
								if (shortestPathResponse.getEndPercentage() != null) {
									jg.writeNumberField("endPercentage", shortestPathResponse.getEndPercentage()) ;
								}
								jg.writeEndObject();
							}
						}
						jg.writeEndArray();
					}
					// shortestPathName holds the same interned literal that was assigned in the
					// TSP branch, so the reference comparison matches exactly when that branch was
					// taken.
					if (shortestPathName == "tspResponse" && networkAnalysisResponse.getTspResponse().getOrder() != null) {
						List<Integer> order = networkAnalysisResponse.getTspResponse().getOrder();
						jg.writeFieldName("order");
						jg.writeStartArray();
						for (int i = 0; i < order.size(); ++i) {
							jg.writeNumber(order.get(i));
						}
						jg.writeEndArray();
					} 
					jg.writeEndObject();
			}
		}
		jg.writeEndObject();
		jg.close();
		return sw.toString();	
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Null input prints a message and returns null. Empty input, malformed JSON or a mapping
	 * failure inside parse also return null. The reflective binding in parseHelper does the actual
	 * work.
	 */
	public static NetworkConfigurationRequest parseConfRequest(String jsonRequest) {
		NetworkConfigurationRequest request = null;
		if (jsonRequest == null) {
			System.err.println("NULL Input Reqeust String");
			return null;
		}
		request =  parse(jsonRequest, NetworkConfigurationRequest.class);
		return request;
	}

	/**
	 * Binds through ObjectMapper.readValue instead of the setter walk in parseHelper. Null or
	 * empty input prints a message and returns null, and a mapping failure is printed and also
	 * leaves null.
	 */
	private static NetworkConfigurationRequest parseJsonConfRequest(String jsonRequest) {
		if (jsonRequest == null) {
			System.out.println("Null json string.");
			return null;	
		}
		if (jsonRequest.length() == 0) {
			System.out.println("Empty json string.");
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		NetworkConfigurationRequest request = null;
		try {
			request = mapper.readValue(jsonRequest, NetworkConfigurationRequest.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;	
	}

	/**
	 * Same contract as parseConfRequest, but for an analysis request.
	 */
	public static NetworkAnalysisRequest parseRequest(String jsonRequest) {
		NetworkAnalysisRequest request = null;
		if (jsonRequest == null) {
			System.err.println("NULL Input Reqeust String");
			return null;
		}
		request =  parse(jsonRequest, NetworkAnalysisRequest.class);
		return request;
	}

	/**
	 * Same readValue-based binding as parseJsonConfRequest, for NetworkAnalysisRequest.
	 */
	private static NetworkAnalysisRequest parseJsonRequest(String jsonRequest) {
		if (jsonRequest == null) {
			System.out.println("Null json string.");
			return null;	
		}
		if (jsonRequest.length() == 0) {
			System.out.println("Empty json string.");
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		NetworkAnalysisRequest request = null;
		try {
			request = mapper.readValue(jsonRequest, NetworkAnalysisRequest.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;	
	}

	/**
	 * Reads the tree and hands it to parseHelper; the unchecked cast relies on the caller passing
	 * the class it expects back. Only parse errors are caught here. An IllegalStateException or
	 * ClassCastException raised inside parseHelper passes through to the caller.
	 */
	private static <T> T parse(String jsonRequest, Class<?> type) {
		if (jsonRequest == null || jsonRequest.length() == 0)
			return null;
		T t = null;
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;
		try{
			root = mapper.readTree(jsonRequest);
			t = (T) parseHelper(root, type);
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * Builds an instance of type from an object node. The class needs a no-argument constructor
	 * (private is allowed), and every setter needs a field of the matching name declared in the
	 * same class. JGeometry is handled separately by feeding the node's JSON text to the GeoJSON
	 * parser. A failure inside a nested call returns null, and that null is then passed to the
	 * outer setter; for a primitive parameter this makes invoke fail, so the outer object becomes
	 * null too.
	 */
	private static <T, T2> T parseHelper(JsonNode root, Class<T> type) {
		try {
			if (type == JGeometry.class) {
				try {
					return (T) parseGeoJson(root.toString());
				} catch (Exception e){
					e.printStackTrace();
					return null;
				}
			}	
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object t = constructor.newInstance();	  
			Method[] methods = type.getDeclaredMethods();
			Map<String, Method> setterMethodMap = new HashMap<String, Method>();
			Map<String, String> jsonName2FieldMap = new HashMap<String, String>();
			for (int i = 0; i < methods.length; ++i) {
				if (isSetter(methods[i].getName())) {
					String fieldName = retrieveSetterFieldName(methods[i].getName());
					Field field = null;
					// A setter whose derived name has no field declared in this class, including a
					// field declared on a superclass, throws NoSuchFieldException, and the whole
					// object parses to null. For example, a setter named "settle" needs a field
					// called "tle".
					field = type.getDeclaredField(fieldName);
					JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
					if (jsonProperty != null) 
						jsonName2FieldMap.put(jsonProperty.value(), fieldName);
					setterMethodMap.put(fieldName, methods[i]);
				}
			}		
			// JSON keys that have no matching setter are skipped without notice.
			Iterator<String> itrs = root.fieldNames();
			while (itrs.hasNext()) {
				String key = itrs.next();
				String fieldName = key;
				if (jsonName2FieldMap.containsKey(key))
					fieldName = jsonName2FieldMap.get(fieldName);
				if (setterMethodMap.containsKey(fieldName)) {
					Method method = setterMethodMap.get(fieldName);
					method.setAccessible(true);
					Class<?>[] paramTypes = method.getParameterTypes();
					// Only the first parameter is used. With overloaded setters, the map keeps
					// whichever method getDeclaredMethods listed last, so the parameter type it
					// converts to is not fixed.
					Class<?> paramType = paramTypes[0];
					if (root.get(key).isObject()) {
						method.invoke(t, parseHelper(root.get(key), paramType));
					} else if (root.get(key).isArray()){ 		 
						// A non-null component type means the setter takes a Java array, which is
						// filled in element order.
						if (paramType.getComponentType() != null) {
							Object c = Array.newInstance(paramType.getComponentType(), root.get(key).size());
							int index = 0;
							Iterator<JsonNode> iter = root.get(key).elements();
							while (iter.hasNext()) {
								JsonNode ele = iter.next();
								if (ele.isObject())
									Array.set(c, index, parseHelper(ele, paramType.getComponentType()));
								else 
									Array.set(c, index, stringToBasic(ele.asText(), paramType.getComponentType()));
								index++;
							}
							method.invoke(t, c);
						} else {
							// A setter that takes something other than an array is treated as
							// taking a List. The element class is read from the field's generic
							// type argument, so the field must be declared with a type argument; a
							// raw field throws ClassCastException here. For example, a
							// List<Double> field with JSON [1, 2] gets the list [1.0, 2.0].
							Field field = type.getDeclaredField(fieldName);
							ParameterizedType pt = (ParameterizedType)field.getGenericType();
							Class<?> actualTypeClass = (Class<?>)pt.getActualTypeArguments()[0];
							Object c = Array.newInstance(actualTypeClass, root.get(key).size());
							int index = 0;
							Iterator<JsonNode> iter = root.get(key).elements();
							while (iter.hasNext()) {
								JsonNode ele = iter.next();
								if (ele.isObject())
									Array.set(c, index, parseHelper(ele, actualTypeClass));
								else 
									Array.set(c, index, stringToBasic(ele.asText(), actualTypeClass));
								index++;
							}
							List<Object> list = new ArrayList<Object>();
							for (int i = 0; i < index; ++i) {
								list.add(Array.get(c, i));
							}
							method.invoke(t, list);
						}
					}  else {
						// Scalars go through their text form. For example, JSON 12 for an int
						// setter becomes "12" and then 12. JSON 1.5 for an int setter throws
						// NumberFormatException, which is an IllegalArgumentException, so it is
						// caught below and the whole object becomes null.
						method.invoke(t, stringToBasic(root.get(key).asText(), paramType));
					} 
				}
			}
			return (T) t;
		} catch (NoSuchMethodException | java.lang.SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch(NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	} 
	
	/**
	 * Any name longer than three characters that starts with "set" counts as a setter; "set" alone
	 * does not.
	 */
	private static boolean isSetter(String methodName) {
		if (methodName == null || methodName.length() <= 3)
			return false;
		char[] tChars = methodName.toCharArray();
		if (tChars[0] == 's' && tChars[1] == 'e' 
				&& tChars[2] == 't')
			return true;
		return false;
	}
	
	/**
	 * Strips "set" and lowercases the next character, so "setLinkId" gives "linkId". A name
	 * exactly "set" throws ArrayIndexOutOfBoundsException at the lowercase step, and a shorter
	 * name throws NegativeArraySizeException.
	 */
	public static String retrieveSetterFieldName(String methodName) {
		char[] tCharArray = methodName.toCharArray();
		char[] fieldNameCharArray = new char[tCharArray.length - 3];
		for (int i = 0; i < fieldNameCharArray.length; ++i) {
			fieldNameCharArray[i] = tCharArray[i + 3];
		}
		fieldNameCharArray[0] = Character.toLowerCase(fieldNameCharArray[0]);
		return new String(fieldNameCharArray);
	}
	
	
	/**
	 * Converts JSON text to the target class. The numeric branches throw NumberFormatException on
	 * bad text, while Boolean.valueOf returns true only for "true" in any letter case and false
	 * for everything else. The two comparison-operator enums go through their Constraint mappers;
	 * other enums need the exact constant name, or Enum.valueOf throws IllegalArgumentException.
	 * Any other class throws IllegalStateException, which parseHelper does not catch.
	 */
	private static Object stringToBasic(String jsonTree, Class<?> clazz) {
		if (clazz == Integer.class || clazz == int.class) {
			return Integer.valueOf(jsonTree);
		} else if (clazz == Long.class || clazz == long.class) {
			return Long.valueOf(jsonTree);
		} else if (clazz == Byte.class || clazz == byte.class) {	
			return Byte.valueOf(jsonTree);
		} else if (clazz == Boolean.class|| clazz == boolean.class) {
			return Boolean.valueOf(jsonTree);
		} else if (clazz == Double.class || clazz == double.class) {
			return Double.valueOf(jsonTree);
		} else if (clazz == Float.class || clazz == float.class) {
			return Float.valueOf(jsonTree);
		} else if (clazz == Short.class || clazz == short.class) {
			return Short.valueOf(jsonTree);
		} else if (clazz == String.class) {
			return jsonTree;
		} else if (clazz.isEnum()) {
			String enumValue = jsonTree;
			if (clazz == StringComparisonOperator.class)
				return Constraint.mapToStringComparisonOperator(enumValue);
			if (clazz == NumberComparisonOperator.class)
				return Constraint.mapToNumberComparisonOperator(enumValue);
			return Enum.valueOf((Class<Enum>)clazz, enumValue);
		} else {
			throw new IllegalStateException("Unsupported class " + clazz.getCanonicalName());
		}
	}
	
	/**
	 * Prints depth and cost, and when showLinks is set, prints each link id in index order
	 * followed by " : ".
	 */
	private static void printPath(Path path, boolean showLinks) {
		if (path == null) {
			System.out.println("Path is null");
			return;
		}
		System.out.println("Path length: " + path.getDepth());
		System.out.println("Path cost: " + path.getCost());	
		if (showLinks){
			System.out.println("Links");
			for (int i = 0; i < path.getDepth(); ++i) {
				System.out.print(path.getLinkId(i) + " : ");
				System.out.println();
			}
		}
	}
	
	
	/**
	 * Prints the sub-path's own cost and then its whole reference path.
	 */
	public static void printSubPath(SpatialSubPath subPath, boolean showLinks) {
		if (subPath == null) {
			System.out.println("SubPath is null");
			return;
		}
		System.out.println("SubPath cost: " + subPath.getCost());
		printPath(subPath.getReferencePath(), showLinks);
	}
	
	/**
	 * A node id takes precedence. Without one, both link id and percentage must be present, or the
	 * unboxing throws NullPointerException. The percentage is narrowed to float.
	 */
	public static PointOnNet getPointOnNet(oracle.spatial.network.ch.rest.models.PointOnNet pointOnNet) {
		if (pointOnNet == null)
			return null;
		if (pointOnNet.getNodeId() != null)
			return new PointOnNet(pointOnNet.getNodeId().longValue());
		else return new PointOnNet(pointOnNet.getLinkId().longValue(), pointOnNet.getPercentage().floatValue());
	}

	/**
	 * Gathers every "geometry" member anywhere in the document and parses each one; one unparsable
	 * member makes the whole call throw.
	 */
	public static JGeometry[] getJGeometryFromJson(String json) throws Exception {
		return parseGeoJsons(getGeoJsonStringFromAnyJson(json));
	}


	/**
	 * Same traversal and parsing as getJGeometryFromJson, reached through the private helper
	 * below.
	 */
	public static JGeometry[] getJGeometryFromGeoJson(String json) throws Exception {
		return parseGeoJsons(getGeometryFromFeatureGeoJson(json));
	}

	public static List<String> getGeoJsonStringFromAnyJson(String jsonRequest) 
		throws JsonProcessingException {
		// Null or empty input gives an empty list. Malformed JSON throws JsonProcessingException
		// to the caller.
		List<String> list = new ArrayList<String>();
		if (jsonRequest == null || jsonRequest.length() == 0)
			return list;
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.readTree(jsonRequest);
		getTargetObjectType(root, list, "geometry");
		return list;
	}

	private static List<String> getGeometryFromFeatureGeoJson(String jsonRequest) 
			throws JsonProcessingException {
		List<String> list = new ArrayList<String>();
		if (jsonRequest == null || jsonRequest.length() == 0)
			return list;
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.readTree(jsonRequest);
		getTargetObjectType(root, list, "geometry");
		return list;
	}
	
	/**
	 * Same depth-first search as getTargetObjectType, but adds each match's asText() value instead
	 * of its JSON text.
	 */
	private static void getTargetStringType(JsonNode node, List<String> list, String targetName) {
		if (node == null)
			return;
		Iterator<Map.Entry<String, JsonNode>> itrs = node.fields();
		while (itrs.hasNext()) {
			Map.Entry<String, JsonNode> entry = itrs.next();
			JsonNode subNode = entry.getValue();
			if (entry.getKey().equalsIgnoreCase(targetName)) {
				list.add(subNode.asText());
			} 
			if (subNode.isObject()) {
				getTargetStringType(subNode, list, targetName);
			} else if (subNode.isArray()) {
				Iterator<JsonNode> iter = subNode.elements();
				while (iter.hasNext()) 
					getTargetStringType(iter.next(), list, targetName);
			}
		}
	}
	
	
	/**
	 * Searches depth-first through object members and array elements, matching keys without regard
	 * to case, and appends each match's JSON text in document order. For example, a
	 * FeatureCollection with two features yields two geometry strings. A matched value is also
	 * searched further, so a "geometry" nested inside another "geometry" is added as well.
	 */
	private static void getTargetObjectType(JsonNode node, List<String> list, String targetName) {
		if (node == null)
			return;
		Iterator<Map.Entry<String, JsonNode>> itrs = node.fields();
		while (itrs.hasNext()) {
			Map.Entry<String, JsonNode> entry = itrs.next();
			JsonNode subNode = entry.getValue();
			if (entry.getKey().equalsIgnoreCase(targetName)) {
				list.add(subNode.toString());
			} 
			if (subNode.isObject()) {
				getTargetObjectType(subNode, list, targetName);
			} else if (subNode.isArray()) {
				Iterator<JsonNode> iter = subNode.elements();
				while (iter.hasNext()) 
					getTargetObjectType(iter.next(), list, targetName);
			}
		}
	}
	
	
	/**
	 * Assembles a GeometryCollection object by hand, joining each converted geometry with commas.
	 * An empty array gives an empty "geometries" list; a null array throws NullPointerException.
	 */
	public static String getGeoJsonCollection(JGeometry[] jgeoArray) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		JGeomToGeoJson.asFieldName("type", strBuilder);
		JGeomToGeoJson.asText("GeometryCollection", strBuilder);
		strBuilder.append(",");
		JGeomToGeoJson.asFieldName("geometries", strBuilder);
		strBuilder.append("[");
		if (jgeoArray.length > 0) {
			strBuilder.append(JGeomToGeoJson.asGeometry(jgeoArray[0]));
			for (int i = 1; i < jgeoArray.length; ++i) {
				strBuilder.append(",");
				strBuilder.append(JGeomToGeoJson.asGeometry(jgeoArray[i]));
			}
		}
		strBuilder.append("]");
		strBuilder.append("}");
		return strBuilder.toString();
	}
	
	/**
	 * Every geometry parsed in this class, including JGeometry fields reached from parseHelper,
	 * goes through this one call with the same fixed second argument.
	 */
	public static JGeometry parseGeoJson(String jsonRequest)
			throws Exception {
		return GeoJsonParser.GeoJson2JGeometry(jsonRequest, 8307);
	}
	
	/**
	 * First tries the input as a single geometry. Any exception falls back to collecting every
	 * nested "geometry" member, as for a Feature or FeatureCollection. An exception from the
	 * fallback reaches the caller.
	 */
	public static JGeometry[] parseGeoJsonII(String jsonRequest) throws Exception {
		try {
			JGeometry jgeo = GeoJsonParser.GeoJson2JGeometry(jsonRequest, 8307);
			return new JGeometry[]{jgeo};
		} catch(Exception e) {
			return getJGeometryFromGeoJson(jsonRequest);
		}
	}
	
	/**
	 * Keeps the input order, one geometry per string. The first failure throws, and the geometries
	 * already parsed are discarded.
	 */
	public static JGeometry[] parseGeoJsons(List<String> jsonRequests)
			throws Exception {
		JGeometry[] jgeos = new JGeometry[jsonRequests.size()];
		for (int i = 0; i < jgeos.length; ++i) {
			jgeos[i] = parseGeoJson(jsonRequests.get(i));
		}
		return jgeos;
	}
	
	// lon, lat, lon, lat
	public static double[] getMbr(JGeometry[] jgeos) {
		// Starts from the inverted box 180, 90, -180, -90 so that the first geometry's bounds
		// replace it. Entries 0 and 1 of each MBR are taken as minima, and 2 and 3 as maxima. For
		// example, boxes [0,0,10,5] and [-20,2,3,8] give [-20,0,10,8]. An empty array returns the
		// inverted start box, and a null element throws NullPointerException.
		double[] mbr = new double[]{180, 90, -180, -90};
		for (JGeometry geo: jgeos) {
			double[] local_mbr = geo.getMBR();
			mbr[0] = (mbr[0] < local_mbr[0])? mbr[0] : local_mbr[0];
			mbr[1] = (mbr[1] < local_mbr[1])? mbr[1] : local_mbr[1];
			mbr[2] = (mbr[2] > local_mbr[2])? mbr[2] : local_mbr[2];
			mbr[3] = (mbr[3] > local_mbr[3])? mbr[3] : local_mbr[3];
		}
		return mbr;
	}

	/**
	 * Returns the index of the first span smaller than the larger side of mbr. A box 100 wide and
	 * 50 tall gives 2, since 90 is the first entry below 100. A box no larger than 0.0005, a single
	 * point included, gives the last index. An inverted box or a span above 360 gives 0. Null or
	 * empty gives 1, and any other mbr needs
	 * four entries.
	 */
	public static int getZoomLevel(double[] mbr) {
		int zoomLevel = 1;
		if (mbr == null || mbr.length == 0) 
			return zoomLevel;
		double[] zoomLevels = new double[]{360, 180, 90, 45, 22.5, 11.25, 5.625, 2.813,  1.406, .703, .352, .176, 
			.088,.044, .022, .011, .005, .003, .001, .0005};
		double maxDiff = Math.max(mbr[2] - mbr[0], mbr[3] - mbr[1]);
		// getMbr's result for an empty geometry array has negative width, so it starts at 0 here
		// and no threshold can replace it.
		zoomLevel = (maxDiff >= 0) ? zoomLevels.length - 1 : 0;
		for (int i = 0; i < zoomLevels.length; ++i)
			if (zoomLevels[i] < maxDiff) {
				zoomLevel = i;
				break;
			}
		return zoomLevel;
	}

	/**
	 * Uses the midpoint of each axis: [-20,0,10,8] gives "[-5.0,4.0]". A null array, or one
	 * without exactly four entries, gives the fixed text "[0, 0]".
	 */
	public static String getCenterPointString(double[] mbr) {
		if (mbr == null || mbr.length != 4) 
			return "[0, 0]";
		StringBuilder strBuilder = new StringBuilder();
		double centerX = (mbr[0] + mbr[2])/2;
		double centerY = (mbr[1] + mbr[3])/2;
		strBuilder.append("[").append(centerX).append(",").append(centerY).append("]");
		return strBuilder.toString();
	}
	
	/**
	 * Same midpoint as getCenterPointString, returned as numbers; bad input gives {0, 0}.
	 */
	public static double[] getCenterPoint(double[] mbr) {
		double[] point = {0, 0};
		if (mbr == null || mbr.length != 4) 
			return point;
		point[0] = (mbr[0] + mbr[2])/2; 
		point[1] = (mbr[1] + mbr[3])/2;
		return point;
	}
	
	/**
	 * Returns both values through single-element out arrays, each of which must already have
	 * length at least 1.
	 */
	public static void getRenderingInformtion(double[] mbr, int[] zoomLevel, String[] centerPointString) {
		zoomLevel[0] = getZoomLevel(mbr);
		centerPointString[0] = getCenterPointString(mbr);
	}
	
	/**
	 * Recurses into getElements() when getType() returns 4. A null or empty element array ends
	 * that branch of the walk.
	 */
	public static void processJGeometry(JGeometry jgeo) {
		if (jgeo == null)
			return;
		if (jgeo.getType() == 2) {
			
		} 
		if (jgeo.getType() == 4) {
			JGeometry[] elems = jgeo.getElements();
			if (elems == null || elems.length == 0)
				return;
			for (JGeometry elem: elems) {
				processJGeometry(elem);
			} 
		}
		 
	}
	
	/**
	 * Writes the text with FileWriter's platform default encoding, into a new ".html" temp file.
	 * deleteOnExit keeps the file until the JVM exits, so the browser can still open it after this
	 * method returns. On failure the exception is printed, and the method returns null or a partly
	 * written file, which the display methods then use.
	 */
	private static File writeToTmpFile(String context) throws IOException {
		File temp = null;
		try {
			temp = File.createTempFile("tmp", ".html");
			BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
			bw.write(context);
			bw.close();
			// Delete on exit.
			temp.deleteOnExit(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	private static ShortestPathResponse buildShortestPathResponse(SpatialSubPath spatialPath, 
			ContractionHierarchyNetworkAnalyst analyst) throws IOException, SQLException {
		// Only cost and geometry are set here, so node ids, link ids and path indexes are not
		// filled in for this response.
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();
		shortestPathResponse.setCost(spatialPath.getCost());
		shortestPathResponse.setGeometry(spatialPath.getGeometry(), false, false);
		return shortestPathResponse;
	}

	private static ShortestPathResponse buildShortestPathResponse(SubPath SubPath, 
			JGeometry jgeo, ContractionHierarchyNetworkAnalyst analyst) 
					throws SQLException, IOException {
		// Same as the other builder, but the geometry is supplied by the caller because a plain
		// SubPath is used instead of a SpatialSubPath.
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();
		shortestPathResponse.setCost(SubPath.getCost());
		shortestPathResponse.setGeometry(jgeo, false, false);
		return shortestPathResponse;
	}
	
	
	/**
	 * A null tour gives null. A sub-path whose geometry lookup throws IOException fails the whole
	 * tour with UncheckedIOException, so shortestPath always matches order.
	 */
	private static TspResponse buildTspResponse(TspTour tour, 
			ContractionHierarchyNetworkAnalyst analyst) 
					throws NetworkAccessException, SQLException {
		if (tour == null)
			return null;
		int[] order = tour.getOrder();
		TspResponse tspResponse = new TspResponse();
		List<ShortestPathResponse> shortestPath = new ArrayList<ShortestPathResponse>();
		SubPath[] subPaths = tour.getPaths();
		for (SubPath subPath : subPaths) {
			try {
				shortestPath.add(buildShortestPathResponse(subPath, 
						analyst.getUserDataManager().getSubPathGeometry(subPath), analyst));
			} catch (IOException e) {
				e.printStackTrace();
				throw new UncheckedIOException(e);
			}
		}
		// Boxes the tour order one to one; for example, {0,2,1} becomes [0, 2, 1], which the
		// writer emits as the TSP "order" array.
		List<Integer> intOrder = new ArrayList<Integer>();
		for(int subPathOrder : order)
			intOrder.add(subPathOrder);
		tspResponse.setOrder(intOrder);
		tspResponse.setShortestPath(shortestPath);
		return tspResponse;
	}
	

	/**
	 * & must be replaced first, or the & inside &quot; would be escaped again. Example: a"b&c
	 * becomes a&quot;b&amp;c for the double-quoted value attribute.
	 */
	private static String escapeHTML(String json) {
		return json.replace("&", "&amp;").replace("\"", "&quot;");
	}
	
	/**
	 * Builds a page whose onload handler posts a hidden "geojson" field to url. Escaping keeps the
	 * JSON intact inside the double-quoted value attribute. Desktop.getDesktop() throws in a
	 * headless environment, and browse throws if the platform cannot open the file.
	 */
	public static void display(String json, URL url) throws Exception {
		String urlString = url.toString();
		String jsonSafe = escapeHTML(json);
		String htmlContext = "<html><body>"
					+ "<script type = \"text/javascript\">"
					+ "window.onload=function(){document.forms[\"form\"].submit();}"
					+ "</script>"
					+ "<form name=\"form\" method=\"post\" action=\""
					+ urlString 
					+ "\">"
					+ "<input name=\"geojson\" " 
					+ "type=\"hidden\" " 
					+ "value =\""
					+ jsonSafe
					+ "\"/>"
					+ "</form>"
					+ "</body>"; 
		File f = writeToTmpFile(htmlContext);
		Desktop.getDesktop().browse(f.toURI());
	}	
	
	public static void display(ContractionHierarchyNetworkAnalyst analyst, SpatialSubPath subPath, URL url) throws Exception {
		NetworkAnalysisResponse response = new NetworkAnalysisResponse();
		// The unit comes from the network metadata. Because no cost-matrix or secondary-cost part
		// is set, networkAnalysisResponseToJson takes the geometry path.
		response.setUnitFromMetadata(new Metadata(analyst.getNetworkInfo()));
		ShortestPathResponse shortestPathResponse = buildShortestPathResponse(subPath, analyst);
		response.setShortestPathResponse(shortestPathResponse);
		String json = networkAnalysisResponseToJson(response);
		String urlString = url.toString();
		// If serialization failed, json is null and escapeHTML throws NullPointerException.
		String jsonSafe = escapeHTML(json);

		String htmlContext = "<html><body>"
					+ "<script type = \"text/javascript\">"
					+ "window.onload=function(){document.forms[\"form\"].submit();}"
					+ "</script>"
					+ "<form name=\"form\" method=\"post\" action=\""
					+ urlString 
					+ "\">"
					+ "<input name=\"json\" " 
					+ "type=\"hidden\" " 
					+ "value =\""
					+ jsonSafe
					+ "\"/>"
					+ "</form>"
					+ "</body>"; 
		File f = writeToTmpFile(htmlContext);
		Desktop.getDesktop().browse(f.toURI());
	}
	
	public static void display(ContractionHierarchyNetworkAnalyst analyst, TspTour tour, URL url) throws Exception {
		NetworkAnalysisResponse response = new NetworkAnalysisResponse();
		response.setUnitFromMetadata(new Metadata(analyst.getNetworkInfo()));
		// buildTspResponse returns null for a null tour. In that case no branch of the writer
		// matches, and the posted object holds only the unit.
		TspResponse tspResponse = buildTspResponse(tour, analyst);
		response.setTspResponse(tspResponse);
		String json = networkAnalysisResponseToJson(response);
		String urlString = url.toString();
		String jsonSafe = escapeHTML(json);

		String htmlContext = "<html><body>"
					+ "<script type = \"text/javascript\">"
					+ "window.onload=function(){document.forms[\"form\"].submit();}"
					+ "</script>"
					+ "<form name=\"form\" method=\"post\" action=\""
					+ urlString 
					+ "\">"
					+ "<input name=\"json\" " 
					+ "type=\"hidden\" " 
					+ "value =\""
					+ jsonSafe
					+ "\"/>"
					+ "</form>"
					+ "</body>"; 
		File f = writeToTmpFile(htmlContext);
		Desktop.getDesktop().browse(f.toURI());
	}
	
	public static boolean hasJDBCPrefix(String id) {
		// Matches "jdbc/" in any letter case, but only when at least one character follows it:
		// "JDBC/myDs" gives true and "jdbc/" alone gives false.
		if (id != null && id.length() > 5) {
			return id.toLowerCase().startsWith("jdbc/");
		} else return false;
	}

	// Sorted the keys in the json object
	public static String sortJsonAttributes(String jsonObj) {
		// Rewrites the JSON with object keys sorted at every level reached, keeping array order.
		// Null or empty input gives null. Malformed JSON is printed and gives an empty string,
		// because nothing was written to sw.
		if (jsonObj == null || jsonObj.length() == 0)
			return null;
		JsonFactory jf = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createGenerator(sw);
		jg.useDefaultPrettyPrinter();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;
		try{
			root = mapper.readTree(jsonObj);
			sortHelper(root, jg);
			jg.close(); 
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}	

	private static void sortHelper(JsonNode node, JsonGenerator jg) {
		if (node.isArray())
			writeArrayHelper(node, jg);
		else 
			writeObjectHelper(node, jg);
	}

	private static void writeObjectHelper(JsonNode node, JsonGenerator jg){
		try {  
			jg.writeStartObject();
			// A HashMap is enough because the sorted stream fixes the output order. Keys sort in
			// natural String order, so "Zeta" comes before "alpha".
			Map<String, JsonNode> sortedMap = new HashMap<String, JsonNode>();
			Iterator<String> itrs = node.fieldNames();
			while (itrs.hasNext()) {
				String key = itrs.next();
				sortedMap.put(key, node.get(key));
			}
			if (sortedMap.size() == 0) {
				jg.writeEndObject();
				return;
			}
			sortedMap.entrySet()
					.stream() 
					.sorted(Map.Entry.comparingByKey())
					.forEach((e)-> {
						try{	
						jg.writeFieldName(e.getKey());
							if (e.getValue().isObject()){
								writeObjectHelper(e.getValue(), jg);	
							} else if (e.getValue().isArray()){
								writeArrayHelper(e.getValue(), jg);
							} else {
								// Scalars are copied as raw JSON text, so numbers, booleans and
								// quoted strings are kept exactly as they were.
								jg.writeRawValue(e.getValue().toString());
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					});
			jg.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	


	/**
	 * Only object elements are re-sorted. A nested array is written raw, so objects inside it keep
	 * their original key order.
	 */
	private static void writeArrayHelper(JsonNode node, JsonGenerator jg) {
		try { 
			jg.writeStartArray();
			Iterator<JsonNode> iter = node.elements();
			while (iter.hasNext()) {
				JsonNode e = iter.next();
				if (e.isObject()) {
					writeObjectHelper(e, jg);
				} else {
					jg.writeRawValue(e.toString());
				}
			}
			jg.writeEndArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Re-emits the tree, replacing each string-valued "geometry" member with its unescaped text as
	 * raw JSON, then sanitizes the whole result. Null or empty input gives null, and a parse
	 * failure leaves an empty string to sanitize.
	 */
	public static String transferJsonResponseWithGeojsonStringToJsonObject(String jsonString) {
		if (jsonString == null || jsonString.length() == 0)
			return null;
		JsonFactory jf = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createGenerator(sw);
		jg.useDefaultPrettyPrinter();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;
		try{
			root = mapper.readTree(jsonString);
			transferHelper(root, jg);
			jg.close(); 
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String json = sw.toString();
		return DataValidator.sanitize(json, true);
	}

	private static void transferHelper(JsonNode node, JsonGenerator jg) {
		if (node.isArray())
			transferArrayHelper(node, jg);
		else 
			transferObjectHelper(node, jg);
	}

	private static void transferObjectHelper(JsonNode node, JsonGenerator jg) {
		try {    
			jg.writeStartObject();
			Iterator<String> itrs = node.fieldNames();
			while (itrs.hasNext()){
				String fieldName = itrs.next();
				JsonNode subNode =  node.get(fieldName);
				try{
					jg.writeFieldName(fieldName);
					// Objects and arrays are walked first, so only a scalar "geometry" value is
					// unwrapped. A geometry that is already an object is copied as it is.
					if (subNode.isObject()) {
						transferObjectHelper(subNode, jg);
					} else if (subNode.isArray()) {
						transferArrayHelper(subNode, jg);
					} else if (fieldName.equals("geometry")) {
						// the geometry is stored as an escaped string; write it as a raw JSON object
						jg.writeRawValue(transferGeojsonString(subNode.toString()));
					} else {
						jg.writeRawValue(subNode.toString());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			jg.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	


	/**
	 * Object elements go through transferObjectHelper, so geometry strings inside objects in
	 * arrays are also unwrapped. A nested array, however, is copied raw.
	 */
	private static void transferArrayHelper(JsonNode node, JsonGenerator jg) {
		try { 
			jg.writeStartArray();
			Iterator<JsonNode> iter = node.elements();
			while (iter.hasNext()) {
				JsonNode e = iter.next();
				if (e.isObject()) {
					transferObjectHelper(e, jg);
				} else {
					jg.writeRawValue(e.toString());
				}
			}
			jg.writeEndArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Takes the JSON text of a string node, including its surrounding quotes. It drops the first
	 * and last characters and every backslash, so the quoted text {\"type\":\"Point\"} becomes
	 * {"type":"Point"}. Every backslash is removed, including one that escaped another character.
	 * Text that does not start with a quote, such as a number, is returned unchanged.
	 */
	private static String transferGeojsonString(String geojson) {
		if (geojson == null || geojson.length() == 0)
			return geojson;
		String result = null;
		char[] cArray = geojson.toCharArray();
		if (cArray[0] != '"') 
			return geojson;	
		char[] resultCArray = null;
		List<Character> listOfChars = new ArrayList<Character>();
		for (int i = 1; i < cArray.length - 1; ++i) {
			if (cArray[i] != '\\')
				listOfChars.add(cArray[i]);
		}	
		resultCArray = new char[listOfChars.size()];
		for (int i = 0; i < resultCArray.length; ++i)
			resultCArray[i] = listOfChars.get(i);
		result = new String(resultCArray);	
		return result;		
	} 
	
	public static void main(String[] args) throws Exception {

        // Runs parseGeoJsonII on a sample Point Feature. If the whole Feature is not accepted as
        // one geometry, the fallback collects its nested "geometry" member.
        String pointFeatureJson = 
			"{\n" + 
			"    \"type\": \"Feature\",\n" + 
			"        \"geometry\":{\n" + 
			"            \"type\": \"Point\", \n" + 
			"            \"coordinates\": [30, 10]\n" + 
			"        },\n" + 
			"        \"properties\": {\n" + 
			"            \"color\": \"#3300FF\"\n" + 
			"        }\n" + 
			"}";
		for (JGeometry obj: parseGeoJsonII(pointFeatureJson)) {
			
		}
	}
}
