/*
 * Builds a finished Service from one row of service, as selected by ServiceDao and ServerDao.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps one service row. The server is an id-only link.
 */
public class ServiceMapper implements ResultSetMapper<Service> {
    @Override
    public Service map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // server_id is read through DaoCommon.rowInteger while id uses getInt. create() is called
        // here because nothing is added to a service later.
        return new ServiceBuilder()
                .setId(r.getInt("id"))
                .setServerId(DaoCommon.rowInteger(r, "server_id"))
                .setApi(r.getString("api"))
                .setApiVersion(r.getString("api_version"))
                .setUrn(r.getString("urn"))
                .setUrl(r.getString("url"))
                .create();
    }
}
