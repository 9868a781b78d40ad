/*
 * Example of a caller's part, run against the DocumentDB stand-in (see README.md): connects, writes
 * two tranData documents and one sale's segments, then calls each look-up and prints what comes back.
 */
package example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;
import com.sylenia.awsdb.DailySalesDocumentDB;

public class DailySalesExample {

	public static void main(String[] args) throws Exception {
		// The connection reads the same docdb.* system properties that build the URI below, so
		// these must be set before running.
		DailySalesDocumentDB salesDb = DailySalesDocumentDB.getConnection();

		// The insert methods take the caller's own database handle.
		try (MongoClient client = new MongoClient(new MongoClientURI(String.format("mongodb://%s:%s@%s/dailysales_trandetails",
				System.getProperty("docdb.username"), System.getProperty("docdb.password"),
				System.getProperty("docdb.endpoint"))))) {
			MongoDatabase db = client.getDatabase("dailysales_transactions_db");
			// Dropping first lets the example be rerun, since a second insertOne with the same _id
			// fails with a duplicate key error.
			db.drop();
			db.getCollection("tranData").insertOne(new Document("_id", "01234-2026-12-16-0001").append("total", "19.99"));
			db.getCollection("tranData").insertOne(new Document("_id", "05678-2026-12-16-0002").append("total", "5.00"));

			// LinkedHashMap keeps insertion order, so the segments are handled in the order put,
			// for example BA before the B2 that gets its comment type code.
			Map<String, Object> segments = new LinkedHashMap<>();
			segments.put("B0", Map.of("sale", "Y"));
			segments.put("B1", Map.of("register", "07"));
			segments.put("C1", Map.of("itemNumber", "12345", "divisionNumber", "042"));
			segments.put("C3", Map.of("markdownCode", "MD1"));
			segments.put("BA", Map.of("commentTypeCode", "RT"));
			segments.put("B2", Map.of("comment", "gift receipt"));
			segments.put("B5", Map.of("tender", "CASH"));
			segments.put("BF", Map.of("fee", "0.10"));
			// Stores each segment in the collection named by its key, under sales check
			// 01234-07-0001 dated 2026-12-16.
			salesDb.checkElementForC1(segments, "01234-07-0001", "2026-12-16", db, "042", "12345", "0099");
		}

		// The segment look-ups are given 2026-12-17, the day after the inserts, because they read
		// the previous day's documents. Here both 2026-12-16 tranData ids come back.
		System.out.println("getTransactionsByDate: " + salesDb.getTransactionsByDate("2026-12-17"));
		// The store-and-date look-up takes the stored date itself, 2026-12-16, and the store
		// prefix of the _id.
		System.out.println("getTransactionsByStoresAndDate: " + salesDb.getTransactionsByStoresAndDate("2026-12-16", "01234"));
		System.out.println("getC1TrasactionsByItemNumber: "
				+ salesDb.getC1TrasactionsByItemNumber("2026-12-17", "01234", "12345", "042"));
		System.out.println("getC1C3B5BFTransactionByDivision: "
				+ salesDb.getC1C3B5BFTransactionByDivision("2026-12-17", "01234", "042", "12345"));
		System.out.println("getB2TransactionsByB2TypeCode: " + salesDb.getB2TransactionsByB2TypeCode("2026-12-17", "01234-07-0001", "RT"));
		System.out.println("getC3TrasactionsByItemNumber: "
				+ salesDb.getC3TrasactionsByItemNumber("2026-12-17", "01234", "12345", "042", "MD1"));
	}
}
