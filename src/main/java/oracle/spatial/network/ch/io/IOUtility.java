/*
 * Reads and writes the binary files of a contraction-hierarchy network store: primitive arrays,
 * bit sets, strings, max-reach tables, two-dimensional int tables, connected components,
 * contraction hierarchies, id maps, cost arrays and network structure, plus the properties-style
 * network info file. Each stored item is length-prefixed, written through DataOutput and read back
 * through DataInput in the same order, so a reader must mirror its writer field for field.
 * File-level methods wrap a FileInputStream or FileOutputStream in buffered object streams and
 * delegate to the DataInput/DataOutput overloads. Overloads taking a path and basename build the
 * file name, mostly through FileNameManager. All methods are static, and the class holds no state
 * besides its logger.
 */
package oracle.spatial.network.ch.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.Properties;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.Preprocessor;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.InMemoryBSTIdMap;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.util.Logger;

/**
 * Only static helpers. The DataInput/DataOutput overloads define the byte layout, and the
 * String-path overloads add file handling, logging and error wrapping around them.
 */
public class IOUtility {
    private static final Logger logger = Logger.getLogger(IOUtility.class.getName());

    /**
     * The layout is an int count followed by one byte per element, since DataOutput.writeBoolean
     * writes 1 or 0. A null array throws NullPointerException here, unlike writeIntArray.
     */
    public static void writeBooleanArray(DataOutput dos, boolean[] a) throws IOException {
        int len = a.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeBoolean(a[i]);
        }
    }

    /**
     * Mirrors writeBooleanArray. A negative count from a corrupted stream makes the allocation
     * throw NegativeArraySizeException.
     */
    public static boolean[] readBooleanArray(DataInput in) throws IOException {
        int len = in.readInt();
        boolean[] a = new boolean[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readBoolean();
        }
        return a;
    }

    /**
     * Uses the same count-then-elements layout, with one byte per element, so an array of 3 bytes
     * takes 4 + 3 = 7 bytes.
     */
    public static void writeByteArray(DataOutput dos, byte[] a) throws IOException {
        int len = a.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeByte(a[i]);
        }
    }

    public static byte[] readByteArray(DataInput in) throws IOException {
        int len = in.readInt();
        byte[] a = new byte[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readByte();
        }
        return a;
    }

    /**
     * Writes the outer count, then each row as its own writeByteArray record, so rows may differ
     * in length. A null row throws.
     */
    public static void writeDoubleByteArray(DataOutput dos, byte[][] a) throws IOException {
        int len = a.length;
        dos.writeInt(len);

        for (int i = 0; i < len; i++) {
            writeByteArray(dos, a[i]);
        }
    }


    /**
     * Rebuilds the jagged array row by row, and each row's length comes from its own prefix.
     */
    public static byte[][] readDoubleByteArray(DataInput in) throws IOException {
        int len = in.readInt();
        byte[][] a = new byte[len][];
        for (int i = 0; i < len; i++) {
            a[i] = readByteArray(in);
        }
        return a;
    }

    /**
     * Writes size(), not any backing capacity, then the elements in index order.
     */
    public static void writeIntArrayList(DataOutput dos, IntArrayList a) throws IOException {
        int len = a.size();
        dos.writeInt(len);

        for (int i = 0; i < len; i++) {
            dos.writeInt(a.get(i));
        }
    }

    /**
     * Presizes the list with the stored count before appending each int.
     */
    public static IntArrayList readIntArrayList(DataInput in) throws IOException {
        int len = in.readInt();
        IntArrayList a = new IntArrayList(len);
        for (int i = 0; i < len; i++) {
            a.add(in.readInt());
        }

        return a;
    }

    /**
     * A null array is written as a zero count, so readIntArray gives it back as an empty array,
     * not null.
     */
    public static void writeIntArray(DataOutput dos, int[] a) throws IOException {
        if (a == null) {
            dos.writeInt(0);
            return;
        }

        int len = a.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeInt(a[i]);
        }
    }

    /**
     * Counterpart of writeIntArray. It is also used for the cost files and for the rows of the
     * two-dimensional int tables.
     */
    public static int[] readIntArray(DataInput in) throws IOException {
        int len = in.readInt();
        int[] a = new int[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /**
     * Returns null when the file is absent, and wraps any other failure in NetworkAccessException.
     * The file must have been written through an ObjectOutputStream, because the ObjectInputStream
     * constructor reads and checks the serialization stream header before the int count is read.
     */
    public static int[] readIntArray(String filePath) throws NetworkAccessException {
        File f = new File(filePath);
        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readIntArray(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            // Closing the object stream also closes the streams it wraps. Closing fis too covers
            // the case where the ObjectInputStream constructor failed and in is still null, and a
            // second close of an already closed stream has no effect.
            close(in);
            close(fis);
        }
    }

    /**
     * Eight bytes per element follow the int count.
     */
    public static void writeLongArray(DataOutput dos, long[] a) throws IOException {
        int len = a.length;
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeLong(a[i]);
        }
    }

    public static long[] readLongArray(DataInput in) throws IOException {
        int len = in.readInt();
        long[] a = new long[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readLong();
        }
        return a;
    }

    /**
     * Writes the logical length (index of the highest set bit plus one), then the bytes of
     * toByteArray, which hold ceil(length / 8) bytes in little-endian bit order with no byte count
     * of their own. readBitSet works out the byte count from the length again. For an empty set
     * only the length 0 is written.
     */
    public static void writeBitSet(DataOutput dos, BitSet b) throws IOException {
        dos.writeInt(b.length());
        byte[] arr = b.toByteArray();

        for (int i = 0; i < arr.length; i++) {
            dos.writeByte(arr[i]);
        }
    }

    /**
     * Unlike most file readers here, a missing file does not yield null. FileNotFoundException is
     * an IOException, so it is logged and rethrown wrapped.
     */
    public static BitSet readBitSet(String filePath) throws NetworkAccessException {
        File f = new File(filePath);
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readBitSet(in);
        } catch (IOException e) {
            logger.info("File " + filePath + " not found!");
            throw new NetworkAccessException(e);
        } finally {
            if (in != null && in instanceof Closeable) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            close(fis);
        }
    }

    /**
     * Rebuilds a set written by writeBitSet from its bit length alone.
     */
    public static BitSet readBitSet(DataInput in) throws NetworkAccessException {
        try {
            int length = in.readInt();
            // Counts the full bytes. For example, a length of 13 gives 1 full byte and a remainder
            // of 5 bits.
            int len = length / 8;
            byte[] a = new byte[len];
            byte b = 0x00;

            for (int i = 0; i < len; i++) {
                b = in.readByte();
                a[i] = b;
            }

            // BitSet.valueOf uses the same byte and bit order that toByteArray produced on the
            // writing side.
            BitSet flags = BitSet.valueOf(a);

            // the remaining bits are stored in one extra byte
            if (length % 8 > 0) {
                b = in.readByte();
                BitSet lastFlags = BitSet.valueOf(new byte[]{b});
                // l is the number of bits already restored. For length 13 it is 8, so the loop
                // copies bits 0 to 4 of the extra byte into positions 8 to 12 and ignores the
                // higher bits of that byte.
                int l = len * 8;
                for (int i = 0; i < length - l; i++) {
                    flags.set(i + l, lastFlags.get(i));
                }
            }

            return flags;
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        }
    }


    /**
     * Writes the bit length, then toLongArray as a count-prefixed long array. This layout cannot
     * be read by readBitSet, only by readBitSetOld.
     */
    public static void writeBitSetOld(DataOutput dos, BitSet b) throws IOException {
        dos.writeInt(b.length());
        writeLongArray(dos, b.toLongArray());
    }

    public static BitSet readBitSetOld(DataInput in) throws IOException {
        // The stored bit length is read and dropped, because the long array's own count is enough
        // to rebuild the set.
        in.readInt();
        return BitSet.valueOf(readLongArray(in));
    }

    /**
     * Writes the char count, then each UTF-16 code unit as two bytes, so "ab" takes 4 + 4 = 8
     * bytes. This is not the modified UTF-8 of writeUTF and must be read back with readString.
     */
    public static void writeString(DataOutput dos, String s) throws IOException {
        int len = s.length();
        dos.writeInt(len);
        for (int i = 0; i < len; i++) {
            dos.writeChar(s.charAt(i));
        }
    }

    /**
     * Copies code units one at a time, so surrogate pairs come back unchanged.
     */
    public static String readString(DataInput in) throws IOException {
        int len = in.readInt();
        char[] cs = new char[len];
        for (int i = 0; i < len; i++) {
            cs[i] = in.readChar();
        }
        return String.valueOf(cs);
    }


    /**
     * Stores x big-endian into b[0..7], with the most significant byte first. b needs at least 8
     * elements, or the first store throws ArrayIndexOutOfBoundsException. For x = 258 (0x0102),
     * b[6] = 1, b[7] = 2 and the rest are 0.
     */
    public static void longToBytes(long x, byte[] b) {
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) (x & 0xFF);
            // The unsigned shift keeps a negative x from refilling the top with sign bits. After
            // eight rounds every byte has been taken.
            x >>>= 8;
        }
    }


    /**
     * Uses the same layout as readIntArray, but every failure, including a negative count, becomes
     * NetworkAccessException.
     */
    public static int[] readNodeLevel(DataInput in) throws NetworkAccessException {
        try {
            int num = in.readInt();
            int[] nodeLevel = new int[num];

            for (int i = 0; i < num; i++) {
                nodeLevel[i] = in.readInt();
            }
            return nodeLevel;
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }

    }

    /**
     * The layout matches readNodeLevel. A null array throws NullPointerException before the try
     * block, so that case is not wrapped.
     */
    public static void writeNodeLevel(DataOutput out, int[] nodeLevel) throws NetworkAccessException {

        int num = nodeLevel.length;
        try {
            out.writeInt(num);

            for (int i = 0; i < num; i++) {
                out.writeInt(nodeLevel[i]);
            }
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }
    }

    /**
     * Resolves the per-partition file name through FileNameManager and returns null if that file
     * is absent.
     */
    public static IntHashMap<Preprocessor.MaxReachInfo> readMaxReach(String path, String basename, int partitionId) throws NetworkAccessException {
        String maxReachFileName = FileNameManager.getDefaultMaxReachFileName(path, basename, partitionId);
        return readMaxReach(maxReachFileName);
    }

    /**
     * A missing file yields null rather than an exception, while read and stream-header failures
     * are wrapped in NetworkAccessException.
     */
    public static IntHashMap<Preprocessor.MaxReachInfo> readMaxReach(String filePath) throws NetworkAccessException {
        logger.info("Start reading max reach from file : " + filePath);
        File f = new File(filePath);
        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readMaxReach(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
    }

    /**
     * The entry count comes first. Each entry then holds the entry node id, the max reach within
     * the partition, and a count-prefixed int array of unreachable boundary nodes.
     */
    public static IntHashMap<Preprocessor.MaxReachInfo> readMaxReach(DataInput in) throws NetworkAccessException {
        long time = System.currentTimeMillis();
        logger.info("Start reading max reach...");
        Preprocessor.MaxReachInfo maxReach = null;
        try {
            int num = in.readInt();
            // The map is presized with the entry count read above.
            IntHashMap<Preprocessor.MaxReachInfo> maxReachmMap = new IntHashMap<Preprocessor.MaxReachInfo>(num);
            int entryNodeID;
            int maxReachWithinPartittion;
            for (int i = 0; i < num; i++) {
                entryNodeID = in.readInt();
                maxReachWithinPartittion = in.readInt();
                maxReach = new Preprocessor.MaxReachInfo(maxReachWithinPartittion, readIntArray(in));
                maxReachmMap.put(entryNodeID, maxReach);
            }
            time = System.currentTimeMillis() - time;
            logger.info("Time to read max reach: " + time + "ms");
            return maxReachmMap;
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }
    }


    /**
     * Writes size() as the entry count, then one record per key from keys(). The reader trusts
     * that count, so it must equal the number of keys written. A null unreachable-node array is
     * written as count 0 and reads back as an empty array.
     */
    public static void writeMaxReach(DataOutput out, IntHashMap<Preprocessor.MaxReachInfo> maxReach) throws NetworkAccessException {
        long time = System.currentTimeMillis();
        logger.info("Start writing max reach...");
        int num = maxReach.size();
        try {
            out.writeInt(num);
            int[] keysSet = maxReach.keys();
            for (int i = 0; i < keysSet.length; i++) {
                out.writeInt(keysSet[i]);
                Preprocessor.MaxReachInfo maxReachInfo = maxReach.get(keysSet[i]);
                out.writeInt(maxReachInfo.getMaxReachWithinPartition());
                writeIntArray(out, maxReachInfo.getUnreachableBoundaryNodes());
            }
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write max reach: " + time + "ms");
    }


    /**
     * Builds path + separator + basename + "lands_end.bin" with nothing between basename and
     * suffix. For example, path "/data" and basename "net_" give "/data/net_lands_end.bin" when
     * the separator is "/".
     */
    public static int[][] readLandsEnd(String path, String basename) throws NetworkAccessException {
        String fullBasename = path + System.getProperty("file.separator") + basename;
        String landsEndFileName = fullBasename + "lands_end" + ".bin";
        return readLandsEnd(landsEndFileName);
    }

    /**
     * Returns null for a missing file and wraps any other failure.
     */
    public static int[][] readLandsEnd(String filePath) throws NetworkAccessException {
        logger.info("Start reading lands end from file : " + filePath);
        File f = new File(filePath);
        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readLandsEnd(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
    }

    /**
     * A lands-end table is stored as a plain two-dimensional int array.
     */
    public static int[][] readLandsEnd(DataInput in) throws NetworkAccessException {
        logger.info("Reading lands end...");
        return readDoubleIntArray(in);
    }

    /**
     * On an IOException the stack trace is printed, the stream is closed and the partly written
     * file is deleted. The error is not rethrown, so only the file's absence shows the failure to
     * the caller.
     */
    public static void writeLandsEnd(String filePath, int[][] landsEnd) {
        logger.info("Start saving lands end to file " + filePath);
        long time = System.currentTimeMillis();
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(filePath);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            writeLandsEnd(oos, landsEnd);
            // Pushes the object stream's and buffer's bytes to the file. Only fos is closed later,
            // so without this flush the buffered data would never reach the file and f.length()
            // would report too little.
            oos.flush();
            logger.info("Lands end file size: " + f.length());
        } catch (IOException e) {
            e.printStackTrace();
            close(fos);
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write lands end: " + time + "ms");
    }

    public static void writeLandsEnd(DataOutput out, int[][] landsEnd) throws IOException {
        logger.info("Writing lands end...");
        writeDoubleIntArray(out, landsEnd);
    }

    ///////sample nodes for partition properties extraction///////////////////////////////////////////////////

    public static int[][] readSampleNodes(String path, String basename) throws NetworkAccessException {
        // The name is path, separator, basename, then "sample_node.bin".
        String fullBasename = path + System.getProperty("file.separator") + basename;
        String sampleNodeFileName = fullBasename + "sample_node" + ".bin";
        return readSampleNodes(sampleNodeFileName);
    }

    /**
     * Returns null when the file is absent and wraps any other failure.
     */
    public static int[][] readSampleNodes(String filePath) throws NetworkAccessException {
        logger.info("Start reading partition node samples from file : " + filePath);
        File f = new File(filePath);
        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readSampleNodes(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
    }


    /**
     * Sample-node tables share the two-dimensional int array layout.
     */
    public static int[][] readSampleNodes(DataInput in) throws NetworkAccessException {
        logger.info("Reading partition node samples...");
        return readDoubleIntArray(in);
    }

    /**
     * Reads an outer count, then that many count-prefixed int arrays. An IOException inside one
     * row is logged, that row stays null, and reading moves on to the next row. A failure on the
     * outer count, or a non-IO failure such as a negative size inside a row, becomes
     * NetworkAccessException.
     */
    public static int[][] readDoubleIntArray(DataInput in) throws NetworkAccessException {
        long time = System.currentTimeMillis();
        int[][] samples = null;
        try {
            int len = in.readInt();
            samples = new int[len][];
            for (int i = 0; i < len; i++) {
                try {
                    samples[i] = readIntArray(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("Read int array for outer index " + (i + 1) + " failed!!");
                }

            }
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }

        time = System.currentTimeMillis() - time;
        logger.info("Time to read double int array: " + time + "ms");
        return samples;
    }

    /**
     * Handles failure the same way as writeLandsEnd: errors are printed, the partial file is
     * deleted and nothing is rethrown.
     */
    public static void writeSampleNodes(String filePath, int[][] sampleNodes) {
        logger.info("Start saving partition node samples to file " + filePath);
        long time = System.currentTimeMillis();
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(filePath);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            writeSampleNodes(oos, sampleNodes);
            oos.flush();
            logger.info("Partition node samples file size: " + f.length());
        } catch (IOException e) {
            e.printStackTrace();
            close(fos);
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write partition node samples: " + time + "ms");
    }

    public static void writeSampleNodes(DataOutput out, int[][] sampleNodes) throws IOException {
        logger.info("Writing partition node samples...");
        writeDoubleIntArray(out, sampleNodes);
    }

    /**
     * Writes the outer count, then each row through writeIntArray, so row lengths may differ.
     */
    public static void writeDoubleIntArray(DataOutput out, int[][] intArray) throws IOException {
        logger.info("Start writing double int array...");
        long time = System.currentTimeMillis();
        int len = intArray.length;
        out.writeInt(len);
        for (int i = 0; i < len; i++) {
            logger.debug("Num elements for outer index " + (i + 1) + ": " + intArray[i].length);
            writeIntArray(out, intArray[i]);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write double int array: " + time + "ms");
    }


    ///////connected components information///////////////////////////////////////////////////

    public static DisjointGroups readConnectedComponents(String path, String basename) throws NetworkAccessException {
        // The name is path, separator, basename, then "connected_component.bin".
        String fullBasename = path + System.getProperty("file.separator") + basename;
        String connectedComponentFileName = fullBasename + "connected_component" + ".bin";
        return readConnectedComponents(connectedComponentFileName);
    }

    /**
     * Returns null when the file is absent. readDisjointGroups reads the same kind of object but
     * throws in that case.
     */
    public static DisjointGroups readConnectedComponents(String filePath) throws NetworkAccessException {
        logger.info("Start reading connected components from file : " + filePath);
        File f = new File(filePath);
        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readConnectedComponents(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
    }


    /**
     * The byte layout belongs to DisjointGroups.read. This method only times the call and wraps
     * any exception.
     */
    public static DisjointGroups readConnectedComponents(DataInput in) throws NetworkAccessException {
        long time = System.currentTimeMillis();
        DisjointGroups connectedComponents = null;
        try {
            connectedComponents = DisjointGroups.read(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to read connected components: " + time + "ms");
        return connectedComponents;
    }

    /**
     * Handles failure the same way as writeLandsEnd: errors are printed and swallowed after the
     * partial file is deleted.
     */
    public static void writeConnectedComponents(String filePath, DisjointGroups connectedComponents) {
        logger.info("Start saving connected components to file " + filePath);
        long time = System.currentTimeMillis();
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(filePath);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            writeConnectedComponents(oos, connectedComponents);
            oos.flush();
            logger.info("Connected components file size: " + f.length());
        } catch (IOException e) {
            e.printStackTrace();
            close(fos);
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write connected components: " + time + "ms");
    }

    /**
     * Delegates the layout to DisjointGroups.write, and the surrounding log lines only time that
     * call.
     */
    public static void writeConnectedComponents(DataOutput out, DisjointGroups connectedComponents) throws IOException {
        logger.info("Start writing lands end...");
        long time = System.currentTimeMillis();

        connectedComponents.write(out);
        time = System.currentTimeMillis() - time;
        logger.info("Time to write lands end: " + time + "ms");
    }

    /**
     * Uses the same file handling as writeLandsEnd, so an IOException is printed and swallowed
     * after the file is deleted.
     */
    public static void writeContractionHierarchy(String filePath, ContractionHierarchy ch) {
        logger.info("Start saving contraction hierarchy to file " + filePath);
        long time = System.currentTimeMillis();
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(filePath);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            writeContractionHierarchy(oos, ch);
            oos.flush();
            logger.info("Contraction hierarchy file size: " + f.length());
        } catch (IOException e) {
            e.printStackTrace();
            close(fos);
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write the contraction hierarchy: " + time + "ms");
    }

    //write the contracted network, the shortcut link map and the node levels
    public static void writeContractionHierarchy(DataOutput out, ContractionHierarchy ch) throws IOException {
        // The three sections must stay in this order. readContractionHierarchy reads network,
        // shortcut link map and node levels back in sequence, with no markers between them.
        Network cn = ch.getNetwork();
        // The network is written through a cast to CsrNetwork, so a hierarchy built on another
        // Network type throws ClassCastException here.
        long time = System.currentTimeMillis();

        ((CsrNetwork) cn).write(out);
        time = System.currentTimeMillis() - time;
        logger.info("Time to write the contracted network: " + time + "ms");

        time = System.currentTimeMillis();
        ShortcutLinkMap slm = ch.getShortcutLinkMap();
        slm.write(out);
        time = System.currentTimeMillis() - time;
        logger.info("Time to write shortcut link map: " + time + "ms");

        time = System.currentTimeMillis();
        int[] nl = ch.getNodeLevels();
        // Node levels are written as a count followed by one int per node.
        writeNodeLevels(out, nl);
        time = System.currentTimeMillis() - time;
        logger.info("Time to write node levels: " + time + "ms");
    }

    /**
     * The default file name for a single hierarchy comes from FileNameManager.
     */
    public static ContractionHierarchy readContractionHierarchy(String sourcePath, String basename) throws NetworkAccessException {
        String filePath = FileNameManager.getDefaultContractionHierarchyFileName(sourcePath, basename);
        return readContractionHierarchy(filePath);
    }

    /**
     * Uses the same format as the unpartitioned file, under the name path + separator + basename +
     * "partitioned_contraction_hierarchy.bin".
     */
    public static ContractionHierarchy readPartitionedContractionHierarchy(String sourcePath, String basename) throws NetworkAccessException {
        String fullBasename = sourcePath + System.getProperty("file.separator") + basename;
        String partitionedHierarchyFilename = fullBasename + "partitioned_contraction_hierarchy" + ".bin";
        return readContractionHierarchy(partitionedHierarchyFilename);
    }


    /**
     * Returns null for a missing file and wraps IOExceptions. The logged time covers opening the
     * file and reading all three sections.
     */
    public static ContractionHierarchy readContractionHierarchy(String filePath) throws NetworkAccessException {
        logger.info("Start reading contraction hierarchy from " + filePath);
        long time = System.currentTimeMillis();
        File f = new File(filePath);

        if (!f.exists()) {
            logger.info("File " + filePath + " does not exist!");
            return null;
        }

        ObjectInputStream in = null;
        FileInputStream fis = null;
        ContractionHierarchy ch = null;
        try {
            fis = new FileInputStream(filePath);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            ch = readContractionHierarchy(in);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to read contraction hierarchy: " + time + "ms");
        return ch;
    }

    /**
     * Reads the three sections in the writer's order and assembles the hierarchy from them. A
     * short or misordered stream fails with an IOException instead of yielding a partial
     * hierarchy.
     */
    public static ContractionHierarchy readContractionHierarchy(DataInput in) throws IOException {
        long time = System.currentTimeMillis();
        CsrNetwork cn = CsrNetwork.read(in);
        time = System.currentTimeMillis() - time;
        logger.info("Time to read the contracted network: " + time + "ms");
        time = System.currentTimeMillis();
        ShortcutLinkMap shortcutLinkMap = ShortcutLinkMap.read(in);
        time = System.currentTimeMillis() - time;
        logger.info("Time to read shortcut link map: " + time + "ms");
        time = System.currentTimeMillis();
        int[] nodeLevels = readNodeLevels(in);
        time = System.currentTimeMillis() - time;
        logger.info("Time to read node levels: " + time + "ms");
        return new ContractionHierarchy(cn, shortcutLinkMap, nodeLevels);
    }

    /**
     * Picks this partition's file from FileNameManager's list. A partitionID outside that array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static ContractionHierarchy readContractionHierarchy(String sourcePath, String basename, int partitionID) throws NetworkAccessException {
        String[] contractionHierarchyFileNames = FileNameManager.getDefaultContractionHierarchyFileNames(sourcePath, basename);
        return readContractionHierarchy(contractionHierarchyFileNames[partitionID]);
    }

    /**
     * Has the same wire layout as writeIntArray for a non-null array.
     */
    private static void writeNodeLevels(DataOutput out, int[] nodeLevels) throws IOException {
        out.writeInt(nodeLevels.length);
        for (int l : nodeLevels) out.writeInt(l);
    }

    /**
     * Counterpart of writeNodeLevels. A negative stored count throws NegativeArraySizeException.
     */
    private static int[] readNodeLevels(DataInput in) throws IOException {
        int len = in.readInt();
        int[] nodeLevels = new int[len];
        for (int i = 0; i < len; i++) {
            nodeLevels[i] = in.readInt();
        }
        return nodeLevels;
    }


    /**
     * Has no existence check, so a missing file surfaces as a wrapped FileNotFoundException
     * instead of null.
     */
    public static InternalExternalIdMap readInternalExternalIdMap(String filePath) throws NetworkAccessException {
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            return readInternalExternalIdMap(in);
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
    }

    /**
     * The layout is a count followed by one long per internal id, where index i holds the external
     * id of internal id i. The filled array is handed to InMemoryBSTIdMap.
     */
    public static InternalExternalIdMap readInternalExternalIdMap(DataInput in) throws NetworkAccessException {
        long[] extNodeID = null;
        int i = 0;
        try {
            int len = in.readInt();
            extNodeID = new long[len];
            for (i = 0; i < len; i++) {
                extNodeID[i] = in.readLong();
            }
        } catch (FileNotFoundException e) {
            throw new NetworkAccessException(e);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        }
        return new InMemoryBSTIdMap(extNodeID);
    }

    /**
     * Unlike most file writers here, an IOException is rethrown wrapped and the partial file is
     * left in place. The size and timing log lines run only when writing completes.
     */
    public static void writeInternal2ExternalMap(String filePath, InternalExternalIdMap extNodeID) throws NetworkAccessException {
        File file = null;
        FileOutputStream fos = null;
        logger.info("Start writing ID map to " + filePath);
        long time = System.currentTimeMillis();
        try {
            file = new File(filePath);
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            writeInternal2ExternalMap(oos, extNodeID);
            oos.flush();
            logger.info("ID map file size: " + file.length());
            time = System.currentTimeMillis() - time;
            logger.info("Time to write ID map to file: " + time + "ms");
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Writes the external ids for internal ids 0 to size() - 1 in order, which is the layout
     * readInternalExternalIdMap expects.
     */
    public static void writeInternal2ExternalMap(DataOutput out, InternalExternalIdMap extNodeID) throws NetworkAccessException {
        try {
            out.writeInt(extNodeID.size());
            for (int i = 0; i < extNodeID.size(); i++) {
                out.writeLong(extNodeID.getExternalId(i));
            }
        } catch (FileNotFoundException e) {
            throw new NetworkAccessException(e);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        }
    }

    /**
     * The four id-map readers differ only in the file name FileNameManager supplies, and each file
     * uses the id-map layout.
     */
    public static InternalExternalIdMap readNodeIdMap(String filePath, String baseName) throws NetworkAccessException {
        return readInternalExternalIdMap(FileNameManager.getDefaultNodeIdMapFileName(filePath, baseName));
    }

    public static InternalExternalIdMap readLinkIdMap(String filePath, String baseName) throws NetworkAccessException {
        return readInternalExternalIdMap(FileNameManager.getDefaultLinkIdMapFileName(filePath, baseName));
    }

    public static InternalExternalIdMap readCoreNodeIdMap(String filePath, String baseName) throws NetworkAccessException {
        return readInternalExternalIdMap(FileNameManager.getDefaultCoreNodeIdMapFileName(filePath, baseName));
    }

    public static InternalExternalIdMap readCoreLinkIdMap(String filePath, String baseName) throws NetworkAccessException {
        return readInternalExternalIdMap(FileNameManager.getDefaultCoreLinkIdMapFileName(filePath, baseName));
    }

    /**
     * Cost files are plain count-prefixed int arrays, and a missing file yields null.
     */
    public static int[] readNodeCost(String filePath, String baseName) throws NetworkAccessException {
        return readIntArray(FileNameManager.getDefaultNodeCostFileName(filePath, baseName));
    }

    public static int[] readLinkCost(String filePath, String baseName) throws NetworkAccessException {
        return readIntArray(FileNameManager.getDefaultLinkCostFileName(filePath, baseName));
    }

    /**
     * The partitioned overloads index FileNameManager's per-partition name arrays, so partitionID
     * must lie within them.
     */
    public static int[] readNodeCost(String filePath, String baseName, int partitionID) throws NetworkAccessException {
        return readIntArray(FileNameManager.getDefaultNodeCostFileNames(filePath, baseName)[partitionID]);
    }

    public static int[] readLinkCost(String filePath, String baseName, int partitionID) throws NetworkAccessException {
        return readIntArray(FileNameManager.getDefaultLinkCostFileNames(filePath, baseName)[partitionID]);
    }


    /**
     * The file name comes from FileNameManager.
     */
    public static CsrNetworkStructure readOriginalNetworkStructure(String path, String basename) throws NetworkAccessException {
        String filename = FileNameManager.getDefaultNetworkStructureFileName(path, basename);
        return readOriginalNetworkStructure(filename);
    }

    /**
     * Has no existence check, so a missing file becomes a wrapped FileNotFoundException. The bytes
     * after the object stream header follow CsrNetworkStructure's own layout.
     */
    public static CsrNetworkStructure readOriginalNetworkStructure(String path) throws NetworkAccessException {
        logger.info("Start reading network structure from " + path);
        long time = System.currentTimeMillis();
        CsrNetworkStructure ns = null;
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            ns = CsrNetworkStructure.read(in);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to read network structure: " + time + "ms");
        return ns;
    }

    /**
     * Handles failure the same way as writeLandsEnd: errors are printed and swallowed, and the
     * partial file is deleted.
     */
    public static void writeNetworkStructureToFile(String path, CsrNetworkStructure ns) {
        logger.info("Start writing network structure to file " + path);
        long time = System.currentTimeMillis();
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(path);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            ns.write(oos);
            oos.flush();
            logger.info("Network strucutre file size: " + f.length());
        } catch (IOException e) {
            e.printStackTrace();
            close(fos);
            f.delete();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore;
                }
            }
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to write network structure to file: " + time + "ms");
    }


    public static NetworkInfo readNetworkInfo(String filePath, String baseName) throws NetworkAccessException {
        return readNetworkInfo(FileNameManager.getDefaultNetworkInfoFileName(filePath, baseName));
    }

    /**
     * Opens the file without an ObjectInputStream, so no serialization header is consumed. The
     * format is whatever NetworkInfo.readNetworkInfo parses.
     */
    public static NetworkInfo readNetworkInfo(String filePath) throws NetworkAccessException {
        logger.debug("Read network info from " + filePath);
        long time = System.currentTimeMillis();
        BufferedInputStream in = null;
        NetworkInfo ni;
        try {
            in = new BufferedInputStream(new FileInputStream(filePath));
            ni = NetworkInfo.readNetworkInfo(in);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to read the original network info: " + time + "ms");
        return ni;
    }

    /**
     * Save the key/value pair into a properties file.
     * The file could be created if not exits.
     */
    public static void setPropertyInNetworkInfoFile(String filePath, String key, String value) throws NetworkAccessException{
        // The file is loaded first so that its other keys survive the rewrite. If loading fails
        // for any reason, the set starts empty, and the file is then rewritten holding only this
        // key.
        Properties props = new Properties();
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filePath));
            props.load(is);
        } catch (IOException e) {
            logger.info("Loading file " + filePath + " failed. ");
        } finally {
            close(is);
        }

        props.setProperty(key, value);

        BufferedOutputStream os = null;
        try {
            // FileOutputStream truncates the file, so the whole property set is rewritten on each
            // call.
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            props.store(os, null);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(os);
        }
    }

    /**
     * A null-tolerant close that swallows every exception. In finally blocks it keeps a close
     * failure from replacing the method's result or its original exception.
     */
    static void close(Closeable o) {
        if (o != null) {
            try {
                o.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * The method does not override the values that are already existed if they are not provided (value is null).
     */
    public static void updateNetworkInfoFile(String filePath, String dataProcessorVersion, String dataSourceFormat, String dataSourceVersion, String networkName) throws NetworkAccessException {
        // Follows the same load, modify and store cycle as setPropertyInNetworkInfoFile. A load
        // failure is only logged, and the file is then rewritten from whatever was loaded plus the
        // non-null arguments.
        Properties props = new Properties();
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filePath));
            props.load(is);
        } catch (IOException e) {
            logger.info("Loading file " + filePath + " failed. ");
        } finally {
            close(is);
        }
        if (networkName != null) {
            props.setProperty("networkName", networkName);
        }

        if (dataProcessorVersion != null) {
            props.setProperty("dataProcessorVersion", dataProcessorVersion);
        }

        if (dataSourceFormat != null) {
            props.setProperty("dataSourceFormat", dataSourceFormat);
        }

        if (dataSourceVersion != null) {
            props.setProperty("dataSourceVersion", dataSourceVersion);
        }


        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            props.store(os, null);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(os);
        }
    }

    /**
     * Store the provided values to a file.
     * The method does not append any key values to the file that is created using this method.
     */
    public static void writeNetworkInfoFile(String filePath, String dataProcessorVersion, String dataSourceVersion,
                                            String networkName, String[] costUnits) throws NetworkAccessException {
        // Starts from an empty set, so any keys already in the file are dropped when it is
        // rewritten. networkName must not be null, because Properties rejects null values with
        // NullPointerException.
        Properties props = new Properties();

        props.setProperty("networkName", networkName);

        if (dataProcessorVersion != null) {
            props.setProperty("dataProcessorVersion", dataProcessorVersion);
        }

        if (dataSourceVersion != null) {
            props.setProperty("dataSourceVersion", dataSourceVersion);
        }

        if (costUnits != null && costUnits.length > 0) {
            // For {"time", "distance"} the stored value is "time,distance".
            props.setProperty("costUnits", toCommaSeparatedString(costUnits));
        }

        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            props.store(os, null);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(os);
        }
    }

    /**
     * Throws a wrapped exception for a missing file rather than returning null.
     */
    public static DisjointGroups readDisjointGroups(String path) throws NetworkAccessException {
        logger.debug("Start reading disjoint groups from " + path);
        long time = System.currentTimeMillis();
        DisjointGroups ns = null;
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            ns = DisjointGroups.read(in);
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            close(in);
            close(fis);
        }
        time = System.currentTimeMillis() - time;
        logger.info("Time to read disjoint groups: " + time + "ms");
        return ns;
    }


    /**
     * Rethrows IOExceptions wrapped and does not delete a partial file. The flush comes before the
     * size log so that f.length() includes the buffered bytes.
     */
    public static void writeDisjointGroups(String path, DisjointGroups disjointGroups) throws NetworkAccessException {
        File f = null;
        FileOutputStream fos = null;
        logger.info("Start writing disjoint groups to file " + path);
        long time = System.currentTimeMillis();
        try {
            f = new File(path);
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            disjointGroups.write(oos);
            oos.flush();
            logger.info("Disjoint groups file size: " + f.length());
            time = System.currentTimeMillis() - time;
            logger.info("Time to write disjoint groups to file: " + time + "ms");
        } catch (IOException e) {
            throw new NetworkAccessException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }


    /**
     * Joins with commas and no spaces. Null or empty input gives an empty string, and a null
     * element is appended as "null".
     */
    private static String toCommaSeparatedString(String[] s) {
        if (s == null || s.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(s[0]);
        for (int i = 1; i < s.length; i++) {
            sb.append(',').append(s[i]);
        }
        return sb.toString();
    }
}
