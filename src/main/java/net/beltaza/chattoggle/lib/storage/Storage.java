/*
 * Key-value storage of string rows, grouped by namespace. Callers queue writes and flush them in
 * batches; a failed write or flush throws, so callers can retry.
 */
package net.beltaza.chattoggle.lib.storage;

import java.util.Map;

/** Rows of {@code field -> value}, keyed by namespace and key. */
public interface Storage {

    /** One row; empty when there is none. */
    Map<String, String> read(String namespace, String key);

    /** Every row of a namespace by key. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replace one row; it is kept once {@link #flush()} returns. */
    void write(String namespace, String key, Map<String, String> row);

    /** Make every write so far durable. */
    void flush();

    /** Release the storage; no call follows. */
    void close();
}
