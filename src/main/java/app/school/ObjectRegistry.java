/*
 * One static HashMap shared across the whole process, with raw, unsynchronized keys and values.
 */
package app.school;

import java.util.HashMap;

public abstract class ObjectRegistry {
    public static final HashMap entries = new HashMap();
}
