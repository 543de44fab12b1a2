/*
 * Base class for table-backed models. A subclass names its table, or the name is derived from the
 * class. Column names come from the constructor or are loaded from the database the first time
 * they are needed, and all() fills data with the table's rows through the shared database object.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

import java.util.ArrayList;
import java.util.Map;

public abstract class DataModelFactory<T> {
    /**
     * Placeholder value. While the field is null or still holds it, getTableName derives the name
     * from the class instead.
     */
    public String table = "base_table_name";
    protected ArrayList<Map<String, Object>> data;
    protected Map<String, String> columnNames;

    public DataModelFactory() {

    }
    public DataModelFactory(Map<String, String> columnNames) {
        this.columnNames = columnNames;
    }

    public String getTableName() {
        String table = this.table;
        // Example: a subclass named Usuario gives "usuarios", since the name is lowercased and a
        // single s is appended.
        String defaultTable = this.getClass().getSimpleName().toLowerCase() +'s';

        return table != null && table != "base_table_name" ? this.table : defaultTable;
    }

    protected void loadColumnNames() {
        // Columns are read only once, and a map passed to the constructor skips the query
        // entirely.
        if(columnNames == null) {
            columnNames = LocalStorageServices.DatabaseService().getFieldsFromTable(getTableName());
        }
    }

    protected boolean keyExistsInDatabase() {
        return false;
    }

    public <T> Object findById(String key) {
        return new Object();
    }

    public void all() {
        loadColumnNames();

        this.data = LocalStorageServices.DatabaseService().getAllMatchesFromTable(this.getTableName(), columnNames);
    }

    public <T> Object save() {
        return new Object();
    }

} // END CLASS
