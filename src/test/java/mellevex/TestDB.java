package mellevex;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import mellevex.imsession.IMEnv;

/**
 * Loads mellevex/schema.sql, then the given class-path SQL resources, into the database DB_URL
 * names. Statements end with ';' at the end of a line; lines starting with "--" are comments.
 */
public class TestDB {

	public static void load(String... resources) throws Exception {
		run("mellevex/schema.sql");
		for (String resource : resources)
			run(resource);
	}

	private static void run(String resource) throws Exception {
		String sql;
		try (InputStream in = TestDB.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalArgumentException("no resource " + resource);
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement st = IMEnv.getDB().createStatement()) {
			StringBuilder stmt = new StringBuilder();
			for (String line : sql.split("\r?\n")) {
				if (line.trim().startsWith("--"))
					continue;
				stmt.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String s = stmt.toString().trim();
					st.execute(s.substring(0, s.length() - 1));
					stmt.setLength(0);
				}
			}
			if (!stmt.toString().trim().isEmpty())
				st.execute(stmt.toString());
		}
	}
}
