/*
 * ORMLite row for the reply cache, built with all three values and read back through its key and
 * value getters.
 */
package com.evmeto.utils.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One cached API reply: the request key, the JSON text and when it was stored. The key is the id
 * column, so createOrUpdate replaces the row for that key.
 */
@DatabaseTable(tableName = "cached_api")
public class CachedApi {
    @DatabaseField(id = true)
    private String key;
    @DatabaseField
    private String value;
    @DatabaseField
    private Date date;

    /**
     * ORMLite builds rows by reflection through this constructor and then fills the annotated
     * fields itself.
     */
    CachedApi() {
        // needed by ORMLite
    }

    public CachedApi(String key, String value, Date date) {
        this.key = key;
        this.value = value;
        this.date = date;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
