/*
 * Initializes a MariaDB data folder, starts mariadbd on a free local port, waits until it accepts
 * connections, then creates a database, a table, a read-only user and two peak rows. It then runs
 * OverlapLocator.main from a properties file that takes set 1 from a query on that server and set
 * 2 from a BED file. stopServer ends the process after each test.
 */
package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs set 1 from a MariaDB server that the test starts on 127.0.0.1 with its own data folder.
 */
public class OverlapLocatorDatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only once startServer launches mariadbd, so it stays null if the test fails before that,
	 * which stopServer checks.
	 */
	private Process server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// waitFor lets the process end before the temporary folder is removed after the test.
			server.waitFor();
		}
	}

	private String startServer() throws Exception {
		File dir = tmp.getRoot();
		String data = dir + "/data";
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root",
				"--auth-root-authentication-method=normal", "--skip-test-db")
				.redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
		// A nonzero exit status from the installer fails the test here; the installer's output is
		// in install.log.
		assertEquals(0, install.waitFor());
		int port;
		// Binding port 0 makes the system choose a free port, and the socket is closed again so
		// mariadbd can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + dir + "/sock",
				"--pid-file=" + dir + "/pid", "--port=" + port, "--bind-address=127.0.0.1", "--user=root")
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Up to 101 attempts 200 ms apart, about 20 seconds, with the last connection error
		// rethrown at once if the server process has exited.
		for (int i = 0; ; i++) {
			try {
				DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", "root", "").close();
				return String.valueOf(port);
			} catch (SQLException e) {
				if (i == 100 || !server.isAlive())
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@Test
	public void overlapsPeaksFromTheDatabaseWithBedFromAFile() throws Exception {
		String port = startServer();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE peaksdb");
			st.execute("CREATE TABLE peaksdb.peaks (id INT, chr VARCHAR(10), p_start INT, p_end INT, height FLOAT, max_pos INT, name VARCHAR(20))");
			try (PreparedStatement user = c.prepareStatement("CREATE USER 'tester'@'127.0.0.1' IDENTIFIED BY ?")) {
				user.setString(1, "secret");
				user.execute();
			}
			// The user gets only SELECT on peaksdb, which is all the query needs.
			st.execute("GRANT SELECT ON peaksdb.* TO 'tester'@'127.0.0.1'");
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO peaksdb.peaks VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				// The columns are id, chr, start, end, height, maxPos and name, the layout the
				// peak readers take.
				Object[][] rows = {{1, "chr1", 100, 200, 5.5f, 150, "pA"}, {2, "chr1", 400, 500, 3f, 450, "pB"}};
				for (Object[] row : rows) {
					for (int i = 0; i < row.length; i++)
						insert.setObject(i + 1, row[i]);
					insert.execute();
				}
			}
		}
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "genes.bed").toPath(), "chr1\t190\t260\tb1\n");
		File props = new File(dir, "db.properties");
		// The query names the table without its schema, so it runs in the peaksdb database given
		// as db1.
		Files.writeString(props.toPath(), "server=127.0.0.1\nport=" + port + "\nuser=tester\npasswd=secret\ndb1=peaksdb\n"
				+ "query1=SELECT id, chr, p_start, p_end, height, max_pos, name FROM peaks ORDER BY id\n"
				+ "location_file2=" + dir + "/genes.bed\noutputDirName=" + dir + "/out\n");

		OverlapLocator.main(new String[] {props.getPath()});

		assertEquals(Arrays.asList("1\tchr1\t100\t200\t5.5\t150\tpA", "2\tchr1\t400\t500\t3.0\t450\tpB"),
				OverlapLocatorTest.sorted(new File(dir, "out/total1.dat")));
		// Only pA 100..200 meets b1 190..260, sharing 11 bases; the BED partner is written with
		// -1.0 and -1 in the height and position columns.
		assertEquals(Arrays.asList("1\tchr1\t100\t200\t5.5\t150\tpA\t1\tchr1\t190\t260\t-1.0\t-1\tb1"),
				Files.readAllLines(new File(dir, "out/both_ids").toPath()));
	}
}
