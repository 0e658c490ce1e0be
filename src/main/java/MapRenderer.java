/*
 * Loads a level's map from resource files into flat short and int arrays, then renders it each
 * frame into an int pixel buffer: walls first, then sprites. Node, wall and object records are
 * each stored plane by plane in one array, and the *Offset fields give where each plane starts.
 * Loading must run in order: initRenderer, allocateBuffers, loadLevel, then loadNextStage until it
 * returns 0, because each later stage reads counts, lists or shape headers that an earlier one
 * filled. render sets up the view transform and clears the per-column depth buffer and the
 * background. It then walks the BSP tree near to far, drawing walls column by column and
 * collecting each visited leaf's objects into a depth-sorted list, which is drawn afterwards and
 * tested against the wall depths.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Map scene / BSP renderer
public final class MapRenderer {

    /**
     * Pixel width of the frame buffer, copied from MainCanvas.screenSize by initRenderer. It is
     * also the row stride of frameBuffer and the length of zBuffer, ceilingRow and floorRow.
     */
    public static int screenWidth;

    /**
     * Frame buffer height. initRenderer makes it even so the two background halves drawn by
     * clearBackground cover every row.
     */
    public static int screenHeight;

    /**
     * Screen row of the horizon. Wall and sprite rows are placed above or below it by a height
     * times the inverse depth.
     */
    private static int halfScreenHeight;

    /**
     * Screen centre column in 16.16 fixed point, less half a pixel (32768). For a 240-pixel-wide
     * screen it is (120 << 16) - 32768 = 7831552; projectVertexAt adds it to every projected x.
     */
    private static int fixedOrigin;

    /**
     * Start of each plane inside nodeData; node n's value for a plane is nodeData[plane offset +
     * n]. The planes are min x, min y, max x and max y of the node's box in world units, the split
     * coordinate, flags, two children, the previous and next links of the visited-leaf ring, and
     * the head of the node's object list.
     */
    public static int nodeMinXOffset;

    public static int nodeMinYOffset;

    public static int nodeMaxXOffset;

    public static int nodeMaxYOffset;

    /**
     * Coordinate the node divides on. Flag 1 compares x against it, flag 2 compares y.
     */
    public static int nodeSplitOffset;

    /**
     * The low two bits are 0 for a leaf, 1 for an x split and 2 for a y split. The high byte holds
     * the first door linked into the cell, and 0xff means none.
     */
    public static int nodeFlagsOffset;

    /**
     * For a split node, the child at or above the split. For a leaf, the index of its first wall
     * in the vertex planes.
     */
    public static int nodeChildAOffset;

    /**
     * For a split node, the child below the split. For a leaf, how many consecutive walls it owns.
     */
    public static int nodeChildBOffset;

    /**
     * Ring links used only for the leaves visited in the current frame. renderScene resets the
     * ring so that it holds the sentinel alone.
     */
    public static int nodePrevOffset;

    public static int nodeNextOffset;

    /**
     * First object linked into the cell, chained through objectCellNextOffset; -1 when the cell is
     * empty.
     */
    public static int nodeObjListOffset;

    /**
     * nodeCount * 11 shorts, allocated by loadLevel and filled by stage 0 of loadNextStage.
     */
    private static short[] nodeData;

    public static int nodeCount;

    /**
     * Start of each wall plane in vertexData: x, y and a third value for each endpoint, then the
     * wallSlots index of the wall's texture. The third value is the horizontal texture coordinate
     * u at that end.
     */
    public static int vertexX0Offset;

    public static int vertexY0Offset;

    /**
     * Stage 1 fills these with 0 at one end and the wall's length at the other. Because
     * drawTextureSpans wraps u to 64 texels, a wall 128 units long shows its texture twice.
     */
    public static int vertexZ0Offset;

    public static int vertexX1Offset;

    public static int vertexY1Offset;

    public static int vertexZ1Offset;

    public static int vertexTexOffset;

    /**
     * vertexCount * 7 shorts, filled by stage 1 of loadNextStage.
     */
    public static short[] vertexData;

    /**
     * Per-wall bits read in stage 1. Bit 2 marks a door, 1 makes the wall double sided, 0x8000
     * reverses u, and 0x100 to 0x800 give the side a door faces. drawPolygon ORs in 0x200000 once
     * the wall has put pixels on screen, unless bit 16 is set.
     */
    public static int[] vertexFlags;

    public static int vertexCount;

    /**
     * Start of each object plane inside objectData. The planes are x, y, height, tint mode, depth
     * sort key, the cell the object is linked into, the next object in that cell, the next object
     * in the draw list, an index into GameWorld.spritePool or -1, and a scale where 64 means full
     * size.
     */
    public static int objectXOffset;

    public static int objectYOffset;

    public static int objectZOffset;

    /**
     * Passed to projectAndDraw as the object's tint mode. Stage 2 sets 4 or 9 for some types.
     */
    public static int objectLayerOffset;

    public static int objectSortOffset;

    /**
     * Holds the leaf the object is currently linked into, or -1 before its first moveObjectToCell.
     * It is not a previous link.
     */
    public static int objectCellPrevOffset;

    public static int objectCellNextOffset;

    public static int objectSortNextOffset;

    public static int objectLinkOffset;

    public static int objectScaleOffset;

    /**
     * objectCapacity * 10 shorts.
     */
    public static short[] objectData;

    /**
     * The low byte is the object type and bits 8 to 11 the animation frame. Bit 0x10000 hides the
     * object, 0x20000 mirrors it, 0x40000 flips it vertically, 0x400000 draws it with a wall
     * texture, and 0xf000000 gives a wall-aligned orientation instead of facing the viewer. The
     * top 16 bits come from map part 18.
     */
    public static int[] objectFlags;

    /**
     * Number of objects read from the map. Slots from here up to objectCapacity are the spare ones
     * reserved in stage 2.
     */
    public static int objectTotal;

    /**
     * objectTotal plus 16 spare slots for bucketHeads and 8 for objectBucketHeads.
     */
    public static int objectCapacity;

    /**
     * The heightObjectCount objects starting at this index get a height and a frame from map parts
     * 19 and 20. Earlier objects keep height 32 and frame 0.
     */
    private static int heightObjectStart;

    private static int heightObjectCount;

    /**
     * Kept sorted by the low 10 bits of each entry, which index tileMap; findLookupIndex searches
     * it.
     */
    public static int[] lookupTable;

    public static int lookupCount;

    /**
     * Three ints per entry: a byte from map part 21 and one int each from parts 22 and 23.
     */
    public static int[] spriteTable;

    public static int spriteCount;

    /**
     * Level strings read by readStringTable, each stored without its zero terminator.
     */
    private static byte[][] textStrings;

    public static int stringCount;

    /**
     * 32 by 32 tiles of 64 world units, stored row by row. The low two bits come from the map
     * header. The loading stages then OR in 1 for the tile in front of each door, 4 for tiles
     * holding a wall with texture slot 24, and 8 for tiles named by lookup entries with any of
     * bits 0x7f00000 set.
     */
    public static byte[] tileMap = new byte[1024];

    /**
     * Level name from the map header, up to 16 characters.
     */
    public static StringBuffer textBuffer = new StringBuffer(17);

    public static int levelIndex;

    public static int startTile;

    public static int startDirection;

    public static int levelVersion;

    /**
     * Read from the map header. render copies them into nearClip and farClip every frame, and
     * walls flagged 0x1000 or 0x2000 use them as their lower and upper edges.
     */
    public static short nearBound;

    public static short farBound;

    public static byte fogMode;

    /**
     * Indices of the 16 spare object slots reserved after the map's objects in stage 2; clearCache
     * sets them to -1.
     */
    public static int[] bucketHeads = new int[16];

    /**
     * Indices of 8 more spare slots, following those of bucketHeads.
     */
    public static int[] objectBucketHeads = new int[8];

    /**
     * Index of the first slot listed in objectBucketHeads.
     */
    public static int spriteBaseIndex;

    public static int pendingCount;

    /**
     * Bytes of shapeData filled by loadShapes, two per short.
     */
    public static int shapeDataSize;

    /**
     * Bytes of 565 colour data in palettes.bin: 16 colours of 2 bytes each, 32 per palette.
     */
    public static int paletteByteSize;

    /**
     * Fixed amounts are added to this as each section of mappings.bin is read.
     */
    private static int loadBytesProgress;

    /**
     * After loadTexelData, the number of bytes taken by shape texels. texelEndIndex marks where
     * wall texels end and shape texels begin.
     */
    public static int texelCount;

    public static int texelEndIndex;

    /**
     * Each of these rows is prebuilt in one colour. clearBackground copies ceilingRow into the top
     * half of the frame and floorRow into the bottom half.
     */
    public static int[] ceilingRow;

    public static int[] floorRow;

    public static boolean paletteLoaded;

    public static boolean paletteInverted;

    /**
     * Per-frame copies of nearBound and farBound. viewZ is kept at or above nearClip, walls stop
     * at nearClip by default, and far-clipped polygons stop at farClip.
     */
    public static short nearClip;

    public static short farClip;

    /**
     * render raises this to at least 40 while GameSession.phase is 8.
     */
    public static int minBrightness;

    /**
     * View transform in 16.16 fixed point, set by render. Depth is x*matA + y*matB + matC and the
     * lateral offset is x*matD + y*matE + matF, so the eye maps to (0, 0) and depth grows along
     * the view direction.
     */
    private static int matA;

    private static int matB;

    private static int matC;

    private static int matD;

    private static int matE;

    private static int matF;

    /**
     * 256 steps per turn, with values used as 16.16 fixed point. The cosine of angle a is read at
     * index a + 64.
     */
    public static int[] sinTable = new int[256];

    /**
     * When set, blitRow returns at once. setPalette also selects tint mode 255, which no branch of
     * drawSpriteColumn handles, so nothing reaches the frame buffer.
     */
    public static boolean skipRender;

    /**
     * When set, render skips clearBackground and leaves the frame buffer's old contents under the
     * scene.
     */
    public static boolean skipBsp;

    /**
     * When set, isNodeHidden reports every node as visible, so no subtree is culled.
     */
    public static boolean stopRender;

    public static boolean skipSpanSort;

    /**
     * When set, leaves do not draw their own walls; their door lists still draw.
     */
    public static boolean skipPolySort;

    /**
     * When set, the door lists of leaves are not drawn.
     */
    public static boolean skipOrder;

    /**
     * When set, the sorted object list is still built but not drawn.
     */
    public static boolean skipDraw;

    public static boolean skipBackground;

    /**
     * When set, drawOverlaySprite returns without drawing.
     */
    public static boolean blockDraw;

    /**
     * When clear, render moves the eye 16 units back along the view direction.
     */
    public static boolean noOffset;

    /**
     * Forces tint mode 0 in setPalette, so shapes are drawn opaque with their plain palette.
     */
    public static boolean noTint;

    /**
     * This counter and the next five are per-frame statistics reset at the start of renderScene.
     */
    public static int visibleWallTotal;

    public static int wallDrawCount;

    public static int nodeVisitCount;

    public static int leafVisitCount;

    public static int objectDrawCount;

    public static int shapeDrawCount;

    public static int cellCounter;

    public static int doorDrawCount;

    /**
     * Eye position and angle of the current frame after render's offsets. viewZ is clamped to at
     * least nearClip.
     */
    private static int viewX;

    private static int viewY;

    private static int viewZ;

    private static int viewAngleIndex;

    /**
     * Nearest wall depth drawn in each column this frame, with smaller values nearer;
     * Integer.MAX_VALUE means no wall has been drawn there yet. Walls write it, while sprites only
     * read it.
     */
    private static int[] zBuffer;

    /**
     * Head of the object draw list, linked through objectSortNextOffset in descending sort key; -1
     * when the list is empty.
     */
    private static short drawListHead;

    /**
     * Never assigned in this class, so it keeps the default 0, and node 0's prev and next slots
     * serve as the ring head.
     */
    private static short sentinelNode;

    /**
     * Distinct wallMappings indices the level needs, at most 64. They are gathered in stages 1 and
     * 2 and consumed by loadTexelData.
     */
    private static int[] wallList;

    private static int wallListCount;

    /**
     * Distinct shape indices the level needs, at most 256. They are gathered in stage 2 and
     * consumed by loadShapes and loadTexelData.
     */
    private static int[] shapeList;

    private static int shapeListCount;

    /**
     * Wall texels come first, one 4-bit colour index per byte and 4096 per 64 by 64 texture,
     * stored column after column. Shape texels follow, packed two per byte with the low nibble
     * first.
     */
    private static byte[] texelData;

    private static int wTexelBytes;

    private static int sTexelBytes;

    /**
     * Each shape starts with two shorts holding the low and high halves of its texel start. Before
     * loadTexelData these hold the stexels id; afterwards they hold a nibble index into texelData.
     * Next come the first and last column, one run-list offset per column, and the runs. A run is
     * length << 8 | start row, and a low byte of 127 ends a column.
     */
    private static short[] shapeData;

    /**
     * paletteCount blocks of 16 ARGB colours. Offsets into it are the palette index times 16.
     */
    private static int[] palette;

    private static int paletteCount;

    /**
     * One pair per wall texture: a wtexels id, which loadTexelData replaces with the texture's
     * start in texelData, then the texture's palette offset.
     */
    private static int[] wallMappings = new int[80];

    /**
     * Maps a wall type or texture slot to a wallMappings index; 32767 marks an empty slot.
     */
    private static short[] wallSlots = new short[200];

    /**
     * One pair per shape: a shapes file id, which loadShapes replaces with the shape's start in
     * shapeData, then the shape's palette offset.
     */
    private static int[] shapeOffsets = new int[1100];

    /**
     * Maps an object type or sprite slot to the first of its consecutive shape indices. A frame
     * number is added to that index.
     */
    private static short[] shapeSlots = new short[260];

    /**
     * The 16 colours of the active palette after setPalette's blend and tint adjustments. Every
     * drawing loop indexes it with a 4-bit texel.
     */
    private static int[] tintColors = new int[16];

    /**
     * Scratch space for one polygon edge, with two ends of three values at 0 to 2 and 3 to 5. They
     * hold world x, y and u at first. After transformVertexAt they hold view depth, lateral offset
     * and u. After projectVertexAt they hold screen x in 16.16, inverse depth, and u times inverse
     * depth.
     */
    public static final int[] polyVerts = new int[7];

    /**
     * Flags of the polygon being drawn. For walls this is a copy of vertexFlags; for objects
     * projectAndDraw builds it.
     */
    public static int polyFlags;

    /**
     * Tint mode that drawShapeSpans passes to setPalette.
     */
    private static int polyTint;

    /**
     * Blend bits. Bit 4 turns the palette gray and 8 brightens it. Bit 1 lets a shape run below
     * nearClip, and 16 makes projectAndDraw place a billboard 24 units nearer instead of 16.
     */
    private static int polyBlend;

    /**
     * Height of the polygon's base plus 32. Walls use 32 and objects their z.
     */
    private static int polyOffset;

    /**
     * 0 for full size, otherwise 2^32 / scale. A scale of 32768, one half, gives 131072.
     */
    private static int textureScale;

    /**
     * A wallMappings index when drawing walls, a shape index when drawing shapes.
     */
    private static int currentTexture;

    /**
     * Index of the wall being drawn, so drawPolygon can mark it as seen; projectAndDraw sets it to
     * -1.
     */
    private static int currentVertex;

    /**
     * App.elapsedMillis at the start of render. drawObject times its animation frames against it.
     */
    public static int frameStartTime;

    public static int frameTime;

    public static int spriteDrawTime;

    public static int backgroundTime;

    public static int wallDrawTime;

    public static int bspTime;

    /**
     * screenWidth * screenHeight pixels, stored row by row.
     */
    public static int[] frameBuffer;

    public static int doorCount;

    /**
     * Three planes of 120 entries: the door's wall index at 0, the previous door at 120 and the
     * next door at 240 in the same cell's list. The value 255 ends a list. Doors are capped at
     * 120, so the list heads kept in node flags stay below 128, and the sign-extending >> 8 in
     * traverseBspNode yields a valid index.
     */
    public static int[] doorList = new int[360];

    private static int levelStringCount;

    /**
     * The stage loadNextStage runs next.
     */
    public static int loadStage;

    /**
     * Free memory taken by allocating each table in loadLevel, measured with App.freeMemory before
     * and after.
     */
    public static int nodeMemory = 0;

    public static int objectMemory = 0;

    public static int vertexMemory = 0;

    /**
     * First of the level's 25 entries in MainCanvas.rowOffsets; openMapStream adds the part number
     * to it.
     */
    private static int mapBaseIndex;

    /**
     * Triples read from maps.idx: file number, offset of the part in that file, and its length.
     */
    private static int[] mapIndexTable;

    /**
     * Offset, mode and blend of the last setPalette call, packed into one int; -1 forces a
     * rebuild.
     */
    private static int lastPaletteKey;

    /**
     * File number and index-table entry of the part mapStream last reached, so a later part in the
     * same file can be reached by skipping forward.
     */
    private static int openMapId;

    private static int openMapIndex;

    private static InputStream mapStream;

    /**
     * Shared result of getText on failure; callers must not append to it.
     */
    public static final StringBuffer emptyText = new StringBuffer("");

    /**
     * Mode used by drawSpriteColumn: 0 opaque, 1 and 3 weighted blends, 4 additive, 8 gray and 9
     * multiply.
     */
    private static int currentTintMode;

    /**
     * Resets level state, loads the sine table and the palettes, and sizes the screen. Returns
     * false when either resource fails to load. The sine table comes as four 256-byte chunks of 64
     * ints each, 256 entries in all. It must run before allocateBuffers, which reads the screen
     * size set here.
     */
    public static final boolean initRenderer() {
        skipRender = false;
        stopRender = false;
        skipSpanSort = false;
        skipPolySort = false;
        skipDraw = false;
        noOffset = false;
        doorCount = 0;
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
        // Screen size comes from MainCanvas.screenSize entries 2 and 3. An odd height drops its
        // last row, so 321 becomes 320 and halfScreenHeight becomes 160.
        screenWidth = MainCanvas.screenSize[2];
        screenHeight = MainCanvas.screenSize[3];
        if ((screenHeight & 1) != 0) {
            screenHeight--;
        }
        halfScreenHeight = screenHeight / 2;
        fixedOrigin = (screenWidth / 2 << 16) - 32768;
        // The background rows are only sized here; loadLevel fills them with the level's colours.
        ceilingRow = new int[screenWidth];
        floorRow = new int[screenWidth];
        return true;
    }

    /**
     * Allocates the frame buffer and the depth buffer from the current screen size. Call it after
     * initRenderer and before render.
     */
    public static final void allocateBuffers() {
        frameBuffer = new int[screenWidth * screenHeight];
        zBuffer = new int[screenWidth];
    }

    /**
     * Drops both buffers and asks for a collection. render must not run again until
     * allocateBuffers has been called.
     */
    public static final void releaseBuffers() {
        frameBuffer = null;
        zBuffer = null;
        System.gc();
    }

    /**
     * Widens a 565 colour to opaque 8-bit channels by shifting red and blue left 3 and green left
     * 2, leaving the low bits zero. Pure green 0x07E0 has a green field of 63 and becomes
     * 0xFF00FC00.
     */
    private static final int rgb565ToArgb(short color) {
        return 0xff000000 | (color >> 11 & 0x3f) << 3 << 16 | (color >> 5 & 0x3f) << 2 << 8 | (color & 0x1f) << 3;
    }

    /**
     * Binary search of lookupTable on the low 10 bits of each entry, returning the entry's
     * position or -1. lo moves to mid rather than past it, so the loop stops once mid reaches 0 or
     * the last candidate below hi. With keys 3, 7, 9 and 12, a search for 5 probes 9, 7 and 3 and
     * returns -1. It needs at least one entry, sorted by key.
     */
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
        short left = shapeData[offset + 2];
        short right = shapeData[offset + 3];
        int size = 0;
        int dataOffset = offset + 4;
        for (int column = left; column <= right; column++) {
            // A column's run list begins at offset + its stored column offset + 2, and its run
            // lengths (high bytes) are summed up to the 127 terminator.
            for (int run = offset + shapeData[dataOffset + (column - left)] + 2; (shapeData[run] & 0xff) != 127; run++) {
                size += shapeData[run] >> 8;
            }

        }

        // The even count lets the byte count shapeSizes >> 1 in loadTexelData cover every texel.
        // For example, 5 texels become 6, which is three bytes.
        return size + 1 & ~1;
    }

    /**
     * Reads the wall and shape texels the level needs into one texelData array and rewrites
     * wallMappings and the shape headers to point into it. Both lists are first sorted so that
     * equal sources sit together, each is read once, and the streams are only skipped forward.
     * Wall texels are unpacked to one per byte; shape texels stay packed. It needs loadShapes to
     * have run, because it reads the stexels id from each shape header. Returns false if a shape's
     * texel range overflows an int.
     */
    private static final boolean loadTexelData() throws IOException {
        int texel = 0;
        int shapeSizes[] = new int[256];
        wTexelBytes = wallListCount * 4096;
        // Bubble sort of shapeList by each shape's offset in shapeData, which makes repeats of the
        // same block adjacent.
        for (int i = 0; i < shapeListCount - 1; i++) {
            for (int k = 0; k < (shapeListCount - 1) - i; k++) {
                if (shapeOffsets[shapeList[k + 1] * 2] < shapeOffsets[shapeList[k] * 2]) {
                    int tmp = shapeList[k];
                    shapeList[k] = shapeList[k + 1];
                    shapeList[k + 1] = tmp;
                }
            }

        }

        // The same ordering for walls, by wtexels id, so the dedup checks, which compare only with
        // the previous entry, see every repeat.
        for (int i = 0; i < wallListCount - 1; i++) {
            for (int k = 0; k < (wallListCount - 1) - i; k++) {
                if (wallMappings[wallList[k + 1] * 2] < wallMappings[wallList[k] * 2]) {
                    int tmp = wallList[k];
                    wallList[k] = wallList[k + 1];
                    wallList[k + 1] = tmp;
                }
            }

        }

        // Sizes count each distinct offset or id once. Shape nibbles are summed and later halved
        // into bytes, and each distinct wall texture takes 4096 bytes.
        sTexelBytes = 0;
        int cur = -1;
        for (int k = 0; k < shapeListCount; k++) {
            shapeSizes[k] = measureShape(shapeList[k]);
            if (cur != shapeOffsets[shapeList[k] * 2]) {
                sTexelBytes += shapeSizes[k];
                cur = shapeOffsets[shapeList[k] * 2];
            }
        }

        wTexelBytes = 0;
        cur = -1;
        for (int k = 0; k < wallListCount; k++) {
            if (cur != wallMappings[wallList[k] * 2]) {
                wTexelBytes += 4096;
                cur = wallMappings[wallList[k] * 2];
            }
        }

        sTexelBytes /= 2;
        texelData = new byte[wTexelBytes + sTexelBytes];
        // Each wtexels.idx triple holds a file number, a byte offset, and a third value not read
        // by this loop.
        int idxOffsets[] = DataReader.loadIntTable("/wtexels.idx");
        InputStream is = null;
        int curIndex = -1;
        int curOffset = -1;
        int curFile = -1;
        int curFileOffset = 0;
        // For walls, a repeat of the previous id reuses its texel start. Otherwise the right
        // wtexels file is opened if needed and skipped to the texture, one byte is passed over,
        // and 2048 packed bytes are expanded to 4096 texels.
        for (int i = 0; i < wallListCount; i++) {
            int index = wallList[i] * 2;
            int texture;
            if ((texture = wallMappings[index]) == curIndex) {
                wallMappings[index] = curOffset;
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
            // From here on the mapping's first value is a texel offset into texelData rather than
            // an id.
            wallMappings[index] = texel;
            curIndex = texture;
            curOffset = texel;
            // each packed byte holds two 4-bit texels
            for (int read = 0; read < 2048; read += 256) {
                int chunkSize = read + 256 > 2048 ? 2048 - read : 256;
                DataReader.readChunk(is, chunkSize);
                for (int j = 0; j < chunkSize; j++) {
                    int packed = DataReader.buffer[j] & 0xff;
                    texelData[texel++] = (byte) (packed & 0xf);
                    texelData[texel++] = (byte) (packed >> 4 & 0xf);
                }

            }

            curFileOffset += 2048;
            // The loading screen is redrawn after every second entry.
            if ((i & 1) != 0) {
                MainCanvas.drawLoading();
            }
        }

        texelEndIndex = texel;
        texelCount = texel;
        // For shapes, the stexels id is read from the two header shorts loadShapes wrote. Those
        // shorts are then overwritten with the texel start as a nibble index, texel * 2, which
        // drawShapeSpans and drawOverlaySprite read back.
        int idxSTOffsets[] = DataReader.loadIntTable("/stexels.idx");
        int lastIndex = -1;
        curFile = -1;
        curFileOffset = 0;
        for (int i = 0; i < shapeListCount; i++) {
            int shapeOffset;
            // A shape with the previous shape's offset is the same shapeData block, already
            // rewritten, so nothing is read for it.
            if ((shapeOffset = shapeOffsets[shapeList[i] * 2]) == lastIndex) {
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
            // sz now becomes the byte count: half the even nibble count from measureShape.
            sz = shapeSizes[i] >> 1;
            DataReader.readChunk(is, 1);
            curFileOffset++;
            int texelStart = texel * 2;
            shapeData[shapeOffset] = (short) (texelStart & 0xffff);
            shapeData[shapeOffset + 1] = (short) (texelStart >> 16 & 0xffff);
            // A sum that wraps past Integer.MAX_VALUE turns non-positive, which reports error 79
            // and stops loading.
            if (texelStart + sz > Integer.MAX_VALUE || texelStart + sz <= 0) {
                App.showErrorCode(79);
                is.close();
                return false;
            }
            for (int read = 0; read < sz; read += 256) {
                int chunkSize = read + 256 > sz ? sz - read : 256;
                DataReader.readChunk(is, chunkSize);
                for (int j = 0; j < chunkSize; j++) {
                    texelData[texel++] = DataReader.buffer[j];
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
        // texelCount ends up as the shape bytes alone: the total bytes minus the wall bytes it
        // held before the shape loop.
        texelCount = texel - texelCount;
        return true;
    }

    /**
     * Reads palettes.bin in two passes. The first only takes the palette count from the leading
     * short. The second skips those two bytes and converts 16 565 colours per palette to ARGB. Any
     * exception reports error 59 and returns false.
     */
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
                // Chunks of up to 256 bytes, 128 colours; the last chunk is cut to what remains.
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

    /**
     * Builds shapeData for every distinct shape in shapeList and replaces each shapeOffsets id
     * with that shape's offset in shapeData. A first pass reads only each shape's 8-byte header to
     * total the shorts needed, so shapeData is allocated once. A second pass reads the full
     * records and converts their column bitmasks into runs. Both passes walk the sorted list,
     * reopening a shapes file when the file number changes and skipping forward to each record.
     * Returns false with error 75 when a record would run past the total.
     */
    private static final boolean loadShapes() throws IOException {
        for (int i = 0; i < shapeListCount - 1; i++) {
            for (int k = 0; k < (shapeListCount - 1) - i; k++) {
                if (shapeOffsets[shapeList[k + 1] * 2] < shapeOffsets[shapeList[k] * 2]) {
                    int tmp = shapeList[k];
                    shapeList[k] = shapeList[k + 1];
                    shapeList[k + 1] = tmp;
                }
            }

        }

        int idxOffsets[] = DataReader.loadIntTable("/shapes.idx");
        InputStream is = null;
        int curFile = -1;
        int curFileOffset = 0;
        int total = 0;
        int lastOffset = -1;
        for (int i = 0; i < shapeListCount; i++) {
            int slot = shapeList[i];
            int shape = shapeOffsets[slot * 2];
            if (lastOffset != shape) {
                if (idxOffsets[shape * 3] != curFile) {
                    curFile = idxOffsets[shape * 3];
                    curFileOffset = 0;
                    if (is != null) {
                        is.close();
                    }
                    is = App.openResource((new StringBuffer()).append("shapes").append(curFile).append(".bin").toString());
                }
                if (curFileOffset != idxOffsets[shape * 3 + 1]) {
                    DataReader.readChunked(is, idxOffsets[shape * 3 + 1] - curFileOffset);
                    curFileOffset = idxOffsets[shape * 3 + 1];
                }
                DataReader.readChunk(is, 8);
                curFileOffset += 8;
                // Bytes 6 and 7 of the header give the shape's size in shorts, little-endian.
                total += DataReader.buffer[6] & 0xff | (DataReader.buffer[7] & 0xff) << 8;
                lastOffset = shape;
            }
        }

        shapeData = new short[total];
        // Records are read whole into this buffer, so none may be longer than 1024 bytes.
        byte record[] = new byte[1024];
        int pos = 0;
        int offset = 0;
        lastOffset = -1;
        curFile = -1;
        curFileOffset = 0;
        for (int i = 0; i < shapeListCount; i++) {
            int slot = shapeList[i];
            int shape = shapeOffsets[slot * 2];
            // A repeat of the previous shape id points at the block just built for it.
            if (lastOffset == shape) {
                shapeOffsets[slot * 2] = offset;
                continue;
            }
            lastOffset = shape;
            if (idxOffsets[shape * 3] != curFile) {
                curFile = idxOffsets[shape * 3];
                curFileOffset = 0;
                if (is != null) {
                    is.close();
                }
                is = App.openResource((new StringBuffer()).append("shapes").append(curFile).append(".bin").toString());
            }
            if (curFileOffset != idxOffsets[shape * 3 + 1]) {
                DataReader.readChunked(is, idxOffsets[shape * 3 + 1] - curFileOffset);
                curFileOffset = idxOffsets[shape * 3 + 1];
            }
            DataReader.readFully(is, record, 0, idxOffsets[shape * 3 + 2]);
            curFileOffset += idxOffsets[shape * 3 + 2];
            // Bytes 8 to 11 give the first and last column and the first and last row. The column
            // bitmasks follow from byte 12, one bit per row and columnBytes bytes per column, so a
            // shape 10 rows high uses 2 bytes per column.
            int width = (record[9] - record[8]) + 1;
            int height = (record[11] - record[10]) + 1;
            int columnBytes;
            if (height % 8 != 0) {
                columnBytes = height / 8 + 1;
            } else {
                columnBytes = height / 8;
            }
            offset = pos;
            if (offset + (record[6] & 0xff | (record[7] & 0xff) << 8) > total) {
                App.showErrorCode(75);
                is.close();
                return false;
            }
            // Bytes 0 to 3 are the stexels id, kept in the first two shorts until loadTexelData
            // swaps in the texel start.
            shapeData[pos++] = (short) ((record[0] & 0xff) | (record[1] << 8 & 0xff00));
            shapeData[pos++] = (short) ((record[2] & 0xff) | (record[3] << 8 & 0xff00));
            shapeData[pos++] = record[8];
            shapeData[pos++] = record[9];
            // Reserves one offset short per column ahead of the runs.
            pos += width;
            // convert each column bitmask into (start, length) runs terminated by 127
            for (int j = 0; j < width; j++) {
                // The offset is stored relative to offset + 2, which is why every reader adds
                // shapeOffset + 2.
                shapeData[offset + j + 4] = (short) (pos - offset - 2);
                int maskOffset = 12 + j * columnBytes;
                int row = 0;
                do {
                    if (row >= height) {
                        break;
                    }
                    for (; row < height && (record[maskOffset + row / 8] & 1 << (row & 7)) == 0; row++) {
                    }
                    if (row == height) {
                        break;
                    }
                    int runStart = row;
                    for (; row < height && (record[maskOffset + row / 8] & 1 << (row & 7)) != 0; row++) {
                    }
                    // Rows 2 to 4 set, in a shape whose first row is 5, give (3 << 8) | 7. Start
                    // rows must stay below 127, since a low byte of 127 ends the column.
                    shapeData[pos++] = (short) (((row - runStart) << 8) | ((runStart + record[10]) & 0xff));
                } while (true);
                shapeData[pos++] = 127;
            }

            shapeOffsets[slot * 2] = offset;
            if ((i & 1) != 0) {
                MainCanvas.drawLoading();
            }
        }

        if (is != null) {
            is.close();
        }
        // Shorts written, counted in bytes.
        shapeDataSize = pos * 2;
        return true;
    }

    /**
     * Reads mappings.bin into wallMappings, shapeOffsets, wallSlots and shapeSlots. A 16-byte
     * header gives four counts, and the sections follow back to back: 8-byte wall pairs, 8-byte
     * shape pairs, then 2-byte wall slots and 2-byte shape slots. Each count is checked against
     * its array before its section is read, failing with error 72, 70, 73 or 71. Any exception
     * reports error 58, and the finally block closes the stream on each return path.
     */
    private static final boolean loadMappings() {
        InputStream is = null;
        try {
            is = App.openResource("/mappings.bin");
            int sectionStart = 0;
            int shapeStart = 0;
            int wallSlotStart = 0;
            int shapeSlotStart = 0;
            int mappingCount = 0;
            int shapeCount = 0;
            int wallSlotCount = 0;
            int shapeSlotCount = 0;
            DataReader.readChunk(is, 16);
            mappingCount = DataReader.readInt();
            shapeCount = DataReader.readInt();
            wallSlotCount = DataReader.readInt();
            shapeSlotCount = DataReader.readInt();
            shapeStart = mappingCount * 8;
            wallSlotStart = shapeStart + shapeCount * 8;
            shapeSlotStart = wallSlotStart + wallSlotCount * 2;
            sectionStart = 0;
            loadBytesProgress = 0;
            if (mappingCount > 40) {
                App.showErrorCode(72);
                return false;
            }
            int idx = 0;
            for (int offset = 0; offset < shapeStart;) {
                int chunk = offset + 256 > shapeStart ? shapeStart - offset : 256;
                DataReader.readChunk(is, chunk);
                for (int j = 0; j < chunk;) {
                    wallMappings[idx * 2] = DataReader.readInt();
                    // The second value is a palette index, stored times 16 as an offset into
                    // palette.
                    wallMappings[idx * 2 + 1] = 16 * DataReader.readInt();
                    j += 8;
                    idx++;
                }

                offset += 256;
            }

            sectionStart = shapeStart;
            loadBytesProgress += 160;
            if (shapeCount > 550) {
                App.showErrorCode(70);
                return false;
            }
            idx = 0;
            // Each section is read in 256-byte chunks with the last one trimmed, so a chunk never
            // takes bytes belonging to the next section.
            for (int offset = 0; offset < wallSlotStart - sectionStart;) {
                int chunk = (offset + 256 > wallSlotStart - sectionStart ? (wallSlotStart - sectionStart) - offset : 256);
                DataReader.readChunk(is, chunk);
                for (int j = 0; j < chunk;) {
                    shapeOffsets[idx * 2] = DataReader.readInt();
                    shapeOffsets[idx * 2 + 1] = 16 * DataReader.readInt();
                    j += 8;
                    idx++;
                }

                offset += 256;
            }

            sectionStart = wallSlotStart;
            loadBytesProgress += 2200;
            if (wallSlotCount > 200) {
                App.showErrorCode(73);
                return false;
            }
            idx = 0;
            for (int j = 0; j < shapeSlotStart - sectionStart;) {
                int chunk = (j + 256 > shapeSlotStart - sectionStart ? (shapeSlotStart - sectionStart) - j : 256);
                DataReader.readChunk(is, chunk);
                for (int k = 0; k < chunk;) {
                    wallSlots[idx++] = DataReader.readShort();
                    k += 2;
                }

                j += 256;
            }

            sectionStart = shapeSlotStart;
            loadBytesProgress += 800;
            if (shapeSlotCount > 260) {
                App.showErrorCode(71);
                return false;
            }
            idx = 0;
            for (int j = 0; j < (sectionStart + shapeSlotCount * 2) - sectionStart;) {
                int chunk = (j + 256 > (sectionStart + shapeSlotCount * 2) - sectionStart ? ((sectionStart + shapeSlotCount * 2) - sectionStart) - j : 256);
                DataReader.readChunk(is, chunk);
                for (int k = 0; k < chunk;) {
                    shapeSlots[idx++] = DataReader.readShort();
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

    /**
     * Drops every level table, empties the object and sprite counts, and resets the spare-slot
     * heads to -1. Setting lastPaletteKey to -1 makes the next setPalette rebuild tintColors.
     * palette, zBuffer and the background rows are kept.
     */
    public static final void clearCache() {
        levelIndex = 0;
        texelData = null;
        shapeData = null;
        wallList = null;
        shapeList = null;
        textStrings = (byte[][]) null;
        lookupCount = 0;
        spriteCount = 0;
        lookupTable = null;
        spriteTable = null;
        objectTotal = 0;
        objectData = null;
        objectFlags = null;
        doorCount = 0;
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

    /**
     * Closes the cached map stream, ignoring close errors, and forgets which part it was on, so
     * the next openMapStream opens its file afresh.
     */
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
    private static InputStream openMapStream(int part) throws IOException {
        // rowOffsets turns the level's part number into an entry of mapIndexTable.
        int entry = MainCanvas.rowOffsets[mapBaseIndex + part];
        // If the same file is still open, this skips from the end of the last part reached (its
        // offset plus its length) to the new offset. With the last part at 100, length 50, and the
        // new part at 180, it skips 30 bytes. The previous part must have been read to its end.
        if (mapIndexTable[entry * 3] == openMapId) {
            DataReader.readChunked(mapStream, mapIndexTable[entry * 3 + 1] - mapIndexTable[openMapIndex * 3 + 1] - mapIndexTable[openMapIndex * 3 + 2]);
            openMapIndex = entry;
            return mapStream;
        }
        // Otherwise the file is opened and skipped to the part. The old stream is closed only once
        // the new one has opened.
        InputStream is = App.openResource((new StringBuffer()).append("/maps").append(mapIndexTable[entry * 3]).append(".bin").toString());
        DataReader.readChunked(is, mapIndexTable[entry * 3 + 1]);
        closeMapStream();
        mapStream = is;
        openMapId = mapIndexTable[entry * 3];
        openMapIndex = entry;
        return is;
    }

    /**
     * Re-reads the current level's strings. It does nothing when levelIndex is 0, which clearCache
     * sets, and reports error 67 if reading throws.
     */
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

    /**
     * Returns a new buffer holding the string decoded as ISO-8859-1. A missing table or a bad
     * index returns the shared emptyText instead.
     */
    public static final StringBuffer getText(int idx) {
        try {
            return new StringBuffer(new String(textStrings[idx], 0, textStrings[idx].length, "ISO-8859-1"));
        } catch (Exception e) {
            return emptyText;
        }
    }

    /**
     * The strings file opens with a 6-byte record per level: string count, an unused short, and
     * the offset of that level's strings. After reading record levelIndex - 1, the stream is
     * skipped to the offset, less the bytes already read. A count that differs from the map
     * header's only shows error 67; reading then continues for levelStringCount strings.
     * textStrings must already have levelStringCount slots, as loadLevel arranges.
     */
    private static final void readStringTable() throws Exception {
        InputStream is = App.openResource(StringResources.getMapStringsFileName());
        DataReader.readChunked(is, 6 * (levelIndex - 1));
        DataReader.readChunk(is, 6);
        int count = DataReader.readUnsignedShort();
        DataReader.readUnsignedShort();
        int start = DataReader.readUnsignedShort();
        if (levelStringCount != count) {
            App.showErrorCode(67);
        }
        DataReader.readChunked(is, start - 6 * (levelIndex - 1) - 6);
        for (int i = 0; i < count; i++) {
            textStrings[i] = null;
        }

        System.gc();
        ByteArrayBuilder sb = new ByteArrayBuilder(100);
        stringCount = 0;
        // strings are zero-terminated
        while (stringCount < levelStringCount) {
            // Reads one byte at a time; a zero closes the current string and empties the builder
            // for the next one.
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

    /**
     * Reads the level's mappings and its map header, sets the table sizes and allocates every
     * level table; loadNextStage fills them afterwards. The 56-byte header holds a format byte
     * that must be 11 (else error 68), a version, a 16-byte name, two background colours, start
     * tile and direction, vertical bounds, fog mode and the record counts. 256 bytes of packed
     * tiles follow it. Returns false when the mappings or the format check fail; I/O errors
     * propagate to the caller.
     */
    public static final boolean loadLevel(int level) throws Exception {
        levelIndex = level;
        if (!loadMappings()) {
            return false;
        }
        // Each level has 25 map parts. Levels above 4 start one block lower, so levels 4 and 5
        // both begin at entry 75.
        if (levelIndex > 4) {
            mapBaseIndex = 25 * ((levelIndex - 1) - 1);
        } else {
            mapBaseIndex = 25 * (levelIndex - 1);
        }
        mapIndexTable = DataReader.loadIntTable("/maps.idx");
        closeMapStream();
        InputStream is = openMapStream(0);
        DataReader.readChunk(is, 56);
        if (DataReader.readUnsignedByte() != 11) {
            App.showErrorCode(68);
            return false;
        }
        levelVersion = DataReader.readInt();
        textBuffer.setLength(0);
        // Name bytes up to the first zero; on a zero, the position skips the rest of the 16-byte
        // field.
        for (int i = 0; i < 16; i++) {
            byte b;
            if ((b = DataReader.readByte()) == 0) {
                DataReader.position += 16 - (i + 1);
                break;
            }
            textBuffer.append((char) b);
        }
        // The colours are read by absolute position, so the += 9 then passes those 6 bytes and 3
        // more.
        int colorOffset = DataReader.position;
        floorRow[0] = 0xff000000 | DataReader.unsignedByteAt(colorOffset + 0) << 16 | DataReader.unsignedByteAt(colorOffset + 1) << 8 | DataReader.unsignedByteAt(colorOffset + 2);
        ceilingRow[0] = 0xff000000 | DataReader.unsignedByteAt(colorOffset + 3) << 16 | DataReader.unsignedByteAt(colorOffset + 4) << 8 | DataReader.unsignedByteAt(colorOffset + 5);
        DataReader.position += 9;
        DataReader.readUnsignedShort();
        startTile = DataReader.readUnsignedShort();
        startDirection = DataReader.readUnsignedByte();
        DataReader.readUnsignedShort();
        nearBound = DataReader.readUnsignedByte();
        farBound = DataReader.readUnsignedByte();
        fogMode = DataReader.readByte();
        for (int j = 0; j < tileMap.length; j++) {
            tileMap[j] = 0;
        }

        nodeCount = DataReader.readShort();
        vertexCount = DataReader.readShort();
        heightObjectStart = DataReader.readShort();
        heightObjectCount = DataReader.readShort();
        // The height objects are the last heightObjectCount of the map objects.
        objectTotal = heightObjectStart + heightObjectCount;
        // Room for 24 spare slots, which stage 2 reserves right after the map objects.
        objectCapacity = objectTotal + 16 + 8;
        lookupCount = DataReader.readShort();
        spriteCount = DataReader.readShort();
        levelStringCount = DataReader.readShort();
        DataReader.readShort();
        int tile = 0;
        DataReader.readChunk(is, 256);
        // four 2-bit tile values per byte
        for (int j = 0; j < 256; j++) {
            short packed = DataReader.readUnsignedByte();
            tileMap[tile++] |= (byte) (packed & 3);
            tileMap[tile++] |= (byte) (packed >> 2 & 3);
            tileMap[tile++] |= (byte) (packed >> 4 & 3);
            tileMap[tile++] |= (byte) (packed >> 6 & 3);
        }

        is.close();
        closeMapStream();
        // Each background row is filled with one colour from end to end.
        for (int j = 1; j < floorRow.length; j++) {
            floorRow[j] = floorRow[0];
            ceilingRow[j] = ceilingRow[0];
        }

        System.gc();
        textStrings = new byte[levelStringCount][];
        readStringTable();
        nodeMemory = App.freeMemory();
        // Eleven planes of nodeCount shorts each. With 100 nodes, node 7's max x lies at 207.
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
        nodeMemory -= App.freeMemory();
        vertexMemory = App.freeMemory();
        // Seven planes of vertexCount shorts each, plus one int of flags per wall.
        vertexData = new short[vertexCount * 7];
        vertexFlags = new int[vertexCount];
        vertexX0Offset = vertexCount * 0;
        vertexY0Offset = vertexCount * 1;
        vertexZ0Offset = vertexCount * 2;
        vertexX1Offset = vertexCount * 3;
        vertexY1Offset = vertexCount * 4;
        vertexZ1Offset = vertexCount * 5;
        vertexTexOffset = vertexCount * 6;
        vertexMemory -= App.freeMemory();
        objectMemory = App.freeMemory();
        // Ten planes of objectCapacity shorts each, plus one int of flags per object.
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
        objectMemory -= App.freeMemory();
        lookupTable = new int[lookupCount];
        spriteTable = new int[spriteCount * 3];
        // Fresh lists for stages 1 and 2, sized to the caps in addWallEntry and addShapeEntry.
        wallList = new int[64];
        shapeList = new int[256];
        return true;
    }

    /**
     * Adds the wallMappings index wallSlots[slotIndex] + offset to wallList unless it is already
     * there. An empty slot (32767) shows error 63 and a full list of 64 shows error 65; both leave
     * the entry out.
     */
    private static final void addWallEntry(int slotIndex, int offset) {
        short first;
        if ((first = wallSlots[slotIndex]) == 32767) {
            App.showErrorCode(63);
            return;
        }
        int entry = first + offset;
        for (int i = 0; i < wallListCount; i++) {
            if (wallList[i] == entry) {
                return;
            }
        }

        if (wallListCount == 64) {
            App.showErrorCode(65);
            return;
        } else {
            wallList[wallListCount++] = entry;
            return;
        }
    }

    private static final void addWall(int slotIndex) {
        addWallEntry(slotIndex, 0);
    }

    /**
     * Adds the shape index shapeSlots[slotIndex] + offset to shapeList unless it is already there.
     * An empty slot shows error 63 and a full list of 256 shows error 65; both leave the entry
     * out.
     */
    private static final void addShapeEntry(int slotIndex, int offset) {
        short first;
        if ((first = shapeSlots[slotIndex]) == 32767) {
            App.showErrorCode(63);
            return;
        }
        int entry = first + offset;
        for (int i = 0; i < shapeListCount; i++) {
            if (shapeList[i] == entry) {
                return;
            }
        }

        if (shapeListCount == 256) {
            App.showErrorCode(65);
            return;
        } else {
            shapeList[shapeListCount++] = entry;
            return;
        }
    }

    /**
     * Adds every frame an object slot can show. Slots 17 to 64 get nine frames, plus frames 9 and
     * 10 for 38 to 40 and frame 9 for 57 and 59. Slots 211 and 212 get four, 216, 217 and 219 get
     * three, and the rest of 209 to 219, as well as slot 12, get two. Slots 125 to 127 get frame 0
     * plus slot 236's frame 0, and any other slot one frame. Slot 39, for example, adds frames 0
     * to 10.
     */
    private static final void addShapeSet(int slotIndex) {
        if (slotIndex >= 17 && slotIndex <= 64) {
            for (int i = 0; i < 9; i++) {
                addShapeEntry(slotIndex, i);
            }

            if (slotIndex >= 38 && slotIndex <= 40) {
                addShapeEntry(slotIndex, 9);
                addShapeEntry(slotIndex, 10);
                return;
            }
            if (slotIndex == 57) {
                addShapeEntry(slotIndex, 9);
                return;
            }
            if (slotIndex == 59) {
                addShapeEntry(slotIndex, 9);
                return;
            }
        } else if (slotIndex == 211 || slotIndex == 212) {
            for (int i = 0; i < 4; i++) {
                addShapeEntry(slotIndex, i);
            }

        } else if (slotIndex == 216) {
            for (int i = 0; i < 3; i++) {
                addShapeEntry(slotIndex, i);
            }

        } else if (slotIndex == 219 || slotIndex == 217) {
            for (int i = 0; i < 3; i++) {
                addShapeEntry(slotIndex, i);
            }

        } else if (slotIndex >= 209 && slotIndex < 220) {
            for (int i = 0; i < 2; i++) {
                addShapeEntry(slotIndex, i);
            }

        } else if (slotIndex == 12) {
            for (int i = 0; i < 2; i++) {
                addShapeEntry(slotIndex, i);
            }

        } else if (slotIndex >= 125 && slotIndex <= 127) {
            addShapeEntry(slotIndex, 0);
            addShapeEntry(236, 0);
        } else {
            addShapeEntry(slotIndex, 0);
            return;
        }
    }

    /**
     * Fills tintColors from the 16 colours at palette[offset] and sets currentTintMode, skipping
     * the work when offset, mode and polyBlend match the last call. Blend bit 4 makes the colours
     * gray and bit 8 adds 64 to each channel, capped at 255. The mode then prescales the colours
     * for drawSpriteColumn. Mode 1 takes a quarter and mode 3 three quarters. Mode 4 clears each
     * channel's lowest bit for additive drawing, and modes 5, 6 and 7 scale to three quarters, a
     * half and a quarter before drawing as mode 4. Other modes pass through unchanged.
     */
    private static final void setPalette(int offset, int mode) {
        if (skipRender) {
            currentTintMode = 255;
            return;
        }
        if (noTint) {
            mode = 0;
        }
        // With offset 32, mode 4 and blend 0 the key is 32 + 0x40000.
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
                // The average of the three channels is written to all three: 30, 60, 90 becomes
                // 60, 60, 60.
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
                // The masks clear the bits that the shift would move into the next channel, so a
                // channel of 200 becomes 50.
                tintColors[i] = (tintColors[i] & 0xfcfcfc) >> 2;
            }

        } else if (mode == 3) {
            for (int i = 0; i < 16; i++) {
                // Half plus a quarter: 200 becomes 100 + 50 = 150.
                tintColors[i] = ((tintColors[i] & 0xfefefe) >> 1) + ((tintColors[i] & 0xfcfcfc) >> 2);
            }

        } else if (mode == 4) {
            for (int i = 0; i < 16; i++) {
                // Additive drawing needs bit 0 of each channel clear, so that a channel's overflow
                // shows up alone in the next channel's bit 0.
                tintColors[i] = tintColors[i] & 0xfefefe;
            }

        } else if (mode == 5) {
            for (int i = 0; i < 16; i++) {
                // Both terms have their lowest bit clear, so the sum still meets the additive
                // rule: 200 becomes 100 + 50 = 150.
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
        int dx;
        if ((dx = verts[3] - verts[0]) <= 0) {
            return true;
        }
        boolean hidden = true;
        wallDrawCount++;
        // invDx is about 2^32 / dx, so both steps come out as the change per screen column. For a
        // span 10 columns wide (dx 655360), invDx is 6552, and a change of 1000 steps by 99 per
        // column.
        int invDx = 0x7fffffff / dx << 1;
        int invDepthStep = (int) ((long) (verts[4] - verts[1]) * invDx >> 16);
        int uOverZStep = (int) ((long) (verts[5] - verts[2]) * invDx >> 16);
        // Rounding up gives the first column at or past the span start; both ends are then clamped
        // to the screen.
        int column = verts[0] + 65535 >> 16;
        int endColumn = verts[3] + 65535 >> 16;
        if (column < 0) {
            column = 0;
        }
        if (endColumn > screenWidth) {
            endColumn = screenWidth;
        }
        // Moves u/z and 1/z from the exact span start to that first column.
        long adjustment = (column << 16) - verts[0];
        int uOverZ = verts[2] + (int) (adjustment * uOverZStep >> 16);
        int invDepth = verts[1] + (int) (adjustment * invDepthStep >> 16);
        int texBase = wallMappings[currentTexture * 2];
        setPalette(wallMappings[currentTexture * 2 + 1], 0);
        int zOffset = polyOffset - 32;
        for (; column < endColumn; column++) {
            // depth is about 2^32 / invDepth, on the same scale as zBuffer.
            int depth = 0x40000000 / invDepth << 2;
            // u/z times depth, shifted down 32, recovers u; it is then wrapped to 64 texels.
            int texU = (int) ((long) uOverZ * depth >> 32) & 0x3f;
            // Walls are drawn near to far, so a column already holding a nearer wall is skipped.
            // Flag 0x10000 draws without claiming the column.
            if (depth <= zBuffer[column]) {
                if ((polyFlags & 0x10000) == 0) {
                    zBuffer[column] = depth;
                }
                // Texel rows per screen row in 12-bit fixed point. A slice's screen height is
                // height * invDepth / 2^17, and depth >> 3 is 2^29 / invDepth, its inverse scaled
                // by 4096.
                int step = depth >> 3;
                // Texels are stored 64 per column, so column u starts at texBase + u * 64.
                int texColumn = texBase + (texU << 6);
                // By default the wall covers heights from 64 down to nearClip. Flag 0x1000 or
                // 0x2000 switches to farBound down to nearBound, and 0x2000 alone stops the wall
                // at 64.
                int top = 64;
                short bottom = nearClip;
                if ((polyFlags & 0x3000) != 0) {
                    top = farBound;
                    bottom = nearBound;
                    if ((polyFlags & 0x1000) == 0) {
                        bottom = 64;
                    }
                }
                int dstRowPtr = -1;
                // One pass per 64 units of height, so tall walls repeat the texture. The first
                // visible slice fixes the screen row, and later slices continue directly beneath
                // it.
                while (top > bottom) {
                    int textureHeight = 64;
                    // Flag 0x80000 trims a slice that rises above farClip and skips the texel rows
                    // above that line.
                    if ((polyFlags & 0x80000) != 0 && top + zOffset > farClip) {
                        textureHeight = 64 - (top + zOffset - farBound);
                        texColumn += (top + zOffset - farClip) * 64 >> 6;
                        top = farBound - zOffset;
                    }
                    // The last slice is cut off at bottom.
                    if (top + zOffset - textureHeight < bottom) {
                        textureHeight = top + zOffset - bottom;
                    }
                    if (textureHeight > 0) {
                        int drawHeight = textureHeight * invDepth >> 17;
                        if (dstRowPtr == -1) {
                            // Rounded projection of the slice's top edge. Heights above the eye
                            // land above the horizon.
                            dstRowPtr = halfScreenHeight - ((top - viewZ + zOffset) * invDepth + 32768 >> 17);
                        }
                        int srcRowPtr = texColumn << 12;
                        // At the top of the screen, the source is advanced by the rows cut off; at
                        // the bottom, the run is shortened.
                        if (dstRowPtr < 0) {
                            srcRowPtr -= step * dstRowPtr;
                            drawHeight += dstRowPtr;
                            dstRowPtr = 0;
                        }
                        if (dstRowPtr + drawHeight > screenHeight) {
                            drawHeight = screenHeight - dstRowPtr;
                        }
                        if (drawHeight > 0) {
                            hidden = false;
                            blitRow(column + dstRowPtr * screenWidth, srcRowPtr, step, screenWidth, drawHeight);
                        }
                        dstRowPtr += drawHeight;
                        top -= 64;
                    }
                }
            }
            invDepth += invDepthStep;
            uOverZ += uOverZStep;
        }

        return hidden;
    }

    // Draws a sprite shape made of per-column runs; returns true when nothing was drawn.
    private static final boolean drawShapeSpans() {
        int verts[] = polyVerts;
        int polyFlags = MapRenderer.polyFlags;
        int dx;
        if ((dx = verts[3] - verts[0]) <= 0) {
            return true;
        }
        boolean hidden = true;
        shapeDrawCount++;
        // Here the per-column steps come from a direct division by dx; the value is the same as
        // from the invDx path in drawTextureSpans.
        int invDepthStep = (int) (((long) (verts[4] - verts[1]) << 16) / dx);
        int uOverZStep = (int) (((long) (verts[5] - verts[2]) << 16) / dx);
        int column = verts[0] + 65535 >> 16;
        int endColumn = verts[3] + 65535 >> 16;
        if (column < 0) {
            column = 0;
        }
        if (endColumn > screenWidth) {
            endColumn = screenWidth;
        }
        long adjustment = (column << 16) - verts[0];
        int uOverZ = verts[2] + (int) (adjustment * uOverZStep >> 16);
        int invDepth = verts[1] + (int) (adjustment * invDepthStep >> 16);
        int shape = currentTexture;
        int shapeOffset = shapeOffsets[shape * 2];
        setPalette(shapeOffsets[shape * 2 + 1], polyTint);
        int dataOffset = shapeOffset + 4;
        // Nibble index in texelData of the first texel of column 0. colorOffset follows
        // currentColumn as the loop walks across the shape.
        int colorOffset = shapeData[shapeOffset] & 0xffff | shapeData[shapeOffset + 1] << 16;
        int currentColumn = 0;
        for (; column < endColumn; column++) {
            int depth = 0x40000000 / invDepth << 2;
            int scaledDepth;
            // With a scale, scaledDepth is textureScale * 2^16 / invDepth, so u maps to texture
            // columns at the shape's scaled size.
            if (textureScale != 0) {
                scaledDepth = (int) (((long) textureScale << 16) / invDepth);
            } else {
                scaledDepth = depth;
            }
            int texColumn = (int) ((long) uOverZ * scaledDepth >> 32);
            // Sprites test the wall depth but never write it, so objects drawn later cover earlier
            // ones.
            if (depth <= zBuffer[column]) {
                // advance the texel pointer to the requested shape column
                int dir;
                for (; currentColumn != texColumn; currentColumn += dir) {
                    dir = currentColumn < texColumn ? 1 : -1;
                    int runIdx;
                    // Moving right adds the texel count of the column being left; moving left
                    // subtracts that of the column stepped into. With columns of 3 and 5 texels,
                    // going from 0 to 2 adds 8, and going back to 1 subtracts 5.
                    if (currentColumn < texColumn) {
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
                int step = scaledDepth >> 3;
                int runIdx = shapeOffset + shapeData[dataOffset + texColumn] + 2;
                // baseRow shifts the shape by the eye's height over the object's base. bottomClip
                // and topClip are the screen rows of nearClip and farClip at this depth.
                int baseRow = (viewZ - (polyOffset - 32)) * invDepth >> 17;
                int bottomClip = halfScreenHeight + ((viewZ - nearClip) * invDepth >> 17);
                int topClip = halfScreenHeight + ((viewZ - farClip) * invDepth >> 17);
                short run;
                int start;
                while ((start = (run = shapeData[runIdx]) & 0xff) != 127) {
                    int length = run >> 8;
                    runIdx++;
                    int top;
                    // A vertically flipped shape (0x1000000) measures rows from its base upward,
                    // and its source starts at the run's last texel and steps backward.
                    if ((polyFlags & 0x1000000) != 0) {
                        top = start + length;
                    } else {
                        top = 64 - start;
                    }
                    int drawHeight;
                    int dstRowPtr;
                    if (textureScale != 0) {
                        drawHeight = invDepth * length / textureScale >> 1;
                        dstRowPtr = halfScreenHeight - (invDepth * top / textureScale >> 1) + baseRow;
                    } else {
                        drawHeight = invDepth * length >> 17;
                        dstRowPtr = halfScreenHeight - (invDepth * top >> 17) + baseRow;
                    }
                    // Flag 0x80000 cuts the run at farClip and advances the source by the number
                    // of rows cut.
                    if ((polyFlags & 0x80000) != 0 && dstRowPtr < topClip) {
                        int cut = topClip - dstRowPtr;
                        drawHeight -= cut;
                        srcColor += cut;
                        dstRowPtr = topClip;
                    }
                    // Unless blend bit 1 is set, the run stops at nearClip.
                    if ((polyBlend & 1) == 0 && dstRowPtr + drawHeight > bottomClip) {
                        drawHeight = bottomClip - dstRowPtr;
                    }
                    int src = srcColor << 12;
                    if ((polyFlags & 0x1000000) != 0) {
                        src += step * (drawHeight - 1);
                    }
                    if (dstRowPtr < 0) {
                        src -= step * dstRowPtr;
                        drawHeight += dstRowPtr;
                        dstRowPtr = 0;
                    }
                    if (dstRowPtr + drawHeight > screenHeight) {
                        drawHeight = screenHeight - dstRowPtr;
                    }
                    if (drawHeight > 0) {
                        hidden = false;
                        drawSpriteColumn(src, (polyFlags & 0x1000000) != 0 ? -step : step, drawHeight, column, dstRowPtr);
                    }
                    // The next run's texels follow this run's in texelData.
                    srcColor += length;
                }
                invDepth += invDepthStep;
                uOverZ += uOverZStep;
            } else {
                invDepth += invDepthStep;
                uOverZ += uOverZStep;
            }
        }

        return hidden;
    }

    // Moves one end of the edge onto the clip plane given the signed distances of both ends.
    private static final void interpolateVertex(int target, int startDist, int endDist) {
        int[] verts = polyVerts;
        // ratio is where the distance crosses zero, measured from end 0 toward end 3 in 16.16.
        // Callers negate both distances as needed, so each call computes s / (s - e). With
        // distances -2 and 6 the ratio is 16384, a quarter of the way; x, y and u are moved alike.
        long ratio = ((long) -startDist << 16) / (endDist - startDist);
        long invRatio = 65536L - ratio;
        verts[target + 0] = (int) (verts[0] * invRatio + verts[3] * ratio + 32768L >> 16);
        verts[target + 1] = (int) (verts[1] * invRatio + verts[4] * ratio + 32768L >> 16);
        verts[target + 2] = (int) (verts[2] * invRatio + verts[5] * ratio + 32768L >> 16);
    }

    /**
     * Clips the view-space edge in polyVerts against three planes: depth + lateral >= 0, depth -
     * lateral >= 0, and depth >= 4 units (262144 in 16.16). The end lying outside a plane is moved
     * onto it, and false is returned when both ends lie outside any one plane. The two side planes
     * give a 90-degree view, matching projectVertexAt, which places lateral = depth at the screen
     * edge.
     */
    private static final boolean clipPolygon() {
        int verts[] = polyVerts;
        int i = 0;
        int startDist = verts[i + 0] + verts[i + 1];
        int endDist = verts[i + 3] + verts[i + 4];
        if (startDist < 0) {
            if (endDist < 0) {
                return false;
            }
            interpolateVertex(0, startDist, endDist);
        } else if (endDist < 0) {
            interpolateVertex(3, -startDist, -endDist);
        }
        startDist = verts[i + 0] - verts[i + 1];
        if ((endDist = verts[i + 3] - verts[i + 4]) < 0) {
            if (startDist < 0) {
                return false;
            }
            interpolateVertex(3, startDist, endDist);
        } else if (startDist < 0) {
            interpolateVertex(0, -startDist, -endDist);
        }
        startDist = verts[i + 0] - 262144;
        if ((endDist = verts[i + 3] - 262144) < 0) {
            if (startDist < 0) {
                return false;
            }
            interpolateVertex(3, startDist, endDist);
        } else if (startDist < 0) {
            interpolateVertex(0, -startDist, -endDist);
        }
        return true;
    }

    /**
     * Clips, projects and draws the view-space edge in polyVerts, unless flag 0x100000 hides it.
     * Flag 0x800000 selects the shape path, otherwise the wall path is used. Returns true when
     * nothing was drawn. A wall that drew pixels gets 0x200000 in vertexFlags unless its bit 16 is
     * set.
     */
    private static final boolean drawPolygon() {
        boolean hidden = true;
        if ((polyFlags & 0x100000) == 0 && clipPolygon()) {
            projectVertexAt(0);
            projectVertexAt(3);
            if ((polyFlags & 0x800000) != 0) {
                hidden = drawShapeSpans();
            } else {
                hidden = drawTextureSpans();
                if (currentVertex >= 0 && !hidden && (polyFlags & 16) == 0) {
                    vertexFlags[currentVertex] |= 0x200000;
                }
            }
        }

        return hidden;
    }

    /**
     * Takes a world-space edge, drops it when the eye is behind it, then transforms both ends and
     * draws it. The test is the cross product of the vector from the eye to end 0 with the edge,
     * and zero or negative counts as behind. A double-sided edge (flag 1) has its ends swapped, u
     * included, so it faces the eye instead of being dropped.
     */
    private static final boolean drawPolygonCulled() {
        int verts[] = polyVerts;
        int dx = verts[0] - viewX;
        int dy = verts[1] - viewY;
        int edgeDx = verts[3] - verts[0];
        // back-facing edges are skipped unless double sided
        if (dx * (verts[4] - verts[1]) + dy * -edgeDx <= 0) {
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

    /**
     * Builds and draws an edge for one object shape, or a wall-textured object, at (localX,
     * localY) with base height z; returns true when nothing was drawn. Objects with no orientation
     * in bits 0xf000000 are billboards: the centre is taken into view space, moved 16 units nearer
     * (24 with blend 16), and culled when closer than 4 units. Oriented objects lie along the x or
     * y axis at the point and go through the back-face test. scale is 16.16, with 65536 as full
     * size.
     */
    private static final boolean projectAndDraw(int localX, int localY, int z, int shapeBase, int frame, int flags, int tint, int scale, int blend) {
        int verts[] = polyVerts;
        int shape = shapeBase + frame;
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
        // A scale of 32768 gives textureScale 131072; full size gives 0, which the span code reads
        // as unscaled.
        if (scale != 65536) {
            textureScale = (int) (0x100000000L / scale);
        } else {
            textureScale = 0;
        }
        polyFlags = 0;
        int left;
        int right;
        // Wall-textured objects span 64 units and leave the depth buffer untouched (0x10000).
        // Shapes span their own columns, centred on 32; when scaled, both the column range and the
        // 32-unit centre (scale >> 11) scale with it.
        if ((flags & 0x400000) != 0) {
            left = -32;
            right = 32;
            polyFlags |= 0x10000;
        } else {
            int offset = shapeOffsets[shape * 2];
            if (textureScale != 0) {
                int half = scale >> 11;
                left = (shapeData[offset + 2] * scale >> 16) - half;
                right = (shapeData[offset + 3] * scale >> 16) - half;
            } else {
                left = shapeData[offset + 2] - 32;
                right = shapeData[offset + 3] - 32;
            }
            polyFlags = 0x800000;
        }
        // Mirroring negates and swaps the column range about the centre.
        if ((flags & 0x20000) != 0) {
            int tmp = left;
            left = -right;
            right = -tmp;
        }
        currentTexture = (short) shape;
        polyTint = tint;
        polyBlend = blend;
        currentVertex = -1;
        polyOffset = z;
        // u runs from 0 at end 0 to the shape's width at end 3.
        verts[2] = 0;
        verts[5] = right - left;
        // Object flags map to polygon flags: 0x20000000 to 0x2000, 0x100000 to double sided,
        // 0x40000 to vertical flip, and 0x40000000 to far clipping.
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
        boolean hidden;
        if ((flags & 0xf000000) == 0) {
            // billboard facing the viewer
            verts[3] = verts[0];
            if ((flags & 0x20000) != 0) {
                int tmp = verts[2];
                verts[2] = verts[5];
                verts[5] = tmp;
            }
            // Both ends keep the centre's depth, and the lateral offsets are whole units shifted
            // into 16.16.
            verts[4] = verts[1] + (right << 16);
            verts[1] += (left << 16);
            hidden = drawPolygon();
        } else {
            // Oriented objects are far-clipped. 0x1000000 and 0x2000000 run along x in opposite
            // directions, 0x8000000 and 0x4000000 along y, and the mirror bit reverses each.
            polyFlags |= 0x80000;
            if ((flags & 0x1000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[0] = localX - left;
                    verts[3] = localX - right;
                } else {
                    verts[0] = localX + left;
                    verts[3] = localX + right;
                }
                verts[4] = verts[1] = localY;
            } else if ((flags & 0x2000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[0] = localX + left;
                    verts[3] = localX + right;
                } else {
                    verts[0] = localX - left;
                    verts[3] = localX - right;
                }
                verts[4] = verts[1] = localY;
            } else if ((flags & 0x8000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[1] = localY - left;
                    verts[4] = localY - right;
                } else {
                    verts[1] = localY + left;
                    verts[4] = localY + right;
                }
                verts[3] = verts[0] = localX;
            } else if ((flags & 0x4000000) != 0) {
                if ((flags & 0x20000) != 0) {
                    verts[1] = localY + left;
                    verts[4] = localY + right;
                } else {
                    verts[1] = localY - left;
                    verts[4] = localY - right;
                }
                verts[3] = verts[0] = localX;
            }
            hidden = drawPolygonCulled();
        }
        return hidden;
    }

    // Returns true when the node's bounding box is completely hidden behind already drawn columns.
    private static final boolean isNodeHidden(int nodeIndex) {
        short nodeTable[] = nodeData;
        int verts[] = polyVerts;
        if (stopRender) {
            return false;
        }
        // An eye inside the box widened by 5 units on each side counts as visible.
        if (viewX >= nodeTable[nodeMinXOffset + nodeIndex] - 5 && viewX <= nodeTable[nodeMaxXOffset + nodeIndex] + 5 && viewY >= nodeTable[nodeMinYOffset + nodeIndex] - 5 && viewY <= nodeTable[nodeMaxYOffset + nodeIndex] + 5) {
            return false;
        }
        // Otherwise the box's outline as seen from the eye stands for it. From a corner region it
        // is the edge between the two corners beside the nearest one; from a side region it is the
        // near face.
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
        // An outline entirely outside the view is hidden.
        if (!clipPolygon()) {
            return true;
        }
        projectVertexAt(0);
        projectVertexAt(3);
        int start = verts[0] + 65535 >> 16;
        int finish = verts[3] + 65535 >> 16;
        // A column still at Integer.MAX_VALUE has no wall yet, so the node may show there. An
        // empty range counts as hidden.
        for (int column = start; column < finish; column++) {
            if (zBuffer[column] == Integer.MAX_VALUE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Recursive near-to-far walk of the tree. Culled nodes return at once, and split nodes visit
     * the child on the eye's side first. Each leaf draws its doors, then its own walls, then adds
     * its objects to the draw list, marking each with 0x200000. The near-first order lets the
     * depth buffer reject walls and whole nodes behind those already drawn.
     */
    private static final void traverseBspNode(short node) {
        if (isNodeHidden(node)) {
            return;
        }
        nodeVisitCount++;
        if ((nodeData[nodeFlagsOffset + node] & 3) == 0) {
            leafVisitCount++;
            // link the leaf into the ring of visited leaves after the sentinel
            short prev = nodeData[nodePrevOffset + node] = sentinelNode;
            short next = nodeData[nodeNextOffset + node] = nodeData[nodeNextOffset + sentinelNode];
            nodeData[nodeNextOffset + prev] = node;
            nodeData[nodePrevOffset + next] = node;
            if (!skipOrder && (nodeData[nodeFlagsOffset + node] & 0xff00) != 65280) {
                // Doors are walls with flag 2. They are skipped in the leaf's own wall range and
                // drawn here from the door list of the cell they were linked into. wallDrawCount
                // is restored afterwards, and doorDrawCount keeps how many door walls drew.
                int door = nodeData[nodeFlagsOffset + node] >> 8;
                doorDrawCount = wallDrawCount;
                int startTime = App.elapsedMillis();
                for (; door != 255; door = doorList[240 + door]) {
                    int vertex = doorList[0 + door];
                    polyVerts[0] = vertexData[vertexX0Offset + vertex];
                    polyVerts[1] = vertexData[vertexY0Offset + vertex];
                    polyVerts[2] = vertexData[vertexZ0Offset + vertex];
                    polyVerts[3] = vertexData[vertexX1Offset + vertex];
                    polyVerts[4] = vertexData[vertexY1Offset + vertex];
                    polyVerts[5] = vertexData[vertexZ1Offset + vertex];
                    polyFlags = vertexFlags[vertex];
                    currentTexture = wallSlots[vertexData[vertexTexOffset + vertex]];
                    polyTint = 0;
                    polyBlend = 0;
                    polyOffset = 32;
                    drawPolygonCulled();
                }
                wallDrawTime += App.elapsedMillis() - startTime;
                doorDrawCount = wallDrawCount - doorDrawCount;
                wallDrawCount -= doorDrawCount;
            }
            if (!skipPolySort) {
                // A leaf's walls are the childB count of consecutive entries starting at childA.
                short count = nodeData[nodeChildBOffset + node];
                visibleWallTotal += count;
                int startTime = App.elapsedMillis();
                for (int i = 0; i < count; i++) {
                    currentVertex = nodeData[nodeChildAOffset + node] + i;
                    int wall = currentVertex;
                    if ((vertexFlags[wall] & 2) == 0) {
                        polyVerts[0] = vertexData[vertexX0Offset + wall];
                        polyVerts[1] = vertexData[vertexY0Offset + wall];
                        polyVerts[2] = vertexData[vertexZ0Offset + wall];
                        polyVerts[3] = vertexData[vertexX1Offset + wall];
                        polyVerts[4] = vertexData[vertexY1Offset + wall];
                        polyVerts[5] = vertexData[vertexZ1Offset + wall];
                        polyFlags = vertexFlags[wall];
                        currentTexture = wallSlots[vertexData[vertexTexOffset + wall]];
                        polyTint = 0;
                        polyOffset = 32;
                        polyBlend = 0;
                        drawPolygonCulled();
                    }
                }

                wallDrawTime += App.elapsedMillis() - startTime;
            }
            // insert the leaf's objects into the depth sorted draw list
            for (short object = nodeData[nodeObjListOffset + node]; object != -1; object = objectData[objectCellNextOffset + object]) {
                int type = objectFlags[object] & 0xff;
                int sortKey;
                // sortKey is the object's view depth in world units, and flag 0x10000000 forces
                // 32767, the front of the list. The small adjustments settle the order between
                // objects at nearly the same depth: a larger key is drawn earlier and ends up
                // underneath.
                if ((objectFlags[object] & 0x10000000) != 0) {
                    sortKey = 32767;
                } else {
                    sortKey = objectData[objectXOffset + object] * matA + objectData[objectYOffset + object] * matB + matC >> 16;
                    Unit unit = null;
                    if (objectData[objectLinkOffset + object] != -1) {
                        unit = GameWorld.spritePool[objectData[objectLinkOffset + object]];
                    }
                    if (unit != null && ((unit.flags & 0x1010000) != 0 || type == 141)) {
                        sortKey++;
                    } else if ((objectFlags[object] & 0x400000) == 0 && type != 138) {
                        if (type != 132 && type != 153 && type != 184) {
                            if (unit != null && unit.unitType.category == 2) {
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
                objectData[objectSortOffset + object] = (short) sortKey;
                objectFlags[object] |= 0x200000;
                // Descending insert. A key at least the head's becomes the new head; otherwise it
                // goes before the first entry whose key is not above it. Keys 50, 30, 10 plus a
                // new 30 give 50, new 30, old 30, 10.
                if (drawListHead == -1) {
                    objectData[objectSortNextOffset + object] = -1;
                    drawListHead = object;
                } else if (sortKey >= objectData[objectSortOffset + drawListHead]) {
                    objectData[objectSortNextOffset + object] = drawListHead;
                    drawListHead = object;
                } else {
                    short cursor;
                    for (cursor = drawListHead; objectData[objectSortNextOffset + cursor] != -1 && sortKey < objectData[objectSortOffset + objectData[objectSortNextOffset + cursor]]; cursor = objectData[objectSortNextOffset + cursor]) {
                    }
                    objectData[objectSortNextOffset + object] = objectData[objectSortNextOffset + cursor];
                    objectData[objectSortNextOffset + cursor] = object;
                }
            }
            return;
        }
        short split = nodeData[nodeSplitOffset + node];
        // With the eye above the split in the split's coordinate, child A is visited first; at or
        // below it, child B is visited first.
        if ((nodeData[nodeFlagsOffset + node] & 2) != 0 && viewY > split || (nodeData[nodeFlagsOffset + node] & 1) != 0 && viewX > split) {
            traverseBspNode(nodeData[nodeChildAOffset + node]);
            traverseBspNode(nodeData[nodeChildBOffset + node]);
            return;
        }
        traverseBspNode(nodeData[nodeChildBOffset + node]);
        traverseBspNode(nodeData[nodeChildAOffset + node]);
    }

    /**
     * Draws one object from the sorted list through projectAndDraw. For a linked unit it first
     * settles the animation frame and tint, then picks special cases by type, unit kind and
     * category: composite objects made of several shapes, items on a pedestal, and extra shapes
     * under or over the main one. Sprites do not write the depth buffer, so a shape drawn later
     * here covers one drawn earlier. Objects flagged 0x10000 are skipped.
     */
    private static final void drawObject(int index) {
        int flags;
        int type = (flags = objectFlags[index]) & 0xff;
        int x = objectData[objectXOffset + index];
        int y = objectData[objectYOffset + index];
        int z = objectData[objectZOffset + index];
        int frame = (flags & 0xf00) >> 8;
        short tint = objectData[objectLayerOffset + index];
        // The scale is stored with 64 as full size; << 10 turns 64 into 65536.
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
                if ((unit.flags & 0x1050000) == 0 && (state.stateFlags & 8) == 0 && !GameSession.locked && !GameWorld.worldReady) {
                    GameWorld.activateUnit(unit, true, true);
                }
                // A unit with held turns draws gray (blend 4) with tint 0, and the frame logic
                // below is skipped.
                if (state.heldTurns != 0) {
                    blend = 4;
                    tint = 0;
                }
                if ((blend & 4) == 0 && (flags & 0x80000) == 0) {
                    if (unitType.kind == 7 && state.action == 6) {
                        frame = 2;
                    } else if (frame != 2 && frame != 4 || frameStartTime <= state.animTime) {
                        // For kind 15, frame 3 with a timer shows 2 before the time and 0 after
                        // it. Frame 5 starts a timer when first drawn, shows 5 for 400 ms and 4
                        // until 600 ms, then 0.
                        if (unitType.kind == 15) {
                            if (frame == 3 && state.animTime != 0) {
                                if (frameStartTime > state.animTime) {
                                    frame = 0;
                                } else {
                                    frame = 2;
                                }
                            } else if (frame == 5) {
                                if (state.animTime == 0) {
                                    state.animTime = frameStartTime;
                                }
                                if (frameStartTime < state.animTime + 400) {
                                    frame = 5;
                                } else if (frameStartTime < state.animTime + 600) {
                                    frame = 4;
                                } else {
                                    frame = 0;
                                }
                            }
                        }
                    } else {
                        state.animTime = 0;
                        if (frame == 4) {
                            frame = 5;
                        } else {
                            frame = 3;
                        }
                    }
                    // The settled frame is written back into bits 8 to 11 of the object's flags.
                    objectFlags[index] = flags & ~0xf00 | frame << 8;
                    // Kind 10 draws frames 2 to 6 with tint 3, frame 8 with tint 0, and other
                    // frames with the tint they had.
                    if (unitType.kind == 10) {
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
                    // Jitter of 0 to 7 units on each axis.
                    x += 7 - (App.nextInt() & 7);
                    y += 7 - (App.nextInt() & 7);
                }
                // 49152 is three quarters of full size, drawn flipped vertically.
                if (frame == 8 && (unitType.kind == 11 || unitType.kind == 5)) {
                    flags |= 0x40000;
                    scale = 49152;
                }
            }
            // With a non-zero nearClip, some units that are not wall-aligned are raised: type 117
            // by nearClip - 5, units without flag 0x1000000 that are not kind 3 by half of
            // nearClip, and the rest by a quarter. Categories with their bit set in 0xf188 (3, 7,
            // 8 and 12 to 15) are left where they are.
            if (nearClip != 0 && 0 == (1 << unitType.category & 0xf188) && 0 == (flags & 0xf000000)
                    && (state == null || 0 != (unit.flags & 0x1000000) || unitType.kind == 2 || unitType.kind == 3)
                    && (unitType.category != 6 || unitType.kind != 4)) {
                if (type == 117) {
                    z += nearClip - 5;
                } else if (0 == (unit.flags & 0x1000000) && unit.unitType.kind != 3) {
                    z += nearClip >> 1;
                } else {
                    z += nearClip >> 2;
                }
            }
        }
        if ((flags & 0x400000) != 0) {
            // Wall-textured objects take a wallMappings index from wallSlots instead of a shape.
            projectAndDraw(x, y, z, wallSlots[type], frame, flags, tint, scale, blend);
            return;
        }
        if (type == 116) {
            // 81920 is 1.25 times full size.
            projectAndDraw(x, y, z, shapeSlots[118], frame, flags, tint, 81920, blend);
            return;
        }
        if (type == 185) {
            // multi-part object assembled around its origin
            int sin = sinTable[viewAngleIndex & 0xff];
            int cos = sinTable[viewAngleIndex + 64 & 0xff];
            // The base lies 16 units behind the object along the view direction, like render's eye
            // offset. The parts are wall-aligned along x at fixed offsets from it, most of them
            // mirrored and double sided, and the last uses the unit's commandBits as its frame.
            int baseX = objectData[objectXOffset + index] - (16 * cos >> 16);
            int baseY = objectData[objectYOffset + index] + (16 * sin >> 16);
            projectAndDraw(baseX + 31, baseY, z, shapeSlots[184], frame, flags | 0x2000000, tint, scale, blend);
            projectAndDraw(baseX - 31, baseY, z, shapeSlots[184], frame, flags | 0x20000 | 0x2000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX - 6, baseY, z + 15, shapeSlots[187], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX + 18, baseY, objectData[objectZOffset + index] + 23, shapeSlots[187], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX + 57, baseY, z, shapeSlots[185], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX, baseY, z, shapeSlots[189], frame, flags | 0x20000 | 0x1000000 | 0x100000, tint, scale, blend);
            projectAndDraw(baseX - 9, baseY, objectData[objectZOffset + index] + 40, shapeSlots[186], unit.commandBits, flags | 0x100000 | 0x20000 | 0x1000000, tint, scale, blend);
            return;
        }
        // The pedestal types 148, 142 and 147 skip to the end unless they are oriented; everything
        // else draws here.
        if (type != 148 && type != 142 && type != 147 || (flags & 0xf000000) != 0) {
            if (state != null) {
                if (unitType.kind == 11) {
                    // Kind 11 moves back 8 units along the view for frame 4, and 16 for frame 5.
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
                    if (state.action == 9) {
                        projectAndDraw(x, y, z + 50, shapeSlots[243], 0, flags, 4, 32768, blend);
                    } else if (frame == 4 && state.action == 11 || frame == 2 || frame == 3 || frame == 5) {
                        projectAndDraw(x, y, z, shapeSlots[type], 9, flags, 4, scale, blend);
                    }
                } else if (type == 57 && (state.stateFlags & 1) != 0 && state.heldTurns == 0 && frame < 7) {
                    projectAndDraw(x, y, z + 8, shapeSlots[type], 9, flags, 4, scale, blend);
                }
                // Flag 0x200000 draws shape 233 additively beneath the unit and draws the unit
                // multiplied (tint 9). Flag 0x80000 draws shape 233 additively at three quarters
                // in gray, then paints the unit's area with darkened gray (tint 8).
                if ((unit.flags & 0x200000) != 0 && tint != 1 && state.heldTurns == 0) {
                    projectAndDraw(x, y, z - 8, shapeSlots[233], 0, flags, 4, 98304, blend & ~8);
                    tint = 9;
                } else if ((unit.flags & 0x80000) != 0 && tint != 1 && state.heldTurns == 0) {
                    projectAndDraw(x, y, z - 8, shapeSlots[233], 0, flags, 5, 98304, blend & ~8 | 4);
                    tint = 8;
                }
                if (state.action == 4) {
                    projectAndDraw(x, y, z + 10, shapeSlots[255], 0, flags & ~0x40000, 0, scale, blend);
                }
            } else if (type == 175) {
                scale = 40960;
            } else if (type == 14) {
                projectAndDraw(x, y, z + 16, shapeSlots[236], 0, flags, 5, scale, blend);
            } else if (type == 12) {
                projectAndDraw(x, y, z + 3, shapeSlots[193], frame, flags, 6, 73728, blend);
                z += 28;
            } else if (type == 136) {
                projectAndDraw(x, y, z + 18, shapeSlots[193], frame, flags, 6, 49152, blend);
            } else if (type >= 125 && type <= 127) {
                projectAndDraw(x, y, z + 14, shapeSlots[236], 0, flags, 5, 40960, blend | 1);
            } else if (type == 192 || type == 198 || type == 233 || type == 246) {
                flags |= 0x40000;
                scale = 49152;
            }
            projectAndDraw(x, y, z, shapeSlots[type], frame, flags, tint, scale, blend);
            // Level 2 draws shape 237 at height nearClip + 32 under many units, additively and at
            // full size, with blend 16 placing it 24 units nearer.
            if (levelIndex == 2 && nearClip != 0 && (flags & 0xf000000) == 0 && unitType != null && unitType.category != 3 && unitType.category != 15
                    && (unitType.category != 6 || unitType.kind != 4 && unitType.kind != 0) && type != 164 && type != 136) {
                projectAndDraw(x, y, nearClip + 32, shapeSlots[237], 0, flags, 4, 65536, 16);
            }
            if (type == 145) {
                if ((unit.commandBits & 0x100) != 0) {
                    projectAndDraw(x, y, z + 12, shapeSlots[146], frame, flags, 4, 49152, blend);
                    return;
                }
            } else if (unitType != null && unitType.category == 3) {
                if (unit.commandBits != 0) {
                    projectAndDraw(x, y, z, shapeSlots[254], frame, flags, 0, scale, blend);
                    return;
                }
            } else if (state != null) {
                if (unitType.kind == 6 && (state.stateFlags & 0x1000) == 0) {
                    if (frame != 0 && frame != 1) {
                        projectAndDraw(x, y, z, shapeSlots[type], 10, flags, tint, scale, blend);
                    } else {
                        projectAndDraw(x, y, z, shapeSlots[type], 9, flags, tint, scale, blend);
                    }
                }
                byte kind = unitType.kind;
                // Some kinds in attack-like frames draw shape 242 on top at half size and stop
                // there.
                if ((frame == 5 || frame == 4)
                        && (kind == 13 || kind == 14 || kind == 0 || kind == 3 || kind == 8 || kind == 5)
                        || (frame == 3 || frame == 2) && (kind == 11 || kind == 8 || kind == 5)) {
                    projectAndDraw(x, y, z + 8 + 2, shapeSlots[242], 0, flags, 6, 32768, 0);
                    return;
                }
                if ((unit.flags & 0x10000000) != 0) {
                    projectAndDraw(x, y, z + 10, shapeSlots[236], 0, flags & ~0x40000, 4, scale, blend & ~0xc);
                }
            }
            return;
        }
        // item standing on a pedestal
        int lift = 14;
        // The item sits 14 units up, or 11 for type 147, and both shapes use tint 0.
        if (type == 147) {
            lift = 11;
        }
        projectAndDraw(x, y, z, shapeSlots[141], frame, flags, 0, scale, blend);
        projectAndDraw(x, y, z + lift, shapeSlots[type], frame, flags, 0, scale, blend);
    }

    /**
     * Resets the counters and the leaf ring, walks the tree from node 0, then draws the object
     * list from its head. bspTime leaves out the time spent drawing walls, which wallDrawTime
     * tracks separately.
     */
    private static final void renderScene() {
        nodeVisitCount = 0;
        leafVisitCount = 0;
        visibleWallTotal = 0;
        wallDrawCount = 0;
        objectDrawCount = 0;
        shapeDrawCount = 0;
        wallDrawTime = 0;
        bspTime = App.elapsedMillis();
        drawListHead = -1;
        nodeData[nodePrevOffset + sentinelNode] = nodeData[nodeNextOffset + sentinelNode] = sentinelNode;
        traverseBspNode((short) 0);
        bspTime = App.elapsedMillis() - bspTime - wallDrawTime;
        spriteDrawTime = App.elapsedMillis();
        if (!skipDraw) {
            for (short object = drawListHead; object != -1; object = objectData[objectSortNextOffset + object]) {
                objectDrawCount++;
                drawObject(object);
            }
        }
        spriteDrawTime = App.elapsedMillis() - spriteDrawTime;
    }

    /**
     * Draws one frame for an eye at (x, y, z) facing angle, in 256 steps per turn; it needs
     * allocateBuffers and a fully loaded level. The eye moves 16 units back along the view unless
     * noOffset is set. During a screen shake it also moves sideways by MainCanvas.sideOffset and
     * up by heightOffset. The transform, clip heights and depth buffer are then reset before the
     * background and the scene are drawn.
     */
    public static final void render(int x, int y, int z, int angle) {
        int sin = sinTable[angle & 0xff];
        int cos = sinTable[angle + 64 & 0xff];
        frameStartTime = App.elapsedMillis();
        if (App.frameTime < MainCanvas.shakeEndTime) {
            // Half a turn and a quarter turn round the table give the direction perpendicular to
            // the view, so the shake moves the eye sideways.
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
        // A rotation by the view angle, with the eye's position folded into matC and matF so that
        // transforming (x, y) itself gives (0, 0).
        matA = cos;
        matB = -sin;
        matC = -(x * matA + y * matB);
        matD = sin;
        matE = cos;
        matF = -(x * matD + y * matE);
        nearClip = nearBound;
        // The eye is never placed below the floor height nearClip.
        if (viewZ < nearClip) {
            viewZ = nearClip;
        }
        farClip = farBound;
        if (GameSession.phase == 8 && minBrightness < 40) {
            minBrightness = 40;
        }
        int column = screenWidth;
        // Every column starts the frame empty, so the first wall drawn in it passes the depth
        // test.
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

    /**
     * Unlinks the object from the cell it is in, if any, then pushes it onto the front of the list
     * of the leaf containing (x, y). The stored position is not changed here. nodeData must be
     * loaded.
     */
    public static final void moveObjectToCell(int index, int x, int y) {
        if (objectData[objectCellPrevOffset + index] != -1) {
            short oldCell = objectData[objectCellPrevOffset + index];
            // If the object is the list head, the head moves on; otherwise the loop finds its
            // predecessor, which then bypasses it.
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
        // unitSize and baseScale make 64 shape columns about half the screen wide: on a 240-wide
        // screen unitSize is 136, baseScale 481, and 64 columns become 120 pixels. scale is 8.8
        // with 256 as full size, and 0 also means full size.
        int unitSize = 32768 / screenWidth;
        int baseScale;
        int pixelScale = baseScale = 65536 / unitSize;
        int texColumn = 0;
        int shape = shapeSlots[sprite] + frame;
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
        // Mirroring reflects the column range about 64, and the texture columns are then walked
        // backward from the last one.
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
        // Off the left edge, the texture columns for the cut pixels are skipped.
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
            // Drawing stops once the texture column reaches columns.
            if ((column = texColumn >> 8) >= columns) {
                return;
            }
            texColumn += columnStep;
            int dir;
            // The same incremental texel walk as in drawShapeSpans.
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
                // A flipped shape measures rows from the bottom, 64 - start - length, and reads
                // its source backward from the run's last row.
                if ((flags & 0x40000) != 0) {
                    top = 64 - start - length;
                } else {
                    top = start;
                }
                int drawHeight = pixelScale * length >> 8;
                int screenY = y + (pixelScale * top >> 8);
                int src = srcColor << 12;
                // Off the top, the source skips the cut rows and the run shortens.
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

    /**
     * Drops level data and every buffer except frameBuffer. initRenderer rebuilds the palette and
     * background rows, and allocateBuffers the depth buffer.
     */
    public static final void dispose() {
        clearCache();
        zBuffer = null;
        palette = null;
        ceilingRow = null;
        floorRow = null;
    }

    /**
     * Relinks a door into the cell containing (x, y); the door's wall coordinates are not changed
     * here.
     */
    public static final void moveDoor(int door, int x, int y) {
        unlinkDoor(door);
        linkDoor(door, x, y);
    }

    /**
     * Removes a door from its cell's doubly linked list. A door with no previous entry heads its
     * list, and since the head lives in a node's flags, every node is scanned for that head and
     * given the next door instead.
     */
    private static final void unlinkDoor(int door) {
        int next = doorList[240 + door];
        int prev = doorList[120 + door];
        if (next != 255) {
            doorList[120 + next] = prev;
        }
        if (prev != 255) {
            doorList[240 + prev] = next;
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

    /**
     * Pushes a door onto the front of the list of the leaf containing (x, y) and stores it as the
     * new head in that node's flags.
     */
    private static final void linkDoor(int door, int x, int y) {
        short cell = findCell(x, y);
        int head = nodeData[nodeFlagsOffset + cell] >> 8 & 0xff;
        doorList[120 + door] = 255;
        doorList[240 + door] = head;
        nodeData[nodeFlagsOffset + cell] = (short) (nodeData[nodeFlagsOffset + cell] & ~0xff00 | door << 8);
        if (head != 255) {
            doorList[120 + head] = door;
        }
    }

    /**
     * Draws a region of image at (x, y), clipped to the width and height in MainCanvas.clipRect[2]
     * and [3]. Any part cut off the left or top moves the source origin by the same amount. Anchor
     * 20 is Graphics.TOP | Graphics.LEFT, and transform 0 draws the region unrotated.
     */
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

    /**
     * True when both points fall in the same leaf.
     */
    public static final boolean sameCell(int x1, int y1, int x2, int y2) {
        if (findCell(x1, y1) == findCell(x2, y2)) {
            return true;
        }
        return false;
    }

    /**
     * Descends from node 0 to the leaf containing (x, y). Flag 1 compares x with the split and
     * flag 2 compares y, going to child A when the point is at or above the split. nodeData must
     * be loaded.
     */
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

    /**
     * ORs 1 into the tile in front of each door: the wall's midpoint moved 32 units toward the
     * side given by flag 0x100, 0x200, 0x800 or 0x400, divided into 64-unit tiles. A door with
     * none of these shows error 66 and is skipped. A midpoint of (100, 200) with 0x100 marks tile
     * (1, 2).
     */
    private static final void markDoorTiles() {
        for (int i = 0; i < doorCount; i++) {
            int vertex = doorList[0 + i];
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
            System.arraycopy(ceilingRow, 0, frameBuffer, row * screenWidth, screenWidth);
        }
        // half << 1 equals screenHeight because initRenderer made the height even.
        int end = half << 1;
        for (; row < end; row++) {
            System.arraycopy(floorRow, 0, frameBuffer, row * screenWidth, screenWidth);
        }
    }

    /**
     * Tests the four faces of tile (tileX, tileY), 64 units square, as wall-textured objects 32
     * units up, each with one orientation combined with 0x400000. Returns true at the first face
     * that draws any pixel. The faces take the normal wall path, so they write into the frame
     * buffer like any wall but leave the depth buffer unchanged; the result depends on zBuffer as
     * the last render left it.
     */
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
        // Stages: 0 node planes, 1 walls and doors, 2 objects and the shape list, 3 lookup and
        // sprite tables, 4 shapes, 5 texels. Each stage reads numbered map parts through
        // openMapStream in 256-byte chunks and takes values from each chunk in turn. An error
        // returns -1 without advancing loadStage.
        int stage;
        if ((stage = loadStage) == 0) {
            for (int part = 0; part < 8; part++) {
                InputStream is = openMapStream(1 + part);
                int stride;
                // Parts 1 to 6 hold one byte per node, and parts 7 and 8 two bytes.
                int total = (stride = part < 6 ? 1 : 2) * nodeCount;
                int idx = 0;
                for (int offset = 0; offset < total; offset += 256) {
                    int chunk = offset + 256 > total ? total - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j += stride, idx++) {
                        if (part == 0) {
                            // Box edges are stored in tiles and multiplied by 64 into world units.
                            nodeData[nodeMinXOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 1) {
                            nodeData[nodeMinYOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 2) {
                            nodeData[nodeMaxXOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 3) {
                            nodeData[nodeMaxYOffset + idx] = (short) (DataReader.readUnsignedByte() << 6);
                        } else if (part == 4) {
                            // The high byte 0xff means no doors until linkDoor sets one.
                            nodeData[nodeFlagsOffset + idx] = (short) (DataReader.readUnsignedByte() | 0xff00);
                        } else if (part == 5) {
                            // The planes are zero after allocation, so |= simply stores the value.
                            nodeData[nodeSplitOffset + idx] |= DataReader.readScaledByte();
                        } else if (part == 6) {
                            nodeData[nodeChildAOffset + idx] = DataReader.readShort();
                        } else if (part == 7) {
                            nodeData[nodeChildBOffset + idx] |= DataReader.readShort();
                            // Every cell's object list starts empty.
                            nodeData[nodeObjListOffset + idx] = -1;
                        }
                    }
                }
            }
        } else if (stage == 1) {
            wallListCount = 0;
            doorCount = 0;
            for (int part = 0; part < 6; part++) {
                InputStream is = openMapStream(9 + part);
                int stride;
                // Parts 9 to 13 hold one byte per wall, and part 14 a short.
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
                            // Each wall's texture is added to wallList. Slots 18 and 19 pull each
                            // other in, and slot 24 also marks its tile with 4.
                            addWall(vertexData[vertexTexOffset + idx]);
                            if (vertexData[vertexTexOffset + idx] == 24) {
                                int tx = vertexData[vertexX0Offset + idx] + (vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]) / 2 >> 6;
                                int ty = vertexData[vertexY0Offset + idx] + (vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]) / 2 >> 6;
                                tileMap[ty * 32 + tx] |= 4;
                            } else if (vertexData[vertexTexOffset + idx] == 19) {
                                addWall(18);
                            } else if (vertexData[vertexTexOffset + idx] == 18) {
                                addWall(19);
                            }
                        } else if (part == 5) {
                            // Flags are read last because the u range, the 3-unit shift and door
                            // placement all use coordinates from the earlier parts.
                            vertexFlags[idx] = DataReader.readShort() & 0xffff;
                            if ((vertexFlags[idx] & 0x8000) == 0) {
                                vertexData[vertexZ0Offset + idx] = 0;
                                // u runs from 0 to the larger of |dx| and |dy|, reversed when flag
                                // 0x8000 is set.
                                vertexData[vertexZ1Offset + idx] = (short) Math.max(Math.abs(vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]),
                                        Math.abs(vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]));
                            } else {
                                vertexData[vertexZ0Offset + idx] = (short) Math.max(Math.abs(vertexData[vertexX1Offset + idx] - vertexData[vertexX0Offset + idx]),
                                        Math.abs(vertexData[vertexY1Offset + idx] - vertexData[vertexY0Offset + idx]));
                                vertexData[vertexZ1Offset + idx] = 0;
                            }
                            // Flag 0x40 moves the wall 3 units along x, 0x20 along y, forward with
                            // bit 4 and back with 8. u was set first, so the move does not change
                            // it.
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
                                if (doorCount >= 120) {
                                    App.showErrorCode(64);
                                    return -1;
                                }
                                // New doors start alone in their list. linkDoor then puts each at
                                // the front of the list of the cell 32 units from its middle, on
                                // the facing side.
                                doorList[0 + doorCount] = idx;
                                doorList[240 + doorCount] = 255;
                                doorList[120 + doorCount] = 255;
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
                                linkDoor(doorCount, cx, cy);
                                doorCount++;
                            }
                        }
                    }
                }
            }
            // Runs after every door of the level has been read.
            markDoorTiles();
        } else if (stage == 2) {
            shapeListCount = 0;
            for (int part = 0; part < 4; part++) {
                InputStream is = openMapStream(15 + part);
                int stride;
                // Objects: parts 15 to 17 are one byte each, and part 18 a short for the top 16
                // bits of the flags. Every pass also resets the links, scale and height.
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
                            // Part 2 has already stored the type byte, so this ORs in the upper
                            // flags.
                            objectFlags[idx] |= (DataReader.readShort() & 0xffff) << 16;
                        }
                    }
                }
            }
            for (int part = 0; part < 2; part++) {
                InputStream is = openMapStream(19 + part);
                // Height objects take one byte from each of parts 19 and 20: a signed height, then
                // the frame bits.
                int length = heightObjectCount;
                int object = heightObjectStart;
                for (int offset = 0; offset < length; offset += 256) {
                    int chunk = offset + 256 > length ? length - offset : 256;
                    DataReader.readChunk(is, chunk);
                    for (int j = 0; j < chunk; j++, object++) {
                        if (part == 0) {
                            objectData[objectZOffset + object] = DataReader.readByte();
                        } else if (part == 1) {
                            objectFlags[object] = objectFlags[object] | DataReader.readUnsignedByte() << 8;
                        }
                    }
                }
            }
            int object;
            for (object = 0; object < objectTotal; object++) {
                // Wall-aligned objects flagged 0x10000000 are nudged one unit, in a direction set
                // by their orientation.
                if ((objectFlags[object] & 0x10000000) != 0) {
                    if ((objectFlags[object] & 0x2000000) != 0) {
                        objectData[objectYOffset + object]++;
                    } else if ((objectFlags[object] & 0x1000000) != 0) {
                        objectData[objectYOffset + object]--;
                    } else if ((objectFlags[object] & 0x4000000) != 0) {
                        objectData[objectXOffset + object]++;
                    } else if ((objectFlags[object] & 0x8000000) != 0) {
                        objectData[objectXOffset + object]--;
                    }
                }
                // Links every map object into its cell.
                updateObjectCell(object);
                int type;
                // Types 176, 165, 137, 130 and 206 draw additively (tint 4), 161 draws multiplied
                // (9), and 150, 200 and 175 are flipped vertically.
                if ((type = objectFlags[object] & 0xff) != 176 && type != 165 && type != 137 && type != 130 && type != 206) {
                    if (type == 161) {
                        objectData[objectLayerOffset + object] = 9;
                    } else if (type == 150 || type == 200 || type == 175) {
                        objectFlags[object] |= 0x40000;
                    }
                } else {
                    objectData[objectLayerOffset + object] = 4;
                }
                // Wall-textured objects need a wall texture. Other objects add their own shape set
                // plus the sets drawObject draws beside them.
                if ((objectFlags[object] & 0x400000) != 0) {
                    addWall(type);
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
            // Shapes drawObject can use for any level.
            addShapeEntry(23, 8);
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
                // These slots start right after the map objects, matching objectCapacity =
                // objectTotal + 24. Each is reset to no cell, no flags, full scale and height 32.
                bucketHeads[i] = object;
                objectData[objectCellPrevOffset + object] = -1;
                objectFlags[object] = 0;
                objectData[objectCellNextOffset + object] = -1;
                objectData[objectSortNextOffset + object] = -1;
                objectData[objectLinkOffset + object] = -1;
                objectData[objectLayerOffset + object] = 0;
                objectData[objectScaleOffset + object] = 64;
                objectData[objectXOffset + object] = objectData[objectYOffset + object] = 0;
                objectData[objectZOffset + object] = 32;
                object++;
            }
            spriteBaseIndex = object;
            for (int i = 0; i < 8; i++) {
                objectBucketHeads[i] = object;
                objectData[objectCellPrevOffset + object] = -1;
                objectFlags[object] = 0;
                objectData[objectCellNextOffset + object] = -1;
                objectData[objectSortNextOffset + object] = -1;
                objectData[objectLinkOffset + object] = -1;
                objectData[objectLayerOffset + object] = 0;
                objectData[objectScaleOffset + object] = 64;
                objectData[objectXOffset + object] = objectData[objectYOffset + object] = 0;
                objectData[objectZOffset + object] = 32;
                object++;
            }
            // Every slot from 209 to 219 gets its frames.
            for (int i = 209; i <= 219; i++) {
                addShapeSet(i);
            }
            addShapeSet(191);
            addShapeSet(243);
        } else if (stage == 3) {
            App.elapsedMillis();
            // An entry with any of bits 0x7f00000 set marks its tile (entry & 0x3ff) with 8.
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
                // Sprite part 21 gives one byte per entry, and parts 22 and 23 four bytes each.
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
            // Shapes load before texels, because loadTexelData reads the texel ids loadShapes
            // leaves in each header.
            if (!loadShapes()) {
                return -1;
            }
        } else if (stage == 5) {
            // The map stream is closed before the large texel allocation. The lists and the index
            // table, used only by the loading code, are dropped afterwards.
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
            shapeList = null;
            wallList = null;
            return 0;
        }
        // Any stage other than 5 that finishes moves on to the next stage and returns 1.
        loadStage = stage + 1;
        return 1;
    }

    // Transforms a world point into view space (depth, lateral).
    private static final void transformVertexAt(int target) {
        int[] verts = polyVerts;
        int x = verts[target + 0];
        int y = verts[target + 1];
        // The products are 16.16, so a depth of 262144 is 4 world units.
        verts[target + 0] = x * matA + y * matB + matC;
        verts[target + 1] = x * matD + y * matE + matF;
    }

    // Projects a view space point to a fixed point screen column and inverse depth.
    private static final void projectVertexAt(int target) {
        int[] verts = polyVerts;
        long lateral = verts[target + 1];
        // invDepth is screenWidth * 2^32 / depth. Then x = lateral * invDepth >> 17 puts lateral =
        // depth half a screen right of centre, at the right edge. u is multiplied by invDepth so
        // it can be interpolated linearly across the screen.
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
        // tex is a nibble index in 12-bit fixed point: tex >> 13 is the byte, and bit 12 picks the
        // high nibble (shift 4) or the low one. tex = 5 << 12 reads the high nibble of byte 2.
        int pos = column + row * width;
        int mode;
        // Modes with no case here, such as 255 from skipRender, draw nothing.
        if ((mode = currentTintMode) == 0) {
            // Unrolled by eight; the loop after it finishes the remainder.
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
                // Both terms have bit 0 of each channel clear, so a channel's carry lands alone in
                // the next channel's bit 0, where 0x1010100 finds it, and the overflowing channel
                // is ORed with 0xE0. A channel of 200 plus 100 gives 300, which keeps 0x2C and
                // becomes 0xEC.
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
                // Mode 3: the palette, prescaled to three quarters, plus a quarter of the old
                // pixel.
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
                // Mode 1: three quarters of the old pixel plus the palette prescaled to a quarter.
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
                // Each channel becomes dst * src / 256, so 128 under 255 gives 127.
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
                // Texels are not read. (3r + 6g + b) / 20 is half a weighted gray, so white
                // becomes 127.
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
        // tex >> 12 reads one texel per byte, as loadTexelData stored wall textures. stride is a
        // screen row, so the run goes down one column. Unrolled by eight, with the remainder
        // handled after.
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
