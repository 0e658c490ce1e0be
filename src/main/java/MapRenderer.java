import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Map scene / BSP renderer
public final class MapRenderer {

    public static int screenWidth;

    public static int screenHeight;

    private static int halfScreenHeight;

    private static int fixedOrigin;

    public static int nodeMinXOffset;

    public static int nodeMinYOffset;

    public static int nodeMaxXOffset;

    public static int nodeMaxYOffset;

    public static int nodeSplitOffset;

    public static int nodeFlagsOffset;

    public static int nodeChildAOffset;

    public static int nodeChildBOffset;

    public static int nodePrevOffset;

    public static int nodeNextOffset;

    public static int nodeObjListOffset;

    private static short[] nodeData;

    public static int nodeCount;

    public static int vertexX0Offset;

    public static int vertexY0Offset;

    public static int vertexZ0Offset;

    public static int vertexX1Offset;

    public static int vertexY1Offset;

    public static int vertexZ1Offset;

    public static int vertexTexOffset;

    public static short[] vertexData;

    public static int[] vertexFlags;

    public static int vertexCount;

    public static int objectXOffset;

    public static int objectYOffset;

    public static int objectZOffset;

    public static int objectLayerOffset;

    public static int objectSortOffset;

    public static int objectCellPrevOffset;

    public static int objectCellNextOffset;

    public static int objectSortNextOffset;

    public static int objectLinkOffset;

    public static int objectScaleOffset;

    public static short[] objectData;

    public static int[] objectFlags;

    public static int objectTotal;

    public static int objectCapacity;

    private static int textureStart;

    private static int textureLength;

    public static int[] lookupTable;

    public static int lookupCount;

    public static int[] spriteTable;

    public static int spriteCount;

    private static byte[][] textStrings;

    public static int stringCount;

    public static byte[] tileMap = new byte[1024];

    public static StringBuffer textBuffer = new StringBuffer(17);

    public static int levelIndex;

    public static int levelLimitA;

    public static int levelLimitB;

    public static int levelVersion;

    public static short nearBound;

    public static short farBound;

    public static byte fogMode;

    public static int[] bucketHeads = new int[16];

    public static int[] objectBucketHeads = new int[8];

    public static int spriteBaseIndex;

    public static int pendingCount;

    public static int shapeDataSize;

    public static int paletteByteSize;

    private static int loadBytesProgress;

    public static int texelCount;

    public static int texelEndIndex;

    public static int[] rowBuffer;

    public static int[] clearRow;

    public static boolean paletteLoaded;

    public static boolean paletteInverted;

    public static short nearClip;

    public static short farClip;

    public static int minBrightness;

    private static int matA;

    private static int matB;

    private static int matC;

    private static int matD;

    private static int matE;

    private static int matF;

    public static int[] sinTable = new int[256];

    public static boolean skipRender;

    public static boolean skipBsp;

    public static boolean stopRender;

    public static boolean skipSpanSort;

    public static boolean skipPolySort;

    public static boolean skipOrder;

    public static boolean skipDraw;

    public static boolean skipBackground;

    public static boolean blockDraw;

    public static boolean noOffset;

    public static boolean noTint;

    public static int visibleSpriteTotal;

    public static int frameCounter;

    public static int objectCounter;

    public static int visitedCounter;

    public static int objectDrawCount;

    public static int spanCounter;

    public static int cellCounter;

    public static int savedFrame;

    private static int viewX;

    private static int viewY;

    private static int viewZ;

    private static int viewAngleIndex;

    private static int[] zBuffer;

    private static short freeListHead;

    private static short sentinelNode;

    private static int[] sortedIndexA;

    private static int listACount;

    private static int[] sortedIndexB;

    private static int listBCount;

    private static byte[] texelData;

    private static int wTexelBytes;

    private static int sTexelBytes;

    private static short[] shapeData;

    private static int[] palette;

    private static int paletteCount;

    private static int[] mappingA = new int[80];

    private static short[] textureIndexA = new short[200];

    private static int[] shapeOffsets = new int[1100];

    private static short[] textureIndexB = new short[260];

    private static int[] tintColors = new int[16];

    public static final int[] polyVerts = new int[7];

    public static int polyFlags;

    private static int polyTint;

    private static int polyBlend;

    private static int polyOffset;

    private static int textureScale;

    private static int currentObject;

    private static int currentVertex;

    public static int frameStartTime;

    public static int frameTime;

    public static int spriteDrawTime;

    public static int backgroundTime;

    public static int wallDrawTime;

    public static int bspTime;

    public static int[] frameBuffer;

    public static int edgeCount;

    public static int[] edgeList = new int[360];

    private static int mapStageCount;

    public static int loadStage;

    public static int texTime = 0;

    public static int objTime = 0;

    public static int vertTime = 0;

    private static int mapBaseIndex;

    private static int[] mapIndexTable;

    private static int lastPaletteKey;

    private static int openMapId;

    private static int openMapIndex;

    private static InputStream mapStream;

    public static final StringBuffer emptyText = new StringBuffer("");

    private static int currentTintMode;

    public static final boolean initRenderer() {
        skipRender = false;
        stopRender = false;
        skipSpanSort = false;
        skipPolySort = false;
        skipDraw = false;
        noOffset = false;
        edgeCount = 0;
        vertexCount = 0;
        vertexFlags = null;
        vertexData = null;
        nodeCount = 0;
        nodeData = null;
        objectTotal = 0;
        objectData = null;
        objectFlags = null;
        lookupCount = 0;
        lookupTable = null;
        spriteCount = 0;
        spriteTable = null;
        farClip = 64;
        nearClip = 0;
        frameStartTime = 0;
        paletteLoaded = false;
        paletteInverted = false;
        textStrings = (byte[][]) null;
        stringCount = 0;
        try {
            InputStream is = App.openResource("/sintable256.bin");
            int i = 0;
            for (int blk = 0; blk < 4; blk++) {
                DataReader.readChunk(is, 256);
                for (int j = 0; j < 256;) {
                    sinTable[i++] = DataReader.readInt();
                    j += 4;
                }

            }
            is.close();
        } catch (IOException e) {
            return false;
        }
        if (!loadPalettes()) {
            return false;
        }
        screenWidth = MainCanvas.screenSize[2];
        screenHeight = MainCanvas.screenSize[3];
        if ((screenHeight & 1) != 0) {
            screenHeight--;
        }
        halfScreenHeight = screenHeight / 2;
        fixedOrigin = (screenWidth / 2 << 16) - 32768;
        rowBuffer = new int[screenWidth];
        clearRow = new int[screenWidth];
        return true;
    }

    public static final void allocateBuffers() {
        frameBuffer = new int[screenWidth * screenHeight];
        zBuffer = new int[screenWidth];
    }

    public static final void releaseBuffers() {
        frameBuffer = null;
        zBuffer = null;
        System.gc();
    }

    private static final int rgb565ToArgb(short color) {
        return 0xff000000 | (color >> 11 & 0x3f) << 3 << 16 | (color >> 5 & 0x3f) << 2 << 8 | (color & 0x1f) << 3;
    }

    public static final int findLookupIndex(int key) {
        int[] table = lookupTable;
        int lo = 0;
        int hi = lookupCount;
        int mid;
        do {
            mid = lo + (hi - lo >> 1);
            int entry;
            if ((entry = table[mid] & 0x3ff) == key) {
                return mid;
            }
            if (key < entry) {
                hi = mid;
            } else {
                lo = mid;
            }
        } while (mid != 0 && mid != hi - 1);
        return -1;
    }

    // Counts the opaque texels of a shape, rounded up to an even number.
    private static final int measureShape(int index) {
        int offset = shapeOffsets[index * 2];
        short top = shapeData[offset + 2];
        short bottom = shapeData[offset + 3];
        int size = 0;
        int hdr = offset + 4;
        for (int y = top; y <= bottom; y++) {
            for (int run = offset + shapeData[hdr + (y - top)] + 2; (shapeData[run] & 0xff) != 127; run++) {
                size += shapeData[run] >> 8;
            }

        }

        return size + 1 & ~1;
    }

    private static final boolean loadTexelData() throws IOException {
        int idx = 0;
        int shapeSizes[] = new int[256];
        wTexelBytes = listACount * 4096;
        for (int i = 0; i < listBCount - 1; i++) {
            for (int k = 0; k < (listBCount - 1) - i; k++) {
                if (shapeOffsets[sortedIndexB[k + 1] * 2] < shapeOffsets[sortedIndexB[k] * 2]) {
                    int tmp = sortedIndexB[k];
                    sortedIndexB[k] = sortedIndexB[k + 1];
                    sortedIndexB[k + 1] = tmp;
                }
            }

        }

        for (int i = 0; i < listACount - 1; i++) {
            for (int k = 0; k < (listACount - 1) - i; k++) {
                if (mappingA[sortedIndexA[k + 1] * 2] < mappingA[sortedIndexA[k] * 2]) {
                    int tmp = sortedIndexA[k];
                    sortedIndexA[k] = sortedIndexA[k + 1];
                    sortedIndexA[k + 1] = tmp;
                }
            }

        }

        sTexelBytes = 0;
        int cur = -1;
        for (int k = 0; k < listBCount; k++) {
            shapeSizes[k] = measureShape(sortedIndexB[k]);
            if (cur != shapeOffsets[sortedIndexB[k] * 2]) {
                sTexelBytes += shapeSizes[k];
                cur = shapeOffsets[sortedIndexB[k] * 2];
            }
        }

        wTexelBytes = 0;
        cur = -1;
        for (int k = 0; k < listACount; k++) {
            if (cur != mappingA[sortedIndexA[k] * 2]) {
                wTexelBytes += 4096;
                cur = mappingA[sortedIndexA[k] * 2];
            }
        }

        sTexelBytes /= 2;
        texelData = new byte[wTexelBytes + sTexelBytes];
        int idxOffsets[] = DataReader.loadIntTable("/wtexels.idx");
        InputStream is = null;
        int curIndex = -1;
        int curOffset = -1;
        int curFile = -1;
        int curFileOffset = 0;
        for (int i = 0; i < listACount; i++) {
            int index = sortedIndexA[i] * 2;
            int texture;
            if ((texture = mappingA[index]) == curIndex) {
                mappingA[index] = curOffset;
                continue;
            }
            if (idxOffsets[texture * 3] != curFile) {
                curFile = idxOffsets[texture * 3];
                curFileOffset = 0;
                if (is != null) {
                    is.close();
                }
                is = App.openResource((new StringBuffer()).append("wtexels").append(curFile).append(".bin").toString());
            }
            if (curFileOffset != idxOffsets[texture * 3 + 1]) {
                DataReader.readChunked(is, idxOffsets[texture * 3 + 1] - curFileOffset);
                curFileOffset = idxOffsets[texture * 3 + 1];
            }
            DataReader.readChunk(is, 1);
            curFileOffset++;
            mappingA[index] = idx;
            curIndex = texture;
            curOffset = idx;
            // each packed byte holds two 4-bit texels
            for (int read = 0; read < 2048; read += 256) {
                int chunkSize = read + 256 > 2048 ? 2048 - read : 256;
                DataReader.readChunk(is, chunkSize);
                for (int j = 0; j < chunkSize; j++) {
                    int loaded = DataReader.buffer[j] & 0xff;
                    texelData[idx++] = (byte) (loaded & 0xf);
                    texelData[idx++] = (byte) (loaded >> 4 & 0xf);
                }

            }

            curFileOffset += 2048;
            if ((i & 1) != 0) {
                MainCanvas.drawLoading();
            }
        }

        texelEndIndex = idx;
        texelCount = idx;
        int idxSTOffsets[] = DataReader.loadIntTable("/stexels.idx");
        int lastIndex = -1;
        curFile = -1;
        curFileOffset = 0;
        for (int i = 0; i < listBCount; i++) {
            int shapeOffset;
            if ((shapeOffset = shapeOffsets[sortedIndexB[i] * 2]) == lastIndex) {
                shapeData[shapeOffset] = shapeData[lastIndex];
                shapeData[shapeOffset + 1] = shapeData[lastIndex + 1];
                continue;
            }
            int sz = shapeData[shapeOffset] & 0xffff | shapeData[shapeOffset + 1] << 16;
            if (idxSTOffsets[sz * 3] != curFile) {
                curFile = idxSTOffsets[sz * 3];
                curFileOffset = 0;
                if (is != null) {
                    is.close();
                }
                is = App.openResource((new StringBuffer()).append("stexels").append(curFile).append(".bin").toString());
            }
            if (curFileOffset != idxSTOffsets[sz * 3 + 1]) {
                DataReader.readChunked(is, idxSTOffsets[sz * 3 + 1] - curFileOffset);
                curFileOffset = idxSTOffsets[sz * 3 + 1];
            }
            lastIndex = shapeOffset;
            sz = shapeSizes[i] >> 1;
            DataReader.readChunk(is, 1);
            curFileOffset++;
            int tmp = idx * 2;
            shapeData[shapeOffset] = (short) (tmp & 0xffff);
            shapeData[shapeOffset + 1] = (short) (tmp >> 16 & 0xffff);
            if (tmp + sz > Integer.MAX_VALUE || tmp + sz <= 0) {
                App.showErrorCode(79);
                is.close();
                return false;
            }
            for (int read = 0; read < sz; read += 256) {
                int chunkSize = read + 256 > sz ? sz - read : 256;
                DataReader.readChunk(is, chunkSize);
                for (int j = 0; j < chunkSize; j++) {
                    texelData[idx++] = DataReader.buffer[j];
                }

            }

            curFileOffset += sz;
            if ((i & 1) != 0) {
                MainCanvas.drawLoading();
            }
        }

        if (is != null) {
            is.close();
        }
        texelCount = idx - texelCount;
        return true;
    }

    private static final boolean loadPalettes() {
        try {
            InputStream is = App.openResource("/palettes.bin");
            DataReader.readChunk(is, 2);
            paletteCount = DataReader.shortAt(0);
            paletteByteSize = paletteCount * 16 * 2;
            is.close();
        } catch (Exception e) {
            App.reportError(e, 59);
            return false;
        }
        System.gc();
        palette = new int[paletteCount * 16];
        try {
            InputStream is = App.openResource("/palettes.bin");
            DataReader.readChunked(is, 2);
            int total = paletteCount * 16 * 2;
            int idx = 0;
            for (int offset = 0; offset < total;) {
                int chunk = offset + 256 > total ? total - offset : 256;
                DataReader.readChunk(is, chunk);
                for (int j = 0; j < chunk;) {
                    palette[idx++] = rgb565ToArgb(DataReader.shortAt(j));
                    j += 2;
                }

                offset += 256;
            }

            is.close();
            return true;
        } catch (Exception e) {
            App.reportError(e, 59);
        }
        return false;
    }

    private static final boolean loadShapes() throws IOException {
        for (int i = 0; i < listBCount - 1; i++) {
            for (int k = 0; k < (listBCount - 1) - i; k++) {
                if (shapeOffsets[sortedIndexB[k + 1] * 2] < shapeOffsets[sortedIndexB[k] * 2]) {
                    int tmp = sortedIndexB[k];
                    sortedIndexB[k] = sortedIndexB[k + 1];
                    sortedIndexB[k + 1] = tmp;
                }
            }

        }

        int idxOffsets[] = DataReader.loadIntTable("/shapes.idx");
        InputStream is = null;
        int curFile = -1;
        int curFileOffset = 0;
        int total = 0;
        int lastOffset = -1;
        for (int i = 0; i < listBCount; i++) {
            int cur = sortedIndexB[i];
            int idx = shapeOffsets[cur * 2];
            if (lastOffset != idx) {
                if (idxOffsets[idx * 3] != curFile) {
                    curFile = idxOffsets[idx * 3];
                    curFileOffset = 0;
                    if (is != null) {
                        is.close();
                    }
                    is = App.openResource((new StringBuffer()).append("shapes").append(curFile).append(".bin").toString());
                }
                if (curFileOffset != idxOffsets[idx * 3 + 1]) {
                    DataReader.readChunked(is, idxOffsets[idx * 3 + 1] - curFileOffset);
                    curFileOffset = idxOffsets[idx * 3 + 1];
                }
                DataReader.readChunk(is, 8);
                curFileOffset += 8;
                total += DataReader.buffer[6] & 0xff | (DataReader.buffer[7] & 0xff) << 8;
                lastOffset = idx;
            }
        }

        shapeData = new short[total];
        byte hdr[] = new byte[1024];
        int idxOffset = 0;
        int offset = 0;
        lastOffset = -1;
        curFile = -1;
        curFileOffset = 0;
        for (int i = 0; i < listBCount; i++) {
            int cur = sortedIndexB[i];
            int idx = shapeOffsets[cur * 2];
            if (lastOffset == idx) {
                shapeOffsets[cur * 2] = offset;
                continue;
            }
            lastOffset = idx;
            if (idxOffsets[idx * 3] != curFile) {
                curFile = idxOffsets[idx * 3];
                curFileOffset = 0;
                if (is != null) {
                    is.close();
                }
                is = App.openResource((new StringBuffer()).append("shapes").append(curFile).append(".bin").toString());
            }
            if (curFileOffset != idxOffsets[idx * 3 + 1]) {
                DataReader.readChunked(is, idxOffsets[idx * 3 + 1] - curFileOffset);
                curFileOffset = idxOffsets[idx * 3 + 1];
            }
            DataReader.readFully(is, hdr, 0, idxOffsets[idx * 3 + 2]);
            curFileOffset += idxOffsets[idx * 3 + 2];
            int w = (hdr[9] - hdr[8]) + 1;
            int h = (hdr[11] - hdr[10]) + 1;
            int widthLogic;
            if (h % 8 != 0) {
                widthLogic = h / 8 + 1;
            } else {
                widthLogic = h / 8;
            }
            offset = idxOffset;
            if (offset + (hdr[6] & 0xff | (hdr[7] & 0xff) << 8) > total) {
                App.showErrorCode(75);
                is.close();
                return false;
            }
            shapeData[idxOffset++] = (short) ((hdr[0] & 0xff) | (hdr[1] << 8 & 0xff00));
            shapeData[idxOffset++] = (short) ((hdr[2] & 0xff) | (hdr[3] << 8 & 0xff00));
            shapeData[idxOffset++] = hdr[8];
            shapeData[idxOffset++] = hdr[9];
            idxOffset += w;
            // convert each column bitmask into (start, length) runs terminated by 127
            for (int j = 0; j < w; j++) {
                shapeData[offset + j + 4] = (short) (idxOffset - offset - 2);
                int l = 12 + j * widthLogic;
                int m = 0;
                do {
                    if (m >= h) {
                        break;
                    }
                    for (; m < h && (hdr[l + m / 8] & 1 << (m & 7)) == 0; m++) {
                    }
                    if (m == h) {
                        break;
                    }
                    int n = m;
                    for (; m < h && (hdr[l + m / 8] & 1 << (m & 7)) != 0; m++) {
                    }
                    shapeData[idxOffset++] = (short) (((m - n) << 8) | ((n + hdr[10]) & 0xff));
                } while (true);
                shapeData[idxOffset++] = 127;
            }

            shapeOffsets[cur * 2] = offset;
            if ((i & 1) != 0) {
                MainCanvas.drawLoading();
            }
        }

        if (is != null) {
            is.close();
        }
        shapeDataSize = idxOffset * 2;
        return true;
    }

    private static final boolean loadMappings() {
        InputStream is = null;
        try {
            is = App.openResource("/mappings.bin");
            int offsetA = 0;
            int offsetB = 0;
            int offsetC = 0;
            int offsetD = 0;
            int lengthA = 0;
            int lengthB = 0;
            int lengthC = 0;
            int lengthD = 0;
            DataReader.readChunk(is, 16);
            lengthA = DataReader.readInt();
            lengthB = DataReader.readInt();
            lengthC = DataReader.readInt();
            lengthD = DataReader.readInt();
            offsetB = lengthA * 8;
            offsetC = offsetB + lengthB * 8;
            offsetD = offsetC + lengthC * 2;
            offsetA = 0;
            loadBytesProgress = 0;
            if (lengthA > 40) {
                App.showErrorCode(72);
                return false;
            }
            int idx = 0;
            for (int offset = 0; offset < offsetB;) {
                int chunk = offset + 256 > offsetB ? offsetB - offset : 256;
                DataReader.readChunk(is, chunk);
                for (int j = 0; j < chunk;) {
                    mappingA[idx * 2] = DataReader.readInt();
                    mappingA[idx * 2 + 1] = 16 * DataReader.readInt();
                    j += 8;
                    idx++;
                }

                offset += 256;
            }

            offsetA = offsetB;
            loadBytesProgress += 160;
            if (lengthB > 550) {
                App.showErrorCode(70);
                return false;
            }
            idx = 0;
            for (int offset = 0; offset < offsetC - offsetA;) {
                int chunk = (offset + 256 > offsetC - offsetA ? (offsetC - offsetA) - offset : 256);
                DataReader.readChunk(is, chunk);
                for (int j = 0; j < chunk;) {
                    shapeOffsets[idx * 2] = DataReader.readInt();
                    shapeOffsets[idx * 2 + 1] = 16 * DataReader.readInt();
                    j += 8;
                    idx++;
                }

                offset += 256;
            }

            offsetA = offsetC;
            loadBytesProgress += 2200;
            if (lengthC > 200) {
                App.showErrorCode(73);
                return false;
            }
            idx = 0;
            for (int j = 0; j < offsetD - offsetA;) {
                int chunk = (j + 256 > offsetD - offsetA ? (offsetD - offsetA) - j : 256);
                DataReader.readChunk(is, chunk);
                for (int k = 0; k < chunk;) {
                    textureIndexA[idx++] = DataReader.readShort();
                    k += 2;
                }

                j += 256;
            }

            offsetA = offsetD;
            loadBytesProgress += 800;
            if (lengthD > 260) {
                App.showErrorCode(71);
                return false;
            }
            idx = 0;
            for (int j = 0; j < (offsetA + lengthD * 2) - offsetA;) {
                int chunk = (j + 256 > (offsetA + lengthD * 2) - offsetA ? ((offsetA + lengthD * 2) - offsetA) - j : 256);
                DataReader.readChunk(is, chunk);
                for (int k = 0; k < chunk;) {
                    textureIndexB[idx++] = DataReader.readShort();
                    k += 2;
                }

                j += 256;
            }

            loadBytesProgress += 1040;
            is.close();
            return true;
        } catch (Exception e) {
            App.reportError(e, 58);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static final void clearCache() {
        levelIndex = 0;
        texelData = null;
        shapeData = null;
        sortedIndexA = null;
        sortedIndexB = null;
        textStrings = (byte[][]) null;
        lookupCount = 0;
        spriteCount = 0;
        lookupTable = null;
        spriteTable = null;
        objectTotal = 0;
        objectData = null;
        objectFlags = null;
        edgeCount = 0;
        vertexCount = 0;
        vertexData = null;
        vertexFlags = null;
        nodeCount = 0;
        nodeData = null;
        for (int i = 0; i < bucketHeads.length; i++) {
            bucketHeads[i] = -1;
        }

        for (int i = 0; i < objectBucketHeads.length; i++) {
            objectBucketHeads[i] = -1;
        }

        paletteLoaded = false;
        paletteInverted = false;
        lastPaletteKey = -1;
    }

    private static void closeMapStream() {
        if (mapStream != null) {
            try {
                mapStream.close();
            } catch (IOException e) {
            }
        }
        mapStream = null;
        openMapIndex = -1;
        openMapId = -1;
    }

    // Positions a stream at the given part of the current level, reusing the open file when possible.
    private static InputStream openMapStream(int idx) throws IOException {
        int pos = MainCanvas.rowOffsets[mapBaseIndex + idx];
        if (mapIndexTable[pos * 3] == openMapId) {
            DataReader.readChunked(mapStream, mapIndexTable[pos * 3 + 1] - mapIndexTable[openMapIndex * 3 + 1] - mapIndexTable[openMapIndex * 3 + 2]);
            openMapIndex = pos;
            return mapStream;
        }
        InputStream is = App.openResource((new StringBuffer()).append("/maps").append(mapIndexTable[pos * 3]).append(".bin").toString());
        DataReader.readChunked(is, mapIndexTable[pos * 3 + 1]);
        closeMapStream();
        mapStream = is;
        openMapId = mapIndexTable[pos * 3];
        openMapIndex = pos;
        return is;
    }

    public static final void reloadStrings() {
        if (levelIndex == 0) {
            return;
        }
        try {
            readStringTable();
        } catch (Exception e) {
            App.reportError(e, 67);
        }
    }

    public static final StringBuffer getText(int idx) {
        try {
            return new StringBuffer(new String(textStrings[idx], 0, textStrings[idx].length, "ISO-8859-1"));
        } catch (Exception e) {
            return emptyText;
        }
    }

    private static final void readStringTable() throws Exception {
        InputStream is = App.openResource(StringResources.getMapStringsFileName());
        DataReader.readChunked(is, 6 * (levelIndex - 1));
        DataReader.readChunk(is, 6);
        int count = DataReader.readUnsignedShort();
        DataReader.readUnsignedShort();
        int ptr = DataReader.readUnsignedShort();
        if (mapStageCount != count) {
            App.showErrorCode(67);
        }
        DataReader.readChunked(is, ptr - 6 * (levelIndex - 1) - 6);
        for (int i = 0; i < count; i++) {
            textStrings[i] = null;
        }

        System.gc();
        ByteArrayBuilder sb = new ByteArrayBuilder(100);
        stringCount = 0;
        // strings are zero-terminated
        while (stringCount < mapStageCount) {
            is.read(DataReader.buffer, 0, 1);
            if (DataReader.buffer[0] == 0) {
                textStrings[stringCount] = sb.toByteArray();
                stringCount++;
                sb.length = 0;
                continue;
            }
            sb.append(DataReader.buffer[0]);
        }
        try {
            is.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final boolean loadLevel(int level) throws Exception {
        levelIndex = level;
        if (!loadMappings()) {
            return false;
        }
        if (levelIndex > 4) {
            mapBaseIndex = 25 * ((levelIndex - 1) - 1);
        } else {
            mapBaseIndex = 25 * (levelIndex - 1);
        }
        mapIndexTable = DataReader.loadIntTable("/maps.idx");
        closeMapStream();
        InputStream is = openMapStream(0);
        DataReader.readChunk(is, 56);
        short ver;
        if ((ver = DataReader.readUnsignedByte()) != 11) {
            App.showErrorCode(68);
            return false;
        }
        levelVersion = DataReader.readInt();
        textBuffer.setLength(0);
        for (int i = 0; i < 16; i++) {
            byte b;
            if ((b = DataReader.readByte()) == 0) {
                DataReader.position += 16 - (i + 1);
                break;
            }
            textBuffer.append((char) b);
        }
        int clrOffset = DataReader.position;
        clearRow[0] = 0xff000000 | DataReader.unsignedByteAt(clrOffset + 0) << 16 | DataReader.unsignedByteAt(clrOffset + 1) << 8 | DataReader.unsignedByteAt(clrOffset + 2);
        rowBuffer[0] = 0xff000000 | DataReader.unsignedByteAt(clrOffset + 3) << 16 | DataReader.unsignedByteAt(clrOffset + 4) << 8 | DataReader.unsignedByteAt(clrOffset + 5);
        DataReader.position += 9;
        DataReader.readUnsignedShort();
        levelLimitA = DataReader.readUnsignedShort();
        levelLimitB = DataReader.readUnsignedByte();
        DataReader.readUnsignedShort();
        nearBound = DataReader.readUnsignedByte();
        farBound = DataReader.readUnsignedByte();
        fogMode = DataReader.readByte();
        for (int j = 0; j < tileMap.length; j++) {
            tileMap[j] = 0;
        }

        nodeCount = DataReader.readShort();
        vertexCount = DataReader.readShort();
        textureStart = DataReader.readShort();
        textureLength = DataReader.readShort();
        objectTotal = textureStart + textureLength;
        objectCapacity = objectTotal + 16 + 8;
        lookupCount = DataReader.readShort();
        spriteCount = DataReader.readShort();
        mapStageCount = DataReader.readShort();
        DataReader.readShort();
        int idx = 0;
        DataReader.readChunk(is, 256);
        // four 2-bit tile values per byte
        for (int j = 0; j < 256; j++) {
            short val = DataReader.readUnsignedByte();
            tileMap[idx++] |= (byte) (val & 3);
            tileMap[idx++] |= (byte) (val >> 2 & 3);
            tileMap[idx++] |= (byte) (val >> 4 & 3);
            tileMap[idx++] |= (byte) (val >> 6 & 3);
        }

        is.close();
        closeMapStream();
        for (int j = 1; j < clearRow.length; j++) {
            clearRow[j] = clearRow[0];
            rowBuffer[j] = rowBuffer[0];
        }

        System.gc();
        textStrings = new byte[mapStageCount][];
        readStringTable();
        texTime = App.freeMemory();
        nodeData = new short[nodeCount * 11];
        nodeMinXOffset = nodeCount * 0;
        nodeMinYOffset = nodeCount * 1;
        nodeMaxXOffset = nodeCount * 2;
        nodeMaxYOffset = nodeCount * 3;
        nodeSplitOffset = nodeCount * 4;
        nodeFlagsOffset = nodeCount * 5;
        nodeChildAOffset = nodeCount * 6;
        nodeChildBOffset = nodeCount * 7;
        nodePrevOffset = nodeCount * 8;
        nodeNextOffset = nodeCount * 9;
        nodeObjListOffset = nodeCount * 10;
        texTime -= App.freeMemory();
        vertTime = App.freeMemory();
        vertexData = new short[vertexCount * 7];
        vertexFlags = new int[vertexCount];
        vertexX0Offset = vertexCount * 0;
        vertexY0Offset = vertexCount * 1;
        vertexZ0Offset = vertexCount * 2;
        vertexX1Offset = vertexCount * 3;
        vertexY1Offset = vertexCount * 4;
        vertexZ1Offset = vertexCount * 5;
        vertexTexOffset = vertexCount * 6;
        vertTime -= App.freeMemory();
        objTime = App.freeMemory();
        objectData = new short[objectCapacity * 10];
        objectFlags = new int[objectCapacity];
        objectXOffset = objectCapacity * 0;
        objectYOffset = objectCapacity * 1;
        objectZOffset = objectCapacity * 2;
        objectLayerOffset = objectCapacity * 3;
        objectSortOffset = objectCapacity * 4;
        objectCellPrevOffset = objectCapacity * 5;
        objectCellNextOffset = objectCapacity * 6;
        objectSortNextOffset = objectCapacity * 7;
        objectLinkOffset = objectCapacity * 8;
        objectScaleOffset = objectCapacity * 9;
        objTime -= App.freeMemory();
        lookupTable = new int[lookupCount];
        spriteTable = new int[spriteCount * 3];
        sortedIndexA = new int[64];
        sortedIndexB = new int[256];
        return true;
    }

    private static final void addIndexToListA(int slotIndex, int offset) {
        short ptr;
        if ((ptr = textureIndexA[slotIndex]) == 32767) {
            App.showErrorCode(63);
            return;
        }
        int shape = ptr + offset;
        for (int i = 0; i < listACount; i++) {
            if (sortedIndexA[i] == shape) {
                return;
            }
        }

        if (listACount == 64) {
            App.showErrorCode(65);
            return;
        } else {
            sortedIndexA[listACount++] = shape;
            return;
        }
    }

    private static final void addIndexToListC(int slotIndex) {
        addIndexToListA(slotIndex, 0);
    }

    private static final void addIndexToListB(int slotIndex, int offset) {
        short ptr;
        if ((ptr = textureIndexB[slotIndex]) == 32767) {
            App.showErrorCode(63);
            return;
        }
        int shape = ptr + offset;
        for (int i = 0; i < listBCount; i++) {
            if (sortedIndexB[i] == shape) {
                return;
            }
        }

        if (listBCount == 256) {
            App.showErrorCode(65);
            return;
        } else {
            sortedIndexB[listBCount++] = shape;
            return;
        }
    }

    private static final void addShapeSet(int slotIndex) {
        if (slotIndex >= 17 && slotIndex <= 64) {
            for (int i = 0; i < 9; i++) {
                addIndexToListB(slotIndex, i);
            }

            if (slotIndex >= 38 && slotIndex <= 40) {
                addIndexToListB(slotIndex, 9);
                addIndexToListB(slotIndex, 10);
                return;
            }
            if (slotIndex == 57) {
                addIndexToListB(slotIndex, 9);
                return;
            }
            if (slotIndex == 59) {
                addIndexToListB(slotIndex, 9);
                return;
            }
        } else if (slotIndex == 211 || slotIndex == 212) {
            for (int i = 0; i < 4; i++) {
                addIndexToListB(slotIndex, i);
            }

        } else if (slotIndex == 216) {
            for (int i = 0; i < 3; i++) {
                addIndexToListB(slotIndex, i);
            }

        } else if (slotIndex == 219 || slotIndex == 217) {
            for (int i = 0; i < 3; i++) {
                addIndexToListB(slotIndex, i);
            }

        } else if (slotIndex >= 209 && slotIndex < 220) {
            for (int i = 0; i < 2; i++) {
                addIndexToListB(slotIndex, i);
            }

        } else if (slotIndex == 12) {
            for (int i = 0; i < 2; i++) {
                addIndexToListB(slotIndex, i);
            }

        } else if (slotIndex >= 125 && slotIndex <= 127) {
            addIndexToListB(slotIndex, 0);
            addIndexToListB(236, 0);
        } else {
            addIndexToListB(slotIndex, 0);
            return;
        }
    }

    private static final void setPalette(int offset, int mode) {
        if (skipRender) {
            currentTintMode = 255;
            return;
        }
        if (noTint) {
            mode = 0;
        }
        if (offset + (mode << 16) + (polyBlend << 24) == lastPaletteKey) {
            return;
        }
        lastPaletteKey = offset + (mode << 16) + (polyBlend << 24);
        System.arraycopy(palette, offset, tintColors, 0, 16);
        if ((polyBlend & 4) != 0) {
            int b = 0;
            for (int i = 0; i < 16; i++) {
                b = tintColors[i] & 0xff;
                int g = tintColors[i] >> 8 & 0xff;
                int r = tintColors[i] >> 16 & 0xff;
                int lum = (r + g + b) / 3;
                tintColors[i] = (lum << 16) | (lum << 8) | (lum);
            }

        }
        if ((polyBlend & 8) != 0) {
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = 0; i < 16; i++) {
                b = tintColors[i] & 0xff;
                g = tintColors[i] >> 8 & 0xff;
                r = tintColors[i] >> 16 & 0xff;
                r += 64;
                if (r > 255) {
                    r = 255;
                }
                g += 64;
                if (g > 255) {
                    g = 255;
                }
                b += 64;
                if (b > 255) {
                    b = 255;
                }
                tintColors[i] = (r << 16) | (g << 8) | (b);
            }

        }

        if (mode == 1) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = (tintColors[i] & 0xfcfcfc) >> 2;
            }

        } else if (mode == 3) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = ((tintColors[i] & 0xfefefe) >> 1) + ((tintColors[i] & 0xfcfcfc) >> 2);
            }

        } else if (mode == 4) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = tintColors[i] & 0xfefefe;
            }

        } else if (mode == 5) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = ((tintColors[i] & 0xfcfcfc) >> 1) + ((tintColors[i] & 0xf8f8f8) >> 2);
            }

            mode = 4;
        } else if (mode == 6) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = (tintColors[i] & 0xfcfcfc) >> 1;
            }

            mode = 4;
        } else if (mode == 7) {
            for (int i = 0; i < 16; i++) {
                tintColors[i] = (tintColors[i] & 0xf8f8f8) >> 2;
            }

            mode = 4;
        }
        currentTintMode = mode;
    }

    // Draws a textured wall segment column by column; returns true when nothing was drawn.
    private static final boolean drawTextureSpans() {
        int verts[] = polyVerts;
        int polyFlags = MapRenderer.polyFlags;
        int heightDiff;
        if ((heightDiff = verts[3] - verts[0]) <= 0) {
            return true;
        }
        boolean isVisible = true;
        frameCounter++;
        int gradY = 0x7fffffff / heightDiff << 1;
        int gradX = (int) ((long) (verts[4] - verts[1]) * gradY >> 16);
        int gradTV = (int) ((long) (verts[5] - verts[2]) * gradY >> 16);
        int column = verts[0] + 65535 >> 16;
        int endColumn = verts[3] + 65535 >> 16;
        if (column < 0) {
            column = 0;
        }
        if (endColumn > screenWidth) {
            endColumn = screenWidth;
        }
        long adjustment = (column << 16) - verts[0];
        int currentTV = verts[2] + (int) (adjustment * gradTV >> 16);
        int currentX = verts[1] + (int) (adjustment * gradX >> 16);
        int shapeIdx = mappingA[currentObject * 2];
        setPalette(mappingA[currentObject * 2 + 1], 0);
        int z0Off = polyOffset - 32;
        for (; column < endColumn; column++) {
            int depth = 0x40000000 / currentX << 2;
            int texU = (int) ((long) currentTV * depth >> 32) & 0x3f;
            if (depth <= zBuffer[column]) {
                if ((polyFlags & 0x10000) == 0) {
                    zBuffer[column] = depth;
                }
                int step = depth >> 3;
                int srcMapRowPtr = shapeIdx + (texU << 6);
                int maxV = 64;
                short minV = nearClip;
                if ((polyFlags & 0x3000) != 0) {
                    maxV = farBound;
                    minV = nearBound;
                    if ((polyFlags & 0x1000) == 0) {
                        minV = 64;
                    }
                }
                int dstRowPtr = -1;
                while (maxV > minV) {
                    int textureHeight = 64;
                    if ((polyFlags & 0x80000) != 0 && maxV + z0Off > farClip) {
                        textureHeight = 64 - (maxV + z0Off - farBound);
                        srcMapRowPtr += (maxV + z0Off - farClip) * 64 >> 6;
                        maxV = farBound - z0Off;
                    }
                    if (maxV + z0Off - textureHeight < minV) {
                        textureHeight = maxV + z0Off - minV;
                    }
                    if (textureHeight > 0) {
                        int drawHeight = textureHeight * currentX >> 17;
                        if (dstRowPtr == -1) {
                            dstRowPtr = halfScreenHeight - ((maxV - viewZ + z0Off) * currentX + 32768 >> 17);
                        }
                        int srcRowPtr = srcMapRowPtr << 12;
                        if (dstRowPtr < 0) {
                            srcRowPtr -= step * dstRowPtr;
                            drawHeight += dstRowPtr;
                            dstRowPtr = 0;
                        }
                        if (dstRowPtr + drawHeight > screenHeight) {
                            drawHeight = screenHeight - dstRowPtr;
                        }
                        if (drawHeight > 0) {
                            isVisible = false;
                            blitRow(column + dstRowPtr * screenWidth, srcRowPtr, step, screenWidth, drawHeight);
                        }
                        dstRowPtr += drawHeight;
                        maxV -= 64;
                    }
                }
            }
            currentX += gradX;
            currentTV += gradTV;
        }

        return isVisible;
    }

    // Draws a sprite shape made of per-column runs; returns true when nothing was drawn.
    private static final boolean drawGouraudSpans() {
        int verts[] = polyVerts;
        int polyFlags = MapRenderer.polyFlags;
        int heightDiff;
        if ((heightDiff = verts[3] - verts[0]) <= 0) {
            return true;
        }
        boolean isVisible = true;
        spanCounter++;
        int gradY = (int) (((long) (verts[4] - verts[1]) << 16) / heightDiff);
        int gradZ = (int) (((long) (verts[5] - verts[2]) << 16) / heightDiff);
        int statFlip = verts[0] + 65535 >> 16;
        int mulConst = verts[3] + 65535 >> 16;
        if (statFlip < 0) {
            statFlip = 0;
        }
        if (mulConst > screenWidth) {
            mulConst = screenWidth;
        }
        long adjustment = (statFlip << 16) - verts[0];
        int currentTV = verts[2] + (int) (adjustment * gradZ >> 16);
        int currentX = verts[1] + (int) (adjustment * gradY >> 16);
        int object = currentObject;
        int shapeOffset = shapeOffsets[object * 2];
        setPalette(shapeOffsets[object * 2 + 1], polyTint);
        int dataOffset = shapeOffset + 4;
        int colorOffset = shapeData[shapeOffset] & 0xffff | shapeData[shapeOffset + 1] << 16;
        int i = 0;
        for (; statFlip < mulConst; statFlip++) {
            int invGradY = 0x40000000 / currentX << 2;
            int textureSize;
            if (textureScale != 0) {
                textureSize = (int) (((long) textureScale << 16) / currentX);
            } else {
                textureSize = invGradY;
            }
            int s = (int) ((long) currentTV * textureSize >> 32);
            if (invGradY <= zBuffer[statFlip]) {
                // advance the texel pointer to the requested shape column
                int statFlip2;
                for (; i != s; i += statFlip2) {
                    statFlip2 = i < s ? 1 : -1;
                    int shapeIdx;
                    if (i < s) {
                        shapeIdx = shapeOffset + shapeData[dataOffset + i] + 2;
                    } else {
                        shapeIdx = shapeOffset + shapeData[dataOffset + i - 1] + 2;
                    }
                    int i2 = 0;
                    short ptr;
                    for (; ((ptr = shapeData[shapeIdx]) & 0xff) != 127; shapeIdx++) {
                        i2 += ptr >> 8;
                    }
                    colorOffset += i2 * statFlip2;
                }

                int srcColorPtr = colorOffset;
                int step = textureSize >> 3;
                int shapeIdx = shapeOffset + shapeData[dataOffset + s] + 2;
                int baseRow = (viewZ - (polyOffset - 32)) * currentX >> 17;
                int bottomClip = halfScreenHeight + ((viewZ - nearClip) * currentX >> 17);
                int topClip = halfScreenHeight + ((viewZ - farClip) * currentX >> 17);
                short ptr;
                int shape;
                while ((shape = (ptr = shapeData[shapeIdx]) & 0xff) != 127) {
                    int width = ptr >> 8;
                    shapeIdx++;
                    int top;
                    if ((polyFlags & 0x1000000) != 0) {
                        top = shape + width;
                    } else {
                        top = 64 - shape;
                    }
                    int drawHeight;
                    int dstRowPtr;
                    if (textureScale != 0) {
                        drawHeight = currentX * width / textureScale >> 1;
                        dstRowPtr = halfScreenHeight - (currentX * top / textureScale >> 1) + baseRow;
                    } else {
                        drawHeight = currentX * width >> 17;
                        dstRowPtr = halfScreenHeight - (currentX * top >> 17) + baseRow;
                    }
                    if ((polyFlags & 0x80000) != 0 && dstRowPtr < topClip) {
                        int cut = topClip - dstRowPtr;
                        drawHeight -= cut;
                        srcColorPtr += cut;
                        dstRowPtr = topClip;
                    }
                    if ((polyBlend & 1) == 0 && dstRowPtr + drawHeight > bottomClip) {
                        drawHeight = bottomClip - dstRowPtr;
                    }
                    int srcMapRowPtr = srcColorPtr << 12;
                    if ((polyFlags & 0x1000000) != 0) {
                        srcMapRowPtr += step * (drawHeight - 1);
                    }
                    if (dstRowPtr < 0) {
                        srcMapRowPtr -= step * dstRowPtr;
                        drawHeight += dstRowPtr;
                        dstRowPtr = 0;
                    }
                    if (dstRowPtr + drawHeight > screenHeight) {
                        drawHeight = screenHeight - dstRowPtr;
                    }
                    if (drawHeight > 0) {
                        isVisible = false;
                        drawSpriteColumn(srcMapRowPtr, (polyFlags & 0x1000000) != 0 ? -step : step, drawHeight, statFlip, dstRowPtr);
                    }
                    srcColorPtr += width;
                }
                currentX += gradY;
                currentTV += gradZ;
            } else {
                currentX += gradY;
                currentTV += gradZ;
            }
        }

        return isVisible;
    }

    // Moves one end of the edge onto the clip plane given the signed distances of both ends.
    private static final void interpolateVertex(int target, int factorA, int factorB) {
        int[] vals = polyVerts;
        long ratio = ((long) -factorA << 16) / (factorB - factorA);
        long invRatio = 65536L - ratio;
        vals[target + 0] = (int) (vals[0] * invRatio + vals[3] * ratio + 32768L >> 16);
        vals[target + 1] = (int) (vals[1] * invRatio + vals[4] * ratio + 32768L >> 16);
        vals[target + 2] = (int) (vals[2] * invRatio + vals[5] * ratio + 32768L >> 16);
    }

    private static final boolean clipPolygon() {
        int verts[] = polyVerts;
        int i = 0;
        int sum = verts[i + 0] + verts[i + 1];
        int dim2 = verts[i + 3] + verts[i + 4];
        if (sum < 0) {
            if (dim2 < 0) {
                return false;
            }
            interpolateVertex(0, sum, dim2);
        } else if (dim2 < 0) {
            interpolateVertex(3, -sum, -dim2);
        }
        sum = verts[i + 0] - verts[i + 1];
        if ((dim2 = verts[i + 3] - verts[i + 4]) < 0) {
            if (sum < 0) {
                return false;
            }
            interpolateVertex(3, sum, dim2);
        } else if (sum < 0) {
            interpolateVertex(0, -sum, -dim2);
        }
        sum = verts[i + 0] - 262144;
        if ((dim2 = verts[i + 3] - 262144) < 0) {
            if (sum < 0) {
                return false;
            }
            interpolateVertex(3, sum, dim2);
        } else if (sum < 0) {
            interpolateVertex(0, -sum, -dim2);
        }
        return true;
    }

    private static final boolean drawPolygon() {
        boolean isVisible = true;
        if ((polyFlags & 0x100000) == 0 && clipPolygon()) {
            projectVertexAt(0);
            projectVertexAt(3);
            if ((polyFlags & 0x800000) != 0) {
                isVisible = drawGouraudSpans();
            } else {
                isVisible = drawTextureSpans();
                if (currentVertex >= 0 && !isVisible && (polyFlags & 16) == 0) {
                    vertexFlags[currentVertex] |= 0x200000;
                }
            }
        }

        return isVisible;
    }

    private static final boolean drawPolygonCulled() {
        int verts[] = polyVerts;
        int m00 = verts[0] - viewX;
        int m01 = verts[1] - viewY;
        int m10 = verts[3] - verts[0];
        // back-facing edges are skipped unless double sided
        if (m00 * (verts[4] - verts[1]) + m01 * -m10 <= 0) {
            if ((polyFlags & 1) == 0) {
                return true;
            }
            for (int i = 0; i < 3; i++) {
                int tmp = verts[i + 0];
                verts[i + 0] = verts[i + 3];
                verts[i + 3] = tmp;
            }

        }
        transformVertexAt(0);
        transformVertexAt(3);
        return drawPolygon();
    }

    private static final boolean projectAndDraw(int localX, int localY, int vertBase, int shapeBase, int shapeIndex, int flags, int tint, int scale, int blend) {
        int verts[] = polyVerts;
        int shape = shapeBase + shapeIndex;
        if ((flags & 0xf000000) == 0) {
            verts[0] = localX;
            verts[1] = localY;
            transformVertexAt(0);
            if ((blend & 16) != 0) {
                verts[0] -= 1572864;
            } else {
                verts[0] -= 1048576;
            }
            if (verts[0] < 262144) {
                return true;
            }
        }
        if (scale != 65536) {
            textureScale = (int) (0x100000000L / scale);
        } else {
            textureScale = 0;
        }
        polyFlags = 0;
        int z0;
        int span;
        if ((flags & 0x400000) != 0) {
            z0 = -32;
            span = 32;
            polyFlags |= 0x10000;
        } else {
            int offset = shapeOffsets[shape * 2];
            if (textureScale != 0) {
                int half = scale >> 11;
                z0 = (shapeData[offset + 2] * scale >> 16) - half;
                span = (shapeData[offset + 3] * scale >> 16) - half;
            } else {
                z0 = shapeData[offset + 2] - 32;
                span = shapeData[offset + 3] - 32;
            }
            polyFlags = 0x800000;
        }
        if ((flags & 0x20000) != 0) {
            int tmp = z0;
            z0 = -span;
            span = -tmp;
        }
        currentObject = (short) shape;
        polyTint = tint;
        polyBlend = blend;
        currentVertex = -1;
        polyOffset = vertBase;
        verts[2] = 0;
        verts[5] = span - z0;
        if ((flags & 0x20000000) != 0) {
            polyFlags |= 8192;
        }
        if ((flags & 0x100000) != 0) {
            polyFlags |= 1;
        }
        if ((flags & 0x40000) != 0) {
            polyFlags |= 0x1000000;
        }
        if ((flags & 0x40000000) != 0) {
            polyFlags |= 0x80000;
        }
        boolean draw;
        if ((flags & 0xf000000) == 0) {
            // billboard facing the viewer
            verts[3] = verts[0];
            if ((flags & 0x20000) != 0) {
                int tmp = verts[2];
                verts[2] = verts[5];
                verts[5] = tmp;
            }
            verts[4] = verts[1] + (span << 16);
            verts[1] += (z0 << 16);
            draw = drawPolygon();
        } else {
            polyFlags |= 0x80000;
            if ((flags & 0x1000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[0] = localX - z0;
                    verts[3] = localX - span;
                } else {
                    verts[0] = localX + z0;
                    verts[3] = localX + span;
                }
                verts[4] = verts[1] = localY;
            } else if ((flags & 0x2000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[0] = localX + z0;
                    verts[3] = localX + span;
                } else {
                    verts[0] = localX - z0;
                    verts[3] = localX - span;
                }
                verts[4] = verts[1] = localY;
            } else if ((flags & 0x8000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[1] = localY - z0;
                    verts[4] = localY - span;
                } else {
                    verts[1] = localY + z0;
                    verts[4] = localY + span;
                }
                verts[3] = verts[0] = localX;
            } else if ((flags & 0x4000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[1] = localY + z0;
                    verts[4] = localY + span;
                } else {
                    verts[1] = localY - z0;
                    verts[4] = localY - span;
                }
                verts[3] = verts[0] = localX;
            }
            draw = drawPolygonCulled();
        }
        return draw;
    }

    // Returns true when the node's bounding box is completely hidden behind already drawn columns.
    private static final boolean checkBoundsOverlap(int nodeIndex) {
        short nodeTable[] = nodeData;
        int verts[] = polyVerts;
        if (stopRender) {
            return false;
        }
        if (viewX >= nodeTable[nodeMinXOffset + nodeIndex] - 5 && viewX <= nodeTable[nodeMaxXOffset + nodeIndex] + 5 && viewY >= nodeTable[nodeMinYOffset + nodeIndex] - 5 && viewY <= nodeTable[nodeMaxYOffset + nodeIndex] + 5) {
            return false;
        }
        if (viewX < nodeTable[nodeMinXOffset + nodeIndex]) {
            if (viewY < nodeTable[nodeMinYOffset + nodeIndex]) {
                verts[0] = nodeTable[nodeMaxXOffset + nodeIndex];
                verts[1] = nodeTable[nodeMinYOffset + nodeIndex];
                verts[3] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[4] = nodeTable[nodeMaxYOffset + nodeIndex];
            } else if (viewY < nodeTable[nodeMaxYOffset + nodeIndex]) {
                verts[0] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[1] = nodeTable[nodeMinYOffset + nodeIndex];
                verts[3] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[4] = nodeTable[nodeMaxYOffset + nodeIndex];
            } else {
                verts[0] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[1] = nodeTable[nodeMinYOffset + nodeIndex];
                verts[3] = nodeTable[nodeMaxXOffset + nodeIndex];
                verts[4] = nodeTable[nodeMaxYOffset + nodeIndex];
            }
        } else if (viewX < nodeTable[nodeMaxXOffset + nodeIndex]) {
            if (viewY < nodeTable[nodeMinYOffset + nodeIndex]) {
                verts[0] = nodeTable[nodeMaxXOffset + nodeIndex];
                verts[1] = nodeTable[nodeMinYOffset + nodeIndex];
                verts[3] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[4] = nodeTable[nodeMinYOffset + nodeIndex];
            } else {
                if (viewY < nodeTable[nodeMaxYOffset + nodeIndex]) {
                    return false;
                }
                verts[0] = nodeTable[nodeMinXOffset + nodeIndex];
                verts[1] = nodeTable[nodeMaxYOffset + nodeIndex];
                verts[3] = nodeTable[nodeMaxXOffset + nodeIndex];
                verts[4] = nodeTable[nodeMaxYOffset + nodeIndex];
            }
        } else if (viewY < nodeTable[nodeMinYOffset + nodeIndex]) {
            verts[0] = nodeTable[nodeMaxXOffset + nodeIndex];
            verts[1] = nodeTable[nodeMaxYOffset + nodeIndex];
            verts[3] = nodeTable[nodeMinXOffset + nodeIndex];
            verts[4] = nodeTable[nodeMinYOffset + nodeIndex];
        } else if (viewY < nodeTable[nodeMaxYOffset + nodeIndex]) {
            verts[0] = nodeTable[nodeMaxXOffset + nodeIndex];
            verts[1] = nodeTable[nodeMaxYOffset + nodeIndex];
            verts[3] = nodeTable[nodeMaxXOffset + nodeIndex];
            verts[4] = nodeTable[nodeMinYOffset + nodeIndex];
        } else {
            verts[0] = nodeTable[nodeMinXOffset + nodeIndex];
            verts[1] = nodeTable[nodeMaxYOffset + nodeIndex];
            verts[3] = nodeTable[nodeMaxXOffset + nodeIndex];
            verts[4] = nodeTable[nodeMinYOffset + nodeIndex];
        }
        transformVertexAt(0);
        transformVertexAt(3);
        if (!clipPolygon()) {
            return true;
        }
        projectVertexAt(0);
        projectVertexAt(3);
        int start = verts[0] + 65535 >> 16;
        int finish = verts[3] + 65535 >> 16;
        for (int pixel = start; pixel < finish; pixel++) {
            if (zBuffer[pixel] == Integer.MAX_VALUE) {
                return false;
            }
        }

        return true;
    }

    private static final void traverseBspNode(short node) {
        if (checkBoundsOverlap(node)) {
            return;
        }
        objectCounter++;
        if ((nodeData[nodeFlagsOffset + node] & 3) == 0) {
            visitedCounter++;
            // link the leaf into the ring of visited leaves after the sentinel
            short prev = nodeData[nodePrevOffset + node] = sentinelNode;
            short next = nodeData[nodeNextOffset + node] = nodeData[nodeNextOffset + sentinelNode];
            nodeData[nodeNextOffset + prev] = node;
            nodeData[nodePrevOffset + next] = node;
            if (!skipOrder && (nodeData[nodeFlagsOffset + node] & 0xff00) != 65280) {
                int door = nodeData[nodeFlagsOffset + node] >> 8;
                savedFrame = frameCounter;
                int startTime = App.elapsedMillis();
                for (; door != 255; door = edgeList[240 + door]) {
                    int vertex = edgeList[0 + door];
                    polyVerts[0] = vertexData[vertexX0Offset + vertex];
                    polyVerts[1] = vertexData[vertexY0Offset + vertex];
                    polyVerts[2] = vertexData[vertexZ0Offset + vertex];
                    polyVerts[3] = vertexData[vertexX1Offset + vertex];
                    polyVerts[4] = vertexData[vertexY1Offset + vertex];
                    polyVerts[5] = vertexData[vertexZ1Offset + vertex];
                    polyFlags = vertexFlags[vertex];
                    currentObject = textureIndexA[vertexData[vertexTexOffset + vertex]];
                    polyTint = 0;
                    polyBlend = 0;
                    polyOffset = 32;
                    drawPolygonCulled();
                }
                wallDrawTime += App.elapsedMillis() - startTime;
                savedFrame = frameCounter - savedFrame;
                frameCounter -= savedFrame;
            }
            if (!skipPolySort) {
                short count = nodeData[nodeChildBOffset + node];
                visibleSpriteTotal += count;
                int startTime = App.elapsedMillis();
                for (int i = 0; i < count; i++) {
                    currentVertex = nodeData[nodeChildAOffset + node] + i;
                    int vi = currentVertex;
                    if ((vertexFlags[vi] & 2) == 0) {
                        polyVerts[0] = vertexData[vertexX0Offset + vi];
                        polyVerts[1] = vertexData[vertexY0Offset + vi];
                        polyVerts[2] = vertexData[vertexZ0Offset + vi];
                        polyVerts[3] = vertexData[vertexX1Offset + vi];
                        polyVerts[4] = vertexData[vertexY1Offset + vi];
                        polyVerts[5] = vertexData[vertexZ1Offset + vi];
                        polyFlags = vertexFlags[vi];
                        currentObject = textureIndexA[vertexData[vertexTexOffset + vi]];
                        polyTint = 0;
                        polyOffset = 32;
                        polyBlend = 0;
                        drawPolygonCulled();
                    }
                }

                wallDrawTime += App.elapsedMillis() - startTime;
            }
            // insert the leaf's objects into the depth sorted draw list
            for (short obj = nodeData[nodeObjListOffset + node]; obj != -1; obj = objectData[objectCellNextOffset + obj]) {
                int type = objectFlags[obj] & 0xff;
                int sortKey;
                if ((objectFlags[obj] & 0x10000000) != 0) {
                    sortKey = 32767;
                } else {
                    sortKey = objectData[objectXOffset + obj] * matA + objectData[objectYOffset + obj] * matB + matC >> 16;
                    Unit unit = null;
                    if (objectData[objectLinkOffset + obj] != -1) {
                        unit = GameWorld.spritePool[objectData[objectLinkOffset + obj]];
                    }
                    if (unit != null && ((unit.flags & 0x1010000) != 0 || type == 141)) {
                        sortKey++;
                    } else if ((objectFlags[obj] & 0x400000) == 0 && type != 138) {
                        if (type != 132 && type != 153 && type != 184) {
                            if (unit != null && unit.unitType.attrA == 2) {
                                sortKey--;
                            } else if (type == 137) {
                                sortKey -= 2;
                            } else if (type >= 242 && type <= 251 || type == 192 || type == 198 || type == 255 || type == 234) {
                                sortKey -= 3;
                            } else if (type == 206) {
                                sortKey -= 4;
                            }
                        } else {
                            sortKey += 3;
                        }
                    } else {
                        sortKey += 2;
                    }
                }
                objectData[objectSortOffset + obj] = (short) sortKey;
                objectFlags[obj] |= 0x200000;
                if (freeListHead == -1) {
                    objectData[objectSortNextOffset + obj] = -1;
                    freeListHead = obj;
                } else if (sortKey >= objectData[objectSortOffset + freeListHead]) {
                    objectData[objectSortNextOffset + obj] = freeListHead;
                    freeListHead = obj;
                } else {
                    short ptr;
                    for (ptr = freeListHead; objectData[objectSortNextOffset + ptr] != -1 && sortKey < objectData[objectSortOffset + objectData[objectSortNextOffset + ptr]]; ptr = objectData[objectSortNextOffset + ptr]) {
                    }
                    objectData[objectSortNextOffset + obj] = objectData[objectSortNextOffset + ptr];
                    objectData[objectSortNextOffset + ptr] = obj;
                }
            }
            return;
        }
        short split = nodeData[nodeSplitOffset + node];
        if ((nodeData[nodeFlagsOffset + node] & 2) != 0 && viewY > split || (nodeData[nodeFlagsOffset + node] & 1) != 0 && viewX > split) {
            traverseBspNode(nodeData[nodeChildAOffset + node]);
            traverseBspNode(nodeData[nodeChildBOffset + node]);
            return;
        }
        traverseBspNode(nodeData[nodeChildBOffset + node]);
        traverseBspNode(nodeData[nodeChildAOffset + node]);
    }

    private static final void drawObject(int index) {
        int flags;
        int type = (flags = objectFlags[index]) & 0xff;
        int x = objectData[objectXOffset + index];
        int y = objectData[objectYOffset + index];
        int z = objectData[objectZOffset + index];
        int frame = (flags & 0xf00) >> 8;
        short tint = objectData[objectLayerOffset + index];
        int scale = objectData[objectScaleOffset + index] << 10;
        int blend = 0;
        Unit unit;
        PackedState state;
        LabelRecord unitType;
        if (objectData[objectLinkOffset + index] != -1) {
            state = (unit = GameWorld.spritePool[objectData[objectLinkOffset + index]]).plan;
            unitType = unit.unitType;
        } else {
            unit = null;
            state = null;
            unitType = null;
        }
        if ((flags & 0x10000) != 0) {
            return;
        }
        if (unit != null) {
            if (state != null) {
                if ((unit.flags & 0x1050000) == 0 && (state.count & 8) == 0 && !GameSession.locked && !GameWorld.worldReady) {
                    GameWorld.activateUnit(unit, true, true);
                }
                if (state.mode != 0) {
                    blend = 4;
                    tint = 0;
                }
                if ((blend & 4) == 0 && (flags & 0x80000) == 0) {
                    if (unitType.attrB == 7 && state.flagA == 6) {
                        frame = 2;
                    } else if (frame != 2 && frame != 4 || frameStartTime <= state.gold) {
                        if (unitType.attrB == 15) {
                            if (frame == 3 && state.gold != 0) {
                                if (frameStartTime > state.gold) {
                                    frame = 0;
                                } else {
                                    frame = 2;
                                }
                            } else if (frame == 5) {
                                if (state.gold == 0) {
                                    state.gold = frameStartTime;
                                }
                                if (frameStartTime < state.gold + 400) {
                                    frame = 5;
                                } else if (frameStartTime < state.gold + 600) {
                                    frame = 4;
                                } else {
                                    frame = 0;
                                }
                            }
                        }
                    } else {
                        state.gold = 0;
                        if (frame == 4) {
                            frame = 5;
                        } else {
                            frame = 3;
                        }
                    }
                    objectFlags[index] = flags & ~0xf00 | frame << 8;
                    if (unitType.attrB == 10) {
                        if (frame != 3 && frame != 5 && frame != 6 && frame != 2 && frame != 4) {
                            if (frame == 8) {
                                tint = 0;
                            }
                        } else {
                            tint = 3;
                        }
                    }
                }
                if ((unit.flags & 0x4000000) != 0) {
                    x += 7 - (App.nextInt() & 7);
                    y += 7 - (App.nextInt() & 7);
                }
                if (frame == 8 && (unitType.attrB == 11 || unitType.attrB == 5)) {
                    flags |= 0x40000;
                    scale = 49152;
                }
            }
            if (nearClip != 0 && 0 == (1 << unitType.attrA & 0xf188) && 0 == (flags & 0xf000000)
                    && (state == null || 0 != (unit.flags & 0x1000000) || unitType.attrB == 2 || unitType.attrB == 3)
                    && (unitType.attrA != 6 || unitType.attrB != 4)) {
                if (type == 117) {
                    z += nearClip - 5;
                } else if (0 == (unit.flags & 0x1000000) && unit.unitType.attrB != 3) {
                    z += nearClip >> 1;
                } else {
                    z += nearClip >> 2;
                }
            }
        }
        if ((flags & 0x400000) != 0) {
            projectAndDraw(x, y, z, textureIndexA[type], frame, flags, tint, scale, blend);
            return;
        }
        if (type == 116) {
            projectAndDraw(x, y, z, textureIndexB[118], frame, flags, tint, 81920, blend);
            return;
        }
        if (type == 185) {
            // multi-part object assembled around its origin
            int sin = sinTable[viewAngleIndex & 0xff];
            int cos = sinTable[viewAngleIndex + 64 & 0xff];
            int baseX = objectData[objectXOffset + index] - (16 * cos >> 16);
            int baseY = objectData[objectYOffset + index] + (16 * sin >> 16);
            projectAndDraw(baseX + 31, baseY, z, textureIndexB[184], frame, flags | 0x2000000, tint, scale, blend);
            projectAndDraw(baseX - 31, baseY, z, textureIndexB[184], frame, flags | 0x20000 | 0x2000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX - 6, baseY, z + 15, textureIndexB[187], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX + 18, baseY, objectData[objectZOffset + index] + 23, textureIndexB[187], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX + 57, baseY, z, textureIndexB[185], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX, baseY, z, textureIndexB[189], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX - 9, baseY, objectData[objectZOffset + index] + 40, textureIndexB[186], unit.commandBits, flags | 0x100000 | 0x20000 | 0x1000000, tint, scale, blend);
            return;
        }
        if (type != 148 && type != 142 && type != 147 || (flags & 0xf000000) != 0) {
            if (state != null) {
                if (unitType.attrB == 11) {
                    int sin = sinTable[viewAngleIndex & 0xff];
                    int cos = sinTable[viewAngleIndex + 64 & 0xff];
                    if (frame == 4) {
                        x -= 8 * cos >> 16;
                        y += 8 * sin >> 16;
                    } else if (frame == 5) {
                        x -= 16 * cos >> 16;
                        y += 16 * sin >> 16;
                    }
                } else if (type == 59) {
                    if (state.flagA == 9) {
                        projectAndDraw(x, y, z + 50, textureIndexB[243], 0, flags, 4, 32768, blend);
                    } else if (frame == 4 && state.flagA == 11 || frame == 2 || frame == 3 || frame == 5) {
                        projectAndDraw(x, y, z, textureIndexB[type], 9, flags, 4, scale, blend);
                    }
                } else if (type == 57 && (state.count & 1) != 0 && state.mode == 0 && frame < 7) {
                    projectAndDraw(x, y, z + 8, textureIndexB[type], 9, flags, 4, scale, blend);
                }
                if ((unit.flags & 0x200000) != 0 && tint != 1 && state.mode == 0) {
                    projectAndDraw(x, y, z - 8, textureIndexB[233], 0, flags, 4, 98304, blend & ~8);
                    tint = 9;
                } else if ((unit.flags & 0x80000) != 0 && tint != 1 && state.mode == 0) {
                    projectAndDraw(x, y, z - 8, textureIndexB[233], 0, flags, 5, 98304, blend & ~8 | 4);
                    tint = 8;
                }
                if (state.flagA == 4) {
                    projectAndDraw(x, y, z + 10, textureIndexB[255], 0, flags & ~0x40000, 0, scale, blend);
                }
            } else if (type == 175) {
                scale = 40960;
            } else if (type == 14) {
                projectAndDraw(x, y, z + 16, textureIndexB[236], 0, flags, 5, scale, blend);
            } else if (type == 12) {
                projectAndDraw(x, y, z + 3, textureIndexB[193], frame, flags, 6, 73728, blend);
                z += 28;
            } else if (type == 136) {
                projectAndDraw(x, y, z + 18, textureIndexB[193], frame, flags, 6, 49152, blend);
            } else if (type >= 125 && type <= 127) {
                projectAndDraw(x, y, z + 14, textureIndexB[236], 0, flags, 5, 40960, blend | 1);
            } else if (type == 192 || type == 198 || type == 233 || type == 246) {
                flags |= 0x40000;
                scale = 49152;
            }
            projectAndDraw(x, y, z, textureIndexB[type], frame, flags, tint, scale, blend);
            if (levelIndex == 2 && nearClip != 0 && (flags & 0xf000000) == 0 && unitType != null && unitType.attrA != 3 && unitType.attrA != 15
                    && (unitType.attrA != 6 || unitType.attrB != 4 && unitType.attrB != 0) && type != 164 && type != 136) {
                projectAndDraw(x, y, nearClip + 32, textureIndexB[237], 0, flags, 4, 65536, 16);
            }
            if (type == 145) {
                if ((unit.commandBits & 0x100) != 0) {
                    projectAndDraw(x, y, z + 12, textureIndexB[146], frame, flags, 4, 49152, blend);
                    return;
                }
            } else if (unitType != null && unitType.attrA == 3) {
                if (unit.commandBits != 0) {
                    projectAndDraw(x, y, z, textureIndexB[254], frame, flags, 0, scale, blend);
                    return;
                }
            } else if (state != null) {
                if (unitType.attrB == 6 && (state.count & 0x1000) == 0) {
                    if (frame != 0 && frame != 1) {
                        projectAndDraw(x, y, z, textureIndexB[type], 10, flags, tint, scale, blend);
                    } else {
                        projectAndDraw(x, y, z, textureIndexB[type], 9, flags, tint, scale, blend);
                    }
                }
                byte kind = unitType.attrB;
                if ((frame == 5 || frame == 4)
                        && (kind == 13 || kind == 14 || kind == 0 || kind == 3 || kind == 8 || kind == 5)
                        || (frame == 3 || frame == 2) && (kind == 11 || kind == 8 || kind == 5)) {
                    projectAndDraw(x, y, z + 8 + 2, textureIndexB[242], 0, flags, 6, 32768, 0);
                    return;
                }
                if ((unit.flags & 0x10000000) != 0) {
                    projectAndDraw(x, y, z + 10, textureIndexB[236], 0, flags & ~0x40000, 4, scale, blend & ~0xc);
                }
            }
            return;
        }
        // item standing on a pedestal
        int lift = 14;
        if (type == 147) {
            lift = 11;
        }
        projectAndDraw(x, y, z, textureIndexB[141], frame, flags, 0, scale, blend);
        projectAndDraw(x, y, z + lift, textureIndexB[type], frame, flags, 0, scale, blend);
    }

    private static final void renderScene() {
        objectCounter = 0;
        visitedCounter = 0;
        visibleSpriteTotal = 0;
        frameCounter = 0;
        objectDrawCount = 0;
        spanCounter = 0;
        wallDrawTime = 0;
        bspTime = App.elapsedMillis();
        freeListHead = -1;
        nodeData[nodePrevOffset + sentinelNode] = nodeData[nodeNextOffset + sentinelNode] = sentinelNode;
        traverseBspNode((short) 0);
        bspTime = App.elapsedMillis() - bspTime - wallDrawTime;
        spriteDrawTime = App.elapsedMillis();
        if (!skipDraw) {
            for (short obj = freeListHead; obj != -1; obj = objectData[objectSortNextOffset + obj]) {
                objectDrawCount++;
                drawObject(obj);
            }
        }
        spriteDrawTime = App.elapsedMillis() - spriteDrawTime;
    }

    public static final void render(int x, int y, int z, int angle) {
        int sin = sinTable[angle & 0xff];
        int cos = sinTable[angle + 64 & 0xff];
        frameStartTime = App.elapsedMillis();
        if (App.memoryBase < MainCanvas.offsetEndTime) {
            int sideSin = sinTable[angle + 64 & 0xff];
            int sideCos = sinTable[angle + 64 + 64 & 0xff];
            x += MainCanvas.sideOffset * sideCos >> 16;
            y += MainCanvas.sideOffset * -sideSin >> 16;
            z += MainCanvas.heightOffset;
        }
        if (!noOffset) {
            x -= 16 * cos >> 16;
            y += 16 * sin >> 16;
        }
        viewX = x;
        viewY = y;
        viewZ = z;
        viewAngleIndex = angle;
        matA = cos;
        matB = -sin;
        matC = -(x * matA + y * matB);
        matD = sin;
        matE = cos;
        matF = -(x * matD + y * matE);
        nearClip = nearBound;
        if (viewZ < nearClip) {
            viewZ = nearClip;
        }
        farClip = farBound;
        if (GameSession.phase == 8 && minBrightness < 40) {
            minBrightness = 40;
        }
        int column = screenWidth;
        while (--column >= 0) {
            zBuffer[column] = Integer.MAX_VALUE;
        }
        backgroundTime = App.elapsedMillis();
        if (!skipBsp) {
            clearBackground();
        }
        backgroundTime = App.elapsedMillis() - backgroundTime;
        renderScene();
        frameTime = App.elapsedMillis() - frameStartTime;
    }

    public static final void updateObjectCell(int index) {
        moveObjectToCell(index, objectData[objectXOffset + index], objectData[objectYOffset + index]);
    }

    public static final void moveObjectToCell(int index, int x, int y) {
        if (objectData[objectCellPrevOffset + index] != -1) {
            short oldCell = objectData[objectCellPrevOffset + index];
            if (nodeData[nodeObjListOffset + oldCell] == index) {
                nodeData[nodeObjListOffset + oldCell] = objectData[objectCellNextOffset + index];
            } else {
                short prev;
                for (prev = nodeData[nodeObjListOffset + oldCell]; prev != -1 && objectData[objectCellNextOffset + prev] != index; prev = objectData[objectCellNextOffset + prev]) {
                }
                if (prev != -1) {
                    objectData[objectCellNextOffset + prev] = objectData[objectCellNextOffset + index];
                }
            }
        }
        short cell = findCell(x, y);
        objectData[objectCellPrevOffset + index] = cell;
        objectData[objectCellNextOffset + index] = nodeData[nodeObjListOffset + cell];
        nodeData[nodeObjListOffset + cell] = (short) index;
    }

    // Draws a shape straight to the frame buffer in screen coordinates.
    public static final void drawOverlaySprite(int sprite, int frame, int x, int y, int tint, int blend, int flags, int scale) {
        if (blockDraw) {
            return;
        }
        int unitSize = 32768 / screenWidth;
        int baseScale;
        int pixelScale = baseScale = 65536 / unitSize;
        int texColumn = 0;
        int shape = textureIndexB[sprite] + frame;
        int shapeOffset = shapeOffsets[shape * 2];
        int columnStep;
        int left;
        int right;
        int rowStep;
        if (scale != 0) {
            columnStep = (unitSize << 8) / scale;
            left = shapeData[shapeOffset + 2] * scale >> 8;
            right = shapeData[shapeOffset + 3] * scale >> 8;
            pixelScale = baseScale * scale >> 8;
            rowStep = (unitSize << 8) / scale << 4;
        } else {
            columnStep = unitSize;
            left = shapeData[shapeOffset + 2];
            right = shapeData[shapeOffset + 3];
            rowStep = unitSize << 4;
        }
        if ((flags & 0x20000) != 0) {
            int tmp = right;
            right = 64 - left;
            left = 64 - tmp;
        }
        polyBlend = blend;
        setPalette(shapeOffsets[shape * 2 + 1], tint);
        int colorOffset = shapeData[shapeOffset] & 0xffff | shapeData[shapeOffset + 1] << 16;
        int dataOffset = shapeOffset + 4;
        int screenX = x + (left * baseScale + 128 >> 8);
        int endX;
        int columns = (endX = x + (right * baseScale + 128 >> 8)) - screenX;
        if (scale != 0) {
            columns = (columns << 16) / scale;
        }
        if ((flags & 0x20000) != 0) {
            texColumn = columns - 1 << 8;
            columnStep = -columnStep;
        }
        if (screenX < 0) {
            texColumn -= columnStep * screenX;
            screenX = 0;
        }
        if (endX > screenWidth) {
            endX = screenWidth;
        }
        int currentColumn = 0;
        for (; screenX < endX; screenX++) {
            int column;
            if ((column = texColumn >> 8) >= columns) {
                return;
            }
            texColumn += columnStep;
            int dir;
            for (; currentColumn != column; currentColumn += dir) {
                dir = currentColumn < column ? 1 : -1;
                int runIdx;
                if (currentColumn < column) {
                    runIdx = shapeOffset + shapeData[dataOffset + currentColumn] + 2;
                } else {
                    runIdx = shapeOffset + shapeData[dataOffset + currentColumn - 1] + 2;
                }
                int texels = 0;
                short run;
                for (; ((run = shapeData[runIdx]) & 0xff) != 127; runIdx++) {
                    texels += run >> 8;
                }
                colorOffset += texels * dir;
            }
            int srcColor = colorOffset;
            int runIdx = shapeOffset + shapeData[dataOffset + column] + 2;
            short run;
            int start;
            while ((start = (run = shapeData[runIdx]) & 0xff) != 127) {
                int length = run >> 8;
                runIdx++;
                int top;
                if ((flags & 0x40000) != 0) {
                    top = 64 - start - length;
                } else {
                    top = start;
                }
                int drawHeight = pixelScale * length >> 8;
                int screenY = y + (pixelScale * top >> 8);
                int src = srcColor << 12;
                if (screenY < 0) {
                    src -= rowStep * screenY;
                    drawHeight += screenY;
                    screenY = 0;
                }
                if (screenY + drawHeight > screenHeight) {
                    drawHeight = screenHeight - screenY;
                }
                if ((flags & 0x40000) != 0) {
                    src += rowStep * (drawHeight - 1);
                }
                if (drawHeight > 0) {
                    drawSpriteColumn(src, (flags & 0x40000) != 0 ? -rowStep : rowStep, drawHeight, screenX, screenY);
                }
                srcColor += length;
            }
        }
    }

    public static final void dispose() {
        clearCache();
        zBuffer = null;
        palette = null;
        rowBuffer = null;
        clearRow = null;
    }

    public static final void moveDoor(int door, int x, int y) {
        unlinkDoor(door);
        linkDoor(door, x, y);
    }

    private static final void unlinkDoor(int door) {
        int next = edgeList[240 + door];
        int prev = edgeList[120 + door];
        if (next != 255) {
            edgeList[120 + next] = prev;
        }
        if (prev != 255) {
            edgeList[240 + prev] = next;
            return;
        }
        // the door was the head of its cell's list
        int key = door << 8;
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeData[nodeFlagsOffset + i] & 0xff00) == key) {
                nodeData[nodeFlagsOffset + i] = (short) (nodeData[nodeFlagsOffset + i] & ~0xff00 | next << 8);
            }
        }
    }

    private static final void linkDoor(int door, int x, int y) {
        short cell = findCell(x, y);
        int head = nodeData[nodeFlagsOffset + cell] >> 8 & 0xff;
        edgeList[120 + door] = 255;
        edgeList[240 + door] = head;
        nodeData[nodeFlagsOffset + cell] = (short) (nodeData[nodeFlagsOffset + cell] & ~0xff00 | door << 8);
        if (head != 255) {
            edgeList[120 + head] = door;
        }
    }

    public static final void drawClippedImage(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        if (x < 0) {
            width += x;
            srcX += -x;
            x = 0;
        } else if (x > MainCanvas.clipRect[2]) {
            return;
        }
        if (x + width > MainCanvas.clipRect[2]) {
            width = MainCanvas.clipRect[2] - x;
        }
        if (y < 0) {
            height += y;
            srcY += -y;
            y = 0;
        } else if (y > MainCanvas.clipRect[3]) {
            return;
        }
        if (y + height > MainCanvas.clipRect[3]) {
            height = MainCanvas.clipRect[3] - y;
        }
        if (height > 0 && width > 0) {
            MainCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
            return;
        }
    }

    public static final boolean sameCell(int x1, int y1, int x2, int y2) {
        if (findCell(x1, y1) == findCell(x2, y2)) {
            return true;
        }
        return false;
    }

    private static final short findCell(int x, int y) {
        short node = 0;
        while ((nodeData[nodeFlagsOffset + node] & 3) != 0) {
            short split = nodeData[nodeSplitOffset + node];
            if ((nodeData[nodeFlagsOffset + node] & 1) != 0) {
                if (x >= split) {
                    node = nodeData[nodeChildAOffset + node];
                    continue;
                }
                node = nodeData[nodeChildBOffset + node];
                continue;
            }
            if (y >= split) {
                node = nodeData[nodeChildAOffset + node];
                continue;
            }
            node = nodeData[nodeChildBOffset + node];
        }
        return node;
    }

    private static final void markDoorTiles() {
        for (int i = 0; i < edgeCount; i++) {
            int vertex = edgeList[0 + i];
            int cx = vertexData[vertexX0Offset + vertex] + vertexData[vertexX1Offset + vertex] >> 1;
            int cy = vertexData[vertexY0Offset + vertex] + vertexData[vertexY1Offset + vertex] >> 1;
            int tx;
            int ty;
            if ((vertexFlags[vertex] & 0x100) != 0) {
                tx = cx >> 6;
                ty = cy - 32 >> 6;
            } else if ((vertexFlags[vertex] & 0x200) != 0) {
                tx = cx >> 6;
                ty = cy + 32 >> 6;
            } else if ((vertexFlags[vertex] & 0x800) != 0) {
                tx = cx - 32 >> 6;
                ty = cy >> 6;
            } else {
                if ((vertexFlags[vertex] & 0x400) == 0) {
                    App.showErrorCode(66);
                    continue;
                }
                tx = cx + 32 >> 6;
                ty = cy >> 6;
            }
            tileMap[tx + ty * 32] |= 1;
        }
    }

    // Fills the upper half of the frame with one row colour and the lower half with the other.
    private static final void clearBackground() {
        int half = screenHeight >> 1;
        int row;
        for (row = 0; row < half; row++) {
            System.arraycopy(rowBuffer, 0, frameBuffer, row * screenWidth, screenWidth);
        }
        int end = half << 1;
        for (; row < end; row++) {
            System.arraycopy(clearRow, 0, frameBuffer, row * screenWidth, screenWidth);
        }
    }

    public static final boolean isTileVisible(int tileX, int tileY) {
        int cx = (tileX << 6) + 32;
        int cy = (tileY << 6) + 32;
        if (!projectAndDraw(cx, cy - 32, 32, 0, 0, 37748736, 255, 65536, 0)) {
            return true;
        }
        if (!projectAndDraw(cx, cy + 32, 32, 0, 0, 20971520, 255, 65536, 0)) {
            return true;
        }
        if (!projectAndDraw(cx + 32, cy, 32, 0, 0, 71303168, 255, 65536, 0)) {
            return true;
        }
        if (!projectAndDraw(cx - 32, cy, 32, 0, 0, 138412032, 255, 65536, 0)) {
            return true;
        }
        return false;
    }

    // Loads the next part of the level; returns 1 to continue, 0 when done and -1 on error.
    public static final int loadNextStage() throws IOException {
        int stage;
        if ((stage = loadStage) == 0) {
            for (int part = 0; part < 8; part++) {
                InputStream is = openMapStream(1 + part);
                int stride;
                int total = (stride = part < 6 ? 1 : 2) * nodeCount;
                int idx = 0;
                for (int offset = 0; offset < total; offset += 256) {
                    int chunk = offset + 256 > total ? total - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j += stride, idx++) {
                        if (part == 0) {
                            nodeData[nodeMinXOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 1) {
                            nodeData[nodeMinYOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 2) {
                            nodeData[nodeMaxXOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 3) {
                            nodeData[nodeMaxYOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 4) {
                            nodeData[nodeFlagsOffset + idx] = (short) (DataReader.readUnsignedByte() | 0xff00);
                        } else if (part == 5) {
                            nodeData[nodeSplitOffset + idx] |= DataReader.readScaledByte();
                        } else if (part == 6) {
                            nodeData[nodeChildAOffset + idx] = DataReader.readShort();
                        } else if (part == 7) {
                            nodeData[nodeChildBOffset + idx] |= DataReader.readShort();
                            nodeData[nodeObjListOffset + idx] = -1;
                        }
                    }
                }
            }
        } else if (stage == 1) {
            listACount = 0;
            edgeCount = 0;
            for (int part = 0; part < 6; part++) {
                InputStream is = openMapStream(9 + part);
                int stride;
                int total = (stride = part == 5 ? 2 : 1) * vertexCount;
                int idx = 0;
                for (int offset = 0; offset < total; offset += 256) {
                    int chunk = offset + 256 > total ? total - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j += stride, idx++) {
                        if (part == 0) {
                            vertexData[vertexX0Offset + idx] = DataReader.readScaledByte();
                        } else if (part == 1) {
                            vertexData[vertexY0Offset + idx] = DataReader.readScaledByte();
                        } else if (part == 2) {
                            vertexData[vertexX1Offset + idx] = DataReader.readScaledByte();
                        } else if (part == 3) {
                            vertexData[vertexY1Offset + idx] = DataReader.readScaledByte();
                        } else if (part == 4) {
                            vertexData[vertexTexOffset + idx] = DataReader.readUnsignedByte();
                            addIndexToListC(vertexData[vertexTexOffset + idx]);
                            if (vertexData[vertexTexOffset + idx] == 24) {
                                int tx = vertexData[vertexX0Offset + idx] + (vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]) / 2 >> 6;
                                int ty = vertexData[vertexY0Offset + idx] + (vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]) / 2 >> 6;
                                tileMap[ty * 32 + tx] |= 4;
                            } else if (vertexData[vertexTexOffset + idx] == 19) {
                                addIndexToListC(18);
                            } else if (vertexData[vertexTexOffset + idx] == 18) {
                                addIndexToListC(19);
                            }
                        } else if (part == 5) {
                            vertexFlags[idx] = DataReader.readShort() & 0xffff;
                            if ((vertexFlags[idx] & 0x8000) == 0) {
                                vertexData[vertexZ0Offset + idx] = 0;
                                vertexData[vertexZ1Offset + idx] = (short) Math.max(Math.abs(vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]),
                                        Math.abs(vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]));
                            } else {
                                vertexData[vertexZ0Offset + idx] = (short) Math.max(Math.abs(vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]),
                                        Math.abs(vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]));
                                vertexData[vertexZ1Offset + idx] = 0;
                            }
                            if ((vertexFlags[idx] & 0x40) != 0) {
                                if ((vertexFlags[idx] & 4) != 0) {
                                    vertexData[vertexX0Offset + idx] += 3;
                                    vertexData[vertexX1Offset + idx] += 3;
                                } else if ((vertexFlags[idx] & 8) != 0) {
                                    vertexData[vertexX0Offset + idx] -= 3;
                                    vertexData[vertexX1Offset + idx] -= 3;
                                }
                            } else if ((vertexFlags[idx] & 0x20) != 0) {
                                if ((vertexFlags[idx] & 4) != 0) {
                                    vertexData[vertexY0Offset + idx] += 3;
                                    vertexData[vertexY1Offset + idx] += 3;
                                } else if ((vertexFlags[idx] & 8) != 0) {
                                    vertexData[vertexY0Offset + idx] -= 3;
                                    vertexData[vertexY1Offset + idx] -= 3;
                                }
                            }
                            if ((vertexFlags[idx] & 2) != 0) {
                                // door: register it in the cell in front of its middle
                                if (edgeCount >= 120) {
                                    App.showErrorCode(64);
                                    return -1;
                                }
                                edgeList[0 + edgeCount] = idx;
                                edgeList[240 + edgeCount] = 255;
                                edgeList[120 + edgeCount] = 255;
                                int cx = vertexData[vertexX1Offset + idx] + vertexData[vertexX0Offset + idx] >> 1;
                                int cy = vertexData[vertexY1Offset + idx] + vertexData[vertexY0Offset + idx] >> 1;
                                if ((vertexFlags[idx] & 0x100) != 0) {
                                    cy -= 32;
                                } else if ((vertexFlags[idx] & 0x200) != 0) {
                                    cy += 32;
                                } else if ((vertexFlags[idx] & 0x400) != 0) {
                                    cx += 32;
                                } else if ((vertexFlags[idx] & 0x800) != 0) {
                                    cx -= 32;
                                }
                                linkDoor(edgeCount, cx, cy);
                                edgeCount++;
                            }
                        }
                    }
                }
            }
            markDoorTiles();
        } else if (stage == 2) {
            listBCount = 0;
            for (int part = 0; part < 4; part++) {
                InputStream is = openMapStream(15 + part);
                int stride;
                int total = (stride = part == 3 ? 2 : 1) * objectTotal;
                int idx = 0;
                for (int offset = 0; offset < total; offset += 256) {
                    int chunk = offset + 256 > total ? total - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j += stride, idx++) {
                        objectData[objectCellPrevOffset + idx] = -1;
                        objectData[objectCellNextOffset + idx] = -1;
                        objectData[objectSortNextOffset + idx] = -1;
                        objectData[objectLinkOffset + idx] = -1;
                        objectData[objectScaleOffset + idx] = 64;
                        objectData[objectZOffset + idx] = 32;
                        if (part == 0) {
                            objectData[objectXOffset + idx] = DataReader.readScaledByte();
                        } else if (part == 1) {
                            objectData[objectYOffset + idx] = DataReader.readScaledByte();
                        } else if (part == 2) {
                            objectFlags[idx] = DataReader.readUnsignedByte();
                        } else if (part == 3) {
                            objectFlags[idx] |= (DataReader.readShort() & 0xffff) << 16;
                        }
                    }
                }
            }
            for (int part = 0; part < 2; part++) {
                InputStream is = openMapStream(19 + part);
                int length = textureLength;
                int obj = textureStart;
                for (int offset = 0; offset < length; offset += 256) {
                    int chunk = offset + 256 > length ? length - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j++, obj++) {
                        if (part == 0) {
                            objectData[objectZOffset + obj] = DataReader.readByte();
                        } else if (part == 1) {
                            objectFlags[obj] = objectFlags[obj] | DataReader.readUnsignedByte() << 8;
                        }
                    }
                }
            }
            int obj;
            for (obj = 0; obj < objectTotal; obj++) {
                if ((objectFlags[obj] & 0x10000000) != 0) {
                    if ((objectFlags[obj] & 0x2000000) != 0) {
                        objectData[objectYOffset + obj]++;
                    } else if ((objectFlags[obj] & 0x1000000) != 0) {
                        objectData[objectYOffset + obj]--;
                    } else if ((objectFlags[obj] & 0x4000000) != 0) {
                        objectData[objectXOffset + obj]++;
                    } else if ((objectFlags[obj] & 0x8000000) != 0) {
                        objectData[objectXOffset + obj]--;
                    }
                }
                updateObjectCell(obj);
                int type;
                if ((type = objectFlags[obj] & 0xff) != 176 && type != 165 && type != 137 && type != 130 && type != 206) {
                    if (type == 161) {
                        objectData[objectLayerOffset + obj] = 9;
                    } else if (type == 150 || type == 200 || type == 175) {
                        objectFlags[obj] |= 0x40000;
                    }
                } else {
                    objectData[objectLayerOffset + obj] = 4;
                }
                if ((objectFlags[obj] & 0x400000) != 0) {
                    addIndexToListC(type);
                } else {
                    if (type == 116) {
                        addShapeSet(118);
                    } else if (type == 185) {
                        addShapeSet(184);
                        addShapeSet(187);
                        addShapeSet(186);
                        addShapeSet(189);
                    } else if (type == 145) {
                        addShapeSet(146);
                    } else if (type == 174) {
                        addShapeSet(173);
                    } else if (type == 173) {
                        addShapeSet(174);
                    } else if (type == 205) {
                        addShapeSet(204);
                    } else if (type == 204) {
                        addShapeSet(205);
                    } else if (type == 58) {
                        addShapeSet(125);
                    } else if (type == 56) {
                        addShapeSet(126);
                    } else if (type == 57) {
                        addShapeSet(255);
                        addShapeSet(127);
                    } else if (type >= 35 && type <= 37) {
                        addShapeSet(233);
                    } else if (type != 148 && type != 142 && type != 147) {
                        if (type == 59) {
                            addShapeSet(132);
                            addShapeSet(233);
                        } else if (type == 136) {
                            addShapeSet(193);
                        }
                    } else {
                        addShapeSet(141);
                    }
                    addShapeSet(type);
                }
            }
            addIndexToListB(23, 8);
            addShapeSet(255);
            addShapeSet(254);
            addShapeSet(234);
            addShapeSet(242);
            addShapeSet(235);
            addShapeSet(236);
            addShapeSet(114);
            addShapeSet(98);
            addShapeSet(99);
            addShapeSet(246);
            addShapeSet(192);
            addShapeSet(198);
            addShapeSet(105);
            addShapeSet(234);
            if (levelIndex == 2) {
                addShapeSet(237);
            }
            // reserve free slots for dynamically spawned objects
            for (int i = 0; i < 16; i++) {
                bucketHeads[i] = obj;
                objectData[objectCellPrevOffset + obj] = -1;
                objectFlags[obj] = 0;
                objectData[objectCellNextOffset + obj] = -1;
                objectData[objectSortNextOffset + obj] = -1;
                objectData[objectLinkOffset + obj] = -1;
                objectData[objectLayerOffset + obj] = 0;
                objectData[objectScaleOffset + obj] = 64;
                objectData[objectXOffset + obj] = objectData[objectYOffset + obj] = 0;
                objectData[objectZOffset + obj] = 32;
                obj++;
            }
            spriteBaseIndex = obj;
            for (int i = 0; i < 8; i++) {
                objectBucketHeads[i] = obj;
                objectData[objectCellPrevOffset + obj] = -1;
                objectFlags[obj] = 0;
                objectData[objectCellNextOffset + obj] = -1;
                objectData[objectSortNextOffset + obj] = -1;
                objectData[objectLinkOffset + obj] = -1;
                objectData[objectLayerOffset + obj] = 0;
                objectData[objectScaleOffset + obj] = 64;
                objectData[objectXOffset + obj] = objectData[objectYOffset + obj] = 0;
                objectData[objectZOffset + obj] = 32;
                obj++;
            }
            for (int i = 209; i <= 219; i++) {
                addShapeSet(i);
            }
            addShapeSet(191);
            addShapeSet(243);
        } else if (stage == 3) {
            App.elapsedMillis();
            if (lookupCount > 0) {
                int idx = 0;
                InputStream is = openMapStream(24);
                int total = lookupCount * 4;
                for (int offset = 0; offset < total; offset += 256) {
                    int chunk = offset + 256 > total ? total - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j += 4) {
                        int entry;
                        if (((entry = DataReader.readInt()) & 0x7f00000) != 0) {
                            tileMap[entry & 0x3ff] |= 8;
                        }
                        lookupTable[idx++] = entry;
                    }
                }
            }
            if (spriteCount > 0) {
                for (int part = 0; part < 3; part++) {
                    InputStream is = openMapStream(21 + part);
                    int stride;
                    int total = (stride = part == 0 ? 1 : 4) * spriteCount;
                    int idx = 0;
                    for (int offset = 0; offset < total; offset += 256) {
                        int chunk = offset + 256 > total ? total - offset : 256;
                        DataReader.readChunk(is, chunk);
                        for (int j = 0; j < chunk; j += stride, idx++) {
                            if (part == 0) {
                                spriteTable[idx * 3 + 0] = DataReader.readUnsignedByte();
                            } else {
                                spriteTable[idx * 3 + part] = DataReader.readInt();
                            }
                        }
                    }
                }
            }
        } else if (stage == 4) {
            if (!loadShapes()) {
                return -1;
            }
        } else if (stage == 5) {
            if (mapStream != null) {
                mapStream.close();
                mapStream = null;
            }
            System.gc();
            if (!loadTexelData()) {
                return -1;
            }
            if (mapStream != null) {
                mapStream.close();
                mapStream = null;
            }
            mapIndexTable = null;
            sortedIndexB = null;
            sortedIndexA = null;
            return 0;
        }
        loadStage = stage + 1;
        return 1;
    }

    // Transforms a world point into view space (depth, lateral).
    private static final void transformVertexAt(int target) {
        int[] verts = polyVerts;
        int x = verts[target + 0];
        int y = verts[target + 1];
        verts[target + 0] = x * matA + y * matB + matC;
        verts[target + 1] = x * matD + y * matE + matF;
    }

    // Projects a view space point to a fixed point screen column and inverse depth.
    private static final void projectVertexAt(int target) {
        int[] verts = polyVerts;
        long lateral = verts[target + 1];
        verts[target + 1] = (int) (screenWidth * 4294967296L / verts[target + 0]);
        verts[target + 0] = (int) (lateral * verts[target + 1] >> 17);
        verts[target + 0] = fixedOrigin + verts[target + 0];
        verts[target + 2] = verts[target + 2] * verts[target + 1];
    }

    // Draws a vertical run of 4-bit texels using the current tint mode.
    private static final void drawSpriteColumn(int tex, int step, int count, int column, int row) {
        int width = screenWidth;
        byte[] texels = texelData;
        int[] colors = tintColors;
        int[] pixels = frameBuffer;
        int pos = column + row * width;
        int mode;
        if ((mode = currentTintMode) == 0) {
            for (; count >= 8; count -= 8) {
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
            }
            while (--count >= 0) {
                pixels[pos] = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
            }
        } else if (mode == 4) {
            // additive blend with saturation
            int sum;
            int carry;
            for (; count >= 8; count -= 8) {
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
            }
            while (--count >= 0) {
                carry = (sum = (pixels[pos] & 0xfefefe) + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf]) & 0x1010100;
                pixels[pos] = sum & ~0x10101 | carry >> 1 | carry >> 2 | carry >> 3;
                tex += step;
                pos += width;
            }
        } else if (mode == 3) {
            for (; count >= 8; count -= 8) {
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
            }
            while (--count >= 0) {
                pixels[pos] = 0xff000000 | colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf] + ((pixels[pos] & 0xfcfcfc) >> 2);
                tex += step;
                pos += width;
            }
        } else if (mode == 1) {
            for (; count >= 8; count -= 8) {
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
            }
            while (--count >= 0) {
                pixels[pos] = 0xff000000 | ((pixels[pos] & 0xfefefe) >> 1) + ((pixels[pos] & 0xfcfcfc) >> 2)
                        + colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                tex += step;
                pos += width;
            }
        } else if (mode == 9) {
            // multiplicative blend
            while (--count >= 0) {
                int dst = pixels[pos];
                int src = colors[texels[tex >> 13] >> (tex >> 10 & 4) & 0xf];
                pixels[pos] = 0xff000000 | (dst >> 16 & 0xff) * (src >> 16 & 0xff) << 8 & 0xff0000
                        | (dst >> 8 & 0xff) * (src >> 8 & 0xff) & 0xff00 | (dst & 0xff) * (src & 0xff) >> 8 & 0xff;
                tex += step;
                pos += width;
            }
        } else if (mode == 8) {
            // darkened grayscale of the existing pixels
            while (--count >= 0) {
                int pixel;
                int blue = (pixel = pixels[pos]) & 0xff;
                int gray = ((pixel >> 16 & 0xff) * 3 + (pixel >> 8 & 0xff) * 6 + blue * 1) / 20;
                pixels[pos] = 0xff000000 | gray << 16 | gray << 8 | gray;
                pos += width;
            }
        }
    }

    // Copies a vertical run of unpacked wall texels into the frame buffer.
    private static final void blitRow(int pos, int tex, int step, int stride, int count) {
        if (skipRender) {
            return;
        }
        int[] pixels = frameBuffer;
        byte[] texels = texelData;
        int[] colors = tintColors;
        for (; count >= 8; count -= 8) {
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
        }
        while (--count >= 0) {
            pixels[pos] = colors[texels[tex >> 12]];
            tex += step;
            pos += stride;
        }
    }
}
