/*
 * Declares an empty class with no fields or methods.
 */
package soldeza.soft.ytsl.utils;

public class test {
}
