/*
 * Builds SQL WHERE fragments whose IN lists use numbered named placeholders, binds matching values
 * onto a JDBI Query, and reads typed column values from either a JDBI row map or a JDBC ResultSet.
 * Comma-separated text columns become lists of strings, integers or GeniUrns, and integer id
 * columns become Service or Server objects that carry only their id. A query is built by calling
 * makeWherePart (or its cast variant) and then setVars, with the same varName and with as many
 * values as the placeholder count. RowHandler gives row-mapping code one read interface over both
 * row sources.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.skife.jdbi.v2.Query;

public class DaoCommon {
    /**
     * Emits placeholders indexed from 0 to matchValueCount-1, joined by commas. For example,
     * varName "id" with count 3 gives "#id0,#id1,#id2". A count of 0 or less gives an empty
     * string.
     */
    public static String makeWherePartList(String varName, int matchValueCount) {
        String res = "";
        boolean first = true;
        for (int i=0; i<matchValueCount; i++) {
            // The first flag keeps a comma from being placed before the first placeholder.
            if (!first) res += ",";

            res += "#" + varName + i;

            first = false;
        }

        return res;
    }

    /**
     * Same numbering as makeWherePartList, with each placeholder wrapped in a CAST. For example,
     * ("x", 2, "int") gives "CAST ( #x0 AS int ),CAST ( #x1 AS int )". castType is pasted into the
     * SQL text as is.
     */
    public static String makeCastWherePartList(String varName, int matchValueCount, String castType) {
        String res = "";
        boolean first = true;
        for (int i=0; i<matchValueCount; i++) {
            if (!first) res += ",";

            res += "CAST ( #" + varName + i + " AS " + castType + " )";

            first = false;
        }

        return res;
    }

    /**
     * Wraps the placeholder list in an IN clause. For example, ("s.id", "sid", 2) gives "s.id IN
     * (#sid0,#sid1)", and a count of 0 gives "s.id IN ()".
     */
    public static String makeWherePart(String colName, String varName, int matchValueCount) {
        String res = colName + " IN (";

        res += makeWherePartList(varName, matchValueCount);

        res += ")";

        return res;
    }
    public static String makeCastWherePart(String colName, String varName, int matchValueCount, String castType) {
        String res = colName + " IN (";

        res += makeCastWherePartList(varName, matchValueCount, castType);

        res += ")";

        return res;
    }

    /**
     * Each part is put in its own parentheses so that an OR inside one part cannot bind across the
     * AND joins. For example, ["a=1", "b IN (#b0)"] gives " WHERE (a=1) AND (b IN (#b0)) ". An
     * empty list gives "", so the query has no filter. The surrounding spaces let the result be
     * concatenated directly into the SQL.
     */
    public static String joinWhereParts(List<String> whereParts) {
        String res = "";

        if (!whereParts.isEmpty()) {
            res += " WHERE ";

            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first)
                    res += " AND ";

                res += "(" + wherePart + ")";

                first = false;
            }

            res += " ";
        }

        return res;
    }

    /**
     * Binds values in iteration order to varName0, varName1 and so on. The list must have the
     * order and size that were used for the placeholder count in makeWherePart. The query is
     * reassigned from each bind call and then returned.
     */
    public static Query<Map<String, Object>> setVars(Query<Map<String, Object>> q, String varName, List values) {
        int i=0;
        for (Object val : values) {
            // The post-increment makes the first bound name end in 0, which matches the numbering
            // in makeWherePartList.
            q = q.bind(varName + (i++), val);
        }

        return q;
    }


    /**
     * Tells a missing column apart from a NULL value. An absent key throws and lists every column
     * that is present, a present null returns null, and a value that is not a String throws.
     */
    public static String rowString(Map<String, Object> row, String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key +"\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (!(res instanceof String)) {
            throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
        }

        return (String) res;
    }

    /**
     * Splits a comma-separated text value. Null gives null, and blank or whitespace-only text
     * gives an empty immutable list. Elements are not trimmed one by one, so "a, b" gives ["a", "
     * b"].
     */
    public static List<String> rowStringArray(Map<String, Object> row, String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (res instanceof String) {
            String s = (String) res;
            if (s.trim().isEmpty())
                return Collections.emptyList();
            // String.split drops trailing empty strings, so "a,b," gives two elements and ","
            // alone gives none.
            String[] rr = s.trim().split(",");

            if (rr.length == 1 && rr[0].trim().isEmpty())
                return Collections.emptyList();

            return Arrays.asList(rr);
        } else
            throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }
    /**
     * getString returns null for SQL NULL, and csvToStringArray passes that null through.
     */
    public static List<String> rowStringArray(ResultSet resultSet, String key) throws SQLException {
        final String value = resultSet.getString(key);

        return csvToStringArray(value);
    }

    /**
     * Uses the same null and blank rules as rowStringArray. Each untrimmed element goes to the
     * GeniUrn constructor, and a parse failure is rethrown as a RuntimeException whose message
     * names the column and the offending text.
     */
    public static List<GeniUrn> rowGeniUrnArray(Map<String, Object> row, String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (res instanceof String) {
            String s = (String) res;
            if (s.trim().isEmpty())
                return Collections.emptyList();
            String[] rr = s.trim().split(",");

            if (rr.length == 1 && rr[0].trim().isEmpty())
                return Collections.emptyList();

            List<GeniUrn> resList = new ArrayList<>();
            for (String r : rr) {
                try {
                    resList.add(new GeniUrn(r));
                } catch (GeniUrn.GeniUrnParseException e) {
                    throw new RuntimeException("row \"" + key + "\" contains String \"" +r+ "\" which is not a GeniUrn.");
                }
            }
            return resList;
        } else
            throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }

    /**
     * Unlike the string variant, each element is trimmed before parseInt, so "1, 2" gives [1, 2].
     * A non-numeric element throws NumberFormatException out of this method.
     */
    public static List<Integer> rowIntegerArray(Map<String, Object> row, String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (res instanceof String) {
            String s = (String) res;
            if (s.trim().isEmpty())
                return Collections.emptyList();
            String rr[] = s.trim().split(",");

            if (rr.length == 1 && rr[0].trim().isEmpty())
                return Collections.emptyList();

            List<Integer> ia = new ArrayList<>();
            for (String r : rr) {
                int i = Integer.parseInt(r.trim());
                ia.add(i);
            }

            return ia;
        } else
            throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }
    public static List<Integer> rowIntegerArray(ResultSet resultSet, String key) throws SQLException {
        final String value = resultSet.getString(key);

        return csvToIntegerArray(value);
    }

    /**
     * Accepts only a real Boolean. Numbers and strings are not converted and cause a
     * RuntimeException.
     */
    @Nullable
    public static Boolean rowBoolean(@Nonnull Map<String, Object> row, @Nonnull String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (res instanceof Boolean)
            return (Boolean) res;
        else
            throw new RuntimeException("row \"" + key + "\" is not a Boolean. It is a " + res.getClass().getName());
    }
    @Nullable
    public static Boolean rowBoolean(@Nonnull ResultSet row, @Nonnull String key) throws SQLException {
        // JDBC getBoolean returns false for SQL NULL, so the value is tested with getObject first
        // to keep NULL apart from false.
        if (row.getObject(key) == null) {
            return null;
        }
        return row.getBoolean(key);
    }
    /**
     * Same as the nullable variant, except that SQL NULL gives defaultValue.
     */
    public static boolean rowBoolean(@Nonnull ResultSet row, @Nonnull String key, boolean defaultValue) throws SQLException {
        if (row.getObject(key) == null) {
            return defaultValue;
        }
        return row.getBoolean(key);
    }

    /**
     * An Integer is returned as is. A Long or any other Number is narrowed with intValue, which
     * cuts off without a check: Long 4294967297 gives 1 and Double 2.9 gives 2. The final else
     * belongs only to the Number test.
     */
    public static Integer rowInteger(Map<String, Object> row, String key) {
        if (!row.containsKey(key))
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());

        final Object res = row.get(key);

        if (res == null)
            return null;

        if (res instanceof Integer)
            return (Integer) res;
        if (res instanceof Long)
            return ((Long)res).intValue();
        if (res instanceof Number)
            return ((Number)res).intValue();
        else
            throw new RuntimeException("row \"" + key + "\" is not a Integer. It is a " + res.getClass().getName());
    }
    /**
     * JDBC getInt returns 0 for SQL NULL, so getObject is checked first to return null instead.
     */
    public static Integer rowInteger(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) {
            return null;
        }

        return row.getInt(key);
    }

    /**
     * The same NULL check applies here, because getLong would return 0.
     */
    public static Long rowLong(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) {
            return null;
        }

        return row.getLong(key);
    }


    /**
     * Reads the column as an int id and returns a Service that has only that id set. SQL NULL
     * gives null.
     */
    public static Service rowService(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) {
            return null;
        }
        final int serviceId = row.getInt(key);
        return DaoCommon.idToService(serviceId);
    }

    /**
     * Both null and blank text give null. Any other value is decoded by Location.decodeFromString.
     */
    public static Location toLocation(String columnValue) {
        if (columnValue == null)
            return null;
        if (columnValue.trim().isEmpty())
            return null;

        return Location.decodeFromString(columnValue);
    }

    /**
     * Null stays null and blank text gives an empty list. For example, "3,5" gives Services with
     * ids 3 and 5, in that order.
     */
    public static List<Service> idsToService(String columnValue) {
        if (columnValue == null)
            return null;
        else
            return idToService(DaoCommon.csvToIntegerArray(columnValue));
    }
    public static List<Server> idsToServer(String columnValue) {
        if (columnValue == null)
            return null;
        else
            return idToServer(DaoCommon.csvToIntegerArray(columnValue));
    }
    /**
     * Parses the whole value with no trim, so " 7" or "" throws NumberFormatException. The list
     * variants trim the value and accept blank text.
     */
    public static Service singleIdToService(String columnValue) {
        if (columnValue == null)
            return null;
        else {
            Integer id = Integer.parseInt(columnValue);
            return idToService(id);
        }
    }
    public static Server singleIdToServer(String columnValue) {
        if (columnValue == null)
            return null;
        else {
            Integer id = Integer.parseInt(columnValue);
            return idToServer(id);
        }
    }

    /**
     * The lambda argument is an Integer, so the call resolves to the single-id overload and not
     * back to this List overload.
     */
    private static List<Service> idToService(List<Integer> serviceIds) {
        if (serviceIds==null)
            return null;

        return serviceIds.stream()
                .map(i -> idToService(i))
                .collect(Collectors.toList());
    }
    private static List<Server> idToServer(List<Integer> serverIds) {
        if (serverIds==null)
            return null;

        return serverIds.stream()
                .map(i -> idToServer(i))
                .collect(Collectors.toList());
    }

    /**
     * Builds a Service with only its id set, created with ID_ONLY minimization.
     */
    private static Service idToService(Integer serviceId) {
        if (serviceId == null)
            return null;

        return new ServiceBuilder()
                .setId(serviceId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
    private static Server idToServer(Integer serverId) {
        if (serverId == null)
            return null;

        return new ServerBuilder()
                .setId(serverId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    /**
     * Works on plain text with the same rules as rowIntegerArray. For example, "  4,5 ,6 " is
     * trimmed to "4,5 ,6", split into ["4", "5 ", "6"], and each element trimmed to give [4, 5,
     * 6]. A non-empty result is a mutable ArrayList, while the blank case returns an immutable
     * empty list.
     */
    public static List<Integer> csvToIntegerArray(String columnValue) {
        if (columnValue==null)
            return null;

        String s = columnValue;
        if (s.trim().isEmpty())
            return Collections.emptyList();

        String rr[] = s.trim().split(",");
        if (rr.length == 1 && rr[0].trim().isEmpty())
            return Collections.emptyList();

        List<Integer> ia = new ArrayList<>();
        for (String r : rr) {
            int i = Integer.parseInt(r.trim());
            ia.add(i);
        }
        return ia;
    }
    /**
     * Elements keep their inner whitespace. The result is a fixed-size list backed by the split
     * array.
     */
    public static List<String> csvToStringArray(String columnValue) {
        if (columnValue==null)
            return null;

        String s = columnValue;
        if (s.trim().isEmpty())
            return Collections.emptyList();

        String rr[] = s.trim().split(",");
        if (rr.length == 1 && rr[0].trim().isEmpty())
            return Collections.emptyList();

        return Arrays.asList(rr);
    }

    /**
     * Lets row-mapping code read columns without knowing whether the row is a JDBC ResultSet or a
     * JDBI map. Every getter may return null for a NULL column.
     */
    public interface RowHandler {
        @Nullable
        String getString(@Nonnull String columnLabel) throws SQLException;

        @Nullable
        Integer getInt(@Nonnull String columnLabel) throws SQLException;
        @Nullable
        Boolean getBoolean(@Nonnull String columnLabel) throws SQLException;
        @Nullable
        List<Integer> getIntegerArray(@Nonnull String columnLabel) throws SQLException;
        @Nullable
        List<String> getStringArray(@Nonnull String columnLabel) throws SQLException;
        @Nullable
        Server getServer(@Nonnull String columnLabel) throws SQLException;
    }
    /**
     * Reads from the ResultSet's current row, so the caller must position the cursor before
     * calling any getter. The handler never advances or closes the ResultSet.
     */
    public static class ResultSetRowHandler implements RowHandler {
        @Nonnull private final ResultSet resultSet;

        public ResultSetRowHandler(@Nonnull ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Nullable
        @Override public String getString(@Nonnull String columnLabel) throws SQLException {
            return resultSet.getString(columnLabel);
        }

        @Nullable
        @Override public Integer getInt(@Nonnull String columnLabel) throws SQLException {
            // getObject is checked first because getInt would turn NULL into 0.
            if (resultSet.getObject(columnLabel) == null) {
                return null;
            }
            return resultSet.getInt(columnLabel);
        }

        @Nullable
        @Override public Boolean getBoolean(@Nonnull String columnLabel) throws SQLException {
            // getObject is checked first because getBoolean would turn NULL into false.
            if (resultSet.getObject(columnLabel) == null) {
                return null;
            }
            return resultSet.getBoolean(columnLabel);
        }

        @Nullable
        @Override public List<Integer> getIntegerArray(@Nonnull String columnLabel) throws SQLException {
            return rowIntegerArray(resultSet, columnLabel);
        }

        @Nullable
        @Override public List<String> getStringArray(@Nonnull String columnLabel) throws SQLException {
            return rowStringArray(resultSet, columnLabel);
        }

        @Nullable
        @Override
        public Server getServer(@Nonnull String columnLabel) throws SQLException {
            // Goes through getInt so that a NULL id gives null instead of a Server with id 0. The
            // Server is built with only its id set, the same way as in idToServer.
            final Integer serverId = getInt(columnLabel);
            if (serverId == null) {
                return null;
            }

            return new ServerBuilder()
                    .setId(serverId)
                    .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }
    }

    /**
     * Delegates to the static Map helpers. Those helpers throw RuntimeException for a missing
     * column or a wrong value type and never throw SQLException, even though the interface
     * declares it.
     */
    public static class MapRowHandler implements RowHandler {
        @Nonnull private final Map<String, Object> row;

        public MapRowHandler(@Nonnull Map<String, Object> row) {
            this.row = row;
        }

        @Nullable
        @Override public String getString(@Nonnull String columnLabel) throws SQLException {
            return rowString(row, columnLabel);
        }

        @Nullable
        @Override public Integer getInt(@Nonnull String columnLabel) throws SQLException {
            // Through rowInteger, a Long or other Number column is narrowed to int without a range
            // check.
            return rowInteger(row, columnLabel);
        }

        @Nullable
        @Override public Boolean getBoolean(@Nonnull String columnLabel) throws SQLException {
            return rowBoolean(row, columnLabel);
        }

        @Nullable
        @Override public List<Integer> getIntegerArray(@Nonnull String columnLabel) throws SQLException {
            return rowIntegerArray(row, columnLabel);
        }

        @Nullable
        @Override public List<String> getStringArray(@Nonnull String columnLabel) throws SQLException {
            return rowStringArray(row, columnLabel);
        }

        @Nullable
        @Override
        public Server getServer(@Nonnull String columnLabel) throws SQLException {
            final Integer serverId = getInt(columnLabel);
            if (serverId == null) {
                return null;
            }

            return new ServerBuilder()
                    .setId(serverId)
                    .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        }
    }
}
