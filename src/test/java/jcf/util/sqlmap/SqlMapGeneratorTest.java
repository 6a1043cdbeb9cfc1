/*
 * Runs SqlMapGenerator.main against an in-memory H2 database in Oracle mode, whose INIT script
 * loads an Oracle dictionary stub before the class setup creates the BOARD and MEMO tables. Each
 * test calls main through a helper that captures stdout and stderr into fields, then checks the
 * generated XML or the error text.
 */
package jcf.util.sqlmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SqlMapGenerator.main 을 H2 메모리 DB 위의 오라클 딕셔너리 대역(stubs/oracle-dictionary.sql)으로 수행한다.
 */
public class SqlMapGeneratorTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * the tables are still there for later connections.
	 */
	private static final String URL = "jdbc:h2:mem:sqlmap;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/oracle-dictionary.sql'";

	private String out;
	private String err;

	@BeforeClass
	public static void createTables() throws Exception {
		System.setProperty("jdbc.driver", "org.h2.Driver");
		System.setProperty("jdbc.url", URL);
		System.setProperty("jdbc.username", "sa");
		System.setProperty("jdbc.password", "");
		Connection conn = DriverManager.getConnection(URL, "sa", "");
		conn.createStatement().execute(
				"CREATE TABLE BOARD (BOARD_NO INT PRIMARY KEY, TITLE VARCHAR(100), ID INT);"
				+ "COMMENT ON TABLE BOARD IS 'Bulletin board';"
				+ "COMMENT ON COLUMN BOARD.TITLE IS 'Post title';"
				+ "CREATE TABLE MEMO (ID INT, TEXT VARCHAR(100))");
		conn.close();
	}

	private void main(String... args) {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(), errBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBuffer));
		System.setErr(new PrintStream(errBuffer));
		// The finally block restores the real streams even if main throws, so later tests do not
		// write into a dead buffer.
		try {
			SqlMapGenerator.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// The fields are only set when main returns normally.
		out = outBuffer.toString();
		err = errBuffer.toString();
	}

	@Test
	public void printsSqlMapWithCommentsAndPrimaryKey() throws Exception {
		main("board");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Stops the parser from fetching an external DTD that a DOCTYPE in the output may name.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		String namespace = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.getBytes()))
				.getDocumentElement().getAttribute("namespace");
		assertEquals("BOARD", namespace);
		assertTrue(out, out.contains("Bulletin board") && out.contains("TITLE <!-- Post title -->"));
		// Splitting on the pattern counts its matches: three matches give four pieces, so length -
		// 1 is 3.
		assertEquals(out, 3, out.split("WHERE\\s+BOARD_NO = #BOARD_NO#\\s+<").length - 1);
	}

	@Test
	public void takesIdColumnAsKeyWhenTableHasNone() {
		main("memo");
		// MEMO has no primary key, so ID is expected as the key.
		assertEquals(out, 3, out.split("WHERE\\s+ID = #ID#\\s+<").length - 1);
	}

	@Test
	public void requiresTableName() {
		main();
		assertEquals("table name required.", err.trim());
		assertEquals("", out);
	}

	@Test
	public void reportsUnknownTable() {
		main("no_such_table");
		// Only checks that some error was printed, not its wording.
		assertTrue(err.length() > 0);
		assertEquals("", out);
	}
}
