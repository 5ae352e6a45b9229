/*
 * Loads and holds what is needed to turn internal network ids into geometry and into per-node or
 * per-link user data: the internal/external id maps, the node and link geometry readers, and
 * arrays of typed user data readers. The file-based constructors go through a chain of private
 * init methods. Default file names are derived from the directory and network name, then the id
 * maps are read and a reader is built for each file that exists, and all fields are assigned
 * together only at the end. Callers then fetch geometry through getSubPathGeometry and
 * getPointOnNetGeometry, or get the readers through the getters. The overloads that take external
 * types first translate their ids through the stored id maps.
 */
package oracle.spatial.network.ch.analysis;

import java.io.File;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.BooleanUserDataReader;
import oracle.spatial.network.ch.io.ByteUserDataReader;
import oracle.spatial.network.ch.io.FileFloatReader;
import oracle.spatial.network.ch.io.FileIntReader;
import oracle.spatial.network.ch.io.FileNameManager;
import oracle.spatial.network.ch.io.FloatUserDataReader;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.InMemoryBooleanReader;
import oracle.spatial.network.ch.io.InMemoryByteReader;
import oracle.spatial.network.ch.io.InMemoryCompressedGeometryReader;
import oracle.spatial.network.ch.io.InMemoryFloatReader;
import oracle.spatial.network.ch.io.InMemoryGeometryReader;
import oracle.spatial.network.ch.io.InMemoryIntReader;
import oracle.spatial.network.ch.io.InMemoryShortReader;
import oracle.spatial.network.ch.io.InMemoryStringReader;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.io.ShortUserDataReader;
import oracle.spatial.network.ch.io.StringUserDataReader;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

public class UserDataManager
{
  /**
   * Shared by every instance; its level also decides whether the geometry query methods build the
   * full text of their result for debug output.
   */
  private static Logger logger = Logger.getLogger(UserDataManager.class.getName());

  /**
   * Maps between the internal ids used by the readers and the external ids callers use; the
   * overloads taking external SubPath or PointOnNet objects translate through it.
   */
  private InternalExternalIdMap nodeIdMap;
  /**
   * Same role for link ids; on every file-based construction both maps are read, whatever the load
   * flags say.
   */
  private InternalExternalIdMap linkIdMap;
  /**
   * Null when node geometry was not requested or its file was absent; a depth-0 SubPath and a node
   * PointOnNet both read through it.
   */
  private GeometryReader nodeGeometryReader;
  /**
   * Holds a compressed or a plain in-memory reader when built from files; null when link geometry
   * was not requested or its file was absent.
   */
  private GeometryReader linkGeometryReader;
  /**
   * Each reader array has one slot per default file name of its type, in the same order. A slot
   * stays null when its file does not exist, and the whole array is null when that kind of user
   * data was not requested or no file names were returned.
   */
  private BooleanUserDataReader[] booleanNodeUserDataReaders;
  private BooleanUserDataReader[] booleanLinkUserDataReaders;
  private ByteUserDataReader[] byteNodeUserDataReaders;
  private ByteUserDataReader[] byteLinkUserDataReaders;
  /**
   * When built from files, float and int arrays may hold file-based readers; the other user data
   * types only ever get in-memory readers from this class.
   */
  private FloatUserDataReader[] floatNodeUserDataReaders;
  private FloatUserDataReader[] floatLinkUserDataReaders;
  private IntUserDataReader[] intNodeUserDataReaders;
  private IntUserDataReader[] intLinkUserDataReaders;
  private ShortUserDataReader[] shortNodeUserDataReaders;
  private ShortUserDataReader[] shortLinkUserDataReaders;
  private StringUserDataReader[] stringNodeUserDataReaders;
  private StringUserDataReader[] stringLinkUserDataReaders;

  /**
   * 
   * Create the UserDataManager based on the stored files with the default file names in the specified directory.
   * Whether geometry and user data are loaded in memory is controlled by the given flags; link geometry is loaded compressed.
   */
  protected UserDataManager(String directory, String networkName, boolean loadNodeGeometry, boolean loadLinkGeometry, boolean loadNodeUserData, boolean loadLinkUserData, boolean nodeGeometryInMemory, boolean linkGeometryInMemory, boolean nodeUserDataInMemory, boolean linkUserDataInMemory)
      throws NetworkAccessException
  {
    // The final true selects the compressed in-memory reader for link geometry; this is the only
    // constructor that lets any in-memory flag be false.
    init(directory, networkName, loadNodeGeometry, loadLinkGeometry, loadNodeUserData, loadLinkUserData, nodeGeometryInMemory, linkGeometryInMemory, nodeUserDataInMemory, linkUserDataInMemory, true);
  }

  /**
   * Create the UserDataManager based on the stored files with the default file names in the specified directory.
   */
  public UserDataManager(String directory, String networkName, boolean loadNodeGeometry, boolean loadLinkGeometry, boolean loadNodeUserData, boolean loadLinkUserData) throws NetworkAccessException
  {
    // With every in-memory flag true, none of the branches that reject a reader that is not in
    // memory can be reached, and link geometry is compressed.
    init(directory, networkName, loadNodeGeometry, loadLinkGeometry, loadNodeUserData, loadLinkUserData, true, true, true, true, true);
  }

  /**
   * Create the UserDataManager based on the stored files with the default file names in the specified directory.
   * Geometry and user data will be loaded in memory, while link geometry is loaded compressed or not.
   */
  public UserDataManager(String directory, String networkName, boolean loadNodeGeometry, boolean loadLinkGeometry, boolean loadNodeUserData, boolean loadLinkUserData, boolean compressedLinkGeometry)
      throws NetworkAccessException
  {
    // Like the constructor above, except that compressedLinkGeometry chooses between the
    // compressed and the plain in-memory link geometry reader.
    init(directory, networkName, loadNodeGeometry, loadLinkGeometry, loadNodeUserData, loadLinkUserData, true, true, true, true, compressedLinkGeometry);
  }

  /**
   * Create the UserDataManager based on the given id maps, geometry readers and user data readers.
   */
  public UserDataManager(NetworkInfo info, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, GeometryReader nodeGeometryReader, GeometryReader linkGeometryReader, BooleanUserDataReader[] booleanNodeReaders, BooleanUserDataReader[] booleanLinkReaders,
      ByteUserDataReader[] byteNodeReaders, ByteUserDataReader[] byteLinkReaders, FloatUserDataReader[] floatNodeReaders, FloatUserDataReader[] floatLinkReaders, IntUserDataReader[] intNodeReaders, IntUserDataReader[] intLinkReaders, ShortUserDataReader[] shortNodeReaders,
      ShortUserDataReader[] shortLinkReaders, StringUserDataReader[] stringNodeReaders, StringUserDataReader[] stringLinkReaders)
  {
    // No files are read here. The given maps and readers are stored by reference without checks or
    // copies, so later changes to the passed arrays show through the getters.
    init(nodeIdMap, linkIdMap, nodeGeometryReader, linkGeometryReader, booleanNodeReaders, booleanLinkReaders, byteNodeReaders, byteLinkReaders, floatNodeReaders, floatLinkReaders, intNodeReaders, intLinkReaders, shortNodeReaders, shortLinkReaders, stringNodeReaders,
        stringLinkReaders);
  }

  /**
   * Final step of every construction path: assigns all sixteen references at once, accepting null
   * for any of them.
   */
  private void init(InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, GeometryReader nodeGeometryReader, GeometryReader linkGeometryReader, BooleanUserDataReader[] booleanNodeUserDataReaders, BooleanUserDataReader[] booleanLinkUserDataReaders,
      ByteUserDataReader[] byteNodeUserDataReaders, ByteUserDataReader[] byteLinkUserDataReaders, FloatUserDataReader[] floatNodeUserDataReaders, FloatUserDataReader[] floatLinkUserDataReaders, IntUserDataReader[] intNodeUserDataReaders, IntUserDataReader[] intLinkUserDataReaders,
      ShortUserDataReader[] shortNodeUserDataReaders, ShortUserDataReader[] shortLinkUserDataReaders, StringUserDataReader[] stringNodeUserDataReaders, StringUserDataReader[] stringLinkUserDataReaders)
  {
    this.nodeIdMap = nodeIdMap;
    this.linkIdMap = linkIdMap;
    this.nodeGeometryReader = nodeGeometryReader;
    this.linkGeometryReader = linkGeometryReader;
    this.booleanNodeUserDataReaders = booleanNodeUserDataReaders;
    this.booleanLinkUserDataReaders = booleanLinkUserDataReaders;
    this.byteNodeUserDataReaders = byteNodeUserDataReaders;
    this.byteLinkUserDataReaders = byteLinkUserDataReaders;
    this.floatNodeUserDataReaders = floatNodeUserDataReaders;
    this.floatLinkUserDataReaders = floatLinkUserDataReaders;
    this.intNodeUserDataReaders = intNodeUserDataReaders;
    this.intLinkUserDataReaders = intLinkUserDataReaders;
    this.shortNodeUserDataReaders = shortNodeUserDataReaders;
    this.shortLinkUserDataReaders = shortLinkUserDataReaders;
    this.stringNodeUserDataReaders = stringNodeUserDataReaders;
    this.stringLinkUserDataReaders = stringLinkUserDataReaders;
  }

  /**
   * Resolves the default file name of each id map, geometry file and user data type for the
   * directory and network, then delegates to the loading init. The length of each name array
   * returned here fixes the length and slot order of the matching reader array.
   */
  private void init(String directory, String networkName, boolean loadNodeGeometry, boolean loadLinkGeometry, boolean loadNodeUserData, boolean loadLinkUserData, boolean nodeGeometryInMemory, boolean linkGeometryInMemory, boolean nodeUserDataInMemory,
      boolean linkUserDataInMemory, boolean compressedLinkGeometry) throws NetworkAccessException
  {
    //
    // Nodes/links related
    //
    String nodeIdMapFileName = FileNameManager.getDefaultNodeIdMapFileName(directory, networkName);
    String linkIdMapFileName = FileNameManager.getDefaultLinkIdMapFileName(directory, networkName);
    String nodeGeometryFileName = FileNameManager.getDefaultNodeGeometryFileName(directory, networkName);
    String linkGeometryFileName = FileNameManager.getDefaultLinkGeometryFileName(directory, networkName);

    //
    // Boolean related
    //
    String[] booleanNodeFileNames = FileNameManager.getDefaultBooleanNodeUserDataFileNames(directory, networkName);
    String[] booleanLinkFileNames = FileNameManager.getDefaultBooleanLinkUserDataFileNames(directory, networkName);

    //
    // Byte related
    //
    String[] byteNodeFileNames = FileNameManager.getDefaultByteNodeUserDataFileNames(directory, networkName);
    String[] byteLinkFileNames = FileNameManager.getDefaultByteLinkUserDataFileNames(directory, networkName);

    //
    // Float related
    //
    String[] floatNodeFileNames = FileNameManager.getDefaultFloatNodeUserDataFileNames(directory, networkName);
    String[] floatLinkFileNames = FileNameManager.getDefaultFloatLinkUserDataFileNames(directory, networkName);

    //
    // Integer related
    //
    String[] intNodeFileNames = FileNameManager.getDefaultIntNodeUserDataFileNames(directory, networkName);
    String[] intLinkFileNames = FileNameManager.getDefaultIntLinkUserDataFileNames(directory, networkName);

    //
    // Short related
    //
    String[] shortNodeFileNames = FileNameManager.getDefaultShortNodeUserDataFileNames(directory, networkName);
    String[] shortLinkFileNames = FileNameManager.getDefaultShortLinkUserDataFileNames(directory, networkName);

    //
    // String related
    //
    String[] stringNodeFileNames = FileNameManager.getDefaultStringNodeUserDataFileNames(directory, networkName);
    String[] stringLinkFileNames = FileNameManager.getDefaultStringLinkUserDataFileNames(directory, networkName);

    // Passes the flags and file names on unchanged; nothing is read from disk before this call.
    init(loadNodeGeometry, loadLinkGeometry, loadNodeUserData, loadLinkUserData, nodeIdMapFileName, linkIdMapFileName, nodeGeometryFileName, linkGeometryFileName, booleanNodeFileNames, booleanLinkFileNames, byteNodeFileNames, byteLinkFileNames, floatNodeFileNames,
        floatLinkFileNames, intNodeFileNames, intLinkFileNames, shortNodeFileNames, shortLinkFileNames, stringNodeFileNames, stringLinkFileNames, nodeGeometryInMemory, linkGeometryInMemory, nodeUserDataInMemory, linkUserDataInMemory, compressedLinkGeometry);
  }

  /**
   * Builds every reader into locals before touching any field, so an exception thrown partway
   * leaves this object's fields unassigned. Each block gates on its load flag, leaves its result
   * null for a null name array and its slot null for a missing file. For an existing file,
   * geometry, boolean, byte and short throw IllegalArgumentException when not in memory.
   */
  private void init(boolean loadNodeGeometry, boolean loadLinkGeometry, boolean loadNodeUserData, boolean loadLinkUserData, String nodeIdMapFileName, String linkIdMapFileName, String nodeGeometryFileName, String linkGeometryFileName, String[] booleanNodeFileNames,
      String[] booleanLinkFileNames, String[] byteNodeFileNames, String[] byteLinkFileNames, String[] floatNodeFileNames, String[] floatLinkFileNames, String[] intNodeFileNames, String[] intLinkFileNames, String[] shortNodeFileNames, String[] shortLinkFileNames,
      String[] stringNodeFileNames, String[] stringLinkFileNames, boolean nodeGeometryInMemory, boolean linkGeometryInMemory, boolean nodeUserDataInMemory, boolean linkUserDataInMemory, boolean compressedLinkGeometry) throws NetworkAccessException
  {
    logger.debug("Start loading id maps...");
    // Timings use currentTimeMillis and are logged in seconds by dividing by 1000.0; for example
    // 1500 ms elapsed is logged as 1.5s.
    long startTime = System.currentTimeMillis();
    // The id maps are read unconditionally, even when all four load flags are false.
    InternalExternalIdMap nodeIdMap = IOUtility.readInternalExternalIdMap(nodeIdMapFileName);
    InternalExternalIdMap linkIdMap = IOUtility.readInternalExternalIdMap(linkIdMapFileName);
    logger.info("Time to load id maps: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

    // Typed as the in-memory class because it is the only node geometry reader this method builds.
    InMemoryGeometryReader nodeGeometryReader = null;
    if (loadNodeGeometry)
    {
      // A missing file is not an error here; the reader just stays null.
      if (fileExists(nodeGeometryFileName))
      {
        startTime = System.currentTimeMillis();

        // This test sits inside the file check, so asking for a reader that is not in memory only
        // throws when the file actually exists.
        if (nodeGeometryInMemory)
        {
          logger.debug("Start initializing in-memory node geometry reader...");
          nodeGeometryReader = new InMemoryGeometryReader(nodeGeometryFileName);
          logger.info("Time to initialize node geometry reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
        }
        else
        {
          throw new IllegalArgumentException("Only in-memory node geometry reader is supported");
        }
      }
    }

    // Declared with the interface type since either the compressed or the plain in-memory reader
    // may be stored.
    GeometryReader linkGeometryReader = null;
    if (loadLinkGeometry)
    {
      if (fileExists(linkGeometryFileName))
      {
        startTime = System.currentTimeMillis();
        if (linkGeometryInMemory)
        {
          logger.debug("Start initializing in-memory link geometry reader...");
          // compressedLinkGeometry only matters on this in-memory path; the first two public
          // constructors pass true.
          if (compressedLinkGeometry)
          {
            linkGeometryReader = new InMemoryCompressedGeometryReader(linkGeometryFileName);
          }
          else
          {
            linkGeometryReader = new InMemoryGeometryReader(linkGeometryFileName);
          }

          logger.info("Time to initialize link geometry reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
        }
        else
        {
          throw new IllegalArgumentException("Only in-memory link geometry reader is supported");
        }
      }
    }

    // The array is sized from the name array before any file check, so its length always matches
    // the number of file names, even when some files are absent.
    BooleanUserDataReader[] booleanNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (booleanNodeFileNames != null)
      {
        booleanNodeUserDataReaders = new BooleanUserDataReader[booleanNodeFileNames.length];
        for (int i = 0; i < booleanNodeFileNames.length; i++)
        {
          // Slot i always belongs to booleanNodeFileNames[i]; with three names where only the
          // second file exists, the result is {null, reader, null}.
          if (fileExists(booleanNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory boolean node user data reader...");
              booleanNodeUserDataReaders[i] = new InMemoryBooleanReader(booleanNodeFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory boolean user data reader is supported");
            }
            logger.info("Time to initialize boolean node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Link blocks mirror the node blocks but use loadLinkUserData and linkUserDataInMemory, so
    // node and link data can be loaded or kept in memory independently.
    BooleanUserDataReader[] booleanLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (booleanLinkFileNames != null)
      {
        booleanLinkUserDataReaders = new BooleanUserDataReader[booleanLinkFileNames.length];
        for (int i = 0; i < booleanLinkFileNames.length; i++)
        {
          if (fileExists(booleanLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory boolean link user data reader...");
              booleanLinkUserDataReaders[i] = new InMemoryBooleanReader(booleanLinkFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory boolean user data reader is supported");
            }
            logger.info("Time to initialize boolean link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Byte readers, like boolean and short ones, have no file-based form here.
    ByteUserDataReader[] byteNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (byteNodeFileNames != null)
      {
        byteNodeUserDataReaders = new ByteUserDataReader[byteNodeFileNames.length];
        for (int i = 0; i < byteNodeFileNames.length; i++)
        {
          if (fileExists(byteNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory byte node user data reader...");
              byteNodeUserDataReaders[i] = new InMemoryByteReader(byteNodeFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory byte user data reader is supported");
            }
            logger.info("Time to initialize byte node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    ByteUserDataReader[] byteLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (byteLinkFileNames != null)
      {
        byteLinkUserDataReaders = new ByteUserDataReader[byteLinkFileNames.length];
        for (int i = 0; i < byteLinkFileNames.length; i++)
        {
          if (fileExists(byteLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory byte link user data reader...");
              byteLinkUserDataReaders[i] = new InMemoryByteReader(byteLinkFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory byte user data reader is supported");
            }
            logger.info("Time to initialize byte link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Float and int are the types with a file-based reader when node or link user data is not kept
    // in memory.
    FloatUserDataReader[] floatNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (floatNodeFileNames != null)
      {
        floatNodeUserDataReaders = new FloatUserDataReader[floatNodeFileNames.length];
        for (int i = 0; i < floatNodeFileNames.length; i++)
        {
          if (fileExists(floatNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory float node user data reader...");
              floatNodeUserDataReaders[i] = new InMemoryFloatReader(floatNodeFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing file-based float node user data reader...");
              try
              {
                floatNodeUserDataReaders[i] = new FileFloatReader(floatNodeFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                // The file name is logged before rethrowing so the failing one of several float
                // files can be identified; the exception itself propagates unchanged and ends the
                // whole construction.
                logger.info("Initializing float node user data reader failed: " + floatNodeFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize float node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    FloatUserDataReader[] floatLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (floatLinkFileNames != null)
      {
        floatLinkUserDataReaders = new FloatUserDataReader[floatLinkFileNames.length];
        for (int i = 0; i < floatLinkFileNames.length; i++)
        {
          if (fileExists(floatLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory float link user data reader...");
              floatLinkUserDataReaders[i] = new InMemoryFloatReader(floatLinkFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing float file-based float link user data reader...");
              try
              {
                // Same file-based fallback as for float node data, governed by the link flag.
                floatLinkUserDataReaders[i] = new FileFloatReader(floatLinkFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                logger.info("Initializing float link user data reader failed: " + floatLinkFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize float link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Int blocks follow the float pattern, with FileIntReader as the file-based reader.
    IntUserDataReader[] intNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (intNodeFileNames != null)
      {
        intNodeUserDataReaders = new IntUserDataReader[intNodeFileNames.length];
        for (int i = 0; i < intNodeFileNames.length; i++)
        {
          if (fileExists(intNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory int node user data reader...");
              intNodeUserDataReaders[i] = new InMemoryIntReader(intNodeFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing file-based int node user data reader...");
              try
              {
                intNodeUserDataReaders[i] = new FileIntReader(intNodeFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                logger.info("Initializing int node user data reader failed: " + intNodeFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize int node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    IntUserDataReader[] intLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (intLinkFileNames != null)
      {
        intLinkUserDataReaders = new IntUserDataReader[intLinkFileNames.length];
        for (int i = 0; i < intLinkFileNames.length; i++)
        {
          if (fileExists(intLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory int link user data reader...");
              intLinkUserDataReaders[i] = new InMemoryIntReader(intLinkFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing file-based int link user data reader...");
              try
              {
                intLinkUserDataReaders[i] = new FileIntReader(intLinkFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                logger.info("Initializing int link user data reader failed: " + intLinkFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize int link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Short readers are in-memory only, like boolean and byte.
    ShortUserDataReader[] shortNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (shortNodeFileNames != null)
      {
        shortNodeUserDataReaders = new ShortUserDataReader[shortNodeFileNames.length];
        for (int i = 0; i < shortNodeFileNames.length; i++)
        {
          if (fileExists(shortNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory short node user data reader...");
              shortNodeUserDataReaders[i] = new InMemoryShortReader(shortNodeFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory short user data reader is supported");
            }
            logger.info("Time to initialize short node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    ShortUserDataReader[] shortLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (shortLinkFileNames != null)
      {
        shortLinkUserDataReaders = new ShortUserDataReader[shortLinkFileNames.length];
        for (int i = 0; i < shortLinkFileNames.length; i++)
        {
          if (fileExists(shortLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory short link user data reader...");
              shortLinkUserDataReaders[i] = new InMemoryShortReader(shortLinkFileNames[i]);
            }
            else
            {
              throw new IllegalArgumentException("Only in-memory short user data reader is supported");
            }
            logger.info("Time to initialize short link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    StringUserDataReader[] stringNodeUserDataReaders = null;
    if (loadNodeUserData)
    {
      if (stringNodeFileNames != null)
      {
        stringNodeUserDataReaders = new StringUserDataReader[stringNodeFileNames.length];
        for (int i = 0; i < stringNodeFileNames.length; i++)
        {
          if (fileExists(stringNodeFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (nodeUserDataInMemory)
            {
              logger.debug("Start initializing in-memory node user data reader...");
              stringNodeUserDataReaders[i] = new InMemoryStringReader(stringNodeFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing file-based node user data reader...");
              try
              {
                stringNodeUserDataReaders[i] = new InMemoryStringReader(stringNodeFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                // As for float and int, the failing file name is logged and the
                // NetworkAccessException is rethrown.
                logger.info("Initializing node user data reader failed: " + stringNodeFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize node user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    StringUserDataReader[] stringLinkUserDataReaders = null;
    if (loadLinkUserData)
    {
      if (stringLinkFileNames != null)
      {
        stringLinkUserDataReaders = new StringUserDataReader[stringLinkFileNames.length];
        for (int i = 0; i < stringLinkFileNames.length; i++)
        {
          if (fileExists(stringLinkFileNames[i]))
          {
            startTime = System.currentTimeMillis();
            if (linkUserDataInMemory)
            {
              logger.debug("Start initializing in-memory link user data reader...");
              stringLinkUserDataReaders[i] = new InMemoryStringReader(stringLinkFileNames[i]);
            }
            else
            {
              logger.debug("Start initializing file-based link user data reader...");
              try
              {
                stringLinkUserDataReaders[i] = new InMemoryStringReader(stringLinkFileNames[i]);
              }
              catch (NetworkAccessException e)
              {
                logger.info("Initializing link user data reader failed: " + stringLinkFileNames[i]);
                throw e;
              }
            }
            logger.info("Time to initialize link user data reader: " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");
          }
        }
      }
    }

    // Only here are the fields assigned, after every requested file has been handled without an
    // exception.
    init(nodeIdMap, linkIdMap, nodeGeometryReader, linkGeometryReader, booleanNodeUserDataReaders, booleanLinkUserDataReaders, byteNodeUserDataReaders, byteLinkUserDataReaders, floatNodeUserDataReaders, floatLinkUserDataReaders, intNodeUserDataReaders, intLinkUserDataReaders,
        shortNodeUserDataReaders, shortLinkUserDataReaders, stringNodeUserDataReaders, stringLinkUserDataReaders);
  }

  /**
   * Only tests existence; a directory with that name also passes.
   */
  private boolean fileExists(String fileName)
  {
    return new File(fileName).exists();
  }

  /**
   * Retrieve the geometry reflecting the given SubPath
   */
  public JGeometry getSubPathGeometry(SubPath path) throws NetworkAccessException
  {
    // Start time for the millisecond log at the end; the early return for depth 0 skips both that
    // log and the debug output.
    long startTime = System.currentTimeMillis();

    Path referencePath = path.getReferencePath();
    // Depth counts the link ids read below; a depth of 0 is handled as a path made of a single
    // node.
    int depth = referencePath.getDepth();
    JGeometry geometry = null;
    if (depth == 0)
    {
      // The node at position 0 is the whole path here; nodeGeometryReader is used without a null
      // check, so node geometry must have been loaded.
      int nodeId = referencePath.getNodeId(0);
      return this.nodeGeometryReader.readGeometry(nodeId);
    }
    else
    {
      // One link id is taken for each level of depth. For example, a depth of 3 reads the link ids
      // at positions 0, 1 and 2 and fetches their geometries in a single readGeometries call.
      // A BACKWARD path lists its links from the start point against their direction; its
      // geometry follows the route, from the end point to the start point.
      boolean backward = referencePath.getDirection() == Direction.BACKWARD;
      // linkIds is sized to depth; linkGeometryReader is used without a null check, so link
      // geometry must have been loaded.
      int[] linkIds = new int[depth];
      for (int i = 0; i < depth; i++)
      {
        // For a backward path with depth 3, positions 2, 1 and 0 of the reference path fill slots
        // 0, 1 and 2.
        linkIds[i] = referencePath.getLinkId(backward ? depth - 1 - i : i);
      }

      // The geometries are used slot for slot in the order of linkIds, so for a backward path they
      // are in reversed link order.
      JGeometry[] geometries = this.linkGeometryReader.readGeometries(linkIds);
      // Start and end indexes and percentages refer to the reference path's own link order, not to
      // the reversed order.
      int startIndex = path.getStartIndex();
      int endIndex = path.getEndIndex();
      // For a backward path, indexes and percentages are mirrored into the reversed geometry
      // order, and start and end swap roles: with depth 3, a start at index 0, 0.25 and an end at
      // index 2, 0.5 become a start at index 0, 0.5 and an end at index 2, 0.75.
      if (backward)
        geometry = AnalysisUtility.computeSubPathGeometry(geometries, depth - 1 - endIndex, 1 - path.getEndPercentage(), depth - 1 - startIndex, 1 - path.getStartPercentage());
      else
        geometry = AnalysisUtility.computeSubPathGeometry(geometries, startIndex, path.getStartPercentage(), endIndex, path.getEndPercentage());
    }

    // The full geometry text is built only when the logger level is 3 or lower, which avoids the
    // cost of toStringFull at other levels.
    if (logger.getLevel() <= 3)
    {
      if (geometry != null)
      {
        logger.debug(geometry.toStringFull());
      }
      else
      {
        logger.debug("SubPath geometry is null.");
      }
    }

    // Logged in milliseconds, unlike the loading timings, which are in seconds.
    logger.info("Time to retrieve path geometry: " + (System.currentTimeMillis() - startTime) + "ms");
    return geometry;
  }

  /**
   * Translates external node and link ids through the stored maps, then reuses the internal
   * overload, so both maps must be set, whether from files, a constructor or a setter.
   */
  public JGeometry getSubPathGeometry(oracle.spatial.network.analysis.SubPath path) throws NetworkAccessException
  {
    return getSubPathGeometry(AnalysisUtility.externalToInternalSubPath(path, this.nodeIdMap, this.linkIdMap, null));
  }

  /**
   * Returns the stored map itself, so the caller shares it with this manager.
   */
  public InternalExternalIdMap getNodeIdMap()
  {
    return this.nodeIdMap;
  }

  public InternalExternalIdMap getLinkIdMap()
  {
    return this.linkIdMap;
  }

  public GeometryReader getNodeGeometryReader()
  {
    return this.nodeGeometryReader;
  }

  public GeometryReader getLinkGeometryReader()
  {
    return this.linkGeometryReader;
  }

  /**
   * Within this class, the maps are used only by the external-type overloads, so replacing one
   * affects later translations, while the readers keep their internal ids.
   */
  public void setNodeIdMap(InternalExternalIdMap nodeIdMap)
  {
    this.nodeIdMap = nodeIdMap;
  }

  public void setLinkIdMap(InternalExternalIdMap linkIdMap)
  {
    this.linkIdMap = linkIdMap;
  }

  /**
   * Swaps the reader used by later geometry queries; there is no type or null check, so any
   * GeometryReader, including null, is accepted.
   */
  public void setNodeGeometryReader(GeometryReader nodeGeometryR)
  {
    this.nodeGeometryReader = nodeGeometryR;
  }

  public void setLinkGeometryReader(GeometryReader linkGeometryR)
  {
    this.linkGeometryReader = linkGeometryR;
  }

  /**
   * Returns the stored array without copying. Slots are null for absent files, and the array
   * itself is null when that data was not loaded.
   */
  public BooleanUserDataReader[] getBooleanNodeUserDataReaders()
  {
    return this.booleanNodeUserDataReaders;
  }

  public BooleanUserDataReader[] getBooleanLinkUserDataReaders()
  {
    return this.booleanLinkUserDataReaders;
  }

  public ByteUserDataReader[] getByteNodeUserDataReaders()
  {
    return this.byteNodeUserDataReaders;
  }

  public ByteUserDataReader[] getByteLinkUserDataReaders()
  {
    return this.byteLinkUserDataReaders;
  }

  /**
   * May hold FileFloatReader entries, which only the protected constructor can cause, by passing
   * false for node user data in memory.
   */
  public FloatUserDataReader[] getFloatNodeUserDataReaders()
  {
    return this.floatNodeUserDataReaders;
  }

  public FloatUserDataReader[] getFloatLinkUserDataReaders()
  {
    return this.floatLinkUserDataReaders;
  }

  public IntUserDataReader[] getIntNodeUserDataReaders()
  {
    return this.intNodeUserDataReaders;
  }

  public IntUserDataReader[] getIntLinkUserDataReaders()
  {
    return this.intLinkUserDataReaders;
  }

  public ShortUserDataReader[] getShortNodeUserDataReaders()
  {
    return this.shortNodeUserDataReaders;
  }

  public ShortUserDataReader[] getShortLinkUserDataReaders()
  {
    return this.shortLinkUserDataReaders;
  }

  public StringUserDataReader[] getStringNodeUserDataReaders()
  {
    return this.stringNodeUserDataReaders;
  }

  public StringUserDataReader[] getStringLinkUserDataReaders()
  {
    return this.stringLinkUserDataReaders;
  }

  /**
   * Retrieve the geometry of the specified PointOnNet
   */
  public JGeometry getPointOnNetGeometry(PointOnNet net) throws NetworkAccessException
  {
    // In the node branch the reader's result is returned as is, null included.
    JGeometry geometry = null;
    try
    {
      // A node point reads the node geometry directly; any other point is located on its link by
      // percentage.
      if (net.isNode())
      {
        geometry = this.nodeGeometryReader.readGeometry(net.getNodeId());
      }
      else
      {
        JGeometry linkGeometry = this.linkGeometryReader.readGeometry(net.getLinkId());
        // The point is computed on the link's line string at the given percentage; only the first
        // two returned values are used, as x and y.
        double[] pointOnLineString = JGeometryUtility.getPointOnLineString(linkGeometry, net.getPercentage());
        // The point keeps the SRID of the link geometry, so both are in the same coordinate
        // system.
        geometry = new JGeometry(pointOnLineString[0], pointOnLineString[1], linkGeometry.getSRID());
      }
    }
    catch (Exception e)
    {
      // Any failure, including a NullPointerException from a reader that was never loaded,
      // surfaces as a NetworkAccessException with the cause wrapped; a NetworkAccessException
      // thrown by a reader is wrapped again.
      throw new NetworkAccessException(e);
    }

    if (logger.getLevel() <= 3)
    {
      if (geometry != null)
      {
        logger.debug(geometry.toStringFull());
      }
      else
      {
        logger.debug("PointOnNet geometry is null.");
      }
    }

    return geometry;
  }

  public JGeometry getPointOnNetGeometry(oracle.spatial.network.analysis.PointOnNet net) throws NetworkAccessException
  {
    // Same translation through the node and link id maps as the SubPath overload, before the
    // internal lookup.
    return getPointOnNetGeometry(AnalysisUtility.externalToInternalPointOnNet(net, this.nodeIdMap, this.linkIdMap));
  }
}
