package com.renvaren.tgv.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the constant of a {@link TGVEnum} type by the value the native layer uses for it.
 */
public class TGVEnumMap<T extends Enum<T> & TGVEnum>
{
    private final Map<Integer, T> values = new HashMap<Integer, T>();

    protected TGVEnumMap(Class<T> enumClass)
    {
        for (T constant : enumClass.getEnumConstants())
        {
            values.put(constant.toInt(), constant);
        }
    }

    /**
     * @return the constant with the given value, or null when the value is unknown.
     */
    public T get(int value)
    {
        return values.get(value);
    }
}
