/*
 * Singleton serializer for ZonedDateTime values; the private constructor leaves INSTANCE as the
 * only instance.
 */
package app.time;

import java.time.ZonedDateTime;

import app.ser.TimeSerializerBase;

public class ZonedDateTimeSerializer
        extends TimeSerializerBase<ZonedDateTime>
{
    public static final ZonedDateTimeSerializer  INSTANCE =
            new ZonedDateTimeSerializer();

    private ZonedDateTimeSerializer() { }
}
