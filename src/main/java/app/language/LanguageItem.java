/*
 * Models one language choice from a device code such as "pt_BR": the code is split at underscores
 * into language and country for a Locale, which gives its name in the default locale and in that
 * language itself, and a mutable selected flag drives the list's radio button.
 */
package app.language;

import java.util.Locale;

public class LanguageItem {
    private String displayName;
    private String nativeName;
    private String code;
    private boolean selected;


    /**
     * A code with no underscore gives a language-only Locale; parts after the second are dropped,
     * so "a_b_c" uses only "a" and "b".
     */
    public static LanguageItem fromCode(final String languageCode) {
        LanguageItem item = new LanguageItem();

        Locale localeObject = toLocale(languageCode);
        item.code          = languageCode;
        item.displayName   = localeObject.getDisplayName();
        item.nativeName    = localeObject.getDisplayName(localeObject);

        return item;
    }

    private static String baseTag(final String languageCode) {
        if (isValid(languageCode))
            return languageCode;
        return splitTag(languageCode)[0];
    }

    private static Locale toLocale(final String languageCode) {
        final String[] tags = splitTag(baseTag(languageCode));

        if (tags.length > 1)
            return (new Locale(tags[0], tags[1]));

        return (new Locale(tags[0]));
    }

    private static boolean isValid(final String languageCode) {
        return true;
    }

    private static String[] splitTag(final String languageCode) {
        return languageCode.split("_");
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNativeName() {
        return nativeName;
    }

    /**
     * Equality and hashCode use only the code, so the selected flag plays no part in ApplyResult's
     * comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LanguageItem))
            return (false);

        return ((LanguageItem)obj).getCode().compareTo(getCode()) == 0;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    /**
     * Returns this so creation and selection can be chained.
     */
    public LanguageItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}
