package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;

/**
 * A <code>CharacterReferenceGenerator</code> for HTML output with
 * {@code saxon:character-representation="entity;decimal"} or {@code "entity;hex"}: a character
 * that has an HTML 4 entity name is written as an entity reference, for example &amp;eacute;,
 * and any other character as a numeric character reference, in decimal (&amp;#8470;) or in
 * hexadecimal (&amp;#x2116;).
 */

public class HTMLEntityReferenceGenerator implements CharacterReferenceGenerator {

    /**
     * Entity names where they exist, otherwise decimal character references
     */

    public static final HTMLEntityReferenceGenerator DECIMAL = new HTMLEntityReferenceGenerator(false);

    /**
     * Entity names where they exist, otherwise hexadecimal character references
     */

    public static final HTMLEntityReferenceGenerator HEX = new HTMLEntityReferenceGenerator(true);

    /**
     * The names of the HTML 4 entities for the characters U+00A0 to U+00FF, in order
     */

    private static final String LATIN_1 =
            "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg "
            + "plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
            + "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml "
            + "Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave "
            + "Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil "
            + "egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde "
            + "ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

    /**
     * The names of the other non-ASCII HTML 4 entities, each followed by its code point
     */

    private static final String OTHERS =
            "OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 circ 710 tilde 732 Alpha 913 "
            + "Beta 914 Gamma 915 Delta 916 Epsilon 917 Zeta 918 Eta 919 Theta 920 Iota 921 Kappa 922 "
            + "Lambda 923 Mu 924 Nu 925 Xi 926 Omicron 927 Pi 928 Rho 929 Sigma 931 Tau 932 Upsilon 933 "
            + "Phi 934 Chi 935 Psi 936 Omega 937 alpha 945 beta 946 gamma 947 delta 948 epsilon 949 "
            + "zeta 950 eta 951 theta 952 iota 953 kappa 954 lambda 955 mu 956 nu 957 xi 958 omicron "
            + "959 pi 960 rho 961 sigmaf 962 sigma 963 tau 964 upsilon 965 phi 966 chi 967 psi 968 "
            + "omega 969 thetasym 977 upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj "
            + "8205 lrm 8206 rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 "
            + "rdquo 8221 bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime "
            + "8242 Prime 8243 lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 "
            + "weierp 8472 real 8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 "
            + "harr 8596 crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part "
            + "8706 exist 8707 empty 8709 nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 "
            + "minus 8722 lowast 8727 radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap "
            + "8745 cup 8746 int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le "
            + "8804 ge 8805 sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp "
            + "8869 sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz "
            + "9674 spades 9824 clubs 9827 hearts 9829 diams 9830";

    private static final Map<Integer, String> NAMES = new HashMap<>(512);

    static {
        int c = 0xa0;
        StringTokenizer st = new StringTokenizer(LATIN_1);
        while (st.hasMoreTokens()) {
            NAMES.put(c++, st.nextToken());
        }
        st = new StringTokenizer(OTHERS);
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            NAMES.put(Integer.parseInt(st.nextToken()), name);
        }
    }

    private final boolean hex;

    private HTMLEntityReferenceGenerator(boolean hex) {
        this.hex = hex;
    }

    /**
     * Output a character that is not to be written as itself
     * @param charval the Unicode code point of the character
     * @param writer  the writer to which the reference is written
     */

    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        String name = NAMES.get(charval);
        if (name != null) {
            writer.write('&');
            writer.write(name);
        } else if (hex) {
            writer.write("&#x");
            writer.write(Integer.toHexString(charval));
        } else {
            writer.write("&#");
            writer.write(Integer.toString(charval));
        }
        writer.write(';');
    }
}
