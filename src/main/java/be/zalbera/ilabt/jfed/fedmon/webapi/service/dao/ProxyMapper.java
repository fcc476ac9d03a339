/*
 * Maps one proxy row onto a Proxy by copying seven columns through ProxyBuilder, with no parsing
 * or checks.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ProxyMapper implements ResultSetMapper<Proxy> {
	@Override
	public Proxy map(int i, ResultSet rs, StatementContext statementContext)
			throws SQLException {

		// getInt yields 0 for a SQL NULL id, while NULL string columns are passed on as null.
		ProxyBuilder proxy = new ProxyBuilder()
					.setId(rs.getInt("id"))
					.setName(rs.getString("name"))
					.setType(rs.getString("type"))
					.setHostname(rs.getString("hostname"))
					.setPortRange(rs.getString("port_range"))
					.setHostKey(rs.getString("host_key"))
					.setUsernamePattern(rs.getString("username_pattern"));

		return proxy.create();
	}
}
