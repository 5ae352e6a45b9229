/*
 * Rebuilds a single-level network from three serialized files: a node file of long IDs, a link
 * file of (id, from, to) long triples, and a cost file with one double per link in the same order.
 * loadNetwork creates an empty NetworkImpl and adds the nodes first, then the links, because each
 * link endpoint is looked up in the node ID map that the node pass fills. External IDs become
 * internal ones through the supplied maps, and costs pass through the converter. Both passes treat
 * end of file as the normal end of data and wrap open or read failures in NetworkAccessException.
 */
package oracle.spatial.network.ch.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.NetworkImpl;
import oracle.spatial.util.Logger;

/**
 *
 * A network loader which uses node and link files and rebuilds a <code>NetworkImpl</code>
 * instance.
 *
 */
public class FileNetworkLoader implements NetworkLoader{
	
	private final static Logger logger = Logger.getLogger(FileNetworkLoader.class.getName());
	
	/**
	 * Paths to the three input files; they are opened only when loadNetwork runs, so a wrong path
	 * shows up there as a NetworkAccessException.
	 */
	private String nodeFile;
	private String linkFile;
	private String linkPrimaryCostFile;
	
	public FileNetworkLoader(String nodeFile, String linkFile, String linkPrimaryCostFile) {
		this.nodeFile = nodeFile;
		this.linkFile = linkFile;
		this.linkPrimaryCostFile = linkPrimaryCostFile;
	}

	/**
	 * Loads the network.
	 * 
	 * 
	 * @param useVirtualCosts Not used by this loader.
	 * @param converter The converter which provides cost conversions.
	 * @param nodeIdMap The node ID mapping
	 * @param linkIdMap The link ID mapping
	 * @return The rebuilt network.
	 * @throws NetworkAccessException If there is an error while reading the files.
	 */
	@Override
	public DynamicNetwork loadNetwork(
											boolean useVirtualCosts, 			
											InternalExternalCostConverter converter,
											InternalExternalIdMap nodeIdMap,
											InternalExternalIdMap linkIdMap
								  		  ) throws NetworkAccessException{
		NetworkImpl network = new NetworkImpl();
		
		// Nodes must go in before links: readLinksFromFile resolves from and to through nodeIdMap,
		// which only knows the IDs added here.
		readNodesFromFile(network, nodeIdMap);
		readLinksFromFile(network, converter, 
							nodeIdMap, linkIdMap);
		
		return network;
	}
	
	private void readNodesFromFile(NetworkImpl network, InternalExternalIdMap nodeIdMap) throws NetworkAccessException{
		
		ObjectInputStream in = null;
		FileInputStream fileIn = null;
		try{
			fileIn = new FileInputStream(new File(nodeFile));
			in = new ObjectInputStream(new BufferedInputStream(fileIn));

			long oldTime = System.currentTimeMillis();
			try{
				// The file carries no count, so the loop runs until readLong throws EOFException,
				// which is caught below as normal completion.
				while(true){
					// addExternalId returns the internal ID that the node is then stored under.
					long id = in.readLong();
					//here we assume that there is only one level in the network
					network.addNode(nodeIdMap.addExternalId(id), 0);
				}
			}catch(EOFException e){
				logger.info("Number of nodes : "+network.getNumberOfNodes());
				// Integer division truncates the elapsed milliseconds, so 1500 ms is logged as 1s.
				logger.info("Time to read the nodes: " +  
						(System.currentTimeMillis() - oldTime) / 1000 + "s");
			}
		}catch(FileNotFoundException e){
			throw new NetworkAccessException(e);
		}catch(IOException e){
			throw new NetworkAccessException(e);
		}finally{
			// If the ObjectInputStream constructor failed while reading the stream header, only
			// the raw file stream exists and it is closed here; otherwise closing the object
			// stream also closes the file.
			if(fileIn != null && in == null)
				try{ fileIn.close(); }catch(Exception ex){}
			if(in != null)
				try{ in.close(); }catch(Exception ex){}			
		}
	}
	
	public void readLinksFromFile(NetworkImpl network, InternalExternalCostConverter converter, 
			InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap) 
					throws NetworkAccessException{

		ObjectInputStream in = null;
		ObjectInputStream inCosts = null;
		FileInputStream fileIn = null;
		FileInputStream costsFileIn = null;
		try{
			long oldTime = System.currentTimeMillis();
			fileIn = new FileInputStream(new File(linkFile));
			in = new ObjectInputStream(new BufferedInputStream(fileIn));
			costsFileIn = new FileInputStream(new File(linkPrimaryCostFile));
			inCosts = new ObjectInputStream(new BufferedInputStream(costsFileIn));
			try{
				// The two files are read in lockstep, so the n-th triple pairs with the n-th cost.
				// If either file ends first, the EOFException ends loading, and a triple already
				// read without its cost is not added.
				while(true){
					long id = in.readLong();
					long from = in.readLong();
					long to = in.readLong();
					double cost = inCosts.readDouble();

					// The link gets a new internal ID, while its endpoints must already be in
					// nodeIdMap; the cost is converted from the external to the internal
					// representation.
					network.addLink(linkIdMap.addExternalId(id), 
									nodeIdMap.getInternalId(from),
									nodeIdMap.getInternalId(to),
									converter.externalToInternalCost(cost)
									);
				}

			}catch(EOFException e){
				logger.info("Number of links : "+network.getNumberOfLinks());
				logger.info("Time to read the links: " + 
						(System.currentTimeMillis() - oldTime) / 1000 + "s");
			}		
		}catch(FileNotFoundException e){
			throw new NetworkAccessException(e);
		}catch (IOException e) {
			throw new NetworkAccessException(e);
		}finally{
			if(fileIn != null && in == null)
				try{ fileIn.close(); }catch(Exception ex){}
			if(costsFileIn != null && inCosts == null)
				try{ costsFileIn.close(); }catch(Exception ex){}
			if(in != null)
				try{ in.close(); }catch(Exception ex){}
			if(inCosts != null) {
				try{ inCosts.close(); }catch(Exception ex){}
			}
		}	
	}
	
}
