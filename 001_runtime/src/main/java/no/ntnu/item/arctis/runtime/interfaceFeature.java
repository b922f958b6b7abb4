/*
 * Annotation with a single string value, kept by default only in class files.
 */
package no.ntnu.item.arctis.runtime;

public @interface interfaceFeature {
    public String value();
}
