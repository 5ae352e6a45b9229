/*
 * Loads integer node and link cost readers for numbered cost indexes and pairs each index with a
 * converter that turns stored integer costs into external double costs. The file-based constructor
 * finds the highest numbered link cost file for the prefix and asks FileNameManager for node and
 * link file names. It then loads in-memory readers for index 0 and for the listed extra indexes
 * whose files exist; every other slot stays null. The path and link cost methods read from the
 * link reader at a cost index and convert with the converter at that same index, so both arrays
 * must be filled there.
 */
package oracle.spatial.network.ch.analysis;

import java.io.File;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.FileNameManager;
import oracle.spatial.network.ch.io.InMemoryIntReader;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.network.ch.model.SubPath;
import oracle.spatial.util.Logger;

/**
 * A cost data manager class for encapsulating data readers for reading
 * node/link costs.
 */
public class CostDataManager
{
  private static Logger logger = Logger.getLogger(CostDataManager.class.getName());

  /**
   * Indexed by cost index; the file-based path builds one ScalingCostConverter per entry of
   * costScales.
   */
  private InternalExternalCostConverter[] costConverters;
  /**
   * Slot i holds the reader for cost file i, or null when that file was not loaded.
   */
  private IntUserDataReader[] nodeCostReaders;
  private IntUserDataReader[] linkCostReaders;
  /**
   * Set only by the file-based constructor; the reader-based constructor leaves this and
   * filePrefix null.
   */
  String fileDirectory;
  String filePrefix;
  
  /**
   * costScales gives one scale per cost index, and the two int arrays list file indexes beyond 0
   * whose readers should also be loaded.
   */
  public CostDataManager(String fileDirectory, 
                         String filePrefix,
                         double[] costScales,
                         int[] additionalNodeCostScales,
                         int[] additionalLinkCostScales) 
  throws NetworkAccessException
  {
    init(fileDirectory, 
      filePrefix,
      costScales,
      additionalNodeCostScales,
      additionalLinkCostScales);
  }

  /**
   * Stores the given arrays as they are and loads no files, so the caller keeps readers and
   * converters aligned by cost index.
   */
  public CostDataManager(InternalExternalCostConverter[] costConverters, 
                         IntUserDataReader[] nodeCostReaders,
                         IntUserDataReader[] linkCostReaders)
  {
    init(costConverters, 
         nodeCostReaders,
         linkCostReaders);
  }

  private void init(InternalExternalCostConverter[] costConverters, 
                    IntUserDataReader[] nodeCostReaders,
                    IntUserDataReader[] linkCostReaders)
  {
    this.costConverters = costConverters;
    this.nodeCostReaders = nodeCostReaders;
    this.linkCostReaders = linkCostReaders;
  }  

  private void init(String fileDirectory, 
                    String filePrefix,
                    double[] costScales,
                    int[] additionalNodeCostScales,
                    int[] additionalLinkCostScales) 
  throws NetworkAccessException
                
  {
    this.fileDirectory = fileDirectory;
    this.filePrefix = filePrefix;

    // The highest number among files named with the prefix plus "link_cost" sets the upper bound
    // for both the node and the link name lists, each starting at 0.
    int currMaxFileNumber = FileNameManager.getMaxFileNumberWithPrefix(fileDirectory, 
      filePrefix + "link_cost");
    
    String[] nodeCostFileNames = FileNameManager.getDefaultNodeCostFileNames(
                              fileDirectory, 
                              filePrefix,
                              0, // minNumber
                              currMaxFileNumber);
    
    String[] linkCostFileNames = FileNameManager.getDefaultLinkCostFileNames(
                              fileDirectory, 
                              filePrefix,
                              0, // minNumber
                              currMaxFileNumber);
    
    init(nodeCostFileNames, 
         linkCostFileNames,
         costScales,
         additionalNodeCostScales,
         additionalLinkCostScales);
  }
                    
  /**
   * Reader arrays get the same length as their name arrays, so a reader's slot matches its file
   * number; with null or empty name arrays the reader array stays null.
   */
  private void init(String[] nodeCostFileNames, 
                    String[] linkCostFileNames,
                    double[] costScales,
                    int[] additionalNodeCostIndexes,
                    int[] additionalLinkCostIndexes) 
  throws NetworkAccessException
  {
    IntUserDataReader[] nodeCostReaders = null;
    IntUserDataReader[] linkCostReaders = null;

    if(nodeCostFileNames != null && nodeCostFileNames.length > 0)
    {
      nodeCostReaders = new IntUserDataReader[nodeCostFileNames.length];
    }

    // Reader 0 is loaded whenever its file exists, whether or not 0 also appears among the
    // additional indexes.
    if(nodeCostFileNames != null && 
       nodeCostFileNames.length > 0 &&
       nodeCostFileNames[0] != null)
    {
      if(CostDataManager.fileExists(nodeCostFileNames[0]))
      {
        long time = System.currentTimeMillis();  
        logger.debug("Start initializing in-memory node cost reader 0...");     
        
        nodeCostReaders[0] = new InMemoryIntReader(nodeCostFileNames[0]);
        
        logger.info("Time to initialize node cost reader 0: " + 
          ((System.currentTimeMillis() - time) / 1000.0) + "s");
      }
    }
    
    // Each listed index must lie within the node name array, or indexing throws
    // ArrayIndexOutOfBoundsException. Listing 0 again replaces reader 0 with a fresh reader.
    if(additionalNodeCostIndexes != null && 
       nodeCostFileNames != null)
    {
      for(int i = 0; i < additionalNodeCostIndexes.length; i++)
      {
        int index = additionalNodeCostIndexes[i];
        
        if(CostDataManager.fileExists(nodeCostFileNames[index]))
        {       
          long time = System.currentTimeMillis();
          logger.debug("Start initializing in-memory additional node cost " + 
             "reader " + index);
          
          nodeCostReaders[index] = new InMemoryIntReader(nodeCostFileNames[index]);
        
          logger.info("Time to initialize additional node cost reader " + 
            index + ": " + ((System.currentTimeMillis() - time) / 1000.0) + "s");
        }
      }
    }
    
    if(linkCostFileNames != null && linkCostFileNames.length > 0)
    {
      linkCostReaders = new IntUserDataReader[linkCostFileNames.length];
    }

    if(linkCostFileNames != null && 
       linkCostFileNames.length > 0 &&
       linkCostFileNames[0] != null)
    {
      if(CostDataManager.fileExists(linkCostFileNames[0]))
      {
        long time = System.currentTimeMillis();  
        logger.debug("Start initializing in-memory link cost reader 0...");     
        
        linkCostReaders[0] = new InMemoryIntReader(linkCostFileNames[0]);
        
        logger.info("Time to initialize link cost reader 0: " + 
          ((System.currentTimeMillis() - time) / 1000.0) + "s");
      }
    }
    
    if(additionalLinkCostIndexes != null && 
       linkCostFileNames != null)
    {
      for(int i = 0; i < additionalLinkCostIndexes.length; i++)
      {
        int index = additionalLinkCostIndexes[i];                
        
        // A null file name at a listed index leaves that link reader slot null.
        if(linkCostFileNames[index] != null)
        {
          if(CostDataManager.fileExists(linkCostFileNames[index]))
          {
            long time = System.currentTimeMillis();
            logger.debug("Start initializing in-memory additional link cost " + 
              "reader " + index);
            
            linkCostReaders[index] = new InMemoryIntReader(linkCostFileNames[index]);
          
            logger.info("Time to initialize additional link cost reader " + 
              index + ": " + ((System.currentTimeMillis() - time) / 1000.0) + "s");
          }
        }
      }
    }
    
    InternalExternalCostConverter[] costConverters = null;
    
    // With null costScales no converters are built, so the cost methods cannot convert until
    // setCostConverters supplies an array.
    if(costScales != null)
    {
      costConverters = new InternalExternalCostConverter[costScales.length];
      
      for(int i = 0; i < costScales.length; i++)
      {
        costConverters[i] = new ScalingCostConverter(costScales[i]);
      }
    }
    
    init(costConverters, nodeCostReaders, linkCostReaders);
  }
  
  /**
   * Resolves a relative name against the working directory, as java.io.File does.
   */
  private static boolean fileExists(String fileName)
  {
    return new File(fileName).exists();
  }
  
  /**
   * Sums internal link costs over the sub-path's stretch of its reference path, prorating the
   * first and last links by their percentages, and converts the total once at the end.
   */
  public double getPathCost(SubPath subPath, int costIndex) 
  throws NetworkAccessException
  {
    Path refPath = subPath.getReferencePath();
    
    // A reference path of depth 0 has no links to charge, so its cost is 0.
    if(refPath.getDepth() == 0)
    {
      return 0.0;
    }
    
    int startIndex = subPath.getStartIndex();
    int endIndex = subPath.getEndIndex();
    
    // A path on one link costs only the share between its start and end percentages.
    if(startIndex == endIndex)
    {
      // The share is truncated to int before conversion: a stored cost of 100 with percentages 0.2
      // to 0.7 gives (int) 50.0 = 50.
      return costConverters[costIndex].internalToExternalCost((int)(linkCostReaders[costIndex].readInt(
                        refPath.getLinkId(startIndex)) * 
                    (subPath.getEndPercentage() - subPath.getStartPercentage())));
    }
    
    // Each partial link is truncated separately. Example: start index 1 at 0.25, end index 3 at
    // 0.5, link costs 100, 40 and 200 give 75 + 40 + 100 = 215 internal units, which are then
    // converted.
    int cost = (int)(linkCostReaders[costIndex].readInt(
                        refPath.getLinkId(startIndex)) * 
                    (1.0 - subPath.getStartPercentage()));
    
    for(int i = startIndex + 1; i < endIndex; i++)
    {
      int linkId = refPath.getLinkId(i);
      cost += linkCostReaders[costIndex].readInt(linkId);      
    }
    
    cost += (int)(linkCostReaders[costIndex].readInt(
                        refPath.getLinkId(endIndex)) * 
                  subPath.getEndPercentage());
    
    return costConverters[costIndex].internalToExternalCost(cost);
  }
  
  /**
   * Maps the external sub-path to internal IDs through the two node maps. It always uses the
   * converter at index 0 for that mapping, whatever costIndex is, and then prices the result at
   * costIndex.
   */
  public double getPathCost(oracle.spatial.network.analysis.SubPath subPath, 
                            int costIndex,
                            InternalExternalIdMap externalToInternalNodeIdMap,
                            InternalExternalIdMap internalToExternalNodeIdMap) 
  throws NetworkAccessException
  {
    return getPathCost(AnalysisUtility.externalToInternalSubPath(subPath, 
                         externalToInternalNodeIdMap, 
                         internalToExternalNodeIdMap, 
                         costConverters[0]), 
                       costIndex);
  }
  
  /**
   * Maps the external link ID to its internal ID, reads that link's stored integer cost at
   * costIndex and converts it.
   */
  public double getLinkCost(long linkId, 
                            int costIndex, 
                            InternalExternalIdMap externalToInternalLinkIdMap)
  throws NetworkAccessException
  {
    int cost = linkCostReaders[costIndex].readInt(
                 externalToInternalLinkIdMap.getInternalId(linkId));
    
    return costConverters[costIndex].internalToExternalCost(cost);    
  }
  
  public InternalExternalCostConverter[] getCostConverters()
  {
    return costConverters;
  }

  /**
   * Replaces the whole array; its positions must match the reader arrays' cost indexes.
   */
  public void setCostConverters(InternalExternalCostConverter[] costConverters)
  {
    this.costConverters = costConverters;
  }

  public IntUserDataReader[] getNodeCostReaders()
  {
    return nodeCostReaders;
  }

  public void setNodeCostReaders(IntUserDataReader[] nodeCostReaders)
  {
    this.nodeCostReaders = nodeCostReaders;
  }

  public IntUserDataReader[] getLinkCostReaders()
  {
    return linkCostReaders;
  }

  public void setLinkCostReaders(IntUserDataReader[] linkCostReaders)
  {
    this.linkCostReaders = linkCostReaders;
  }
}
