/*
 * Declares an empty abstract class with no members in this package.
 */
package android.support.v4.media;

public abstract class l1 {
}
