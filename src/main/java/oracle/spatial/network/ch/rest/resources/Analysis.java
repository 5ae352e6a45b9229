/*
 * Runs route and reachability analyses on a contraction-hierarchy road network and returns the
 * results as JSON under the /analysis path. A POST carries a JSON request in the form field
 * json_request. Util.parseRequest turns it into a NetworkAnalysisRequest, and analysis then
 * resolves the analyst for the named network and cost index into a shared static field. It applies
 * any link, user-data, zone or link-cost constraints to that analyst, then runs exactly one kind
 * of analysis, picked from the request by a fixed precedence. The builder helpers turn the
 * analyst's paths, tours, matrices and polygons into response models. A separate GET
 * /analysis/point returns the GeoJSON of a node, or of a position along a link. Both public static
 * entry points are synchronized on the class, because every helper reads the static analyst they
 * assign.
 */
package oracle.spatial.network.ch.rest.resources;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalyst;
import oracle.spatial.network.analysis.PathImpl;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.analysis.SubPathImpl;
import oracle.spatial.network.analysis.TspTour;
import oracle.spatial.network.apps.router.RouterUtilException;
import oracle.spatial.network.ch.analysis.AlphaConcaveHullGenerator;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.DbConcaveHullGenerator;
import oracle.spatial.network.ch.analysis.NumberComparisonOperator;
import oracle.spatial.network.ch.analysis.StringComparisonOperator;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.model.MBR;
import oracle.spatial.network.ch.rest.engine.AnalysisEngine;
import oracle.spatial.network.ch.rest.models.CostType;
import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisRequest;
import oracle.spatial.network.ch.rest.models.NetworkAnalysisResponse;
import oracle.spatial.network.ch.rest.models.PointOnNets;
import oracle.spatial.network.ch.rest.models.constraint.Constraint;
import oracle.spatial.network.ch.rest.models.costmatrix.CostMatrixRequest;
import oracle.spatial.network.ch.rest.models.costmatrix.CostMatrixResponse;
import oracle.spatial.network.ch.rest.models.secondarycost.SecondaryCostRequest;
import oracle.spatial.network.ch.rest.models.secondarycost.SecondaryCostResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.AlternativePathsRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.AlternativePathsResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.MultiStopShortestPathRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.MultiStopShortestPathResponse;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathRequest;
import oracle.spatial.network.ch.rest.models.shortestpath.ShortestPathResponse;
import oracle.spatial.network.ch.rest.models.tsp.TspRequest;
import oracle.spatial.network.ch.rest.models.tsp.TspResponse;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonRequest;
import oracle.spatial.network.ch.rest.models.withincost.WithinCostPolygonResponse;
import oracle.spatial.network.ch.rest.utls.Util;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.util.Logger;

/**
 * Holds no per-instance state: everything is static, and each helper acts on whichever analyst the
 * running synchronized entry point has set.
 */
@Path("/analysis")
public class Analysis {
	/**
	 * These two flags are handed to every setGeometry call on a response; analysis resets
	 * isDemoRequest to false at the start of each call.
	 */
	private static boolean isXmlRequest = false;
	private static boolean isDemoRequest = false;
	/**
	 * Assigned by analysis and getGeometryFromPointOnNet; the constraint helpers and the analysis
	 * helpers all call methods on it and never receive it as a parameter.
	 */
	private static ContractionHierarchyNetworkAnalyst analyst;
    private static final Logger logger = Logger.getLogger("/analysis");
	/**
	 * Maximum-degree argument passed to JGeometryUtility.simplify, both when simplifying path
	 * geometry and when simplifying within-cost polygons.
	 */
	private static final double maxDegree = 3.0;
	private static final boolean cacheDs = true;
    
	/**
	 * Parses nothing itself: it hands the raw form value to analysis and serializes whatever
	 * response comes back. Validation problems therefore reach the client as an error field inside
	 * a 200 JSON body, not as an HTTP error status.
	 */
	@POST
	public Response analysisPOST(@FormParam("json_request") String jsonRequest) throws Exception {

		NetworkAnalysisResponse networkAnalysisResponse = analysis(jsonRequest);
		jsonRequest = null;

		return Response.ok(Util.networkAnalysisResponseToJson(networkAnalysisResponse), MediaType.APPLICATION_JSON)
				.build();
	}
	
	/**
	 * Synchronized on the class because it overwrites the static analyst that every helper uses.
	 * The order matters: the analyst must be resolved before constraints are added to it, and
	 * constraints must be added before the analysis runs. Each early exit (unparsable request,
	 * empty name, missing analyst) returns a response that carries only the error message.
	 */
	public static synchronized NetworkAnalysisResponse analysis(String jsonRequest) throws Exception {
		NetworkAnalysisResponse networkAnalysisResponse = new NetworkAnalysisResponse();
		NetworkAnalysisRequest networkAnalysisRequest = Util.parseRequest(jsonRequest);		
		isDemoRequest = false;

		if (networkAnalysisRequest == null) {
			networkAnalysisResponse.setError("Invalid input request.");
			return networkAnalysisResponse;
		}

		String chName = networkAnalysisRequest.getChName();
		Integer _costIndex = networkAnalysisRequest.getCostIndex();
		// A missing cost index means index 0; for example, a request without costIndex and a
		// request with costIndex 0 resolve the same analyst.
		int costIndex = _costIndex == null ? 0 : _costIndex;

		if (chName == null || chName.length() == 0) {
			networkAnalysisResponse.setError("Invalid Contraction Hierarchies Name.");
			return networkAnalysisResponse;
		}
		// A lookup exception and a null analyst produce different messages; only the exception
		// case echoes the name, passed through DataValidator.sanitize first.
		try {
			analyst = AnalysisEngine.getAnalyst(chName, costIndex);
		} catch (Exception e) {
			e.printStackTrace();
			networkAnalysisResponse
					.setError("Contraction Hierarchies Network " + DataValidator.sanitize(chName, true) + " Not Available.");
			return networkAnalysisResponse;
		}
		if (analyst == null) {
			networkAnalysisResponse.setError("Contraction Hierarchies Network Not Available.");
			return networkAnalysisResponse;
		}
		// The unit comes from the network metadata for the chosen cost index; the secondary-cost
		// and within-cost branches below clear it again after they run.
		networkAnalysisResponse.setUnitFromMetadata(AnalysisEngine.getMetadata(chName), costIndex);		

		List<Constraint> constraintList = networkAnalysisRequest.getConstraint();
		if (constraintList != null && constraintList.size() > 0) {
			// Each element is handled on its own; addConstraintToChAnalyst ignores null elements,
			// so a list containing nulls still applies the remaining constraints.
			constraintList.forEach(constraint -> addConstraintToChAnalyst(constraint));
		}

		ShortestPathRequest shortestPathRequest = networkAnalysisRequest.getShortestPathRequest();
		MultiStopShortestPathRequest multiStopShortestPathRequest = networkAnalysisRequest
				.getMultiStopShortestPathRequest();
		CostMatrixRequest costMatrixRequest = networkAnalysisRequest.getCostMatrixRequest();
		TspRequest tspRequest = networkAnalysisRequest.getTspRequest();
		AlternativePathsRequest alternativePathsRequest = networkAnalysisRequest.getAlternativePathsRequest();
		SecondaryCostRequest secondaryCostRequest = networkAnalysisRequest.getSecondaryCostRequest();
		WithinCostPolygonRequest withinCostPolygonRequest = networkAnalysisRequest.getWithinCostPolygonRequest();

		// Only the first non-null sub-request runs, in this order: shortest path, multi-stop, cost
		// matrix, TSP, alternative paths, secondary cost, within-cost polygon. A request carrying
		// both a shortest-path and a TSP part gets only the shortest path. If none is present, the
		// response holds just the unit.
		if (shortestPathRequest != null) {
			networkAnalysisResponse.setShortestPathResponse(shortestPath(shortestPathRequest));
		} else if (multiStopShortestPathRequest != null) {
			networkAnalysisResponse.setMultiStopShortestPathResponse(
					multiStopShortestPath(multiStopShortestPathRequest));
		} else if (costMatrixRequest != null) {
			networkAnalysisResponse.setCostMatrixResponse(costMatrix(costMatrixRequest));
		} else if (tspRequest != null) {
			networkAnalysisResponse.setTspResponse(tsp(tspRequest));
		} else if (alternativePathsRequest != null) {
			networkAnalysisResponse.setAlternativePathsResponse(alternativePaths(alternativePathsRequest));
		} else if (secondaryCostRequest != null) {
			networkAnalysisResponse.setSecondaryCostResponse(secondaryCost(secondaryCostRequest));
			// Cleared because each secondary cost in this response carries its own unit through
			// CostType.
			networkAnalysisResponse.setUnit(null);
		} else if (withinCostPolygonRequest != null) {
			networkAnalysisResponse.setWithinCostPolygonResponse(withinCostPolygon(withinCostPolygonRequest,chName));
			// Also cleared here, so the within-cost response carries no unit from the metadata.
			networkAnalysisResponse.setUnit(null);
		}
		
		return networkAnalysisResponse; 
	}

	/**
	 * Applies at most one kind of restriction per Constraint object, checked in this order:
	 * prohibited links, permitted links, user data, zones, link cost. Every branch returns, so
	 * later fields on the same object are ignored. For example, a constraint with both
	 * prohibitedLinks and a prohibitedZone only prohibits the links.
	 */
	private static void addConstraintToChAnalyst(Constraint constraint) {
		if (constraint == null) {
			return;
		}

		List<Long> prohibitedLinks = constraint.getProhibitedLinks();
		if (prohibitedLinks != null && prohibitedLinks.size() > 0) {
			// The analyst API takes a primitive long[], so the boxed list is unboxed here; the
			// debug loop then logs each id on its own line.
			long[] links = prohibitedLinks.stream().mapToLong(e -> e).toArray();
			analyst.addProhibitedLinksConstraint(links);
			logger.debug("addProhibitedLinksConstraint: ");
			for (long link : links) {
				logger.debug(link + "");
			}
			return;
		}

		List<Long> permittedLinks = constraint.getPermittedLinks();
		if (permittedLinks != null && permittedLinks.size() > 0) {
			long[] links = permittedLinks.stream().mapToLong(e -> e).toArray();
			analyst.addPermittedLinksConstraint(links);
			logger.debug("addPermittedLinksConstraint: ");
			for (long link : links) {
				logger.debug(link + "");
			}
			return;
		}

		// Once a user-data index is present this branch always returns, even when no usable value
		// accompanies it, so zone or link-cost fields on the same constraint are never reached.
		if (constraint.getUserDataIndex() != null) {
			int userDataIndex = constraint.getUserDataIndex();

			// The value kind is chosen by what is set: a boolean wins, then a string (only when
			// its operator is also set), then a number (only when a number operator is set).
			if(constraint.getBooleanValue() != null) {
				boolean booleanValue = constraint.getBooleanValue();
				logger.debug("boolean Value: " + booleanValue);
				analyst.addBooleanLinkUserDataConstraint(userDataIndex, booleanValue);
			} else if(constraint.getStringValue() != null && constraint.getStringComparisonOperator() != null) {
				StringComparisonOperator stringComparisonOperator = constraint.getStringComparisonOperator();
				logger.debug("stringComparisonOperator: " + stringComparisonOperator);
				String stringValue = constraint.getStringValue();
				logger.debug("String Value: " + stringValue);
				analyst.addStringLinkUserDataConstraint(userDataIndex, stringComparisonOperator, stringValue);
			} else if(constraint.getNumberComparisonOperator() != null) {
				logger.debug("numberComparisonOperator: " + constraint.getNumberComparisonOperator());
				NumberComparisonOperator numberComparisonOperator = constraint.getNumberComparisonOperator();
				// Among number values the first non-null wins in the order int, short, float,
				// byte; an operator with no value adds no constraint.
				if(constraint.getIntValue() != null) {
					int intValue = constraint.getIntValue();
					logger.debug("int Value: " + intValue);
					analyst.addIntLinkUserDataConstraint(userDataIndex, numberComparisonOperator, intValue);
				} else if(constraint.getShortValue() != null) {
					short shortValue = constraint.getShortValue();
					logger.debug("short Value: " + shortValue);
					analyst.addShortLinkUserDataConstraint(userDataIndex, numberComparisonOperator, shortValue);
				} else if(constraint.getFloatValue() != null) {
					float floatValue = constraint.getFloatValue();
					logger.debug("float Value: " + floatValue);
					analyst.addFloatLinkUserDataConstraint(userDataIndex, numberComparisonOperator, floatValue);				
				} else if(constraint.getByteValue() != null) {
					byte byteValue = constraint.getByteValue();
					logger.debug("byte Value: " + byteValue);
					analyst.addByteLinkUserDataConstraint(userDataIndex, numberComparisonOperator, byteValue);
				}
			}
			return; 
		}
		
		// A non-empty prohibited zone list takes precedence; the permitted list is used only when
		// there is no prohibited list.
		if ((constraint.getProhibitedZone() != null) && (constraint.getProhibitedZone().size() > 0)) {
			addZoneConstraint(constraint.getProhibitedZone(), true);
			return;
		} else if ((constraint.getPermittedZone() != null) && (constraint.getPermittedZone().size() > 0)) {
			addZoneConstraint(constraint.getPermittedZone(), false);
			return;
		}

		// The link-cost value is an integer compared with the operator against the chosen cost
		// index (default 0). Without an operator nothing is added, but the method still returns.
		if(constraint.getLinkCost() != null) {
			int costValue = constraint.getLinkCost();
			Integer _costIndex = constraint.getCostIndex();
			int costIndex = _costIndex == null ? 0 : _costIndex;			
			
			if(constraint.getNumberComparisonOperator() != null) {
				logger.debug("numberComparisonOperator: " + constraint.getNumberComparisonOperator());
				NumberComparisonOperator numberComparisonOperator = constraint.getNumberComparisonOperator();
				logger.info("adding link cost constraint, costIndex = " + costIndex + ", linkCost " + numberComparisonOperator + " " + costValue);
				analyst.addLinkCostConstraint(costIndex, numberComparisonOperator, costValue);				
			}			
			return; 
		}
}

	/**
	 * Splits a zone list into axis-aligned boxes and general polygons, because the analyst has
	 * separate methods for each. Boxes go through the MBR constraint methods and everything else
	 * through the zone methods, so one list can trigger both calls. The flag selects the
	 * prohibited or the permitted variant of each.
	 */
	private static void addZoneConstraint(List<JGeometry> zones, boolean isProhibitedType) {
		if (zones == null || zones.size() == 0) {
			logger.debug("No " + (isProhibitedType ? "Perhibited" : "Permitted") + " Zone Constraint.\n");
			return;
		}
		List<JGeometry> nonMbrList = new ArrayList<JGeometry>();
		List<MBR> mbrList = new ArrayList<MBR>();

		for (JGeometry geometry : zones) {
			// Type code 3 is JGeometry's polygon type; points and lines are skipped without error,
			// though they still appear in the debug log at the end.
			if (geometry.getType() != 3) {
				continue;
			}
			
			if(isMbr(geometry)) {
				mbrList.add(jGeometeyToMBR(geometry));				
			} else {
				nonMbrList.add(geometry);
			}
						
		}
		
		// toArray never yields null here, so the effective test is the length; an empty array
		// means the analyst is not called for that kind.
		JGeometry[] jGeometries = nonMbrList.toArray(new JGeometry[nonMbrList.size()]);
		if(jGeometries != null && jGeometries.length > 0) {
			if (isProhibitedType) {
				analyst.addProhibitedZonesConstraint(jGeometries);
			} else {
				analyst.addPermittedZonesConstraint(jGeometries);
			}
		}
		
		MBR[] mbrs = mbrList.toArray(new MBR[mbrList.size()]);
		if(mbrs != null && mbrs.length > 0) {
			if (isProhibitedType) {
				analyst.addProhibitedMBRsConstraint(mbrs);
			} else {
				analyst.addPermittedMBRsConstraint(mbrs);
			}
		}
		
		logger.debug((isProhibitedType ? "Prohibited " : "Permitted") + " Zone Constraint: ");

		// Logs every input zone as GeoJSON, including those skipped for not being polygons.
		for (JGeometry geometry : zones) {
			logger.debug(geometry.toGeoJson() + "\n");
		}
	}
	
	/**
	 * getMBR on 2-D geometry returns minX, minY, maxX, maxY in that order, which is the order the
	 * MBR constructor is given. For example, a square with corners (1,2) and (4,6) becomes MBR(1,
	 * 2, 4, 6).
	 */
	private static MBR jGeometeyToMBR(JGeometry geometry) {
		if(geometry == null) {
			return null;
		}
		
		double[] mbrOrdinates = geometry.getMBR();
		
		return new MBR(mbrOrdinates[0], mbrOrdinates[1], mbrOrdinates[2], mbrOrdinates[3]);
	}
	
	/**
	 * Decides whether a polygon is exactly its own bounding box. A geometry stored as an optimized
	 * rectangle qualifies at once. Otherwise it must have exactly 10 ordinates, which means five
	 * 2-D vertices: four corners plus a closing vertex that repeats the first. Such a ring is
	 * rotated and reoriented into a canonical order, then compared with the box built from its
	 * MBR.
	 */
	private static boolean isMbr(JGeometry geometry) {
		if(geometry == null || geometry.getType() != 3) {
			return false;
		}
		
		if(geometry.isRectangle()) {
			return true;
		} 

		double[] ordinatesArrayOriginal = geometry.getOrdinatesArray();
		if(ordinatesArrayOriginal == null || ordinatesArrayOriginal.length != 10) {
			return false;
		}
		
		// This box geometry, carrying the same SRID, is the reference the rebuilt ring is compared
		// against at the end.
		double[] mbrOrdinatesArray = geometry.getMBR();
		JGeometry mbrJgeom = new JGeometry(mbrOrdinatesArray[0], mbrOrdinatesArray[1], mbrOrdinatesArray[2], mbrOrdinatesArray[3], geometry.getSRID());

		double minX = mbrOrdinatesArray[0];
		double minY = mbrOrdinatesArray[1];
		
		int index = -1;
		
		// Finds the first vertex lying at the lower-left corner (minX, minY). A ring without such
		// a vertex cannot equal its box, so the method answers false.
		for(int i=0; i<ordinatesArrayOriginal.length; i+=2) {
			if(ordinatesArrayOriginal[i] == minX && ordinatesArrayOriginal[i+1] == minY) {
				index = i;
				break;
			}
		}
		
		if(index == -1) {
			return false;
		} 
		// The rebuilt ring starts and ends at the lower-left corner; slots 8 and 9 are set in
		// advance so the ring is closed whatever the rotation.
		double[] ordinatesArray = new double[10];
		ordinatesArray[0] = minX;
		ordinatesArray[1] = minY;
		ordinatesArray[8] = minX;
		ordinatesArray[9] = minY;

		int fillIndex = 0;
		// Rotation copies the vertices from the corner up to, but not including, the closing
		// vertex, then wraps the prefix after them. Trace for [2,0, 2,1, 0,1, 0,0, 2,0]: index is
		// 6, the first loop writes 0,0, and the second loop appends 2,0, 2,1, 0,1, giving
		// (0,0)(2,0)(2,1)(0,1)(0,0).
		for(int i=index; i<ordinatesArrayOriginal.length-2; i++) {
			ordinatesArray[i-index] = ordinatesArrayOriginal[i];
			fillIndex++;
		}
		
		for(int i=0; i<index; i++) {
			ordinatesArray[fillIndex] = ordinatesArrayOriginal[i];
			fillIndex++;
		}

		// The second vertex must share x or y with the first; if it shares neither, the first edge
		// is diagonal and the ring is not a box.
		if(ordinatesArray[3] != ordinatesArray[1] && ordinatesArray[2] != ordinatesArray[0]) {
			return false;
		} else if(ordinatesArray[3] != ordinatesArray[1] && ordinatesArray[2] == ordinatesArray[0]) {
			double tmpX = ordinatesArray[2];
			double tmpY = ordinatesArray[3];
			
			ordinatesArray[2] = ordinatesArray[6];
			ordinatesArray[3] = ordinatesArray[7];
			
			ordinatesArray[6] = tmpX;
			ordinatesArray[7] = tmpY;
		}
		
		// The answer rests on exact equality of the two GeoJSON strings, so the ordinates must
		// match the MBR values exactly, not merely within a tolerance.
		JGeometry strictJGeom = JGeometry.createLinearPolygon(ordinatesArray, geometry.getDimensions(), geometry.getSRID());

		return strictJGeom.toGeoJson().equals(mbrJgeom.toGeoJson());
	}

	/**
	 * Computes the polygon reachable from one or more network points within a cost limit. It reads
	 * the options, picks an alpha concave hull or a database hull, and simplifies the polygon when
	 * a threshold is given. It then reports the coordinates of the centre points. Any exception
	 * during computation is turned into the error message of the response.
	 */
	private static WithinCostPolygonResponse withinCostPolygon(WithinCostPolygonRequest request, String chName) {
		WithinCostPolygonResponse withinCostPolygonResponse = new WithinCostPolygonResponse();
		long start = System.currentTimeMillis();

		PointOnNets centerPoints = request.getCenterPoints();
		PointOnNet[] centerPointsArray = null;
		if (centerPoints != null) {
			int size = centerPoints.getPointOnNets().size();
			centerPointsArray = new PointOnNet[size];
			for (int i = 0; i < size; i++) {
				centerPointsArray[i] = Util.getPointOnNet(centerPoints.getPointOnNets().get(i));
			}
		}

		// A missing centerPoints object leaves the array null, and an empty list gives length 0;
		// both are rejected before any analysis.
		if (centerPointsArray == null || centerPointsArray.length == 0) {
			withinCostPolygonResponse.setError("Null input location.");
			return withinCostPolygonResponse;
		}
		
		// When the request gives no cost, the limit defaults to 400 in the network's cost units.
		double limitCost = 400;
		if (request.getCost() != null) {
			limitCost = request.getCost();
		} else {
			logger.info("Input cost is null. Use default cost: 400.\n");
		}

		// Named levels map to factors: HIGH gives 6, MEDIUM gives 4, LOW gives 2, and any other
		// text gives 4. The match ignores case because the input is upper-cased first.
		double smoothFactor = 4;
		boolean isDbConcavehull = false;
		// The database hull is considered only when no smoothing level is given: a request with
		// both smoothFactor and useDb=true still uses the alpha hull.
		if (request.getSmoothFactor() != null) {
			String inputSmoothFactor = request.getSmoothFactor().toUpperCase();
			logger.debug("input smoothFactor: \"" + inputSmoothFactor + "\"\n");
			//use default smoothFactor: MEDIUM
			if (inputSmoothFactor.equals("HIGH")) {
				smoothFactor = 6;
			} else if (inputSmoothFactor.equals("MEDIUM")) {
				smoothFactor = 4;
			} else if (inputSmoothFactor.equals("LOW")) {
				smoothFactor = 2;
			} else {
				smoothFactor = 4;
			}
		} else {
			logger.debug("input smoothFactor is null.\n");
			if(request.getUseDb() != null && request.getUseDb()) {
				isDbConcavehull = true;
				logger.info("Using DB Concavehull.\n");
			} else {
				logger.info("Using JGeometry concavehullDig.\nInput smoothFactor is null, using default level: MEDIUM\n");
			}
		}

		// A null usePartition means false.
		boolean usePartitionFlag = false;
		Boolean usePartition = request.getUsePartition();
		if (usePartition != null) {
			usePartitionFlag = usePartition.booleanValue();
		}
		logger.debug("usePartition = " + usePartitionFlag);

		Direction direction = Direction.FORWARD;
		if (request.getDirection() == null) {
			logger.info("Input direction is null. Use default value: FORWARD\n");
		} else {
			// The match is case-sensitive, so "backward" or any other value produces FORWARD.
			if ("BACKWARD".equals(request.getDirection())) {
				logger.debug("Direction: BACKWARD\n");
				direction = Direction.BACKWARD;
			} else {
				logger.debug("Direction: FORWARD\n");
				direction = Direction.FORWARD;
			}
		}

		try {
			JGeometry retJGeometry = null;
			// Partition option 1 is used when partitioning is requested and 2 otherwise; the value
			// is passed to the analyst unchanged.
			int partitionOption = 2;
			if(usePartitionFlag) {
				partitionOption = 1;
			}
			
			// The alpha-hull path passes accuracy 1 together with the chosen smoothing factor.
			if(!isDbConcavehull) {
				AlphaConcaveHullGenerator alphaConcaveHullGenerator = new AlphaConcaveHullGenerator(smoothFactor, true);
				retJGeometry = analyst.withinCostPolygon(centerPointsArray, limitCost, 1, alphaConcaveHullGenerator, null, partitionOption, direction);
				logger.debug("withinCostPolygon smoothFactor = " + smoothFactor + "\n");
			} else {
				try {				
					DbDataSource ds = analyst.getDataSource();
					// Database-hull defaults are a sample size of 50000 and an accuracy of 1, each
					// overridden by the request when present.
					int sampleSize = 50000;
					if(request.getSampleSize() != null) {
						sampleSize = request.getSampleSize();
					}
					logger.debug("sample size: " + sampleSize);
					double accuracy = 1;
					if(request.getAccuracy() != null) {
						accuracy = request.getAccuracy();
					}
					logger.debug("accuracy: " + accuracy);
					DbConcaveHullGenerator hullGenerator = new DbConcaveHullGenerator(ds, sampleSize);
					retJGeometry = analyst.withinCostPolygon(centerPointsArray, limitCost, accuracy, hullGenerator, null, partitionOption, direction);				
				} catch(Exception e) {
					e.printStackTrace();
					logger.warn(e.getMessage());
					logger.warn("\nSwitch to JGeometry concavehullDig by default.\n");
					smoothFactor = 4;
					retJGeometry = analyst.withinCostPolygon(centerPointsArray, limitCost, smoothFactor, 1, direction);
					logger.debug("withinCostPolygon smoothFactor = " + smoothFactor + "\n");
				}
			}
			
			// Simplification runs only when a threshold is given, and records the vertex counts
			// before and after so the client can see the reduction.
			Double simplifyThreshold = request.getThreshold();
			if(simplifyThreshold != null) {
				int numVerticesBefore = retJGeometry.getNumPoints();
				
				retJGeometry = JGeometryUtility.simplify(retJGeometry, maxDegree, simplifyThreshold);
				int numVerticesAfter = retJGeometry.getNumPoints();
				withinCostPolygonResponse.setVerticesBefore(numVerticesBefore);
				withinCostPolygonResponse.setVerticesAfter(numVerticesAfter);
			} 
		
			withinCostPolygonResponse.setGeometry(retJGeometry, isXmlRequest, isDemoRequest);

			// Each centre contributes its x then its y to one flat list, so two centres give [x1,
			// y1, x2, y2].
			List<Double> list = new ArrayList<Double>();
			UserDataManager udm = analyst.getUserDataManager();
			for (PointOnNet centerPoint : centerPointsArray) {
				double[] point = udm.getPointOnNetGeometry(centerPoint).getPoint();
				list.add(point[0]);
				list.add(point[1]);
			}
			
			// set center point coordinate as response
			withinCostPolygonResponse.setCenterPointCoordinates(list);
		} catch (NetworkAccessException e) {
			// Both catch clauses behave alike: the exception message becomes the response error,
			// while any geometry already set stays on the response.
			e.printStackTrace();
			withinCostPolygonResponse.setError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			withinCostPolygonResponse.setError(e.getMessage());
		}

		logger.info("withinCostPolygon analysis takes " + (System.currentTimeMillis() - start) + "ms");

		return withinCostPolygonResponse;
	}

	/**
	 * Builds the stops for a travelling-salesman tour, solves it in the forward direction, and
	 * converts the tour to a response. Each stop is an array of candidate network points, so one
	 * stop may offer several places to visit.
	 */
	private static TspResponse tsp(TspRequest request) throws RouterUtilException {
		TspResponse tspResponse = new TspResponse();

		PointOnNet[][] pointOnNetArrayArray = null;

		// Input precedence: a non-empty tspPoint list wins; otherwise tspPoints, when present;
		// otherwise the tspLocation strings, which are geocoded.
		if (request.getTspPoint() == null || request.getTspPoint().size() == 0) {
			if (request.getTspPoints() == null) {
				List<PointOnNet> tspLocationList = new ArrayList<PointOnNet>();
				String[] tspLocationStringArray = new String[request.getTspLocation().size()];

				for (int i = 0; i < tspLocationStringArray.length; i++) {
					tspLocationStringArray[i] = request.getTspLocation().get(i).toString();
				}

				try {
					// If the geocoder rejects any location, the method returns at once with a
					// parse error and no tour is computed.
					PointOnNet[] points = AnalysisEngine.getGeocoder().parseLocations(tspLocationStringArray);

					for (PointOnNet point : points) {
						tspLocationList.add(point);
					}

				} catch (Exception e) {
					e.printStackTrace();
					tspResponse.setError("Unable to parse input location.");
					return tspResponse;
				}

				// Each geocoded point becomes a stop with one candidate, so three locations give a
				// 3×1 array.
				pointOnNetArrayArray = new PointOnNet[tspLocationList.size()][1];

				for (int i = 0; i < pointOnNetArrayArray.length; i++) {
					pointOnNetArrayArray[i][0] = tspLocationList.get(i);
				}
			} else {
				// In grouped input, stop i receives every point of group i as its candidates,
				// keeping the group's order.
				int size = request.getTspPoints().size();
				pointOnNetArrayArray = new PointOnNet[size][];

				for (int i = 0; i < size; i++) {
					PointOnNets pointOfInterestNets = request.getTspPoints().get(i);

					List<PointOnNet> pointsOfInterestCoordinates = new ArrayList<PointOnNet>();
					List<PointOnNet> pointsOfInterest = new ArrayList<PointOnNet>();

					pointOfInterestNets.getPointOnNets()
							.forEach(e -> pointsOfInterestCoordinates.add(Util.getPointOnNet(e)));

					for (int m = 0; m < pointsOfInterestCoordinates.size(); m++) {
						pointsOfInterest.add(pointsOfInterestCoordinates.get(m));
					}

					pointOnNetArrayArray[i] = new PointOnNet[pointsOfInterest.size()];

					for (int n = 0; n < pointOnNetArrayArray[i].length; n++) {
						pointOnNetArrayArray[i][n] = pointsOfInterest.get(n);
					}
				}
			}
		} else {
			// Flat tspPoint input likewise gives one single-candidate stop per point.
			List<PointOnNet> tspPointList = new ArrayList<PointOnNet>();
			request.getTspPoint().forEach(e -> tspPointList.add(Util.getPointOnNet(e)));

			pointOnNetArrayArray = new PointOnNet[tspPointList.size()][1];

			for (int i = 0; i < pointOnNetArrayArray.length; i++) {
				pointOnNetArrayArray[i][0] = tspPointList.get(i);
			}
		}

		// Timing starts after input parsing, so the logged time covers only the solver.
		long start = System.currentTimeMillis();

		TspTour tspTour = null;
		try {
			// The spatial solver is needed when geometry is requested, because buildTspResponse
			// casts every subpath to SpatialSubPath in that case.
			if (request.returnGeometry()) {
				tspTour = analyst.spatialTsp(pointOnNetArrayArray, getTspTourFlag(request.getTourFlag()),
						Direction.FORWARD);
			} else {
				tspTour = analyst.tsp(pointOnNetArrayArray, getTspTourFlag(request.getTourFlag()), Direction.FORWARD);
			}
		} catch (Exception e) {
			// A solver exception is only printed. tspTour stays null, buildTspResponse then
			// returns null, and analysis stores a null TSP response.
			e.printStackTrace();
		}

		logger.info("TSP analysis takes " + (System.currentTimeMillis() - start) + "ms");

		Double threshold = request.getThreshold();
		return buildTspResponse(tspTour, request.returnGeometry(), request.getLogicalPath(), threshold);
	}

	/**
	 * Maps the exact flag strings to tour kinds. Null, empty and any unrecognised string give
	 * CLOSED, so the match is case- and space-sensitive: "open" gives CLOSED, while "OPEN FIXED
	 * START" gives OPEN_FIXED_START.
	 */
	private static NetworkAnalyst.TspTourFlag getTspTourFlag(String tourFlagString) {
		if (tourFlagString == null || tourFlagString.length() == 0) {
			return NetworkAnalyst.TspTourFlag.CLOSED;
		}

		switch (tourFlagString) {
		case "CLOSED":
			return NetworkAnalyst.TspTourFlag.CLOSED;
		case "OPEN":
			return NetworkAnalyst.TspTourFlag.OPEN;
		case "OPEN FIXED START":
			return NetworkAnalyst.TspTourFlag.OPEN_FIXED_START;
		case "OPEN FIXED END":
			return NetworkAnalyst.TspTourFlag.OPEN_FIXED_END;
		case "OPEN FIXED START END":
			return NetworkAnalyst.TspTourFlag.OPEN_FIXED_START_END;
		default:
			return NetworkAnalyst.TspTourFlag.CLOSED;
		}

	}

	/**
	 * Returns null for a null tour. Otherwise it builds one ShortestPathResponse per subpath, in
	 * the order the tour returns them, and copies the visiting order from int[] into a
	 * List<Integer>.
	 */
	private static TspResponse buildTspResponse(TspTour tspTour, boolean returnGeometry, boolean logicalPath, Double threshold) {
		if (tspTour == null) {
			logger.warn("TspTour instance is NULL.\n");
			return null;
		}
		
		int[] order = tspTour.getOrder();

		TspResponse tspResponse = new TspResponse();
		
		List<ShortestPathResponse> singleShortestPathResponseList = new ArrayList<ShortestPathResponse>();

		SubPath[] subpaths = tspTour.getPaths();

		// With geometry, a threshold selects the simplifying builder; without one, the geometry is
		// returned as stored.
		if (returnGeometry) {
			for (SubPath subpath : subpaths) {
				if (subpath == null) {
					// A null subpath is only logged, then still handed to the builder.
					logger.warn("Subpath is null.\n");
				}
				
				SpatialSubPath spatialSubPath = (SpatialSubPath) subpath;
				ShortestPathResponse singleShortestPathResponse = new ShortestPathResponse();
				if(threshold != null) {
					singleShortestPathResponse = buildShortestPathResponse(spatialSubPath, logicalPath, threshold);
				} else {
					singleShortestPathResponse = buildShortestPathResponse(spatialSubPath, logicalPath);
				}
				
				singleShortestPathResponseList.add(singleShortestPathResponse);
			}
		} else {
			for (SubPath subpath : subpaths) {
				if (subpath == null) {
					logger.warn("Subpath is null.\n");
				}
				
				ShortestPathResponse singleShortestPathResponse = buildShortestPathResponse(subpath, logicalPath);
				singleShortestPathResponseList.add(singleShortestPathResponse);
			}
		}
		
		List<Integer> orderList = new ArrayList<Integer>();
		for (int index : order) {
			orderList.add(index);
		}
		
		tspResponse.setOrder(orderList);
		tspResponse.setShortestPath(singleShortestPathResponseList);

		return tspResponse;
	}

	/**
	 * Resolves the start and end points from one of three input forms and finds a forward shortest
	 * path. When geometry is requested it builds a spatial response, otherwise a plain one.
	 * Routing failures become a generic error message; exception details are not reported.
	 */
	private static ShortestPathResponse shortestPath(ShortestPathRequest shortestPathRequest) {
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();
		long start = System.currentTimeMillis();
		
		Location startLocation = shortestPathRequest.getStartLocation(); 
		Location endLocation = shortestPathRequest.getEndLocation();
		
		PointOnNet[] startPointOnNetArray = new PointOnNet[1];
		PointOnNet[] endPointOnNetArray = new PointOnNet[1];
		PointOnNets startPointOnNets = shortestPathRequest.getStartPoints();
		PointOnNets endPointOnNets = shortestPathRequest.getEndPoints();
		
		// Named locations take precedence and are geocoded in one call, so results[0] is the start
		// and results[1] is the end.
		if(startLocation != null && endLocation != null) {
			String[] endpointLocations = {startLocation.toString(), endLocation.toString()};
			
			try {
				PointOnNet[] locations = AnalysisEngine.getGeocoder().parseLocations(endpointLocations);
				startPointOnNetArray[0] = locations[0];
				endPointOnNetArray[0] = locations[1];
			} catch (Exception e) {
				e.printStackTrace();
				shortestPathResponse.setError("Unable to parse input location.");
				return shortestPathResponse;
			}
			
		} else if(startPointOnNets != null && endPointOnNets != null) {
			// Grouped input lets each end list several points; each whole array is passed to the
			// router as the candidate set for that end.
			int size = startPointOnNets.getPointOnNets().size();
			startPointOnNetArray = new PointOnNet[size];			
			for (int i = 0; i < size; i++) {
				startPointOnNetArray[i] = Util.getPointOnNet(startPointOnNets.getPointOnNets().get(i));
			}
			
			size = endPointOnNets.getPointOnNets().size();
			endPointOnNetArray = new PointOnNet[size];			
			for (int i = 0; i < size; i++) {
				endPointOnNetArray[i] = Util.getPointOnNet(endPointOnNets.getPointOnNets().get(i));
			}
		} else {
			// The last resort is the single startPoint and endPoint fields; the check below
			// rejects the request when either converted point is null.
			startPointOnNetArray[0] = Util.getPointOnNet(shortestPathRequest.getStartPoint());
			endPointOnNetArray[0] = Util.getPointOnNet(shortestPathRequest.getEndPoint());
		}
		

		// Only the first element of each array is checked; later candidates in grouped input are
		// not.
		if (startPointOnNetArray[0] == null || endPointOnNetArray[0] == null) {
			shortestPathResponse.setError("Null input location.");
			return shortestPathResponse;
		}

		boolean logicalPath = shortestPathRequest.getLogicalPath();

		// The clock is reset here so the logged time covers routing and response building, not
		// input parsing.
		start = System.currentTimeMillis();
		// A threshold, when given, makes the builder simplify geodetic path geometry before
		// returning it.
		if (shortestPathRequest.returnGeometry()) {
			try {
				SpatialSubPath sPath = analyst.spatialShortestPath(startPointOnNetArray, endPointOnNetArray, Direction.FORWARD);
				logger.info("Shortest path analysis returning geometries takes " + (System.currentTimeMillis() - start) + "ms");
				Double threshold = shortestPathRequest.getThreshold();
				if(threshold != null) {
					shortestPathResponse = buildShortestPathResponse(sPath, logicalPath, threshold);
				} else {
					shortestPathResponse = buildShortestPathResponse(sPath, logicalPath);					
				}
			} catch (Exception e) {
				shortestPathResponse.setError("Unable to find shortest path or geometry information.");
			}
		} else {
			try {
				SubPath path = analyst.shortestPath(startPointOnNetArray, endPointOnNetArray, Direction.FORWARD);
				logger.info("Shortest path analysis takes " + (System.currentTimeMillis() - start) + "ms");
				shortestPathResponse = buildShortestPathResponse(path, logicalPath);
			} catch (Exception e) {
				shortestPathResponse.setError("Unable to find shortest path");
			}
		}
		
		return shortestPathResponse;
	}

	/**
	 * Fills the cost always, and the logical path (link ids, node ids, start and end positions)
	 * only when returnPath is true. In this file returnPath receives the request's logicalPath
	 * flag.
	 */
	private static ShortestPathResponse buildShortestPathResponse(SubPath path, boolean returnPath) {
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();

		shortestPathResponse.setCost(path.getCost());

		if (returnPath) {
			oracle.spatial.network.analysis.Path subPath = path.getReferencePath();

			List<Long> links = new ArrayList();
			List<Long> nodes = new ArrayList();

			// A path of depth d has d links and d + 1 nodes, so the loop adds one node per link
			// and the last node is appended after it. For depth 2 this gives links [l0, l1] and
			// nodes [n0, n1, n2].
			for (int i = 0; i < subPath.getDepth(); i++) {
				links.add(subPath.getLinkId(i));
				nodes.add(subPath.getNodeId(i));
			}
			nodes.add(subPath.getNodeId(subPath.getDepth()));
			shortestPathResponse.setLinkIds(links);
			shortestPathResponse.setNodeIds(nodes);

			shortestPathResponse.setStartIndex(path.getStartIndex());
			// Percentages are rounded to two decimals: 0.12345 × 100 = 12.345, which rounds to 12,
			// and 12 / 100 gives 0.12.
			shortestPathResponse.setStartPercentage(Math.round(path.getStartPercentage() * 100.0) / 100.0);
			shortestPathResponse.setEndIndex(path.getEndIndex());
			shortestPathResponse.setEndPercentage(Math.round(path.getEndPercentage() * 100.0) / 100.0);
		}

		return shortestPathResponse;
	}

	/**
	 * Same as the plain builder, plus the path geometry. A geometry failure sets the error but
	 * leaves the cost and logical path filled in.
	 */
	private static ShortestPathResponse buildShortestPathResponse(SpatialSubPath spath, boolean returnPath) {
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();

		shortestPathResponse.setCost(spath.getCost());

		try {
			shortestPathResponse.setGeometry(spath.getGeometry(), isXmlRequest, isDemoRequest);
		} catch (Exception e) {
			e.printStackTrace();
			shortestPathResponse.setError("Geometry not found.");
		}

		if (returnPath) {
			oracle.spatial.network.analysis.Path subPath = spath.getReferencePath();

			List<Long> links = new ArrayList();
			List<Long> nodes = new ArrayList();

			for (int i = 0; i < subPath.getDepth(); i++) {
				links.add(subPath.getLinkId(i));
				nodes.add(subPath.getNodeId(i));
			}
			nodes.add(subPath.getNodeId(subPath.getDepth()));
			shortestPathResponse.setLinkIds(links);
			shortestPathResponse.setNodeIds(nodes);

			shortestPathResponse.setStartIndex(spath.getStartIndex());
			shortestPathResponse.setStartPercentage(Math.round(spath.getStartPercentage() * 100.0) / 100.0);
			shortestPathResponse.setEndIndex(spath.getEndIndex());
			shortestPathResponse.setEndPercentage(Math.round(spath.getEndPercentage() * 100.0) / 100.0);
		}

		return shortestPathResponse;
	}

	/**
	 * Variant whose geometry comes from the caller rather than from the path; cost and
	 * logical-path handling match the other builders.
	 */
	private static ShortestPathResponse buildShortestPathResponse(SubPath path, JGeometry geometry,
			boolean returnPath) {
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();

		shortestPathResponse.setCost(path.getCost());

		try {
			shortestPathResponse.setGeometry(geometry, isXmlRequest, isDemoRequest);
		} catch (Exception e) {
			e.printStackTrace();
			shortestPathResponse.setError("Geometry not found.");
		}

		if (returnPath) {
			oracle.spatial.network.analysis.Path subPath = path.getReferencePath();

			List<Long> links = new ArrayList();
			List<Long> nodes = new ArrayList();

			for (int i = 0; i < subPath.getDepth(); i++) {
				links.add(subPath.getLinkId(i));
				nodes.add(subPath.getNodeId(i));
			}
			nodes.add(subPath.getNodeId(subPath.getDepth()));
			shortestPathResponse.setLinkIds(links);
			shortestPathResponse.setNodeIds(nodes);

			shortestPathResponse.setStartIndex(path.getStartIndex());
			shortestPathResponse.setStartPercentage(Math.round(path.getStartPercentage() * 100.0) / 100.0);
			shortestPathResponse.setEndIndex(path.getEndIndex());
			shortestPathResponse.setEndPercentage(Math.round(path.getEndPercentage() * 100.0) / 100.0);
		}

		return shortestPathResponse;
	}
	
	/**
	 * Simplifies the path geometry with the given threshold and maxDegree before attaching it, but
	 * only when the geometry is geodetic. Non-geodetic geometry is attached unchanged, and the
	 * vertex counts before and after are set only when simplification ran.
	 */
	private static ShortestPathResponse buildShortestPathResponse(SpatialSubPath spath, boolean returnPath, double threshold) {
		ShortestPathResponse shortestPathResponse = new ShortestPathResponse();

		shortestPathResponse.setCost(spath.getCost());

		try {
			JGeometry pathGeometry = spath.getGeometry();
			if(pathGeometry.isGeodetic()) {
				int originalNumVertices = pathGeometry.getNumPoints();
				
				// nanoTime differences are divided by 1e6 to log milliseconds.
				long start = System.nanoTime();
				pathGeometry = JGeometryUtility.simplify(pathGeometry, maxDegree, threshold);
				long end = System.nanoTime();
				int simpifiedNumVertices = pathGeometry.getNumPoints();
				
				
				logger.info("Path geometry simplification (threshold=" + threshold + ", maxDegree=" + maxDegree + ") takes " + (end - start) / 1e6 + " ms" + "\n");
				
				shortestPathResponse.setVerticesBefore(originalNumVertices);
				shortestPathResponse.setVerticesAfter(simpifiedNumVertices);
				
				logger.info("Path geometry num vertices: " + originalNumVertices + " -> " + simpifiedNumVertices + "\n");
			} else {
				logger.info("Unable to simplify non-geodetic geometry.");
			}
			
			shortestPathResponse.setGeometry(pathGeometry, isXmlRequest, isDemoRequest);
		} catch (Exception e) {
			e.printStackTrace();
			shortestPathResponse.setError("Geometry not found.");
		}

		if (returnPath) {
			oracle.spatial.network.analysis.Path subPath = spath.getReferencePath();

			List<Long> links = new ArrayList();
			List<Long> nodes = new ArrayList();

			for (int i = 0; i < subPath.getDepth(); i++) {
				links.add(subPath.getLinkId(i));
				nodes.add(subPath.getNodeId(i));
			}
			nodes.add(subPath.getNodeId(subPath.getDepth()));
			shortestPathResponse.setLinkIds(links);
			shortestPathResponse.setNodeIds(nodes);

			shortestPathResponse.setStartIndex(spath.getStartIndex());
			shortestPathResponse.setStartPercentage(Math.round(spath.getStartPercentage() * 100.0) / 100.0);
			shortestPathResponse.setEndIndex(spath.getEndIndex());
			shortestPathResponse.setEndPercentage(Math.round(spath.getEndPercentage() * 100.0) / 100.0);
		}

		return shortestPathResponse;
	}

	/**
	 * Rebuilds a forward path from node ids, link ids, cost and end positions supplied by the
	 * client, typically echoed from an earlier shortest-path response. It then asks for that
	 * path's cost in every secondary cost unit. A null request gives a null response.
	 */
	private static SecondaryCostResponse secondaryCost(SecondaryCostRequest request) {
		if (request == null) {
			return null;
		}

		SecondaryCostResponse response = new SecondaryCostResponse();

		// set all params of SubPath here, startIndex, startPercentage,...
		int startIndex = request.getStartIndex();
		// The start and end index and percentage place the subpath's ends on its first and last
		// links; they are passed to SubPathImpl unchanged.
		double startPercentage = request.getStartPercentage();
		int endIndex = request.getEndIndex();
		double endPercentage = request.getEndPercentage();
		LongArrayList nodeIds = listToLongArrayList(request.getNodeIds());
		LongArrayList linkIds = listToLongArrayList(request.getLinkIds());
		double cost = request.getCost();

		// The same client cost is given to both the full path and the subpath built on it.
		PathImpl pathImpl = new PathImpl(Direction.FORWARD, nodeIds, linkIds, cost);

		SubPath subPath = new SubPathImpl(pathImpl, startIndex, startPercentage, endIndex, endPercentage, cost);
		List<CostType> secondaryCost = calculateSecondaryCost(subPath);
		response.setSecondaryCost(secondaryCost);

		return response;
	}

	/**
	 * A null list gives null; otherwise each Long is unboxed into a primitive array in the same
	 * order.
	 */
	private static LongArrayList listToLongArrayList(List<Long> list) {
		if (list == null) {
			return null;
		}

		int size = list.size();
		long[] valueArray = new long[size];
		for (int i = 0; i < size; i++) {
			valueArray[i] = list.get(i).longValue();
		}

		return new LongArrayList(valueArray);
	}

	/**
	 * Produces one CostType per secondary cost unit; secondary unit i goes with cost index i + 1.
	 * Any exception, including one from a missing data manager, gives null rather than a partial
	 * list.
	 */
	private static List<CostType> calculateSecondaryCost(SubPath path) {
		try {
			List<CostType> costTypeList = new ArrayList();

			UserDataManager userDataManager;
			CostDataManager costDataManager;

			String[] costUnits = analyst.getNetworkInfo().getSecondaryCostUnits();			
			userDataManager = analyst.getUserDataManager();
			// A missing manager is only logged here; the calculation is still attempted below.
			if (userDataManager == null) {
				logger.error("UserDataManager is null!\n");
			} else {
				logger.info("UserDataManager is not null.\n");
			}
			costDataManager = analyst.getCostDataManager();
			if (costDataManager == null) {
				logger.error("CostDataManager is null!\n");
			} else {
				logger.info("CostDataManager is not null.\n");
			}

			logger.info("number of secondary units: " + costUnits.length);
			for (int i = 0; i < costUnits.length; i++) {
				// Cost index 0 is the primary cost, so secondary unit i is cost index i + 1.
				double cost = costDataManager.getPathCost(path, i + 1, userDataManager.getNodeIdMap(),
						userDataManager.getLinkIdMap());
				CostType costType = new CostType(cost, costUnits[i]);

				costTypeList.add(costType);
			}

			return costTypeList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Routes through a sequence of waypoints as consecutive forward legs. It returns one
	 * ShortestPathResponse per leg, with geometry and optional simplification when requested.
	 */
	private static MultiStopShortestPathResponse multiStopShortestPath(MultiStopShortestPathRequest request) throws RouterUtilException {
		MultiStopShortestPathResponse response = new MultiStopShortestPathResponse();
		long start = System.currentTimeMillis();

		PointOnNet[][] waypoints = null;
		List<ShortestPathResponse> shortestPathResponseList = new ArrayList<ShortestPathResponse>();

		// Input precedence: a non-empty waypoint list wins; otherwise waypoints groups, when
		// present; otherwise the location strings, which are geocoded.
		if (request.getWaypoint() == null || request.getWaypoint().size() == 0) {
			if (request.getWaypoints() == null) {	
				String[] locations = new String[request.getLocation().size()];
				for (int i = 0; i < locations.length; i++) {
					locations[i] = request.getLocation().get(i).toString();
				}
				
				try {
					PointOnNet[] locationPOINets = AnalysisEngine.getGeocoder().parseLocations(locations);
					// Each geocoded location becomes a waypoint with a single candidate point.
					waypoints = new PointOnNet[locationPOINets.length][1];
					for (int i = 0; i < waypoints.length; i++) {
						waypoints[i][0] = locationPOINets[i];
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setError("Unable to parse input location.");
				}				
			} else {
				// In grouped input, waypoint i receives every point of group i as its candidates.
				int size = request.getWaypoints().size();
				waypoints = new PointOnNet[size][];
				for (int i = 0; i < size; i++) {
					PointOnNets pon = request.getWaypoints().get(i);

					List<PointOnNet> coordinates = new ArrayList<PointOnNet>();
					List<PointOnNet> pons = new ArrayList<PointOnNet>();

					pon.getPointOnNets().forEach(pn -> coordinates.add(Util.getPointOnNet(pn)));

					for (int m = 0; m < coordinates.size(); m++) {
						pons.add(coordinates.get(m));
					}

					waypoints[i] = new PointOnNet[pons.size()];

					for (int n = 0; n < waypoints[i].length; n++) {
						waypoints[i][n] = pons.get(n);
					}
				}
			}
		} else {
			List<PointOnNet> waypointList = new ArrayList<PointOnNet>();
			request.getWaypoint().forEach(wp -> waypointList.add(Util.getPointOnNet(wp)));

			waypoints = new PointOnNet[waypointList.size()][1];

			for (int i = 0; i < waypoints.length; i++) {
				waypoints[i][0] = waypointList.get(i);
			}
		}

		boolean logicalPath = request.getLogicalPath();

		boolean returnGeometry = request.returnGeometry();
		Double threshold = request.getThreshold();

		try {
			// Legs join each waypoint to the next, so n waypoints give n - 1 legs; for example,
			// stops A, B, C give A→B and B→C. Fewer than two waypoints give an empty list.
			for (int i = 1; i < waypoints.length; i++) {
				PointOnNet[] startPointOnNetArray = waypoints[i - 1];
				PointOnNet[] endPointOnNetArray = waypoints[i];

				if (returnGeometry) {
					SpatialSubPath spath = analyst.spatialShortestPath(startPointOnNetArray, endPointOnNetArray, Direction.FORWARD);
					ShortestPathResponse singleShortestPathResponse = null;
					if(threshold != null) {
						singleShortestPathResponse = buildShortestPathResponse(spath, logicalPath, threshold);
					} else {
						singleShortestPathResponse = buildShortestPathResponse(spath, logicalPath);
					}
					shortestPathResponseList.add(singleShortestPathResponse);
				} else {
					SubPath path = analyst.shortestPath(startPointOnNetArray, endPointOnNetArray, Direction.FORWARD);
					ShortestPathResponse singleShortestPathResponse = buildShortestPathResponse(path, logicalPath);
					shortestPathResponseList.add(singleShortestPathResponse);
				}
			}
		} catch (Exception e) {
			// A failure in any leg stops the remaining legs. The legs already built stay in the
			// list, and no error is set on the response.
			e.printStackTrace();
		}

		logger.info("Multi Stop Shortest path analysis takes " + (System.currentTimeMillis() - start) + "ms");
		response.setShortestPath(shortestPathResponseList);

		return response;
	}

	/**
	 * Computes the costs between every start group and every end group. If either grouped list is
	 * missing, both sides fall back to the flat startPoint and endPoint lists, each point then
	 * forming its own one-candidate group.
	 */
	private static CostMatrixResponse costMatrix(CostMatrixRequest request) {
		CostMatrixResponse response = new CostMatrixResponse();
		
		List<PointOnNets> startPointOnNetsList = request.getStartPoints();
		List<PointOnNets> endPointOnNetsList = request.getEndPoints();
		
		PointOnNet[][] startPointOnNetArrayArray;
		PointOnNet[][] endPointOnNetArrayArray;
		
		if(startPointOnNetsList == null || endPointOnNetsList == null) {
			List<PointOnNet> startPointOnNetList = new ArrayList<>();
			request.getStartPoint().forEach(pn -> startPointOnNetList.add(Util.getPointOnNet(pn)));
			startPointOnNetArrayArray = new PointOnNet[startPointOnNetList.size()][1];
			for(int i=0; i<startPointOnNetArrayArray.length; i++) {
				startPointOnNetArrayArray[i][0] = startPointOnNetList.get(i);
			}
			
			List<PointOnNet> endPointOnNetList = new ArrayList<>();
			request.getEndPoint().forEach(pn -> endPointOnNetList.add(Util.getPointOnNet(pn)));
			endPointOnNetArrayArray = new PointOnNet[endPointOnNetList.size()][1];
			for(int i=0; i<endPointOnNetArrayArray.length; i++) {
				endPointOnNetArrayArray[i][0] = endPointOnNetList.get(i);
			}
		} else {
			int size = startPointOnNetsList.size();
			// In grouped input, each group becomes one row or column entry whose candidates are
			// all the group's points.
			startPointOnNetArrayArray = new PointOnNet[size][];
			for(int i=0; i<size; i++) {				
				PointOnNets pointOnNets = startPointOnNetsList.get(i);
				List<PointOnNet> pointOnNetList = new ArrayList<>();
				pointOnNets.getPointOnNets().forEach(pon -> pointOnNetList.add(Util.getPointOnNet(pon)));
				startPointOnNetArrayArray[i] = new PointOnNet[pointOnNetList.size()];
				for(int j=0; j<startPointOnNetArrayArray[i].length; j++) {
					startPointOnNetArrayArray[i][j] = pointOnNetList.get(j);
				}
			}
			
			size = endPointOnNetsList.size();
			endPointOnNetArrayArray = new PointOnNet[size][];
			for(int i=0; i<size; i++) {				
				PointOnNets pointOnNets = endPointOnNetsList.get(i);
				List<PointOnNet> pointOnNetList = new ArrayList<>();
				pointOnNets.getPointOnNets().forEach(pon -> pointOnNetList.add(Util.getPointOnNet(pon)));
				endPointOnNetArrayArray[i] = new PointOnNet[pointOnNetList.size()];
				for(int j=0; j<endPointOnNetArrayArray[i].length; j++) {
					endPointOnNetArrayArray[i][j] = pointOnNetList.get(j);
				}
			}
			
		}

		long start = System.currentTimeMillis();
		double[][] costMatrix;
		try {
			// On failure the response carries the exception's toString as its error, and no
			// matrix.
			costMatrix = analyst.manyToManyShortestPathCosts(startPointOnNetArrayArray, endPointOnNetArrayArray, Direction.FORWARD);
			logger.info("Pairwise shortest path cost takes " + (System.currentTimeMillis() - start) + "ms");
			response = buildCostMatrixResponse(costMatrix);
		} catch (Exception e) {
			e.printStackTrace();
			response.setError(e.toString());
		} 

		return response;
	}

	/**
	 * Multiplies each entry in place by conversionMultiple. With the value 1 every cost keeps its
	 * value, and the array passed in is the one stored on the response.
	 */
	private static CostMatrixResponse buildCostMatrixResponse(double[][] costMatrix) {
		CostMatrixResponse costMatrixResponse = new CostMatrixResponse();
		double conversionMultiple = 1;
		for (int i = 0; i < costMatrix.length; i++) {
			for (int j = 0; j < costMatrix[i].length; j++) {
				costMatrix[i][j] = conversionMultiple * costMatrix[i][j];
			}
		}

		costMatrixResponse.setCostMatrix(costMatrix);

		return costMatrixResponse;
	}
	
	/**
	 * Finds up to k forward alternative routes between the two ends, limited by a maximum cost and
	 * a maximum similarity between routes. Input precedence and the null check match shortestPath.
	 */
	private static AlternativePathsResponse alternativePaths(AlternativePathsRequest request) {
		AlternativePathsResponse alternativePathsResponse = new AlternativePathsResponse();
		long start = System.currentTimeMillis();
		int k = 1;
		if(request.getK() != null) {
			k = request.getK();
		}
		// k defaults to 1 and is raised to at least 1, so k = 0 or k = -3 both become 1.
		k = k < 1 ? 1 : k;
		
		Location startLocation = request.getStartLocation(); 
		Location endLocation = request.getEndLocation();
		
		PointOnNet[] startPointOnNetArray = new PointOnNet[1];
		PointOnNet[] endPointOnNetArray = new PointOnNet[1];
		PointOnNets startPointOnNets = request.getStartPoints();
		PointOnNets endPointOnNets = request.getEndPoints();
		
		// Without a maxCost the routes have no cost limit, because the limit is positive infinity.
		double maxCost = Double.POSITIVE_INFINITY;
		double maxSimilarity = 0.5;
		if(request.getMaxCost() != null) {
			maxCost = request.getMaxCost();
		}
		if(request.getMaxSimilarity() != null) {
			maxSimilarity = request.getMaxSimilarity();
		}
		// Similarity must lie in [0, 1]; any value outside it, such as 1.2 or -0.1, is replaced by
		// the default 0.5.
		if(maxSimilarity < 0 || maxSimilarity > 1) {
			maxSimilarity = 0.5;
		}
		
		// Named locations are geocoded in one call, with results[0] as the start and results[1] as
		// the end.
		if(startLocation != null && endLocation != null) {
			String[] endpointLocations = {startLocation.toString(), endLocation.toString()};
			
			try {
				PointOnNet[] locations = AnalysisEngine.getGeocoder().parseLocations(endpointLocations);
				startPointOnNetArray[0] = locations[0];
				endPointOnNetArray[0] = locations[1];
			} catch (Exception e) {
				e.printStackTrace();
				alternativePathsResponse.setError("Unable to parse input location.");
				return alternativePathsResponse;
			}
			
		} else if(startPointOnNets != null && endPointOnNets != null) {
			int size = startPointOnNets.getPointOnNets().size();
			startPointOnNetArray = new PointOnNet[size];			
			for (int i = 0; i < size; i++) {
				startPointOnNetArray[i] = Util.getPointOnNet(startPointOnNets.getPointOnNets().get(i));
			}
			
			size = endPointOnNets.getPointOnNets().size();
			endPointOnNetArray = new PointOnNet[size];			
			for (int i = 0; i < size; i++) {
				endPointOnNetArray[i] = Util.getPointOnNet(endPointOnNets.getPointOnNets().get(i));
			}
		} else {
			startPointOnNetArray[0] = Util.getPointOnNet(request.getStartPoint());
			endPointOnNetArray[0] = Util.getPointOnNet(request.getEndPoint());
		}

		// Only the first element of each array is checked for null.
		if (startPointOnNetArray[0] == null || endPointOnNetArray[0] == null) {
			alternativePathsResponse.setError("Null input location.");
			return alternativePathsResponse;
		}

		boolean logicalPath = request.getLogicalPath();
		start = System.currentTimeMillis();
		Double threshold = request.getThreshold();
		
		// The geometry builder receives the threshold even when it is null; that builder then
		// chooses whether to simplify.
		if (request.returnGeometry()) {
			try {
				SpatialSubPath[] sPaths = analyst.spatialAlternativePaths(startPointOnNetArray, endPointOnNetArray, k, maxCost, maxSimilarity, Direction.FORWARD);
				logger.info("alternativePaths analysis returning geometries takes " + (System.currentTimeMillis() - start) + "ms");
				alternativePathsResponse = buildalternativePathsResponse(sPaths, logicalPath, threshold);
			} catch (Exception e) {
				alternativePathsResponse.setError("Unable to find shortest path or geometry information.");
			}
		} else {
			try {
				SubPath[] paths = analyst.alternativePaths(startPointOnNetArray, endPointOnNetArray, k, maxCost, maxSimilarity, Direction.FORWARD);
				logger.info("alternativePaths analysis takes " + (System.currentTimeMillis() - start) + "ms");
				alternativePathsResponse = buildalternativePathsResponse(paths, logicalPath);
			} catch (Exception e) {
				alternativePathsResponse.setError("Unable to find shortest path");
			}
		}
		
		return alternativePathsResponse;
	}

	/**
	 * Wraps each returned path in a ShortestPathResponse, keeping the analyst's order.
	 */
	private static AlternativePathsResponse buildalternativePathsResponse(SubPath[] paths, boolean returnPath) {
		AlternativePathsResponse response = new AlternativePathsResponse();
		
		List<ShortestPathResponse> pathList = new ArrayList<ShortestPathResponse>();
		for(SubPath path : paths) {			
			ShortestPathResponse pathResponse = buildShortestPathResponse(path, returnPath);
			pathList.add(pathResponse);
		}
		
		response.setShortestPath(pathList);
		
		return response;
	}
	
	/**
	 * A non-null threshold makes every path's geodetic geometry simplified; otherwise the
	 * geometries are attached unchanged.
	 */
	private static AlternativePathsResponse buildalternativePathsResponse(SpatialSubPath[] paths, boolean returnPath, Double threshold) {
		AlternativePathsResponse response = new AlternativePathsResponse();
		
		List<ShortestPathResponse> pathList = new ArrayList<ShortestPathResponse>();
		if(threshold != null) {
			for(SpatialSubPath path : paths) {			
				ShortestPathResponse pathResponse = buildShortestPathResponse(path, returnPath, threshold);
				pathList.add(pathResponse);
			}			
		} else {
			for(SpatialSubPath path : paths) {			
				ShortestPathResponse pathResponse = buildShortestPathResponse(path, returnPath);
				pathList.add(pathResponse);
			}			
		}
		
		response.setShortestPath(pathList);
		
		return response;
	}

	/**
	 * GET /analysis/point: a node id alone, or a link id with a percentage, returns that
	 * position's geometry. The result, including any error text, passes through
	 * DataValidator.sanitize before being sent as JSON.
	 */
	@Path("/point")
	@GET
	public Response point(@QueryParam("chName") String chName, @QueryParam("id") String id, @QueryParam("percentage") String percentage) {
		logger.info("id = " + id + " percentage = " + percentage);
		
		String geometryString = getGeometryFromPointOnNet(chName, id, percentage);

		return Response.ok(DataValidator.sanitize(geometryString, true), MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Synchronized on the class because it replaces the shared static analyst, here through the
	 * single-argument getAnalyst. It returns either a GeoJSON string or a plain error sentence;
	 * callers cannot tell the two apart except by content.
	 */
	public static synchronized String getGeometryFromPointOnNet(String chName, String id, String percentage) {
		String retMessage = null;
		PointOnNet p;
		
		if (chName == null || chName.length() == 0) {
			retMessage = "Invalid Contraction Hierarchies Name " + chName + ".";
			logger.debug(retMessage);
			return retMessage; 
		}
		
		try {
			analyst = AnalysisEngine.getAnalyst(chName);
		} catch (Exception e) {
			e.printStackTrace();
			return "Contraction Hierarchies Network " + chName + " Not Available.";
		}
		if (analyst == null) {
			return "Contraction Hierarchies Network " + chName + " Not Available.";
		}
		
		// With no percentage, id is read as a node id; with a percentage, id is read as a link id
		// and the point lies along that link.
		if(percentage == null || percentage.length() == 0) {
			if(id == null || id.length() == 0) {
				retMessage = "Invalid node id.";
				logger.debug(retMessage);
				return retMessage;
			}
			
			try {
				// A non-numeric id gives "Invalid node id." Any other failure, such as a lookup of
				// a node not in the network, gives the "does not exsit" message.
				long nodeId = Long.parseLong(id);
				p = new PointOnNet(nodeId);
				retMessage = analyst.getUserDataManager().getPointOnNetGeometry(p).toGeoJson();
			} catch(NumberFormatException e) {
				e.printStackTrace();
				retMessage = "Invalid node id.";
				logger.debug(retMessage);		
				return retMessage;
			} catch (Exception e) {
				e.printStackTrace();
				retMessage = "Node id does not exsit.";
				return retMessage;
			}
		} else {
			if(id == null || id.length() == 0) {
				retMessage = "Invalid link id.";
				logger.debug(retMessage);
				return retMessage;
			}
			
			try {
				long linkId = Long.parseLong(id);
				// The percentage is parsed as a float, for example "0.5". A bad id or a bad
				// percentage both give the same combined message.
				float locPercentage = Float.parseFloat(percentage);
				p = new PointOnNet(linkId, locPercentage);
				retMessage = analyst.getUserDataManager().getPointOnNetGeometry(p).toGeoJson();
			} catch(NumberFormatException e) {
				e.printStackTrace();
				retMessage = "Invalid link id & percentage.";
				logger.debug(retMessage);		
				return retMessage;
			} catch (Exception e) {
				e.printStackTrace();
				retMessage = "Link id does not exsit.";
				return retMessage;
			}
		}

		// Reached only after a geometry lookup succeeded, so at this point the value is GeoJSON.
		return retMessage;	
	}

}
