package com.sylenia.awsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import docdbstub.DocumentDbStandIn;

class DailySalesDocumentDBTest {

	private static MongoServer standIn;
	private static MongoClient client;
	private static MongoDatabase db;
	private static DailySalesDocumentDB salesDb;

	@BeforeAll
	static void startStandIn() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("docdb.endpoint", "127.0.0.1:" + socket.getLocalPort());
		}
		System.setProperty("docdb.username", "sales");
		System.setProperty("docdb.password", "secret");
		standIn = DocumentDbStandIn.start();
		salesDb = DailySalesDocumentDB.getConnection();
		// With no authSource in the URI, the path database dailysales_trandetails is used as the
		// authentication database; the data itself lives in dailysales_transactions_db.
		client = new MongoClient(new MongoClientURI(
				"mongodb://sales:secret@" + System.getProperty("docdb.endpoint") + "/dailysales_trandetails"));
		db = client.getDatabase("dailysales_transactions_db");
	}

	@AfterAll
	static void stopStandIn() {
		client.close();
		standIn.shutdown();
	}

	/**
	 * The static database is shared by all tests, so dropping it here keeps one test's documents
	 * out of another's look-ups.
	 */
	@BeforeEach
	void emptyDatabase() {
		db.drop();
	}

	/**
	 * Inserts documents that hold only an _id of the form store-yyyy-MM-dd-sequence, which the
	 * transaction look-ups match on.
	 */
	private static void tranData(String... ids) {
		for (String id : ids) {
			db.getCollection("tranData").insertOne(new Document("_id", id));
		}
	}

	/**
	 * Restoring System.out in finally keeps later output from staying in the buffer when the call
	 * throws; autoflush makes sure everything printed reaches the buffer before it is read.
	 */
	private static String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void connectionReadsTheTransactionsDatabase() {
		tranData("01234-2026-12-16-0001");

		DailySalesDocumentDB connection = DailySalesDocumentDB.getConnection();

		assertNotNull(connection);
		// The expected strings show results come back as each document's JSON text.
		assertEquals(List.of("{\"_id\": \"01234-2026-12-16-0001\"}"),
				connection.getTransactionsByStoresAndDate("2026-12-16", "01234"));
	}

	@Test
	void transactionsByDateAreThoseOfTheDayBeforeSorted() {
		tranData("05678-2026-02-28-0002", "01234-2026-02-28-0001", "01234-2026-03-01-0003");

		// Asking for 2026-03-01 yields the 2026-02-28 ids across the month end, and in _id order:
		// 01234 comes before 05678 although it was inserted second, while the 03-01 id is left
		// out.
		assertEquals(List.of("{\"_id\": \"01234-2026-02-28-0001\"}", "{\"_id\": \"05678-2026-02-28-0002\"}"),
				salesDb.getTransactionsByDate("2026-03-01"));
	}

	@Test
	void transactionsByStoreAndDateNeedBothInTheIdAndMatchTheStoreLiterally() {
		tranData("01234-2026-12-16-0001", "01234-2026-12-15-0002", "05678-2026-12-16-0003", "01.34-2026-12-16-0004");

		assertEquals(List.of("{\"_id\": \"01234-2026-12-16-0001\"}"),
				salesDb.getTransactionsByStoresAndDate("2026-12-16", "01234"));
		// "01.34" returns only its own id and not 01234-2026-12-16-0001, so the dot is matched as
		// a plain character, not as a regex wildcard.
		assertEquals(List.of("{\"_id\": \"01.34-2026-12-16-0004\"}"),
				salesDb.getTransactionsByStoresAndDate("2026-12-16", "01.34"));
	}

	@Test
	void segmentsAreStoredInTheCollectionOfTheirKey() throws Exception {
		Map<String, Object> segments = new LinkedHashMap<>();
		segments.put("B0", Map.of("sale", "Y"));
		segments.put("C1item", Map.of("itemNumber", "12345"));

		// "C1item" ends up in the C1 collection, so the segment code at the start of the key picks
		// the collection. The stored document carries the sales check, the division argument and
		// the segment map under a field named after that code.
		salesDb.checkElementForC1(segments, "01234-07-0001", "2026-12-16", db, "042", "12345", "0099");

		Document c1 = db.getCollection("C1").find().first();
		assertEquals("01234-07-0001", c1.get("salesCheck"));
		assertEquals("042", c1.get("divisionNumber"));
		assertEquals(new Document("itemNumber", "12345"), c1.get("C1"));
		assertEquals(new Document("sale", "Y"), db.getCollection("B0").find().first().get("B0"));
	}

	@Test
	void b2AfterBAKeepsTheCommentTypeCodeOnlyForTheFirstB2() throws Exception {
		Map<String, Object> segments = new LinkedHashMap<>();
		segments.put("BA", Map.of("commentTypeCode", "RT"));
		segments.put("C1", Map.of("itemNumber", "12345"));
		segments.put("B2first", Map.of("comment", "first"));
		segments.put("B2second", Map.of("comment", "second"));
		// Insertion order matters here: BA comes before the B2 entries, and only the first B2
		// after it is expected to get commentTypeCode RT.
		salesDb.checkElementForC1(segments, "01234-07-0001", "2026-12-16", db, "042", "12345", "0099");

		List<String> found = salesDb.getB2TransactionsByB2TypeCode("2026-12-17", "01234-07-0001", "RT");

		assertEquals(1, found.size());
		assertTrue(found.get(0).contains("\"comment\": \"first\""));
	}

	@Test
	void singleSegmentsAreReadBackByTheirFields() {
		salesDb.documentDbCollection(db, "B1", Map.of("register", "07"), "01234-07-0001", "2026-12-16");
		salesDb.documentDbCollectionForB2Types(db, "B2", Map.of("comment", "gift"), "01234-07-0001", "2026-12-16", "RT");
		salesDb.documentDbCollectionForB2Types(db, "B2", Map.of("comment", "other"), "01234-07-0001", "2026-12-16", "XX");

		// Besides the B2 whose type code is RT, the look-up also returns the sale's B1, first in
		// the list. The XX B2 is left out, so the result has two entries.
		List<String> found = salesDb.getB2TransactionsByB2TypeCode("2026-12-17", "01234-07-0001", "RT");

		assertEquals(2, found.size());
		assertTrue(found.get(0).contains("\"B1\": {\"register\": \"07\"}"));
		assertTrue(found.get(1).contains("\"commentTypeCode\": \"RT\""));
	}

	@Test
	void c1LookUpReturnsB1C1AndC3OfTheStoreItemAndDivision() throws Exception {
		Map<String, Object> segments = new LinkedHashMap<>();
		segments.put("B1", Map.of("register", "07"));
		segments.put("C1", Map.of("itemNumber", "12345", "divisionNumber", "042"));
		segments.put("C3", Map.of("markdownCode", "MD1"));
		salesDb.checkElementForC1(segments, "01234-07-0001", "2026-12-16", db, "042", "12345", "0099");
		// A second C1 under another sales check and item 99999 must not appear in the result for
		// item 12345.
		salesDb.documentDbCollectionForC1(db, "C1", Map.of("itemNumber", "99999", "divisionNumber", "042"),
				"01234-07-0002", "2026-12-16", "042", "99999", "0098");

		List<String> found = salesDb.getC1TrasactionsByItemNumber("2026-12-17", "01234", "12345", "042");

		// The three results are the B1, C1 and C3 stored for sales check 01234-07-0001.
		assertEquals(3, found.size());
		assertFalse(found.toString().contains("99999"), found.toString());
	}

	@Test
	void divisionLookUpReturnsEverySegmentTypeOfTheSale() throws Exception {
		Map<String, Object> segments = new LinkedHashMap<>();
		for (String type : List.of("B1", "B0", "C3", "B5", "BF")) {
			segments.put(type, Map.of("type", type));
		}
		segments.put("C1", Map.of("itemNumber", "12345", "divisionNumber", "042"));
		salesDb.checkElementForC1(segments, "01234-07-0001", "2026-12-16", db, "042", "12345", "0099");

		List<String> found = salesDb.getC1C3B5BFTransactionByDivision("2026-12-17", "01234", "042", "12345");

		// One result per stored segment type, six in all, with BF last at index 5.
		assertEquals(6, found.size());
		assertTrue(found.get(5).contains("\"BF\""));
	}

	@Test
	void c3MarkdownLookUpReturnsOnlyTheAskedStore() {
		for (String salesCheck : List.of("01234-07-0001", "05678-07-0001")) {
			// The store is the prefix of the sales check, so 01234-07-0001 and 05678-07-0001
			// belong to different stores.
			salesDb.documentDbCollectionForC1(db, "C3", Map.of("markdownCode", "MD1"), salesCheck, "2026-12-16", "042",
					"12345", "0099");
		}

		List<Map<String, Object>> found = salesDb.getC3TrasactionsByItemNumber("2026-12-17", "01234", "12345", "042",
				"MD1");

		assertEquals(1, found.size());
		assertEquals("01234-07-0001", found.get(0).get("salesCheck"));
	}

	@Test
	void mainPrintsTheB0SegmentsOfTheSaleFlag() {
		salesDb.documentDbCollection(db, "B0", Map.of("sale", "Y"), "01234-07-0001", "2026-12-16");
		salesDb.documentDbCollection(db, "B0", Map.of("sale", "N"), "01234-07-0002", "2026-12-16");

		// main is called with the look-up date and a sale flag; only the B0 whose sale field is Y
		// is expected in the printed output.
		String out = printed(() -> DailySalesDocumentDB.main(new String[] { "2026-12-17", "Y" }));

		assertTrue(out.contains("01234-07-0001"), out);
		assertFalse(out.contains("01234-07-0002"), out);
	}
}
