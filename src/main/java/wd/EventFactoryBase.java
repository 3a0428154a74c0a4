/*
 * Abstract XMLEventFactory subclass whose protected constructor limits direct construction to
 * subclasses and the package.
 */
package wd;

import javax.xml.stream.XMLEventFactory;

public abstract class EventFactoryBase extends XMLEventFactory {
    protected EventFactoryBase() {
    }
}
