package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The database: one connection per thread, made from the settings DB_URL, DB_USER and
 * DB_PASSWORD, and made again when a caller has closed it.
 */
public class IMEnv extends IMEnvBase {

	private static final ThreadLocal<Connection> DB = new ThreadLocal<>();

	public static Connection getDB() throws SQLException {
		Connection con = DB.get();
		if (con == null || con.isClosed()) {
			con = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
			DB.set(con);
		}
		return con;
	}
}
