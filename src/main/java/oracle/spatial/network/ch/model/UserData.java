package oracle.spatial.network.ch.model;

import java.util.ArrayList;
import java.util.BitSet;

import oracle.spatial.network.util.ByteArrayList;
import oracle.spatial.network.util.FloatArrayList;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.ShortArrayList;

/**
 * This is the data class that holds the user data of the graph along with
 * geometries and additional costs.
 */
public class UserData {

	/**
	 * Null until set; only removeGeometries and setGeometryMetadata change it here.
	 */
	private GeometryMetadata geometryMetadata = null;
	/**
	 * Indexed by edge id. Gaps left by setOrdinates hold null, so a null entry and an id past the
	 * end both read back as null.
	 */
	private ArrayList<int[]> geometries = new ArrayList<int[]>();
	/**
	 * Each array slot is one data set id and each list in it is indexed by edge id. The array
	 * stays null until the matching add method runs, so index access before that throws
	 * NullPointerException.
	 */
	private IntArrayList[] additionalCosts = null;
	private BitSet[] booleanUserData;
	private ByteArrayList[] byteUserData;
	private FloatArrayList[] floatUserData;
	private IntArrayList[] intUserData;
	private ShortArrayList[] shortUserData;
	private ArrayList<String>[] stringUserData;

	/**
	 * Allocates arrays that can hold secondary cost values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed.
	 */
	public void addAdditionalCosts(int num) {
		// Existing lists are kept at their old indices, so ids handed out earlier stay valid. New
		// lists take ids oldCount to newCount - 1: with 2 lists, adding 3 gives ids 2, 3 and 4.
		IntArrayList[] oldAdditionalCosts = additionalCosts;
		int oldCount;

		if (additionalCosts != null) {
			oldCount = additionalCosts.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		// num must not be negative. A negative newCount throws NegativeArraySizeException. A
		// newCount below oldCount makes the copy overflow the new array. num = 0 only reallocates
		// the array.
		additionalCosts = new IntArrayList[newCount];
		if (oldAdditionalCosts != null) {
			System.arraycopy(oldAdditionalCosts, 0, additionalCosts, 0, oldAdditionalCosts.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			additionalCosts[i] = new IntArrayList();
		}
	}

	/**
	 * Allocates arrays that can hold boolean edge values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed
	 */
	public void addBooleanUserData(int num) {
		BitSet[] oldBooleanUserData = booleanUserData;
		int oldCount;

		if (booleanUserData != null) {
			oldCount = booleanUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		booleanUserData = new BitSet[newCount];
		if (oldBooleanUserData != null) {
			System.arraycopy(oldBooleanUserData, 0, booleanUserData, 0, oldBooleanUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			booleanUserData[i] = new BitSet();
		}
	}

	/**
	 * Allocates arrays that can hold signed byte values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed
	 */
	public void addByteUserData(int num) {
		ByteArrayList[] oldByteUserData = byteUserData;
		int oldCount;

		if (byteUserData != null) {
			oldCount = byteUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		byteUserData = new ByteArrayList[newCount];
		if (oldByteUserData != null) {
			System.arraycopy(oldByteUserData, 0, byteUserData, 0, oldByteUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			byteUserData[i] = new ByteArrayList();
		}
	}

	/**
	 * Allocates arrays that can hold float edge values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed.
	 */
	public void addFloatUserData(int num) {
		FloatArrayList[] oldFloatUserData = floatUserData;
		int oldCount;

		if (floatUserData != null) {
			oldCount = floatUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		floatUserData = new FloatArrayList[newCount];
		if (oldFloatUserData != null) {
			System.arraycopy(oldFloatUserData, 0, floatUserData, 0, oldFloatUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			floatUserData[i] = new FloatArrayList();
		}
	}

	/**
	 * Allocates arrays that can hold signed int values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed.
	 */
	public void addIntUserData(int num) {
		IntArrayList[] oldIntUserData = intUserData;
		int oldCount;

		if (intUserData != null) {
			oldCount = intUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		intUserData = new IntArrayList[newCount];
		if (oldIntUserData != null) {
			System.arraycopy(oldIntUserData, 0, intUserData, 0, oldIntUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			intUserData[i] = new IntArrayList();
		}
	}

	/**
	 Allocates arrays that can hold short edge values.

	 @param num The number of arrays to add. The capacity of the arrays are
	 adjusted automatically if needed.
	 */
	public void addShortUserData(int num) {
		ShortArrayList[] oldShortUserData = shortUserData;
		int oldCount;

		if (shortUserData != null) {
			oldCount = shortUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		shortUserData = new ShortArrayList[newCount];
		if (oldShortUserData != null) {
			System.arraycopy(oldShortUserData, 0, shortUserData, 0, oldShortUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			shortUserData[i] = new ShortArrayList();
		}
	}

	/**
	 * Allocates arrays that can hold String edge values.
	 * 
	 * @param num
	 *          The number of arrays to add. The capacity of the arrays are
	 *          adjusted automatically if needed.
	 */
	public void addStringUserData(int num) {
		ArrayList<String>[] oldStringUserData = stringUserData;
		int oldCount;

		if (stringUserData != null) {
			oldCount = stringUserData.length;
		} else
			oldCount = 0;
		int newCount = oldCount + num;

		// Java cannot create a generic array directly, so this raw ArrayList array is an unchecked
		// conversion.
		stringUserData = new ArrayList[newCount];
		if (oldStringUserData != null) {
			System.arraycopy(oldStringUserData, 0, stringUserData, 0, oldStringUserData.length);
		}

		for (int i = oldCount; i < newCount; i++) {
			stringUserData[i] = new ArrayList<String>();
		}
	}

	/**
	 * Returns the geometry of the edge with the given id.
	 * 
	 * @param edgeId
	 *          The edge id
	 * 
	 * @return The ordinate array that contains the geometry of the edge, or
	 *         {@code null} if there is none.
	 */
	public int[] getOrdinates(int edgeId) {
		// ArrayList.get throws for a negative id as well as for one past the end, so both return
		// null here, as does a gap filled by setOrdinates.
		int[] ordinates = null;

		try {
			ordinates = geometries.get(edgeId);
		} catch (IndexOutOfBoundsException e) {
		}

		return ordinates;
	}

	/**
	 * Returns the {@code IntArrayList} with the given id that holds the
	 * secondary costs.
	 * 
	 * @param id
	 *          The secondary cost id
	 * 
	 * @return The {@code IntArrayList} with the given id that holds the
	 *         secondary costs.
	 */

	public IntArrayList getAdditionalCosts(int id) {
		return additionalCosts[id];
	}

	/**
	 * Returns the {@code BitSet} with the given id that holds the boolean edge
	 * values.
	 * 
	 * @param id
	 *          The boolean list id
	 * 
	 * @return The {@code BitSet} with the given id that holds the boolean edge
	 *         values.
	 */
	public BitSet getBooleanUserData(int id) {
		return booleanUserData[id];
	}

	/**
	 * Returns the {@code ByteArrayList} with the given id that holds the signed
	 * byte edge values.
	 * 
	 * @param id
	 *          The byte list id
	 * 
	 * @return The {@code ByteArrayList} with the given id that holds the signed
	 *         byte edge values.
	 */
	public ByteArrayList getByteUserData(int id) {
		return byteUserData[id];
	}

	/**
	 * Returns the {@code FloatArrayList} with the given id that holds the float
	 * edge values.
	 * 
	 * @param id
	 *          The float list id
	 * 
	 * @return The {@code FloatArrayList} with the given id that holds the float
	 *         edge values.
	 */
	public FloatArrayList getFloatUserData(int id) {
		return floatUserData[id];
	}

	/**
	 * Returns the {@code IntArrayList} with the given id that holds the integer
	 * edge values.
	 * 
	 * @param id
	 *          The integer list id
	 * 
	 * @return The {@code IntArrayList} with the given id that holds the integer
	 *         edge values.
	 */
	public IntArrayList getIntUserData(int id) {
		return intUserData[id];
	}

	/**
	 * Returns the {@code ShortArrayList} with the given id that holds the short
	 * edge values.
	 * 
	 * @param id
	 *          The short list id
	 * 
	 * @return The {@code ShortArrayList} with the given id that holds the short
	 *         edge values.
	 */
	public ShortArrayList getShortUserData(int id) {
		return shortUserData[id];
	}

	/**
	 * Returns the {@code ArrayList} with the given id that holds the string
	 * edge values.
	 * 
	 * @param id
	 *          The string list id
	 * 
	 * @return The {@code ArrayList} with the given id that holds the string
	 *         edge values.
	 */
	public ArrayList<String> getStringUserData(int id) {
		return stringUserData[id];
	}

	/**
	 * Returns the secondary cost for the given cost id and edge id.
	 * 
	 * @param costId
	 *          The secondary cost id
	 * @param edgeId
	 *          The edge id
	 * 
	 * @return The secondary cost for the given cost id and edge id, or 0 if the
	 *         index is out of range.
	 */
	public int getSecondaryCost(int costId, int edgeId) {
		int secondaryCost;

		try {
			// A bad costId throws ArrayIndexOutOfBoundsException, a subclass of
			// IndexOutOfBoundsException, so it also yields 0. Slots padded by setCost hold
			// Integer.MIN_VALUE, not 0. A null additionalCosts array still throws
			// NullPointerException.
			secondaryCost = additionalCosts[costId].get(edgeId);
		} catch (IndexOutOfBoundsException e) {
			secondaryCost = 0;
		}

		return secondaryCost;
	}

	/**
	 * Returns the integer edge value for the given id and edge id.
	 * 
	 * @param intDataId
	 *          The integer data id
	 * @param edgeId
	 *          The edge id
	 * 
	 * @return The integer edge value for the given id and edge id.
	 */
	public int getIntUserData(int intDataId, int edgeId) {
		// Unlike getSecondaryCost, nothing is caught, so out-of-range ids propagate to the caller.
		return intUserData[intDataId].get(edgeId);
	}

	/**
	 * Returns the single precision floating point edge value for the given id and
	 * edge id.
	 * 
	 * @param floatDataId
	 *          The float data id
	 * @param edgeId
	 *          The edge id
	 * 
	 * @return The single precision floating point edge value for the given id and
	 *         edge id.
	 */
	public float getFloatUserData(int floatDataId, int edgeId) {
		return floatUserData[floatDataId].get(edgeId);
	}

	/**
	 * Returns the string edge value for the given id and edge id.
	 * 
	 * @param stringDataId
	 *          The string data id
	 * @param edgeId
	 *          The edge id
	 * 
	 * @return The string edge value for the given id and edge id.
	 */
	public String getStringUserData(int stringDataId, int edgeId) {
		return stringUserData[stringDataId].get(edgeId);
	}

	/**
	 * Stores coords at index edgeId, padding with null if the list is too short. With size 3 and
	 * edgeId 5, null is added at 3 and 4, then coords at 5.
	 */
	private static void setOrdinates(int edgeId, int[] coords, ArrayList<int[]> geometries) {
		int currentSize = geometries.size();

		if (currentSize > edgeId)
			geometries.set(edgeId, coords);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				geometries.add(null);
			}
			geometries.add(coords);
		}
	}

	/**
	 * Sets the geometry of the given edge id.
	 * 
	 * @param edgeId
	 *          The edge id
	 * @param coords
	 *          The ordinate array of the edge geometry.
	 */
	public void setOrdinates(int edgeId, int[] coords) {
		// Fails with NullPointerException after removeGeometries until setGeometries supplies a
		// new list.
		UserData.setOrdinates(edgeId, coords, geometries);
	}

	/**
	 * Same padding scheme as setOrdinates, filling gaps with Integer.MIN_VALUE.
	 */
	private static void setCost(int cost, int edgeId, IntArrayList cArray) {
		int currentSize = cArray.size();

		if (currentSize > edgeId)
			cArray.set(edgeId, cost);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				// Padding keeps list position equal to edge id. Later edges may be written in any
				// order, and an earlier gap is overwritten through the set branch.
				cArray.add(Integer.MIN_VALUE);
			}
			cArray.add(cost);
		}
	}

	private static void setBooleanUserData(boolean booleanUserData, int edgeId, BitSet bsrArray) {
		// BitSet grows on its own and unset bits read false, so no padding is needed. A negative
		// edgeId throws IndexOutOfBoundsException.
		bsrArray.set(edgeId, booleanUserData);
	}

	private static void setByteUserData(byte byteUserData, int edgeId, ByteArrayList bArray) {
		int currentSize = bArray.size();

		if (currentSize > edgeId)
			bArray.set(edgeId, byteUserData);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				// Gap marker is -128, which is also a legal stored byte value.
				bArray.add(Byte.MIN_VALUE);
			}
			bArray.add(byteUserData);
		}
	}

	private static void setFloatUserData(float floatUserData, int edgeId, FloatArrayList floatArray) {
		int currentSize = floatArray.size();

		if (currentSize > edgeId)
			floatArray.set(edgeId, floatUserData);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				// Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so gaps hold a
				// tiny positive number, not a negative marker.
				floatArray.add(Float.MIN_VALUE);
			}
			floatArray.add(floatUserData);
		}
	}

	private static void setIntUserData(int intUserData, int edgeId, IntArrayList iArray) {
		int currentSize = iArray.size();

		if (currentSize > edgeId)
			iArray.set(edgeId, intUserData);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				iArray.add(Integer.MIN_VALUE);
			}
			iArray.add(intUserData);
		}
	}

	private static void setShortUserData(short shortUserData, int edgeId, ShortArrayList shortArray) {
		int currentSize = shortArray.size();

		if (currentSize > edgeId)
			shortArray.set(edgeId, shortUserData);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				// Gap marker is -32768, which is also a legal stored short value.
				shortArray.add(Short.MIN_VALUE);
			}
			shortArray.add(shortUserData);
		}
	}

	private static void setStringUserData(String stringUserData, int edgeId, ArrayList<String> sArray) {
		int currentSize = sArray.size();

		if (currentSize > edgeId)
			sArray.set(edgeId, stringUserData);
		else {
			for (int i = currentSize; i < edgeId; i++) {
				// Gaps read back as null.
				sArray.add(null);
			}
			sArray.add(stringUserData);
		}
	}

	/**
	 * Removes the geometries without affecting other data.
	 */
	public void removeGeometries() {
		// Metadata is dropped together with the ordinates. Other per-edge data is untouched.
		geometryMetadata = null;
		geometries = null;
	}

	/**
	 * Removes the secondary costs without affecting other data.
	 */
	public void removeAdditionalCosts() {
		// After this, every cost accessor except the array getter throws NullPointerException
		// until addAdditionalCosts or setAdditionalCosts runs again.
		additionalCosts = null;
	}

	/**
	 * Removes the integer, float and string user data arrays.
	 */
	public void removeUserData() {
		// Boolean, byte and short data and additional costs are kept.
		intUserData = null;
		floatUserData = null;
		stringUserData = null;
	}

	/**
	 * Sets the secondary cost for the given edge id and cost id.
	 * 
	 * @param costId
	 *          The cost id
	 * @param edgeId
	 *          The edge id
	 * @param cost
	 *          The secondary cost
	 */
	public void setAdditionalCost(int costId, int edgeId, int cost) {
		// costId must come from an earlier addAdditionalCosts call or from the array given to
		// setAdditionalCosts.
		UserData.setCost(cost, edgeId, additionalCosts[costId]);
	}

	/**
	 * Sets the integer edge value for the given edge id.
	 * 
	 * @param iDataId
	 *          The integer data id
	 * @param edgeId
	 *          The edge id
	 * @param iData
	 *          The integer edge value
	 */
	public void setIntUserData(int iDataId, int edgeId, int iData) {
		UserData.setIntUserData(iData, edgeId, intUserData[iDataId]);
	}

	/**
	 * Sets the boolean edge value for the given edge id.
	 * 
	 * @param bDataId
	 *          The boolean data id
	 * @param edgeId
	 *          The edge id
	 * @param bData
	 *          The boolean edge value
	 */
	public void setBooleanUserData(int bDataId, int edgeId, boolean bData) {
		// BitSet, so edge ids beyond the current length need no prior sizing.
		UserData.setBooleanUserData(bData, edgeId, booleanUserData[bDataId]);
	}

	/**
	 * Set the signed byte edge value for the given edge id.
	 *
	 * @param bDataId
	 *          The byte data id
	 * @param edgeId
	 *          The edge id
	 * @param bData
	 *          The signed byte edge value
	 */
	public void setByteUserData(int bDataId, int edgeId, byte bData) {
		UserData.setByteUserData(bData, edgeId, byteUserData[bDataId]);
	}

	/**
	 * Sets the single precision floating point edge value for the given edge id.
	 * 
	 * @param fDataId
	 *          The floating point data id
	 * @param edgeId
	 *          The edge id
	 * @param fData
	 *          The single precision floating point edge value
	 */
	public void setFloatUserData(int fDataId, int edgeId, float fData) {
		UserData.setFloatUserData(fData, edgeId, floatUserData[fDataId]);
	}

	/**
	 * Sets the short edge value for the given edge id.
	 *
	 * @param shDataId
	 *          The short data id
	 * @param edgeId
	 *          The edge id
	 * @param shData
	 *          The short edge value
	 */
	public void setShortUserData(int shDataId, int edgeId, short shData) {
		UserData.setShortUserData(shData, edgeId, shortUserData[shDataId]);
	}

	/**
	 * Sets the string edge value for the given edge id.
	 * 
	 * @param sDataId
	 *          The string data id
	 * @param edgeId
	 *          The edge id
	 * @param sData
	 *          The string edge value
	 */
	public void setStringUserData(int sDataId, int edgeId, String sData) {
		UserData.setStringUserData(sData, edgeId, stringUserData[sDataId]);
	}

	/**
	 * Returns the stored list itself, so caller changes affect this object. It is null after
	 * removeGeometries.
	 */
	public ArrayList<int[]> getGeometries() {
		return geometries;
	}

	public void setGeometries(ArrayList<int[]> geometries) {
		// Stores the reference given, and null is accepted. Later setOrdinates calls write into
		// the caller's list.
		this.geometries = geometries;
	}

	public IntArrayList[] getAdditionalCosts() {
		return additionalCosts;
	}

	public void setAdditionalCosts(IntArrayList[] additionalCosts) {
		// Replaces all cost sets at once. Ids from earlier addAdditionalCosts calls then refer to
		// slots of this array.
		this.additionalCosts = additionalCosts;
	}

	public FloatArrayList[] getFloatUserData() {
		return floatUserData;
	}

	public void setFloatUserData(FloatArrayList[] floatUserData) {
		this.floatUserData = floatUserData;
	}

	public IntArrayList[] getIntUserData() {
		return intUserData;
	}

	public void setIntUserData(IntArrayList[] intUserData) {
		this.intUserData = intUserData;
	}

	public ArrayList<String>[] getStringUserData() {
		return stringUserData;
	}

	public void setStringUserData(ArrayList<String>[] stringUserData) {
		this.stringUserData = stringUserData;
	}

	public GeometryMetadata getGeometryMetadata() {
		return geometryMetadata;
	}

	public void setGeometryMetadata(GeometryMetadata geometryMetadata) {
		this.geometryMetadata = geometryMetadata;
	}

}
