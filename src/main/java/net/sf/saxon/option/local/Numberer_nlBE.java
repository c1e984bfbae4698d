package net.sf.saxon.option.local;

/**
 * Localization class for Dutch as written in Belgium. The words are those of {@link Numberer_nl};
 * numeric ordinals take the ending of the ordinal word, as is usual in Belgium: "1ste", "2de",
 * "8ste", "20ste".
 */

public class Numberer_nlBE extends Numberer_nl {

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        return ordinal(number).endsWith("ste") ? "ste" : "de";
    }
}
