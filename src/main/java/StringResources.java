/*
 * Serves localized UI strings from a per-language table that is loaded lazily from a classpath
 * resource, and builds the file names of the other per-language data files. Each numbered accessor
 * maps a fixed id to lookupString, which loads the table on first use, decodes the entry's bytes
 * as ISO-8859-1 and returns an empty string for any id without an entry. Some accessors also turn
 * '|' into newlines or wrap the text in a new StringBuffer. languageIndex is the shared state: the
 * file-name builders, getFontId and loadStringData all read it, while setLanguage changes it, then
 * drops, reloads and tells other classes to refresh their text. The two error texts use
 * peekString, which only reads a table already in memory.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringResources {

    /**
     * These are the indexes into languageCodes and the valid values of languageIndex. LANG_COUNT
     * sizes the array, so adding a language means raising it and filling the new slot in the
     * static block.
     */
    public static final int LANG_ENGLISH = 0;
    public static final int LANG_SPANISH = 1;
    public static final int LANG_GERMAN  = 2;
    public static final int LANG_FRENCH  = 3;
    public static final int LANG_ITALIAN = 4;
    public static final int LANG_COUNT   = 5;

    /**
     * Holds the two-letter code for each language index. Every file-name builder and
     * loadStringData splice it into a name, so a languageIndex outside 0..4 throws
     * ArrayIndexOutOfBoundsException there.
     */
    public static final String[] languageCodes;

    public static boolean debugMode;
    /**
     * While this is false, getFontId answers 1 whatever the language. This class only ever sets it
     * false.
     */
    public static boolean initialized;
    /**
     * Starts at LANG_ITALIAN (4). Change it through setLanguage: writing the field directly leaves
     * stringData in the old language, because lookupString only loads when the table is null.
     */
    public static int     languageIndex;
    /**
     * errorPrefix and errorMessage are fixed English texts prepared before any table exists. They
     * are ready even when the string file cannot be read.
     */
    public static String  errorPrefix;
    public static String  errorMessage;

    /**
     * Holds one byte array per string id, or null for an entry that failed to read. The whole
     * field is null before the first load and for the moment between clearCache's reset and its
     * reload.
     */
    private static byte[][] stringData;

    static {
        // Each code is placed by its constant rather than by list order, so every slot stays tied
        // to its LANG_ value.
        String[] codes = new String[LANG_COUNT];
        codes[LANG_ENGLISH] = "en";
        codes[LANG_SPANISH] = "es";
        codes[LANG_GERMAN]  = "de";
        codes[LANG_FRENCH]  = "fr";
        codes[LANG_ITALIAN] = "it";
        languageCodes = codes;

        debugMode     = false;
        initialized   = false;
        languageIndex = LANG_ITALIAN;
        errorPrefix   = "Error ";
        // The double '|' becomes a blank line: after expandNewlines the text ends "again.", then
        // an empty line, then "Error Details:" followed by a trailing newline.
        String raw    = "We're sorry, an error has occurred. Please try starting the application again.||Error Details:|";
        errorMessage  = expandNewlines(raw);
    }

    /**
     * Returns a name without a leading slash, because loadStringData prepends one. For
     * languageIndex 4 the result is base_it.str.
     */
    public static final String getBaseFileName() {
        return "base_" + languageCodes[languageIndex] + ".str";
    }

    /**
     * These builders return absolute resource paths, for example /tables_it.bin for languageIndex
     * 4. They only form the name; nothing is opened here.
     */
    public static final String getTablesFileName() {
        return "/tables_" + languageCodes[languageIndex] + ".bin";
    }

    public static final String getEntitiesFileName() {
        return "/entities_" + languageCodes[languageIndex] + ".bin";
    }

    public static final String getMenusFileName() {
        return "/menus_" + languageCodes[languageIndex] + ".bin";
    }

    public static final String getMapStringsFileName() {
        return "/mapstrings_" + languageCodes[languageIndex] + ".bin";
    }

    /**
     * Maps the language to a font id. Before initialization, and for any index outside the five
     * languages, it gives 1; LANG_GERMAN (2), for example, gives 17.
     */
    public static final int getFontId() {
        if (!initialized) return 1;
        switch (languageIndex) {
            case LANG_ENGLISH: return 1;
            case LANG_SPANISH: return 18;
            case LANG_GERMAN:  return 17;
            case LANG_FRENCH:  return 19;
            case LANG_ITALIAN: return 20;
            default:           return 1;
        }
    }

    /**
     * Returns at once when lang equals the current index, so repeated calls with the same language
     * reload nothing. lang is stored unchecked, and every later use of languageCodes needs it to
     * be in 0..4.
     */
    public static final void setLanguage(int lang) {
        if (languageIndex != lang) {
            languageIndex = lang;
            // clearCache loads the new table first. Only then are the five classes below told to
            // reload, in this fixed order.
            clearCache();
            MenuBuilder.reloadStrings();
            ResourceTable.reload();
            MapRenderer.reloadStrings();
            GameSession.reloadMessages();
            GameWorld.reloadTexts();
        }
    }

    /**
     * Each getStringN returns entry N of the loaded table, or an empty string when that entry is
     * missing or failed to read. In every getStringN, getStringBufferN and getMultilineStringN, N
     * is exactly the id passed.
     */
    public static final String getString0()   { return lookupString(0);   }
    public static final String getString1()   { return lookupString(1);   }
    public static final String getString2()   { return lookupString(2);   }
    public static final String getString3()   { return lookupString(3);   }
    public static final String getString4()   { return lookupString(4);   }
    public static final String getString5()   { return lookupString(5);   }
    public static final String getString6()   { return lookupString(6);   }
    /**
     * Returns a fresh StringBuffer on each call, so a caller can append to it without affecting
     * the table or other callers' buffers.
     */
    public static final StringBuffer getStringBuffer7() { return new StringBuffer(lookupString(7)); }
    public static final String getString8()   { return lookupString(8);   }
    public static final String getString9()   { return lookupString(9);   }
    public static final String getString10()  { return lookupString(10);  }
    public static final String getString11()  { return lookupString(11);  }
    public static final String getString12()  { return lookupString(12);  }
    public static final String getString13()  { return lookupString(13);  }
    public static final String getString14()  { return lookupString(14);  }
    public static final String getString15()  { return lookupString(15);  }
    public static final String getString16()  { return lookupString(16);  }
    public static final String getString17()  { return lookupString(17);  }
    public static final String getString18()  { return lookupString(18);  }
    public static final String getString19()  { return lookupString(19);  }
    public static final String getString20()  { return lookupString(20);  }
    public static final String getString21()  { return lookupString(21);  }
    public static final String getString22()  { return lookupString(22);  }
    public static final String getString23()  { return lookupString(23);  }
    public static final String getString24()  { return lookupString(24);  }
    public static final String getString25()  { return lookupString(25);  }
    public static final String getString26()  { return lookupString(26);  }
    public static final String getString27()  { return lookupString(27);  }
    public static final String getString28()  { return lookupString(28);  }
    public static final String getString29()  { return lookupString(29);  }
    public static final String getString30()  { return lookupString(30);  }
    public static final String getString31()  { return lookupString(31);  }
    public static final String getString32()  { return lookupString(32);  }
    public static final String getString33()  { return lookupString(33);  }
    public static final String getString34()  { return lookupString(34);  }
    public static final String getString35()  { return lookupString(35);  }
    public static final String getString36()  { return lookupString(36);  }
    public static final String getString37()  { return lookupString(37);  }
    public static final String getString38()  { return lookupString(38);  }
    public static final String getString39()  { return lookupString(39);  }
    public static final String getString40()  { return lookupString(40);  }
    public static final String getString41()  { return lookupString(41);  }
    /**
     * The getMultilineString accessors return the same entry with every '|' replaced by '\n'. A
     * missing entry still yields an empty string, since expandNewlines never gets null.
     */
    public static final String getMultilineString42() {
        return expandNewlines(lookupString(42));
    }
    public static final String getMultilineString43() {
        return expandNewlines(lookupString(43));
    }
    public static final String getMultilineString44() {
        return expandNewlines(lookupString(44));
    }
    public static final String getString45()  { return lookupString(45);  }
    public static final String getString46()  { return lookupString(46);  }
    public static final String getString47()  { return lookupString(47);  }
    public static final String getString48()  { return lookupString(48);  }
    public static final String getString49()  { return lookupString(49);  }
    public static final String getString50()  { return lookupString(50);  }
    public static final String getString51()  { return lookupString(51);  }
    public static final String getString52()  { return lookupString(52);  }
    public static final String getMultilineString53() {
        return expandNewlines(lookupString(53));
    }
    public static final String getString54()  { return lookupString(54);  }
    public static final String getString55()  { return lookupString(55);  }
    public static final String getMultilineString56() {
        return expandNewlines(lookupString(56));
    }
    public static final String getString57()  { return lookupString(57);  }
    public static final String getString58()  { return lookupString(58);  }
    public static final String getString60()  { return lookupString(60);  }
    public static final String getString61()  { return lookupString(61);  }
    public static final String getString62()  { return lookupString(62);  }
    public static final String getString63()  { return lookupString(63);  }
    public static final String getString64()  { return lookupString(64);  }
    public static final String getString65()  { return lookupString(65);  }
    public static final String getString66()  { return lookupString(66);  }
    public static final String getString67()  { return lookupString(67);  }
    public static final String getString68()  { return lookupString(68);  }
    public static final String getString69()  { return lookupString(69);  }
    public static final String getString70()  { return lookupString(70);  }
    public static final String getString71()  { return lookupString(71);  }
    public static final String getString72()  { return lookupString(72);  }
    public static final String getString73()  { return lookupString(73);  }
    public static final String getString74()  { return lookupString(74);  }
    public static final String getString75()  { return lookupString(75);  }
    public static final String getString76()  { return lookupString(76);  }
    public static final String getString77()  { return lookupString(77);  }
    public static final String getString78()  { return lookupString(78);  }
    public static final String getString79()  { return lookupString(79);  }
    public static final String getString80()  { return lookupString(80);  }
    public static final String getString81()  { return lookupString(81);  }
    public static final String getString82()  { return lookupString(82);  }
    public static final String getString83()  { return lookupString(83);  }
    public static final String getString84()  { return lookupString(84);  }
    public static final String getString85()  { return lookupString(85);  }
    public static final String getString86()  { return lookupString(86);  }
    public static final String getString87()  { return lookupString(87);  }
    public static final String getString88()  { return lookupString(88);  }
    public static final String getString89()  { return lookupString(89);  }
    public static final String getString90()  { return lookupString(90);  }
    public static final String getString91()  { return lookupString(91);  }
    public static final String getString92()  { return lookupString(92);  }
    public static final String getString93()  { return lookupString(93);  }
    public static final String getString94()  { return lookupString(94);  }
    public static final String getString95()  { return lookupString(95);  }
    public static final String getString96()  { return lookupString(96);  }
    public static final String getMultilineString97() {
        return expandNewlines(lookupString(97));
    }
    public static final String getString98()  { return lookupString(98);  }
    public static final String getMultilineString99() {
        return expandNewlines(lookupString(99));
    }
    /**
     * Ids from 100 onward follow the same id-equals-name rule and also load the table on first
     * use.
     */
    public static final String getString100() { return lookupString(100); }
    public static final String getString101() { return lookupString(101); }
    public static final String getString102() { return lookupString(102); }
    public static final String getString103() { return lookupString(103); }
    public static final String getString104() { return lookupString(104); }
    public static final String getString105() { return lookupString(105); }
    public static final String getString106() { return lookupString(106); }
    public static final String getString107() { return lookupString(107); }
    public static final String getString108() { return lookupString(108); }
    public static final String getString109() { return lookupString(109); }
    public static final String getMultilineString110() {
        return expandNewlines(lookupString(110));
    }
    public static final String getString111() { return lookupString(111); }
    public static final String getString112() { return lookupString(112); }
    public static final String getString113() { return lookupString(113); }
    public static final String getMultilineString114() {
        return expandNewlines(lookupString(114));
    }
    public static final String getString115() { return lookupString(115); }
    public static final String getMultilineString116() {
        return expandNewlines(lookupString(116));
    }
    public static final String getString117() { return lookupString(117); }
    public static final String getString118() { return lookupString(118); }
    public static final String getString119() { return lookupString(119); }
    public static final String getString120() { return lookupString(120); }
    public static final String getString121() { return lookupString(121); }
    public static final String getString122() { return lookupString(122); }
    public static final String getString123() { return lookupString(123); }
    public static final String getString124() { return lookupString(124); }
    public static final String getMultilineString125() {
        return expandNewlines(lookupString(125));
    }
    public static final String getString126() { return lookupString(126); }
    public static final String getString127() { return lookupString(127); }
    public static final String getString128() { return lookupString(128); }
    public static final String getString129() { return lookupString(129); }
    public static final String getString130() { return lookupString(130); }
    public static final String getString131() { return lookupString(131); }
    public static final String getString132() { return lookupString(132); }
    public static final String getString133() { return lookupString(133); }
    public static final String getString134() { return lookupString(134); }
    public static final String getString135() { return lookupString(135); }
    public static final String getString136() { return lookupString(136); }
    public static final String getString137() { return lookupString(137); }
    public static final String getString138() { return lookupString(138); }
    public static final String getString139() { return lookupString(139); }
    public static final String getString140() { return lookupString(140); }
    public static final String getString141() { return lookupString(141); }
    public static final String getString142() { return lookupString(142); }
    public static final String getString143() { return lookupString(143); }
    public static final String getString144() { return lookupString(144); }
    public static final String getString145() { return lookupString(145); }
    public static final String getString146() { return lookupString(146); }
    public static final String getString147() { return lookupString(147); }
    public static final String getString148() { return lookupString(148); }
    public static final String getString149() { return lookupString(149); }
    public static final String getString150() { return lookupString(150); }
    public static final String getString151() { return lookupString(151); }
    public static final String getString152() { return lookupString(152); }
    public static final String getString153() { return lookupString(153); }
    public static final String getString154() { return lookupString(154); }
    public static final String getString155() { return lookupString(155); }
    public static final String getString156() { return lookupString(156); }
    public static final String getString157() { return lookupString(157); }
    public static final String getString158() { return lookupString(158); }
    public static final String getString159() { return lookupString(159); }
    public static final String getString160() { return lookupString(160); }
    public static final String getString161() { return lookupString(161); }
    public static final String getString162() { return lookupString(162); }
    public static final String getString163() { return lookupString(163); }
    public static final String getString164() { return lookupString(164); }
    public static final String getString165() { return lookupString(165); }
    public static final String getString166() { return lookupString(166); }
    public static final String getString167() { return lookupString(167); }
    public static final String getString168() { return lookupString(168); }
    public static final String getString169() { return lookupString(169); }
    public static final String getString170() { return lookupString(170); }
    public static final String getString171() { return lookupString(171); }
    public static final String getMultilineString172() {
        return expandNewlines(lookupString(172));
    }
    public static final String getMultilineString173() {
        return expandNewlines(lookupString(173));
    }
    public static final String getString174() { return lookupString(174); }
    public static final String getString175() { return lookupString(175); }
    public static final String getString176() { return lookupString(176); }
    public static final String getString177() { return lookupString(177); }
    public static final String getString178() { return lookupString(178); }
    public static final String getString179() { return lookupString(179); }
    public static final String getString180() { return lookupString(180); }
    public static final String getString181() { return lookupString(181); }
    public static final String getString182() { return lookupString(182); }
    public static final String getString183() { return lookupString(183); }
    public static final String getString184() { return lookupString(184); }
    public static final String getString185() { return lookupString(185); }
    public static final String getMultilineString186() {
        return expandNewlines(lookupString(186));
    }
    public static final String getMultilineString187() {
        return expandNewlines(lookupString(187));
    }
    public static final String getMultilineString188() {
        return expandNewlines(lookupString(188));
    }
    public static final String getMultilineString189() {
        return expandNewlines(lookupString(189));
    }
    public static final String getMultilineString190() {
        return expandNewlines(lookupString(190));
    }
    public static final String getMultilineString191() {
        return expandNewlines(lookupString(191));
    }
    public static final String getMultilineString192() {
        return expandNewlines(lookupString(192));
    }
    /**
     * Ids 193 to 200 each come back as a new StringBuffer, for callers that build text on top of
     * the entry.
     */
    public static final StringBuffer getStringBuffer193() {
        return new StringBuffer(lookupString(193));
    }
    public static final StringBuffer getStringBuffer194() {
        return new StringBuffer(lookupString(194));
    }
    public static final StringBuffer getStringBuffer195() {
        return new StringBuffer(lookupString(195));
    }
    public static final StringBuffer getStringBuffer196() {
        return new StringBuffer(lookupString(196));
    }
    public static final StringBuffer getStringBuffer197() {
        return new StringBuffer(lookupString(197));
    }
    public static final StringBuffer getStringBuffer198() {
        return new StringBuffer(lookupString(198));
    }
    public static final StringBuffer getStringBuffer199() {
        return new StringBuffer(lookupString(199));
    }
    public static final StringBuffer getStringBuffer200() {
        return new StringBuffer(lookupString(200));
    }
    /**
     * Ids 201 to 224 are plain strings, and 225 below is the last numbered accessor.
     */
    public static final String getString201() { return lookupString(201); }
    public static final String getString202() { return lookupString(202); }
    public static final String getString203() { return lookupString(203); }
    public static final String getString204() { return lookupString(204); }
    public static final String getString205() { return lookupString(205); }
    public static final String getString206() { return lookupString(206); }
    public static final String getString207() { return lookupString(207); }
    public static final String getString208() { return lookupString(208); }
    public static final String getString209() { return lookupString(209); }
    public static final String getString210() { return lookupString(210); }
    public static final String getString211() { return lookupString(211); }
    public static final String getString212() { return lookupString(212); }
    public static final String getString213() { return lookupString(213); }
    public static final String getString214() { return lookupString(214); }
    public static final String getString215() { return lookupString(215); }
    public static final String getString216() { return lookupString(216); }
    public static final String getString217() { return lookupString(217); }
    public static final String getString218() { return lookupString(218); }
    public static final String getString219() { return lookupString(219); }
    public static final String getString220() { return lookupString(220); }
    public static final String getString221() { return lookupString(221); }
    public static final String getString222() { return lookupString(222); }
    public static final String getString223() { return lookupString(223); }
    public static final String getString224() { return lookupString(224); }
    public static final String getMultilineString225() {
        return expandNewlines(lookupString(225));
    }
    /**
     * Reads id 226 through peekString. If no table is loaded yet, it returns an empty string
     * instead of starting a load.
     */
    public static final String errorTitle() { return peekString(226); }
    /**
     * Applies the same rule to id 227, with '|' expanded. errorTitle and errorText are the only
     * accessors that never load the table.
     */
    public static final String errorText() {
        return expandNewlines(peekString(227));
    }
    /**
     * The named accessors read ids 228 to 239 through lookupString, so, like the numbered ones,
     * they load the table on demand.
     */
    public static final String statusDamage() { return lookupString(228); }
    public static final String progressGained() { return lookupString(229); }
    public static final String getSummaryPattern() { return lookupString(230); }
    public static final String hpRestored() { return lookupString(231); }
    public static final String damagedBy() { return lookupString(232); }
    public static final String damaged() { return lookupString(233); }
    public static final String hpCritical() { return lookupString(234); }
    public static final String hpLow() { return lookupString(235); }
    public static final String notEnoughResource() { return lookupString(236); }
    /**
     * Gives a new StringBuffer holding entry 237, which callers can extend.
     */
    public static final StringBuffer commandQueued() {
        return new StringBuffer(lookupString(237));
    }
    public static final String blocked() { return lookupString(238); }
    public static final String getUnchangedText() { return lookupString(239); }
    /**
     * In these accessors the number in the name is not the id. getString0x reads 240, getString1x
     * reads 241, getString8x reads 242, and so on up to getString88x, which reads 256, the highest
     * id any accessor here asks for.
     */
    public static final String getString0x()  { return lookupString(240); }
    public static final String getString1x()  { return lookupString(241); }
    public static final String getString8x()  { return lookupString(242); }
    public static final String getString9x()  { return lookupString(243); }
    public static final String getString10x() { return lookupString(244); }
    public static final String getString11x() { return lookupString(245); }
    public static final String getString12x() { return lookupString(246); }
    public static final String getString13x() { return lookupString(247); }
    public static final String getString14x() { return lookupString(248); }
    public static final String getString15x() { return lookupString(249); }
    public static final String getString16x() { return lookupString(250); }
    public static final String getString17x() { return lookupString(251); }
    public static final String getString46x() { return lookupString(252); }
    public static final String getString48x() { return lookupString(253); }
    public static final String getString61x() { return lookupString(254); }
    public static final String getString87x() { return lookupString(255); }
    public static final String getString88x() { return lookupString(256); }

    /* ── Data loading ─────────────────────────────── */

    public static final void clearCache() {
        // Nulls the table before System.gc(), so the old arrays are no longer referenced from this
        // field when the collector is asked to run. It then loads the table for the current
        // languageIndex straight away instead of waiting for the next lookup.
        stringData = null;
        System.gc();
        loadStringData();
    }

    /**
     * Loads lazily: the first call reads the file, and so does any later call while stringData is
     * still null. The second null check covers a load that failed before creating the array.
     * Negative, too-large or unread ids all give an empty string rather than throwing.
     */
    private static String lookupString(int id) {
        if (stringData == null) loadStringData();
        if (stringData == null || id < 0 || id >= stringData.length || stringData[id] == null)
            return "";
        try {
            // Decodes one byte per character as ISO-8859-1. The catch covers
            // UnsupportedEncodingException, which this constructor declares but which cannot occur
            // here, because every Java platform must support ISO-8859-1.
            return new String(stringData[id], 0, stringData[id].length, "ISO-8859-1");
        } catch (IOException e) {
            return "";
        }
    }

    // Reads an entry of the loaded table only: no reload (the error alert must not recurse), never null.
    private static String peekString(int id) {
        // Copies the field into a local, so the checks and the decode below all work on one array.
        byte[][] data = stringData;
        if (data == null || id >= data.length || data[id] == null)
            return "";
        try {
            return new String(data[id], 0, data[id].length, "ISO-8859-1");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the file named by getBaseFileName for the current languageIndex. The file holds a
     * little-endian 16-bit entry count, then, for each entry, a 16-bit length followed by that
     * many bytes.
     */
    private static void loadStringData() {
        String fileName = getBaseFileName();
        try {
            String lang = languageCodes[languageIndex];
            // The leading '/' makes the name absolute, so the resource resolves from the classpath
            // root whatever class the lookup goes through.
            InputStream stream = lang.getClass()
                    .getResourceAsStream("/" + fileName);
            // Reports a missing resource as code 84. If App.showErrorCode returns, the null stream
            // makes the first read throw, and the outer catch passes that to App.reportError with
            // the same code.
            if (stream == null) {
                App.showErrorCode(84);
            }
            DataInputStream in = new DataInputStream(stream);
            // The count is a signed short, so a file can hold at most 32767 entries. A count that
            // reads as negative makes the allocation throw NegativeArraySizeException, which the
            // outer catch reports.
            int entryCount = readShort(in);
            stringData = new byte[entryCount][];
            for (int i = 0; i < stringData.length; i++) {
                // Each entry has its own catch, so a failure leaves only that slot null and the
                // loop moves on. This includes a length above 32767, which reads as negative. Once
                // the stream ends, every later read fails as well, leaving the rest null, and
                // lookupString returns an empty string for those ids.
                try {
                    int len = readShort(in);
                    stringData[i] = new byte[len];
                    in.readFully(stringData[i], 0, len);
                } catch (Exception e) {
                    stringData[i] = null;
                }
            }
            in.close();
        } catch (Exception e) {
            App.reportError(e, 84);
        }
    }

    /**
     * Replaces every '|' with '\n', so "A||B" becomes A, a blank line, then B. lookupString and
     * peekString always return a String, never null, so text passed on from them is safe to call
     * replace on.
     */
    private static String expandNewlines(String text) {
        return text.replace('|', '\n');
    }

    // Reads a little-endian 16-bit value.
    private static short readShort(DataInput in)
            throws IOException {
        // Masking with 0xFF keeps lo's sign bits from spilling over hi's bits in the OR. For
        // example, bytes 0x2C then 0x01 give lo 44 and hi 1, and (1 << 8) | 44 = 300.
        int lo = in.readByte() & 0xFF;
        // hi keeps the sign from readByte, so a high byte of 0x80 or more gives a negative short;
        // bytes 0xFF 0xFF give -1. At the end of the stream, readByte throws EOFException.
        int hi = in.readByte();
        return (short)((hi << 8) | lo);
    }
}
