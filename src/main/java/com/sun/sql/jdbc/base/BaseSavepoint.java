package com.sun.sql.jdbc.base;

import java.sql.Savepoint;

/** A savepoint set on a connection; unnamed ones are named after their id. */
public class BaseSavepoint implements Savepoint {
    private static String footprint = "$Revision:   1.0  $";

    private final int id;

    private final String name;

    BaseSavepoint(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getSavepointId() {
        return id;
    }

    public String getSavepointName() {
        return name;
    }

    String serverName() {
        return name != null ? name : "jdbc_sp" + id;
    }
}
