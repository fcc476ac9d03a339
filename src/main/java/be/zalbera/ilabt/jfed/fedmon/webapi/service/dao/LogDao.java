/*
 * Stores test logs in the log table with plain JDBC statements run on connections borrowed from
 * jDBI handles. A log is first created without content by insert, which returns its id. Bytes are
 * then added in pieces with appendContent while the log is incomplete, and updateFields later
 * records the stop time, completion, result and task. getById reads the metadata with the content
 * size only, while getContentById reads the bytes themselves. Every method opens its own handle
 * and closes it before returning, so no state is kept between calls.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Logs (table log): metadata plus content bytes that are appended in pieces while a test runs.
 * Plain JDBC on a handle of the DBI, because content is streamed in, which jDBI cannot bind. The
 * media type is stored as the name of Log.LogMediaType.
 */
public class LogDao {
    /**
     * Source of handles; one is opened per method call and never held in a field.
     */
    private final DBI jdbi;

    public LogDao(DBI jdbi) {
        this.jdbi = jdbi;
    }

    /**
     * The content of a log with its media type, as stored.
     */
    public static class ContentAndType {
        private final byte[] content;
        private final Log.LogMediaType mediaType;

        public ContentAndType(byte[] content, Log.LogMediaType mediaType) {
            this.content = content;
            this.mediaType = mediaType;
        }

        /**
         * Null while nothing has been appended.
         */
        public byte[] getContent() {
            return content;
        }

        public Log.LogMediaType getMediaType() {
            return mediaType;
        }
    }

    /**
     * The log without its content, with the content size in bytes. Null when there is no such log.
     */
    public Log getById(Long id) throws SQLException {
        // Resources close in reverse order: result set, then statement, then the handle with its
        // connection. octet_length of NULL content is NULL, so COALESCE reports a log with nothing
        // appended as size 0.
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(
                     "SELECT id, name, media_type, live, complete, start_time, stop_time, task_id, result_id," +
                     "       COALESCE(octet_length(content), 0) AS size" +
                     "  FROM log WHERE id = ?")) {
            // setObject with an explicit type binds a null id as SQL NULL; id = NULL matches no
            // row, so a null id returns null.
            st.setObject(1, id, Types.BIGINT);
            try (ResultSet r = st.executeQuery()) {
                if (!r.next())
                    return null;
                return new LogBuilder()
                        .setId(DaoCommon.rowLong(r, "id"))
                        .setName(r.getString("name"))
                        .setMediaType(toMediaType(r.getString("media_type")))
                        .setLive(DaoCommon.rowBoolean(r, "live"))
                        .setComplete(DaoCommon.rowBoolean(r, "complete"))
                        .setStartTime(r.getTimestamp("start_time"))
                        .setStopTime(r.getTimestamp("stop_time"))
                        .setTaskId(DaoCommon.rowLong(r, "task_id"))
                        .setResultId(DaoCommon.rowLong(r, "result_id"))
                        .setSize(DaoCommon.rowLong(r, "size"))
                        .create();
            }
        }
    }

    /**
     * Null when there is no such log.
     */
    public ContentAndType getContentById(Long id) throws SQLException {
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement("SELECT content, media_type FROM log WHERE id = ?")) {
            st.setObject(1, id, Types.BIGINT);
            try (ResultSet r = st.executeQuery()) {
                if (!r.next())
                    return null;
                return new ContentAndType(r.getBytes("content"), toMediaType(r.getString("media_type")));
            }
        }
    }

    /**
     * Stores a new log without content; a null complete is stored as false. Returns the new id.
     */
    public Long insert(Log log) throws SQLException {
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(
                     "INSERT INTO log (name, media_type, live, complete, start_time, stop_time, task_id, result_id)" +
                     " VALUES (?, ?, ?, COALESCE(?, false), ?, ?, ?, ?) RETURNING id")) {
            st.setString(1, log.getName());
            // The enum name is stored, matching what toMediaType reads back with valueOf; a null
            // media type is stored as NULL.
            st.setString(2, log.getMediaType() == null ? null : log.getMediaType().name());
            st.setObject(3, log.getLive(), Types.BOOLEAN);
            // A null complete is bound as NULL and turned into false by COALESCE, so the NOT
            // complete check in appendContent can match a new log; with a NULL complete that check
            // would be unknown and match nothing.
            st.setObject(4, log.getComplete(), Types.BOOLEAN);
            st.setTimestamp(5, log.getStartTime());
            st.setTimestamp(6, log.getStopTime());
            st.setObject(7, log.getTaskId(), Types.BIGINT);
            st.setObject(8, log.getResultId(), Types.BIGINT);
            try (ResultSet r = st.executeQuery()) {
                // RETURNING id makes the INSERT yield one row, read here as the new id.
                return r.next() ? r.getLong("id") : null;
            }
        }
    }

    /**
     * Sets the given fields; a null value keeps the stored one. Returns the number of rows changed
     * (0 when the id is unknown).
     */
    public int updateFields(Long id, Timestamp stopTime, Boolean complete, Long resultId, Long taskId) throws SQLException {
        // Each COALESCE keeps the stored value when its parameter is NULL, so a field cannot be
        // cleared here. For example, a null stopTime with complete true only marks the log
        // complete.
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(
                     "UPDATE log SET stop_time = COALESCE(?, stop_time), complete = COALESCE(?, complete)," +
                     "               result_id = COALESCE(?, result_id), task_id = COALESCE(?, task_id)" +
                     " WHERE id = ?")) {
            st.setTimestamp(1, stopTime);
            st.setObject(2, complete, Types.BOOLEAN);
            st.setObject(3, resultId, Types.BIGINT);
            st.setObject(4, taskId, Types.BIGINT);
            st.setObject(5, id, Types.BIGINT);
            return st.executeUpdate();
        }
    }

    /**
     * Appends the bytes to the content of a log that is not complete and has this media type name.
     * Returns 0 (nothing appended) otherwise.
     */
    public int appendContent(Long id, InputStream content, String mediaTypeName) throws SQLException {
        // COALESCE turns NULL content into an empty bytea first, because NULL || bytes would stay
        // NULL and the piece would be lost. For example, stored bytes 'ab' plus a stream of 'cd'
        // give 'abcd'.
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(
                     "UPDATE log SET content = COALESCE(content, ''::bytea) || ?" +
                     " WHERE id = ? AND media_type = ? AND NOT complete")) {
            // The stream is consumed by the driver when the statement executes.
            st.setBinaryStream(1, content);
            st.setObject(2, id, Types.BIGINT);
            st.setString(3, mediaTypeName);
            return st.executeUpdate();
        }
    }

    private static Log.LogMediaType toMediaType(String name) {
        // valueOf throws IllegalArgumentException for a stored name that is not a constant of
        // Log.LogMediaType.
        return name == null ? null : Log.LogMediaType.valueOf(name);
    }
}
