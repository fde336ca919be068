// Stand-in for SQL Server (not the real server) that hands the SQL to H2: catalog procedures over INFORMATION_SCHEMA.
package standin;

import java.io.IOException;
import java.util.*;

/** sp_tables, sp_columns, sp_sproc_columns, sp_special_columns, sp_statistics; {x} is x as smallint. */
class Catalog {
    static final String IS = " INFORMATION_SCHEMA.", W = " WHERE O.TABLE_NAME ILIKE ? AND O.TABLE_SCHEMA ILIKE ?",
        J = IS + "INDEXES X JOIN" + IS + "INDEX_COLUMNS I ON I.INDEX_SCHEMA=X.INDEX_SCHEMA AND I.INDEX_NAME=X.INDEX_NAME",
        M = " LEFT JOIN(VALUES" + ("INTEGER:4:int:10:4,SMALLINT:5:smallint:5:2,TINYINT:-6:tinyint:3:1,BIGINT:-5:bigint:19:8,"
        + "BOOLEAN:-7:bit:1:1,REAL:7:real:7:4,FLOAT:6:float:15:8,DOUBLE PRECISION:6:float:15:8,DECIMAL:3:decimal:0:0,"
        + "NUMERIC:2:numeric:0:0,CHARACTER:-8:nchar:0:0,CHARACTER VARYING:-9:nvarchar:0:0,CHARACTER LARGE OBJECT:-1:text:0:0,"
        + "BINARY:-2:binary:0:0,BINARY VARYING:-3:varbinary:0:0,BINARY LARGE OBJECT:-4:image:0:0,TIMESTAMP:11:datetime:23:16,"
        + "DATE:11:datetime:23:16,TIME:-9:nvarchar:8:16,UUID:-11:uniqueidentifier:36:16")
        .replaceAll("([^:,]+):([^:]+):([^:]+):([^,]+)", "('$1',$2,'$3',$4)").replace(':', ',')
        + ")M(T,C,N,P,L)ON T=COALESCE(DECLARED_DATA_TYPE,DATA_TYPE)",
        OCT = "LEAST(CHARACTER_OCTET_LENGTH*CASE WHEN C<-7 THEN 2 ELSE 1 END,2147483647)+0*CHARACTER_OCTET_LENGTH ",
        TY = "{C}DATA_TYPE,N TYPE_NAME,CAST(LEAST(COALESCE(NULLIF(P,0),CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION),2147483647)AS INT)"
        + "\"PRECISION\",CAST(COALESCE(NULLIF(L,0)," + OCT + ",NUMERIC_PRECISION+2)AS INT)LENGTH,{NUMERIC_SCALE}SCALE",
        COLS = TY + ",{CASE WHEN NUMERIC_PRECISION>0 THEN 10 END}RADIX,{CASE IS_NULLABLE WHEN 'NO' THEN 0 ELSE 1 END}NULLABLE,"
        + "CAST(NULL AS VARCHAR(254))REMARKS,COLUMN_DEFAULT COLUMN_DEF,{C}SQL_DATA_TYPE,{NULL}SQL_DATETIME_SUB,CAST(" + OCT
        + "AS INT)CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,{NULL}SS_DATA_TYPE FROM",
        END = " AND COLUMN_NAME ILIKE ? ORDER BY 2,3,ORDINAL_POSITION",
        Q = "SELECT $D TABLE_QUALIFIER,",
        OWNERS = Q + "SCHEMA_NAME TABLE_OWNER,NULL TABLE_NAME,NULL TABLE_TYPE,NULL REMARKS FROM" + IS + "SCHEMATA ORDER BY 2",
        TABLES = "SELECT * FROM(" + Q + "TABLE_SCHEMA TABLE_OWNER,TABLE_NAME,CASE WHEN TABLE_SCHEMA='INFORMATION_SCHEMA' THEN "
        + "'SYSTEM TABLE' WHEN TABLE_TYPE='VIEW' THEN 'VIEW' ELSE 'TABLE' END TABLE_TYPE,CAST(REMARKS AS VARCHAR(254))REMARKS FROM"
        + IS + "TABLES)WHERE TABLE_NAME ILIKE ? AND TABLE_OWNER ILIKE ? AND LOCATE(','||TABLE_TYPE||',',?)>0 ORDER BY 4,2,3",
        COLUMNS = Q + "TABLE_SCHEMA TABLE_OWNER,TABLE_NAME,COLUMN_NAME," + COLS + IS + "COLUMNS O" + M + W + END,
        SPROC = "SELECT $D PROCEDURE_QUALIFIER,TABLE_SCHEMA PROCEDURE_OWNER,TABLE_NAME PROCEDURE_NAME,COLUMN_NAME,{CT}COLUMN_TYPE,"
        + COLS + "(SELECT ROUTINE_SCHEMA TABLE_SCHEMA,ROUTINE_NAME TABLE_NAME,'@RETURN_VALUE' COLUMN_NAME,5 CT,"
        + "COALESCE(DATA_TYPE,'INTEGER')DATA_TYPE,DECLARED_DATA_TYPE,CHARACTER_MAXIMUM_LENGTH,CHARACTER_OCTET_LENGTH,"
        + "NUMERIC_PRECISION,NUMERIC_SCALE,0 ORDINAL_POSITION,'YES' IS_NULLABLE,NULL COLUMN_DEFAULT FROM" + IS + "ROUTINES "
        + "UNION ALL SELECT ROUTINE_SCHEMA,ROUTINE_NAME,'@'||PARAMETER_NAME,1,A.DATA_TYPE,A.DECLARED_DATA_TYPE,"
        + "A.CHARACTER_MAXIMUM_LENGTH,A.CHARACTER_OCTET_LENGTH,A.NUMERIC_PRECISION,A.NUMERIC_SCALE,A.ORDINAL_POSITION,'YES',"
        + "PARAMETER_DEFAULT FROM" + IS + "PARAMETERS A JOIN" + IS + "ROUTINES USING(SPECIFIC_SCHEMA,SPECIFIC_NAME))O" + M + W + END,
        SPECIAL = "SELECT {1}SCOPE,O.COLUMN_NAME," + TY + ",{1}PSEUDO_COLUMN FROM" + J + " JOIN" + IS + "COLUMNS O ON "
        + "O.TABLE_SCHEMA=I.TABLE_SCHEMA AND O.TABLE_NAME=I.TABLE_NAME AND O.COLUMN_NAME=I.COLUMN_NAME" + M + W
        + " AND INDEX_TYPE_NAME='PRIMARY KEY' AND ?='R'",
        STATS = "SELECT * FROM(" + Q + "TABLE_SCHEMA TABLE_OWNER,TABLE_NAME,NULL NON_UNIQUE,NULL INDEX_QUALIFIER,NULL INDEX_NAME,"
        + "{0}TYPE,NULL SEQ_IN_INDEX,NULL COLUMN_NAME,NULL \"COLLATION\",CAST(ROW_COUNT_ESTIMATE AS INT)CARDINALITY,"
        + "CAST(NULL AS INT)PAGES,CAST(NULL AS VARCHAR(128))FILTER_CONDITION FROM" + IS + "TABLES UNION ALL SELECT $D,"
        + "I.TABLE_SCHEMA,I.TABLE_NAME,{CASE WHEN IS_UNIQUE THEN 0 ELSE 1 END},I.TABLE_NAME,I.INDEX_NAME,"
        + "{CASE INDEX_TYPE_NAME WHEN 'PRIMARY KEY' THEN 1 ELSE 3 END},{ORDINAL_POSITION},COLUMN_NAME,"
        + "LEFT(ORDERING_SPECIFICATION,1),NULL,NULL,NULL FROM" + J + ")WHERE TABLE_NAME ILIKE ? AND TABLE_OWNER ILIKE ? AND"
        + "(INDEX_NAME IS NULL OR INDEX_NAME ILIKE ?)AND(NON_UNIQUE IS NULL OR NON_UNIQUE=0 OR ?<>'Y')"
        + "ORDER BY TYPE>0,NON_UNIQUE,TYPE,INDEX_NAME,SEQ_IN_INDEX";

    static Object p(List<Session.P> ps, int i, Object d) {
        return i < ps.size() && ps.get(i).v != null ? ps.get(i).v : d;
    }

    static int call(Session s, String nm, List<Session.P> ps) throws IOException {
        String q;
        List<Object> b = new ArrayList<>(List.of(p(ps, 0, "%"), p(ps, 1, "%"), p(ps, 3, "%")));
        switch (nm) {
            case "sp_tables":
                q = TABLES;
                b.set(2, "," + ((String) p(ps, 3, "TABLE,VIEW,SYSTEM TABLE")).replaceAll("['\"]|\\s*(,)\\s*", "$1") + ",");
                if ("".equals(p(ps, 0, 0)) && "".equals(p(ps, 2, 0)) && "%".equals(p(ps, 1, 0))) {
                    q = OWNERS;
                    b.clear();
                }
                break;
            case "sp_columns": q = COLUMNS; break;
            case "sp_sproc_columns": q = SPROC; break;
            // Only primary-key columns are returned, and a col_type other than R gives no rows;
            // SQL Server can also fall back to another unique index and, for V, lists the columns
            // it updates automatically.
            case "sp_special_columns": q = SPECIAL; b.set(2, p(ps, 3, "R")); break;
            // PAGES is always NULL here and CARDINALITY comes from H2's row-count estimate,
            // whereas SQL Server reports the table's page count.
            case "sp_statistics": q = STATS; b.add(p(ps, 4, "N")); break;
            // Any procedure name other than these five gives -1 and is not answered here, though
            // SQL Server has many more catalog procedures.
            default: return -1;
        }
        s.cat = true;
        if (!s.stmt(q.replace("$D", "'" + s.db.replace("'", "''") + "'").replaceAll("\\{([^}]*)}", "CAST($1 AS SMALLINT)"), 0xFF, 1, b))
            return 2;
        s.out.n(0x79, 1).n(0, 4);
        return 0;
    }
}
