package util;

/**
 * Compares dotted version numbers ("1.7.10", "3.1").
 */
public abstract class VersionUtils {

    public static class VersionFormatException extends Exception {
        public VersionFormatException(String message) {
            super(message);
        }
    }

    /**
     * Whether current is the same as or later than required, part by part as numbers, so
     * "1.7.10" is later than "1.7.9", and a missing part counts as 0 ("3.1" = "3.1.0").
     *
     * @throws VersionFormatException when either is null or has a part that is not a number
     */
    public static boolean isVersionAtLeast(String current, String required) throws VersionFormatException {
        int[] a = parse(current);
        int[] b = parse(required);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    private static int[] parse(String version) throws VersionFormatException {
        if (version == null) {
            throw new VersionFormatException("No version.");
        }
        String[] parts = version.trim().split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new VersionFormatException("Illegal version: " + version);
            }
        }
        return numbers;
    }
}
