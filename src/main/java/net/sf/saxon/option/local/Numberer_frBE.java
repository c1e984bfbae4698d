package net.sf.saxon.option.local;

/**
 * Localization class for French as spoken in Belgium: as {@link Numberer_fr}, but 70 and 90 are
 * "septante" and "nonante" ("septante et un", "nonante-neuf").
 */

public class Numberer_frBE extends Numberer_fr {

    @Override
    protected String below100(int n, boolean plural) {
        if (n / 10 == 7) {
            return joinTens("septante", n % 10);
        } else if (n / 10 == 9) {
            return joinTens("nonante", n % 10);
        }
        return super.below100(n, plural);
    }
}
