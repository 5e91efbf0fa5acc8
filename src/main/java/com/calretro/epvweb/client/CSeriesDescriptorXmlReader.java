/*
 * Turns a series-description matcher XML text into keyword settings. GetKeywordLists lowercases
 * the text, parses it with the GWT XML parser, and writes the version and the Defaults values into
 * a CKeywordGlobals. It stores one CKeywordListData per Category element in the caller's map,
 * keyed by usr_ plus the category's Name. Tag names are looked up through the metaIdx enum, whose
 * values index the metakeys array, so the two must stay in the same order. GetDefault supplies a
 * built-in XML text that can be fed to GetKeywordLists, and getSingleValueStr reads the trimmed
 * text of the first element with a given name.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvlib.hanging.CKeywordListData;
import com.calretro.epvlib.hanging.pb_string;
import com.google.gwt.xml.client.DOMException;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.Map;

public class CSeriesDescriptorXmlReader {

    static String USRPREFIX = "usr_"; // prefix for list names read from xml categories

    enum metaIdx {// indices into metakeys
        /**
         * FIRST_IDX and DEFAULTS both hold 0, so FIRST_IDX names the position of the first
         * metakeys entry rather than a tag of its own.
         */
        FIRST_IDX(0),
        DEFAULTS(0),
        VERSION(1),
        CATEGORYWEIGHT(2),
        WORDWEIGHT(3),
        WORDWEIGHTLIST(4),
        WORDCONFLICT(5),
        WORDEXCLUSIVECONFLICT(6),
        WORDUNPAIRED(7),
        MATCHTHRESHOLD(8),
        ORIGINALDESCRIPTIONMATCH(9),
        AUGMENTEDDESCRIPTIONMATCH(10),
        NONKEYWORDMATCH(11),
        NONKEYWORDUNPAIRED(12),
        DEBUGLEVEL(13),
        KEYWORDCATEGORIES(14),
        CATEGORY(15),
        NAME(16),
        WORDS(17),
        SYNONYMES(18),
        /**
         * NUM_IDX holds 19, the number of entries in metakeys, so it is one past the last valid
         * index and must not be used to look up a tag.
         */
        NUM_IDX(19);
        /**
         * Position of the matching string in metakeys; GetKeywordLists reads tags as
         * metakeys[x.value], so each value must lie in 0 to 18 and point at the right name.
         */
        private int value;

        private metaIdx(int value) {
            this.value = value;
        }

    }

    ;

    /**
     * Tag names are kept in lower case because GetKeywordLists lowercases the whole XML text
     * before parsing and then compares node names with these entries; a mixed-case entry here
     * could never match a parsed tag.
     */
    static String[] metakeys = {
            "defaults",
            "version",
            "categoryweight",
            "wordweight",
            "wordweightlist",
            "wordconflict",
            "wordexclusiveconflict",
            "wordunpaired",
            "matchthreshold",
            "originaldescriptionmatch",
            "augmenteddescriptionmatch",
            "nonkeywordmatch",
            "nonkeywordunpaired",
            "debuglevel",
            "keywordcategories",
            "category",
            "name",
            "words",
            "synonymes"
    };


    // default SeriesDescriptionMatcher xml
    static String xmlIn =
            "<SeriesDescriptionMatcher>\n" +
                    "    <Version>\n" +
                    "      1.0.0\n" +
                    "    </Version>\n\n" +

                    "    <Defaults>\n" +
                    "\t<Debuglevel>                2    </Debuglevel>\n\n" +

                    "        <WordWeight>                1    </WordWeight>\n" +
                    "        <CategoryWeight>            0    </CategoryWeight>\n" +
                    "        <WordExclusiveConflict>     0    </WordExclusiveConflict>\n" +
                    "        <WordUnpaired>              0    </WordUnpaired>\n" +
                    "        <WordConflict>              0    </WordConflict>\n\n" +


                    "        <MatchThreshold>            0    </MatchThreshold>\n" +
                    "        <OriginalDescriptionMatch>  2    </OriginalDescriptionMatch>\n" +
                    "        <AugmentedDescriptionMatch> 2    </AugmentedDescriptionMatch>\n" +
                    "        <NonKeywordMatch>           0.1  </NonKeywordMatch>\n" +
                    "\t<NonKeywordUnpaired>        0.01 </NonKeywordUnpaired>\n\n" +

                    "    </Defaults>\n\n" +

                    "    <KeywordCategories>\n\n" +

                    //////// Technic /////////
                    "\t<!--          ==== Technic ====    -->\n\n" +

                    "        <Category>\n\n" +
                    "            <Name> technic    </Name>\n\n" +
                    "            <Words>\n" +
                    "                [t1=t1w], [t2=t2w], nac, ac, [pd=pd2]\n" +
                    "            </Words>\n\n" +
                    "<!--\n" +
                    "            <WordWeightList>\n" +
                    "                [t1=1][t2=1]\n" +
                    "            </WordWeightList>\n" +
                    "-->\n" +
                    "            <WordWeight>              1    </WordWeight>\n\n" +
                    "            <WordConflict>            0.02 </WordConflict>\n" +
                    "            <WordExclusiveConflict>   0    </WordExclusiveConflict>\n\n" +
                    "        </Category>\n\n" +

                    //////// Contrast /////////
                    "\t<!--          ==== Contrast ==== -->\n\n" +



                    "        <Category>\n\n" +
                    "            <Name> postContrast </Name>\n\n" +
                    "            <Words>\n" +
                    "                [post=c+, post contrast]\n" +
                    "            </Words>\n\n" +
                    "            <WordWeight>              1    </WordWeight>\n\n" +
                    "            <WordUnpaired>          100    </WordUnpaired>\n" +
                    "            <WordConflict>          200    </WordConflict>\n\n" +
                    "        </Category>\n\n" +

                    "\t<Category>\n\n" +
                    "           <Name>   contrast   </Name>\n\n" +
                    "            <Words>\n" +
                    "                cont, gad\n" +
                    "            </Words>\n\n" +
                    "        </Category>\n\n" +



                    //////// Orientation /////////
                    "\t<!--          ==== Orientation ====    -->\n\n" +
                    "        <Category>\n\n" +
                    "            <Name> calculated_orientation </Name>\n\n" +
                    "            <Words>\n" +
                    "                c@Coronal , c@Axial , c@Sagittal\n" +
                    "            </Words>\n\n" +
                    "            <WordWeight>              0.4    </WordWeight>\n\n" +
                    "            <WordConflict>          200    </WordConflict>\n" +
                    "            <WordUnpaired>            0.1  </WordUnpaired>\n" +
                    "            <WordExclusiveConflict>   0.2  </WordExclusiveConflict>\n\n" +
                    "        </Category>\n\n" +
                    "        <Category>\n\n" +
                    "            <Name>  orientation    </Name>\n\n" +
                    "            <Words>\n" +
                    "                [Lateral=Lat, laterals] [Axial=Ax, axials] [Sagital=Sag, Saggittal, Saggital, Sagittal, Sagitals, Saggittals, Saggitals, Sagittals] [Coronal=Cor, Coronals]\n" +
                    "            </Words>\n\n" +
                    "            <WordWeight>              0.3    </WordWeight>\n\n" +
                    "            <WordUnpaired>            0.1    </WordUnpaired>\n" +
                    "            <WordConflict>          200    </WordConflict>\n" +
                    "            <WordExclusiveConflict>   0    </WordExclusiveConflict>\n\n" +
                    "        </Category>\n\n" +


                    //////// Fat /////////
                    "\n\t<!--         ==== Fat Saturation/Supression ==== -->\n\n" +


                    "        <Category>\n\n" +
                    "            <Name>  fatSaturation    </Name>\n" +
                    "            <Words>\n" +
                    "                [fs=f/s, f s, fatsat, fat, stir, spir, spair, ir, water:] [flair=fat:, no fs]\n" +
                    "\t        </Words>\n\n" +
                    "            <WordWeight>               1    </WordWeight>\n\n" +
                    "            <WordUnpaired>             0.2  </WordUnpaired>\n" +
                    "            <WordConflict>             0.2  </WordConflict>\n" +
                    "            <WordExclusiveConflict>    0    </WordExclusiveConflict>\n\n" +
                    "        </Category>\n\n" +

                    //////// MAMMO /////////
                    "\t<!--         ==== MAMMO specific ====      -->\n\n" +

                    "        <Category>\n\n" +
                    "            <Name>  viewPosition      </Name>\n\n" +

                    "            <Words>\n" +
                    "                cc, ccid, mlo, mloid, ap, pa, ll, rl, rld, lld, rlo, llo\n" +
                    "            </Words>\n\n" +

                    "\t    <WordWeight>               1    </WordWeight>\n\n" +
                    "            <CategoryWeight>           1    </CategoryWeight>\n" +
                    "            <WordUnpaired>             1    </WordUnpaired>\n" +
                    "            <WordConflict>             200  </WordConflict>\n" +
                    "            <WordExclusiveConflict>    2    </WordExclusiveConflict>    \n\n" +

                    "        </Category>\n" +
                    "        <Category>\n\n" +
                    "            <Name> calculated_viewPosition  </Name>\n\n" +
                    "            <Words>\n" +
                    "                c@cc,c@mlo,c@ap,c@pa,c@ll,c@rl,c@rld,c@lld,c@rlo,c@llo\n" +
                    "            </Words>\n\n" +

                    "            <WordWeight>               1     </WordWeight>\n\n" +
                    "            <CategoryWeight>           1     </CategoryWeight>\n" +
                    "            <WordUnpaired>             1     </WordUnpaired>\n" +
                    "            <WordConflict>             200     </WordConflict>\n" +
                    "            <WordExclusiveConflict>    2     </WordExclusiveConflict>\n\n" +

                    "        </Category>\n\n" +

                    "        <Category>\n\n" +
                    "            <Name> imageLaterality  </Name>\n\n" +
                    "            <Words>\n" +
                    "                right,left,bottom,up\n" +
                    "            </Words>\n\n" +
                    "            <WordConflict>             200  </WordConflict>\n" +
                    "            <WordUnpaired>             0    </WordUnpaired>\n" +
                    "            <WordExclusiveConflict>    0    </WordExclusiveConflict>\n" +
                    "        </Category>\n\n" +

                    "        <Category>\n" +
                    "            <Name>  calculated_imageLaterality    </Name>\n\n" +
                    "            <Words>\n" +
                    "                [c@right=c@r][c@left=c@l][c@bottom=c@b][c@up=c@u]\n" +
                    "            </Words>\n\n" +
                    "            <WordConflict>             200   </WordConflict>\n" +
                    "            <WordUnpaired>             1     </WordUnpaired>\n" +
                    "            <WordExclusiveConflict>    2     </WordExclusiveConflict>\n" +
                    "        </Category>\n\n" +


                    //////// LOC /////////
                    "\t<!--           ==== LOCALIZERS ====  -->\n\n" +

                    "        <Category>\n\n" +
                    "            <Name>  localizer  </Name>\n" +
                    "            <Words>\n" +
                    "                [localizer=loc, scout, scouts, survey, surview, calibration , locator, c@localizer, topogram, 3-pl, predisp]\n" +
                    "            </Words>\n\n" +

                    "\t    <WordWeight>               0     </WordWeight>\n" +
                    "            <WordUnpaired>           100     </WordUnpaired>\n\n" +

                    "        </Category>  \n\n" +

                    //////// PROCESSING/PRESENTATION /////////
                    "\t<!--           ==== PROCESSING/PRESENTATION ====  -->\n\n" +

                    "        <Category>\n\n" +
                    "            <Name>  presentation  </Name>\n" +
                    "            <Words>\n" +
                    "                [c@processing, c@presentation]\n" +
                    "            </Words>\n\n" +

                    "            <WordExclusiveConflict>              100    </WordExclusiveConflict>\n\n" +

                    "        </Category>  \n\n" +

                    //////// SPINE /////////
                    "\t<!--         ==== SPINE UPPER/LOWER ====    -->\n\n" +


                    "        <Category>\n" +
                    "            <Name>  spineSection   </Name>\n\n" +
                    "            <Words>\n" +
                    "                [upper=t12-l1, t12 l1]\n" +
                    "            </Words>\n\n" +
                    "            <WordWeight>                1    </WordWeight>\n\n" +
                    "            <WordUnpaired>              0.2  </WordUnpaired>\n" +
                    "            <WordConflict>              0    </WordConflict>\n" +
                    "            <WordExclusiveConflict>     0    </WordExclusiveConflict>\n" +
                    "        </Category>\n\n" +


                    /////// ALL OTHER//////////////
                    "\t<!--         ==== ALL OTHER keywords and synonims ====       -->\n\n" +

                    "        <Category>\n\n" +
                    "            <Name>   bodyParts      </Name>\n" +
                    "            <Words>\n" +
                    "\t\t[head=skull,brain], [abd_pel=abd pel, abd/pel, abd. pel.],neck\n" +
                    "\t    </Words>\n" +
                    "\n" +
                    "        </Category>\n\n" +


                    "        <Category>\n" +
                    "            <Name>   synonyms  </Name>\n\n" +

                    "            <Words>\n" +

                    "        [diffusion=diff, dwi, DWEPI] [diffusion ADC = dadc,Apparent Diffusion, DIFFUSION AXIAL_ADC]" +
                            " [right cc=rcc,r cc][right ccid=rccid,r ccid][right mlo=rmlo,r mlo][right mloid=rmloid,r mloid][right ap=rap,r ap]" +
                            "[right pa=rpa,r pa][right ll=rll,r ll][right rl=rrl,r rl][right rld=rrld,r rld][right lld=rlld,r lld]" +
                            "[right rlo=rrlo,r rlo][right llo=rllo,r llo]" +

                            "[left cc=lcc,l cc][left ccid=lccid,l ccid]" +
                            "[left mlo=lmlo,l mlo][left mloid=lmloid,l mloid]" +
                            "[left ap=lap,l ap][left pa=lpa,l pa]" +
                            "[left ll=lll,l ll]" +
                            "[left rl=lrl,l rl]" +
                            "[left rld=lrld,l rld]" +
                            "[left lld=llld,l lld]" +
                            "[left rlo=lrlo,l rlo][left llo=lllo,l llo]" +

                            "[bottom cc=bcc,b cc][bottom ccid=bccid,b ccid]" +
                            "[bottom mlo=bmlo,b mlo][bottom mloid=bmloid,b mloid]" +
                            "[bottom ap=bap,b ap][bottom pa=bpa,b pa]" +
                            "[bottom ll=bll,b ll]" +
                            "[bottom rl=brl,b rl]" +
                            "[bottom rld=brld,b rld]" +
                            "[bottom lld=blld,b lld]" +
                            "[bottom rlo=brlo,b rlo][bottom llo=bllo,b llo]" +


                            "[up cc=ucc,u cc][up ccid=uccid,u ccid]" +
                            "[up mlo=umlo,u mlo][up mloid=umloid,u mloid]" +
                            "[up ap=uap,u ap][up pa=upa,u pa]" +
                            "[up ll=ull,u ll]" +
                            "[up rl=url,u rl]" +
                            "[up rld=urld,u rld]" +
                            "[up lld=ulld,u lld]" +
                            "[up rlo=urlo,u rlo][up llo=ullo,u llo]" +

                            " [t2 drive=T2W_DRIVE] " +

                            "[sag t1 flair=sag flair] [flair t1 sag=flair sag][ pd fs= pdfs, pd_fs, pd/fs][pre=pre contrast], obl, SE, GRE, SPGR, TRS, +C, Bolus, scano, FSE, FGRE, plane, mip, curve, 3D, pni, screen, echo, adc" +
                            ", [T1 AX=t1ax,axt1],[T2 AX=t2ax,axt2],[T1 COR=t1cor,cort1],[T2 COR=t2cor,cort2],[T1 SAG=t1sag,sagt1],[T2 SAG=t2sag,sagt2]" +

                            "[t1 post=t1+c][t2 post=t2+c][gradient=gre,fgre]\n" +

                            "            </Words>\n\n" +
                            "\t    <WordUnpaired>              0.02 </WordUnpaired>\n\n" +
                            "        </Category>\n\n" +

                            "    </KeywordCategories>\n" +
                            "</SeriesDescriptionMatcher>";


    /**
     * Returns the built-in matcher XML: a Version, a Defaults block and fifteen Category elements,
     * written in mixed case, which GetKeywordLists lowers before parsing.
     */
    static String GetDefault() {
        return xmlIn;
    }

    /**
     * Fixed answer of false; nothing in this class looks for a local XML file.
     */
    static boolean HasLocalXml() {
        return false;
    }

    /**
     * Returns an empty name, in line with HasLocalXml reporting false.
     */
    static String GetLocalXmlName() {
        return "";
    }


    /**
     * Fills globals and kwdata from xmlpIn and returns true once the whole text has been read; an
     * empty string returns false with neither argument touched. Earlier entries in kwdata stay
     * unless a category or sys_ list uses the same key, in which case Map.put replaces them. A
     * DOMException ends the read with false and leaves any fields already set; text that
     * Float.parseFloat or Integer.parseInt cannot read throws NumberFormatException out of this
     * method.
     */
    static boolean GetKeywordLists(String xmlpIn, CKeywordGlobals globals, Map<String, CKeywordListData> kwdata) {
        boolean parsed = false;

        if (xmlpIn.length() == 0) { // no xml given
            return parsed;
        } else {
            // node names are matched in lower case
            String xmlLower = xmlpIn;
            // Lowercasing covers values as well as tags, so a Name of postContrast is stored under
            // usr_postcontrast and a word such as DWEPI reaches the word list as dwepi.
            xmlLower = xmlLower.toLowerCase();
            String xmlData = xmlLower;

            try {

                // A parse failure from XMLParser.parse is a DOMException subtype, so it lands in
                // the catch below and the method returns false.
                Document pDoc = XMLParser.parse(xmlData);


                // Trimmed text of the first version element anywhere in the document, or an empty
                // string when there is none; with the default XML this is 1.0.0.
                globals.version = getSingleValueStr(pDoc, metakeys[metaIdx.VERSION.value]);


                String nam = "";
                String val = "";
                String txt = "";
                // Collects the fields of the category being read; each time a finished category is
                // put into kwdata a fresh instance replaces it, because the map keeps a reference
                // to this object.
                CKeywordListData listData = new CKeywordListData();
                // Stays empty until a Name element is read; an empty name means no category is
                // pending, so a category with no Name element is never stored.
                String listName = "";

                Node pNode = null;
                Node pNodep = null;
                NodeList pList = null;

                // Position in the category list; it is still 0 when the category loop starts,
                // because the defaults read only uses item 0.
                int nodeIdx = 0;

                // read defaults globals
                pList = pDoc.getElementsByTagName(metakeys[metaIdx.DEFAULTS.value]);
                if (pList != null) pNodep = pList.item(nodeIdx); // only the first defaults node is read


                // When the document has no defaults element, every globals field keeps its prior
                // value.
                if (pNodep != null) {

                    pNode = pNodep.getFirstChild();

                    // Walks the direct children of defaults; whitespace text nodes and comments
                    // between elements have DOM names such as #text, which match no key and are
                    // passed over.
                    while (pNode != null) {

                        nam = pNode.getNodeName();
                        val = pNode.getNodeValue();
                        if (pNode.hasChildNodes()) {
                            // Only the first child is read, so the number must be the element's
                            // leading text; in the default XML each value is the element's only
                            // content, for example the text of NonKeywordMatch trims to 0.1.
                            txt = pNode.getFirstChild().getNodeValue();
                            txt = pb_string.trim(txt); //trim all white spaces from both sides
                        } else txt = "";

                        // The sibling pointer advances before the name checks, so the continue
                        // below moves on instead of revisiting the same node.
                        pNode = pNode.getNextSibling();

                        if (nam == metakeys[metaIdx.DEFAULTS.value]) continue;
                        else if (nam == metakeys[metaIdx.CATEGORYWEIGHT.value]) {
                            // Example: CategoryWeight text 0 becomes 0.0f; an empty element gives
                            // an empty string, which Float.parseFloat rejects with
                            // NumberFormatException.
                            globals.categoryWeight = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.WORDCONFLICT.value]) {
                            globals.wordConflict = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.WORDEXCLUSIVECONFLICT.value]) {
                            globals.wordExclusiveConflict = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.WORDUNPAIRED.value]) {
                            globals.wordUnpaired = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.MATCHTHRESHOLD.value]) {
                            globals.matchThreshold = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.ORIGINALDESCRIPTIONMATCH.value]) {
                            globals.originalDescriptionMatch = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.AUGMENTEDDESCRIPTIONMATCH.value]) {
                            globals.augmentedDescriptionMatch = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.NONKEYWORDUNPAIRED.value]) {
                            globals.nonKeywordUnpaired = Float.parseFloat(txt);
                        } else if (nam == metakeys[metaIdx.NONKEYWORDMATCH.value]) {
                            globals.nonKeywordMatch = Float.parseFloat(txt);

                        } else if (nam == metakeys[metaIdx.DEBUGLEVEL.value]) {
                            // Debuglevel is the only integer setting, so a value written as 2.0
                            // makes Integer.parseInt throw while the float settings would accept
                            // it.
                            globals.debuglevel = Integer.parseInt(txt);
                        } else if (nam == metakeys[metaIdx.WORDWEIGHT.value]) {
                            globals.wordWeight = Float.parseFloat(txt);
                        }
                    }
                }


                // read categories
                pList = pDoc.getElementsByTagName(metakeys[metaIdx.CATEGORY.value]);
                // Categories are visited by index through every element named category in document
                // order, including any nested inside another category.
                if (pList != null) pNodep = pList.item(nodeIdx);

                while (pNodep != null) {

                    nam = pNodep.getNodeName();
                    nam = pb_string.trim(nam); //trim all white spaces from both sides

                    // Every visited node is named category, so this stores the category read on
                    // the previous pass once it has a name, then starts a new listData for the
                    // current one.
                    if (nam == metakeys[metaIdx.CATEGORY.value] && listName != "") {
                        // store the finished category
                        kwdata.put(listName, listData);
                        listName = "";
                        listData = new CKeywordListData();
                    }

                    // read each piece
                    pNode = pNodep.getFirstChild();

                    // Reads the direct children of this category and takes each child's trimmed
                    // leading text as a string; unlike the defaults, no number is parsed here, so
                    // CKeywordListData gets the text as written, for example 0.02 for WordConflict
                    // in technic.
                    while (pNode != null) {

                        nam = pNode.getNodeName();
                        if (pNode.hasChildNodes()) {
                            txt = pNode.getFirstChild().getNodeValue();
                            txt = pb_string.trim(txt); //trim all white spaces from both sides
                        } else txt = "";

                        nam = pb_string.trim(nam); //trim all white spaces from both sides
                        txt = pb_string.trim(txt); //trim all white spaces from both sides

                        pNode = pNode.getNextSibling();

                        // A category nested directly inside this one flushes the pending category
                        // and is skipped here; the outer loop still visits it, because it is also
                        // in pList.
                        if (nam == metakeys[metaIdx.CATEGORY.value]) {
                            // store the finished category
                            if (listName != "") {
                                kwdata.put(listName, listData);
                                listName = "";
                                listData = new CKeywordListData();
                            }
                            continue;
                        }

                        if (nam == metakeys[metaIdx.NAME.value]) {
                            // Example: Name text "  technic  " trims to technic and gives the key
                            // usr_technic; a second Name in the same category overwrites the
                            // first.
                            listName = USRPREFIX + txt;
                        } else if (nam == metakeys[metaIdx.WORDWEIGHTLIST.value]) {
                            listData.wordWeightList = txt;
                        } else if (nam == metakeys[metaIdx.WORDWEIGHT.value]) {
                            listData.wordWeight = txt;
                        } else if (nam == metakeys[metaIdx.WORDCONFLICT.value]) {
                            listData.wordConflict = txt;
                        } else if (nam == metakeys[metaIdx.WORDEXCLUSIVECONFLICT.value]) {
                            listData.wordExclusiveConflict = txt;
                        } else if (nam == metakeys[metaIdx.WORDUNPAIRED.value]) {
                            listData.wordUnpaired = txt;
                        } else if (nam == metakeys[metaIdx.SYNONYMES.value]) {
                            listData.synonymes = txt;
                        } else if (nam == metakeys[metaIdx.CATEGORYWEIGHT.value]) {
                            listData.categoryWeight = txt;
                        } else if (nam == metakeys[metaIdx.WORDS.value]) {
                            // The Words text is kept whole and not split here, for example
                            // "[t1=t1w], [t2=t2w], nac, ac, [pd=pd2]" for technic.
                            listData.wordList = txt;
                        }

                    }

                    // Moves to the next category element; item returns null past the end of the
                    // list, which ends the loop.
                    nodeIdx++;

                    pNodep = pList.item(nodeIdx);

                }

                // add last Category
                if (listName != "") {
                    // Needed because the flush at the top of the loop only runs when another
                    // category follows; without it the last category in the document would be
                    // lost.
                    kwdata.put(listName, listData);
                    listName = "";
                    // The fresh instance keeps the clear below from emptying the category just
                    // stored under its usr_ key.
                    listData = new CKeywordListData();
                }


                // the system lists all share one empty list
                listData.clear();

                // These keys carry no usr_ prefix, so no category can replace them; because all
                // three map to one object, a change made through one shows through the other two.
                listName = "sys_nonkeywords";
                kwdata.put(listName, listData);
                listName = "sys_originaldescription";
                kwdata.put(listName, listData);
                listName = "sys_augmenteddescription";
                kwdata.put(listName, listData);


                // Reached only when parsing and every read above finished without an exception.
                parsed = true;
            } catch (DOMException dpex) {
                // With assertions enabled this throws AssertionError; otherwise parsed stays false
                // and the method returns false.
                assert false;
            }
        }
        return parsed;
    }


    static String getSingleValueStr(Document pDoc, String snodeName) { // caseSensitive, expects lower case val name

        String cnodeName = snodeName;

        String retval = ""; //default;

        Node pNode = null;
        // Searches the whole document, not only the root's children, so the first element with
        // this name in document order wins wherever it sits.
        NodeList pList = pDoc.getElementsByTagName(cnodeName);


        if (pList != null) {
            // first element with that name
            pNode = pList.item(0);

            if (pNode != null) {

                String txt = "";
                // An element with no children, such as an empty version tag, leaves the empty
                // default.
                if (pNode.hasChildNodes()) {
                    txt = pNode.getFirstChild().getNodeValue();
                    txt = pb_string.trim(txt); //trim all white spaces from both sides
                } else txt = "";
                retval = txt;

            }

        }


        return retval;
    }

    /**
     * Writes a header line, then each key with the toString of its CKeywordListData, to the
     * browser console through EPVWebViewer, one line per map entry.
     */
    private static void logKWData(Map<String, CKeywordListData> map) {
        EPVWebViewer.jsConsoleLog("loging kwata");
        for (Map.Entry<String, CKeywordListData> entry : map.entrySet()) {
            EPVWebViewer.jsConsoleLog("key:" + entry.getKey() + " value:" + entry.getValue().toString());
        }
    }
}
