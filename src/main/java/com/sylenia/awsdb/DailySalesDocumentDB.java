/*
 * Stores sales-transaction segments in a MongoDB-compatible document database and reads them back
 * as JSON strings or maps. One static database handle, built once by getConnection under a
 * double-checked lock, is shared by every instance, so getConnection must succeed before any query
 * method runs. Insert methods take the target database as a parameter and put each segment into
 * the collection named by its two-letter code, nested under a field of that same name beside
 * salesCheck, salesDate and, for item-level segments, division, item and SKU numbers. Query
 * methods rebuild those field paths in substring regex filters, most of them shift the caller's
 * date back one day, and several concatenate results from a number of collections in a fixed
 * order.
 */
package com.sylenia.awsdb;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class DailySalesDocumentDB {

	/**
	 * Shared by all instances and threads; volatile so the fully built handle assigned inside the
	 * lock is seen by threads that skip the lock at the first null check. It stays null until
	 * getConnection succeeds, and the query methods dereference it without checking.
	 */
	private static volatile MongoDatabase dailysales_db = null;

	/**
	 * The two-letter names match the segment codes that checkElementForC1 takes from its map keys,
	 * so a segment stored under a code can be read back through these constants.
	 */
	private final String TRANS_COLLECTION = "tranData";
	private final String B1_COLLECTION = "B1";
	private final String B0_COLLECTION = "B0";
	private final String C1_COLLECTION = "C1";
	private final String C3_COLLECTION = "C3";
	private final String BA_COLLECTION = "BA";
	private final String B2_COLLECTION = "B2";
	private final String B5_COLLECTION = "B5";
	private final String BF_COLLECTION = "BF";

	/**
	 * Field names written by every insert method and matched by every date and sales-check filter;
	 * renaming either one would separate new documents from those already stored.
	 */
	private final String SALESDATE = "salesDate";

	private final String SALESCHECK = "salesCheck";

	/**
	 * Runs the sale-flag B0 query with the date as the first argument and the flag as the second;
	 * the result only shows in console output, and a null from getConnection ends in a
	 * NullPointerException here.
	 */
	public static void main(String[] args) {
		getConnection().getB0forSaleFlag(args[0], args[1]);
	}

	/**
	 * Instances carry only constant names, so the private constructor forces creation through
	 * getConnection, which also makes sure the shared handle exists first.
	 */
	private DailySalesDocumentDB() {

	}

	/**
	 * Returns a new instance backed by the shared database, or null when building the client
	 * throws a MongoException or one of its subclasses; callers must check for null before using
	 * the result.
	 */
	public static DailySalesDocumentDB getConnection() {
		System.out.println("============= In getConnection() ==============");
		try {
			System.out.println(
					"============= Checking dailysales_db is null or not ============== " + dailysales_db);

			// single lock and create the object.
			if (dailysales_db == null) {

				System.out.println(
						"============= dailysales_db is null ============== " + dailysales_db);
				// Only one thread at a time builds the client; the second null check inside stops
				// a thread that waited on the lock from creating another client after the first
				// one has finished.
				synchronized (DailySalesDocumentDB.class) {
					// Double check
					if (dailysales_db == null) {

						String template = "mongodb://%s:%s@%s/dailysales_trandetails?replicaSet=rs0&readpreference=%s";
						// Each setting can be overridden with the docdb.username, docdb.password
						// and docdb.endpoint system properties; the built-in defaults apply only
						// when a property is unset. The format slots are filled in order: user
						// name, password, endpoint, read preference.
						String username = System.getProperty("docdb.username", "<USERNAME>");
						String password = System.getProperty("docdb.password", "<PASSWORD>");
						String clusterEndpoint = System.getProperty("docdb.endpoint", "docdb-cluster.example");
						// With secondaryPreferred, reads go to a secondary when one is available,
						// so a document inserted moments earlier may not yet appear in a query
						// result.
						String readPreference = "secondaryPreferred";

						String connectionString = String.format(template, username, password, clusterEndpoint,
								readPreference);

						MongoClientURI clientURI = new MongoClientURI(connectionString);
						MongoClient mongoClient = new MongoClient(clientURI);

						// Default codecs come first and the automatic POJO provider after, so
						// plain Java objects passed as field values can be encoded without
						// hand-written codecs.
						CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(
								MongoClientSettings.getDefaultCodecRegistry(),
								CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));

						// Assigned only after the registry is attached, so no thread sees a handle
						// without the POJO codecs.
						dailysales_db = mongoClient.getDatabase("dailysales_transactions_db")
								.withCodecRegistry(pojoCodecRegistry);
						System.out.println(
								"================= dailysales_db obejct created ================= " + dailysales_db);
					}
				}
			}

		} catch (MongoTimeoutException mtexp) {
			System.out.println(
					"================= MongoTimeoutException ================= " + dailysales_db);
			mtexp.getMessage();
			// Each catch prints its own banner, the only way to tell timeouts, socket failures and
			// other MongoExceptions apart; all three return null.
			return null;
		} catch (MongoSocketException msexp) {
			System.out.println(
					"================= MongoSocketException ================= " + dailysales_db);
			msexp.getMessage();
			return null;
		} catch (MongoException mexp) {
			System.out.println(
					"================= MongoException ================= " + dailysales_db);
			mexp.getMessage();
			return null;
		}
		System.out.println("============= returning dailysales_db ============== " + dailysales_db);

		// Each call allocates a fresh, stateless instance; all of them use the one static handle.
		return new DailySalesDocumentDB();

	}

	/**
	 * Returns whole tranData documents whose _id contains the day before the given yyyy-MM-dd
	 * date, as JSON strings. Any failure, including an unparseable date or a missing connection,
	 * is printed and yields whatever was collected, usually an empty list.
	 */
	public List<String> getTransactionsByDate(String date) {
		System.out.println("============ get Trasaction By DATE  =========== " + date);
		List<String> dateLst = new ArrayList();
		try {

			MongoCollection<Document> daily_sales_collection = dailysales_db
					.getCollection(this.TRANS_COLLECTION);

			// The query uses the previous day, not the given one; the first of a month becomes the
			// last day of the month before.
			date = getPreviousDate(date);

			System.out.println(" =========== QUERY DATE IS ========== " + date);

			// Quoting makes any regex characters in the date match as plain text, and with the .*
			// on both sides the _id only has to contain the date somewhere.
			Bson filter = Filters.regex("_id", ".*" + literal(date) + ".*");

			List<Document> salesCheckLst = daily_sales_collection.find(filter).into(new ArrayList<Document>());

			for (Document segmentDocument : salesCheckLst) {

				System.out.println(salesCheckLst.size() + " ******** segments for REGISTER & DATE ******* "
						+ segmentDocument);

				System.out.println("============= JSON ARRAY OF DATE =========== " + segmentDocument.toJson());
				dateLst.add(segmentDocument.toJson());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("============ b4 get Trasaction By DATE  =========== " + dateLst.toString());
		// Sorting compares the full JSON text, so the order follows the leading characters of each
		// document string rather than any numeric or date field.
		Collections.sort(dateLst);

		System.out.println("============ after ending get Trasaction By DATE  =========== " + dateLst.toString());
		return dateLst;
	}

	/**
	 * This method is used for returing previous date.
	 * 
	 * @param date
	 * @return date
	 * 
	 */
	private String getPreviousDate(String date) {
		// Parses yyyy-MM-dd, subtracts one calendar day and formats back in the same pattern.
		// Input that cannot be parsed becomes an IllegalArgumentException wrapping the
		// ParseException.
		System.out.println("=========== starting getPreviousDate =========== " + date);
		try {

			// This parse result is only logged; the Calendar below parses the string a second
			// time.
			Date previous_date = new SimpleDateFormat("yyyy-MM-dd").parse(date);

			System.out.println("============== previous_date ============= " + previous_date);

			Calendar calendarObj = Calendar.getInstance();

			calendarObj.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));

			// Calendar.add carries across month and year boundaries, so the first of January gives
			// the last day of December of the year before.
			calendarObj.add(Calendar.DAY_OF_YEAR, -1);

			System.out.println("============== calendarObj.getTime() ============= " + calendarObj.getTime());

			date = new SimpleDateFormat("yyyy-MM-dd").format(calendarObj.getTime());

		} catch (ParseException dateException) {

			dateException.printStackTrace();
			// getTransactionsByDate and getB2TransactionsByB2TypeCode catch this and return an
			// empty or partial list; the other callers let it propagate.
			throw new IllegalArgumentException(dateException);
		}
		return date;
	}

	/**
	 * Quoting makes regex metacharacters in store IDs, item numbers or dates match as plain text.
	 * Null stays null, and where the result is joined with ".*" the string concatenation turns it
	 * into the text null, so the filter then looks for that word.
	 */
	private static String literal(String value) {
		return value == null ? null : Pattern.quote(value);
	}

	/**
	 * Inserts one document into the collection named collectionName, holding salesCheck, salesDate
	 * and the payload under a key equal to the collection name; nested query paths such as B0.sale
	 * rely on that key. The payload must be encodable by the database's codec registry.
	 */
	public void documentDbCollection(MongoDatabase testDB, String collectionName, Object object, String salesCheck,
			String salesDate) {

		MongoCollection<Document> mongoCollection = testDB.getCollection(collectionName);
		Document document = new Document(this.SALESCHECK, salesCheck).append(this.SALESDATE, salesDate)
				.append(collectionName, object);

		mongoCollection.insertOne(document);
	}

	/**
	 * This method is used for inserting each element of the map into the
	 * collection named after it.
	 * 
	 * @param map
	 * @param salesCheck
	 * @param salesDate
	 * @param testDB
	 * @param divisionNumber
	 * @param itemNumber
	 * @param skuNumber
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	public void checkElementForC1(Map<String, Object> map, String salesCheck, String salesDate, MongoDatabase testDB,
			String divisionNumber, String itemNumber, String skuNumber)
			throws JsonParseException, JsonMappingException, JsonProcessingException, IOException {
		// Set by a BA entry and cleared only by the next B2, so entries of other codes between
		// them do not break the pairing. The map's iteration order decides which B2 is paired, so
		// callers need a map whose order is meaningful.
		boolean isBAExists = false;
		// Holds the commentTypeCode of the latest BA; a later BA overwrites it, and it stays empty
		// when the BA payload has no such key.
		String b2Type = "";
		for (Map.Entry<String, Object> entry : map.entrySet()) {

			// The collection is the key's first two characters, so a key such as C1_3 goes to
			// collection C1; a key shorter than two characters throws
			// StringIndexOutOfBoundsException and stops the loop, leaving earlier entries already
			// inserted.
			String element = entry.getKey().substring(0, 2);
			Object value = entry.getValue();
			Object genricObject;
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			System.out.println(element);

			// Writing the value to JSON and reading it back as Object turns beans and other types
			// into plain maps, lists, strings, numbers and booleans that the BSON codecs can
			// store; a value Jackson cannot serialize raises one of the declared exceptions.
			genricObject = mapper.readValue(mapper.writeValueAsString(value), Object.class);

			if (entry.getKey().substring(0, 2).equals("BA")) {
				isBAExists = true;
				// The cast assumes the BA payload is a JSON object; any other shape throws
				// ClassCastException.
				b2Type = Objects.toString(((Map<?, ?>) genricObject).get("commentTypeCode"), "");
				documentDbCollectionForC1(testDB, element, genricObject, salesCheck, salesDate, divisionNumber,
						itemNumber, skuNumber);
				continue;
			} else if (entry.getKey().substring(0, 2).equals("B2")) {

				// a B2 following a BA is stored with the comment type code
				if (!isBAExists) {

					documentDbCollectionForC1(testDB, element, genricObject, salesCheck, salesDate, divisionNumber,
							itemNumber, skuNumber);
					continue;
				} else {

					// Clearing the flag pairs each BA with at most one B2; for the sequence BA,
					// B2, B2 the first B2 gets the comment type code and the second is stored
					// without it.
					isBAExists = false;
					documentDbCollectionForC1B2Type(testDB, element, genricObject, salesCheck, salesDate, divisionNumber,
							itemNumber, skuNumber, b2Type);
					continue;

				}

			}

			// Every code other than BA and B2 lands here, with the item keys and no comment type
			// code.
			documentDbCollectionForC1(testDB, element, genricObject, salesCheck, salesDate, divisionNumber, itemNumber,
					skuNumber);

		}

	}

	/**
	 * Like documentDbCollection, but also stores divisionNumber, itemNumber and skuNumber at top
	 * level; the C3 queries filter on those top-level fields, while C1 queries look inside the
	 * nested C1 payload instead.
	 */
	public void documentDbCollectionForC1(MongoDatabase testDB, String collectionName, Object object, String salesCheck,
			String salesDate, String divisionNumber, String itemNumber, String skuNumber) {

		MongoCollection<Document> mongoCollection = testDB.getCollection(collectionName);
		Document document = new Document(this.SALESCHECK, salesCheck).append(this.SALESDATE, salesDate)
				.append("divisionNumber", divisionNumber).append("itemNumber", itemNumber)
				.append("skuNumber", skuNumber).append(collectionName, object);

		mongoCollection.insertOne(document);
	}

	/**
	 * This method is used for inserting documentdb based b2commenttypecodes
	 * 
	 * @param testDB
	 * @param collectionName
	 * @param object
	 * @param commentTypeCode
	 */
	public void documentDbCollectionForB2Types(MongoDatabase testDB, String collectionName, Object object,
			String salesCheck, String salesDate, String commentTypeCode) {

		// Writes commentTypeCode at top level, the field getB2TransactionsByB2TypeCode matches; no
		// item keys are written.
		MongoCollection<Document> mongoCollection = testDB.getCollection(collectionName);
		Document document = new Document(this.SALESCHECK, salesCheck).append(this.SALESDATE, salesDate)
				.append("commentTypeCode", commentTypeCode).append(collectionName, object);

		mongoCollection.insertOne(document);
	}

	/**
	 * Used for a B2 that follows a BA; storing the BA's comment type code at top level lets
	 * getB2TransactionsByB2TypeCode find this B2 by that code.
	 */
	public void documentDbCollectionForC1B2Type(MongoDatabase testDB, String collectionName, Object object,
			String salesCheck, String salesDate, String divisionNumber, String itemNumber, String skuNumber,
			String b2Type) {

		MongoCollection<Document> mongoCollection = testDB.getCollection(collectionName);
		Document document = new Document(this.SALESCHECK, salesCheck).append(this.SALESDATE, salesDate)
				.append("commentTypeCode", b2Type).append("divisionNumber", divisionNumber)
				.append("itemNumber", itemNumber).append("skuNumber", skuNumber)
				.append(collectionName, object);

		mongoCollection.insertOne(document);
	}

	/**
	 * Returns tranData documents whose _id contains both the store text and the date text, as
	 * unsorted JSON strings; unlike the other date queries it uses the date exactly as given.
	 * Failures are printed and give an empty or partial list.
	 */
	public List<String> getTransactionsByStoresAndDate(String date, String store) {
		System.out.println(
				"============ starting get Trasaction By STORES =========== " + store + " & DATE  =========== " + date);
		List<String> storesLst = new ArrayList();
		try {

			MongoCollection<Document> daily_sales_collection = dailysales_db.getCollection(this.TRANS_COLLECTION);
			Bson store_filter = Filters.regex("_id", ".*" + literal(store) + ".*");

			Bson date_filter = Filters.regex("_id", ".*" + literal(date) + ".*");

			// Two regexes on the same field joined with and, so both substrings must appear in
			// _id, in any order.
			Bson filter = Filters.and(store_filter, date_filter);

			List<Document> salesCheckLst = daily_sales_collection.find(filter)
					.into(new ArrayList<Document>());

			for (Document segmentDocument : salesCheckLst) {

				System.out.println(salesCheckLst.size() + " ============ segments for STORES & DATE ============ "
						+ segmentDocument);

				System.out.println(
						"============= JSON ARRAY OF STORES & DATE =========== " + segmentDocument.toJson());
				storesLst.add(segmentDocument.toJson());
			}

		} catch (Exception e) {
			System.out.println("============ ERROR in getTransactionsByStoresAndDate ============ " + e.getMessage());
			e.printStackTrace();
		}
		System.out.println(storesLst.size() + " ============ ending get Trasaction By STORES & DATE  =========== "
				+ storesLst.toString());

		return storesLst;
	}

	/**
	 * this method is used for getting the C1 transactions
	 * 
	 * 
	 * @param currentDate
	 * @param store_id
	 * @param itemValue
	 * @param divNum
	 */
	public List<String> getC1TrasactionsByItemNumber(String currentDate, String store_id, String itemValue, String divNum) {
		// Concatenates three queries in a fixed order, B1 first, then C1, then C3, all for the
		// previous day and a salesCheck containing store_id. There is no try block, so a missing
		// connection or a bad date reaches the caller.
		System.out.println(store_id + " ============ get Trasaction By C1  =========== " + divNum + " DIV && ITEM "
				+ itemValue);
		List<String> c1_lst = new ArrayList<String>();

		String query_date = getPreviousDate(currentDate);

		System.out.println("============ QUERY DATE IS ============ " + query_date);

		MongoCollection<Document> b1_collection = dailysales_db.getCollection(this.B1_COLLECTION);
		// The quoted date has no wildcards but still matches anywhere in salesDate, since MongoDB
		// regexes are unanchored, so it works as a contains test like the other filters.
		Bson date_filter = Filters.regex(this.SALESDATE, literal(query_date));
		// B1 is filtered only by date and sales check, so its documents are included whatever item
		// or division is asked for.
		Bson b1_salecheck_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");

		Bson b1_filter = Filters.and(date_filter, b1_salecheck_filter);

		List<Document> b1SalesCheckLst = b1_collection.find(b1_filter).into(new ArrayList<Document>());
		for (Document b1SegmentDocument : b1SalesCheckLst) {
			System.out.println(b1SalesCheckLst.size() + " =========== segments for C1 & ITEM NUM ========== "
					+ b1SegmentDocument);
			c1_lst.add(b1SegmentDocument.toJson());
			System.out.println("============= B1 JSON ARRAY OF C1 =========== ");
		}

		MongoCollection<Document> c1_collection = dailysales_db.getCollection(this.C1_COLLECTION);
		// Item and division are matched inside the nested C1 payload as substrings; an item value
		// of 12 also matches 3120.
		Bson c1_item_filter = Filters.regex("C1.itemNumber", ".*" + literal(itemValue) + ".*");
		Bson c1_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");
		Bson c1_div_filter = Filters.regex("C1.divisionNumber", ".*" + literal(divNum) + ".*");

		Bson c1_filter = Filters.and(c1_id_filter,date_filter, c1_item_filter , c1_div_filter);

		List<Document> c1SalesCheckLst = c1_collection.find(c1_filter).into(new ArrayList<Document>());
		for (Document segmentDocument : c1SalesCheckLst) {
			System.out.println(c1SalesCheckLst.size() + " ========== segments for C1 & ITEM NUM ========= "
					+ segmentDocument);
			c1_lst.add(segmentDocument.toJson());
			System.out.println("============= C1 JSON ARRAY OF DATE =========== ");
		}

		MongoCollection<Document> c3_collection = dailysales_db.getCollection(this.C3_COLLECTION);

		Bson c3_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");
		// C3 uses the top-level divisionNumber written at insert time and ignores itemValue, so
		// every C3 for that division and sales check is returned.
		Bson c3_div_filter = Filters.regex("divisionNumber", ".*" + literal(divNum) + ".*");

		Bson c3_filter = Filters.and(c3_id_filter,date_filter, c3_div_filter);

		List<Document> c3SalesCheckLst = c3_collection.find(c3_filter).into(new ArrayList<Document>());

		for (Document c3SegmentDocument : c3SalesCheckLst) {

			System.out.println(c1SalesCheckLst.size() + " ========== segments for C3 & ITEM NUM ========= "
					+ c3SegmentDocument);
			c1_lst.add(c3SegmentDocument.toJson());
			System.out.println("============= C3 JSON ARRAY OF DATE =========== ");
		}

		System.out.println(c1_lst.size() + " ========= AFTER C3 ADDING =========== " + c1_lst.toString());

		System.out.println("============ ending get Trasaction By C1 && C3 =========== ");
		return c1_lst;
	}

	/**
	 * this method is used for fetching b1,b0,c1,c3,b5 and bf transactions with divison
	 * specified.
	 * 
	 * @param currentDate
	 * @param store_id
	 * @param divNum
	 * @param itemNumber
	 */
	public List<String> getC1C3B5BFTransactionByDivision(String currentDate, String store_id, String divNum,
			String itemNumber) {
		// Builds on the item-number query with B0 before C1 and with B5 and BF after C3, giving
		// the order B1, B0, C1, C3, B5, BF. All six queries share one date filter and the same
		// salesCheck pattern; there is no try block, so exceptions reach the caller.
		System.out.println(store_id + " ============ get Trasaction By C1 C3 B5 BF  =========== " + divNum
				+ " DIV && ITEM ");
		List<String> c1_lst = new ArrayList<String>();

		String query_date = getPreviousDate(currentDate);

		System.out.println("============ QUERY DATE IS ============ " + query_date);

		MongoCollection<Document> b1_collection = dailysales_db.getCollection(this.B1_COLLECTION);
		Bson date_filter = Filters.regex(this.SALESDATE, literal(query_date));
		Bson b1_salecheck_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");

		Bson b1_filter = Filters.and(date_filter, b1_salecheck_filter);

		List<Document> b1Lst = b1_collection.find(b1_filter).into(new ArrayList<Document>());
		for (Document b1SegmentDocument : b1Lst) {
			System.out.println(b1Lst.size() + " =========== segments for B1 & ITEM NUM ========== "
					+ b1SegmentDocument);
			c1_lst.add(b1SegmentDocument.toJson());
			System.out.println("============= B1 JSON ARRAY OF C1 =========== ");
		}

		// B0 documents are matched only by date and sales check.
		MongoCollection<Document> b0_collection = dailysales_db.getCollection(this.B0_COLLECTION);
		Bson b0_salecheck_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");

		Bson b0_filter = Filters.and(date_filter, b0_salecheck_filter);

		List<Document> b0Lst = b0_collection.find(b0_filter).into(new ArrayList<Document>());
		for (Document b0SegmentDocument : b0Lst) {
			System.out.println(b0Lst.size() + " =========== segments for C1 & ITEM NUM ========== "
					+ b0SegmentDocument);
			c1_lst.add(b0SegmentDocument.toJson());
			System.out.println("============= B1 JSON ARRAY OF C1 =========== ");
		}

		MongoCollection<Document> c1_collection = dailysales_db.getCollection(this.C1_COLLECTION);
		Bson c1_item_filter = Filters.regex("C1.itemNumber", ".*" + literal(itemNumber) + ".*");
		Bson c1_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");
		Bson c1_div_filter = Filters.regex("C1.divisionNumber", ".*" + literal(divNum) + ".*");

		Bson c1_filter = Filters.and(c1_id_filter,date_filter, c1_item_filter , c1_div_filter);

		List<Document> c1Lst = c1_collection.find(c1_filter).into(new ArrayList<Document>());
		for (Document segmentDocument : c1Lst) {
			System.out.println(c1Lst.size() + " ========== segments for C1 & ITEM NUM ========= "
					+ segmentDocument);
			c1_lst.add(segmentDocument.toJson());
			System.out.println("============= C1 JSON ARRAY OF DATE =========== ");
		}

		MongoCollection<Document> c3_collection = dailysales_db.getCollection(this.C3_COLLECTION);

		Bson c3_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");
		Bson c3_div_filter = Filters.regex("divisionNumber", ".*" + literal(divNum) + ".*");

		Bson c3_filter = Filters.and(c3_id_filter,date_filter, c3_div_filter);

		List<Document> c3Lst = c3_collection.find(c3_filter).into(new ArrayList<Document>());

		for (Document c3SegmentDocument : c3Lst) {

			System.out.println(c1Lst.size() + " ========== segments for C3 & ITEM NUM ========= "
					+ c3SegmentDocument);
			c1_lst.add(c3SegmentDocument.toJson());
			System.out.println("============= C3 JSON ARRAY OF DATE =========== ");
		}

		System.out.println(c1_lst.size() + " ========= AFTER C3 ADDING =========== " + c1_lst.toString());

		MongoCollection<Document> b5_collection = dailysales_db.getCollection(this.B5_COLLECTION);

		Bson b5_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");

		// B5 and BF filters have no item or division terms, so all such segments for the sales
		// check and day are included.
		Bson b5_filter = Filters.and(b5_id_filter, date_filter);

		List<Document> b5Lst = b5_collection.find(b5_filter).into(new ArrayList<Document>());

		for (Document b5SegmentDocument : b5Lst) {

			System.out.println(b5Lst.size() + " ========== segments for B5 & ITEM NUM ========= "
					+ b5SegmentDocument);
			c1_lst.add(b5SegmentDocument.toJson());
			System.out.println("============= B5 JSON ARRAY OF DATE =========== ");
		}

		System.out.println(c1_lst.size() + " ========= AFTER B5 ADDING =========== " + c1_lst.toString());

		MongoCollection<Document> bf_collection = dailysales_db.getCollection(this.BF_COLLECTION);

		// Reuses the B5 sales-check filter, which holds the same store_id pattern the BF query
		// needs.
		Bson bf_filter = Filters.and(b5_id_filter, date_filter);

		List<Document> bfLst = bf_collection.find(bf_filter).into(new ArrayList<Document>());

		for (Document bfSegmentDocument : bfLst) {

			System.out.println(bfLst.size() + " ========== segments for BF & ITEM NUM ========= "
					+ bfSegmentDocument);
			c1_lst.add(bfSegmentDocument.toJson());
			System.out.println("============= BF JSON ARRAY OF DATE =========== ");
		}

		System.out.println(c1_lst.size() + " ========= AFTER BF ADDING =========== " + c1_lst.toString());

		System.out.println("============ ending get Trasaction By C1 && C3 & B5 & BF=========== ");

		return c1_lst;
	}

	/**
	 * this method is used for b1, b0 and b2 trasactions by sales check and
	 * typecode
	 * 
	 * @param currentDate
	 * @param salesChk
	 * @param baCommentTypeCode
	 */
	public List<String> getB2TransactionsByB2TypeCode(String currentDate, String salesChk, String baCommentTypeCode) {
		// Collects B1, B0 and then the B2 segments whose top-level commentTypeCode contains the
		// given code, for a salesCheck containing salesChk on the previous day. Any exception is
		// printed and whatever was gathered before it is returned.
		System.out.println(
				"salesCheck ============ get Trasaction By B2  =========== " + baCommentTypeCode);
		List<String> b2TypeLst = new ArrayList<String>();
		try {

			MongoCollection<Document> b1_collection = dailysales_db.getCollection(this.B1_COLLECTION);

			String query_date = getPreviousDate(currentDate);

			Bson date_filter = Filters.regex(this.SALESDATE, literal(query_date));
			Bson b1_salecheck_filter = Filters.regex(this.SALESCHECK, ".*" + literal(salesChk) + ".*");

			Bson b1_filter = Filters.and(date_filter, b1_salecheck_filter);

			List<Document> b1Lst = b1_collection.find(b1_filter).into(new ArrayList<Document>());

			for (Document b1SegmentDocument : b1Lst) {
				System.out.println(b1Lst.size() + " =========== segments for B1 & ITEM NUM ========== "
						+ b1SegmentDocument);
				b2TypeLst.add(b1SegmentDocument.toJson());
				System.out.println("============= B1 JSON ARRAY OF C1 =========== ");
			}

			MongoCollection<Document> b0_collection = dailysales_db.getCollection(this.B0_COLLECTION);
			Bson b0_salecheck_filter = Filters.regex(this.SALESCHECK, ".*" + literal(salesChk) + ".*");

			Bson b0_filter = Filters.and(date_filter, b0_salecheck_filter);

			List<Document> b0Lst = b0_collection.find(b0_filter).into(new ArrayList<Document>());
			for (Document b0SegmentDocument : b0Lst) {
				System.out.println(b0Lst.size() + " =========== segments for C1 & ITEM NUM ========== "
						+ b0SegmentDocument);
				b2TypeLst.add(b0SegmentDocument.toJson());
				System.out.println("============= B1 JSON ARRAY OF C1 =========== ");
			}

			MongoCollection<Document> b2_collection = dailysales_db.getCollection(this.B2_COLLECTION);

			// Only B2 documents carrying a top-level commentTypeCode can match; a B2 that
			// checkElementForC1 stored without a preceding BA lacks that field and is never
			// returned here.
			Bson ba_type_filter = Filters.regex("commentTypeCode", ".*" + literal(baCommentTypeCode) + ".*");
			Bson ba_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(salesChk) + ".*");

			Bson filter = Filters.and(date_filter, ba_id_filter, ba_type_filter);

			List<Document> salesCheckLst = b2_collection.find(filter).into(new ArrayList<Document>());

			for (Document segmentDocument : salesCheckLst) {

				System.out.println(salesCheckLst.size() + " ******** segments for B2 ******* " + segmentDocument);

				System.out.println("============= JSON ARRAY OF BA =========== " + segmentDocument.toJson());
				b2TypeLst.add(segmentDocument.toJson());
			}
		} catch (Exception e) {
			System.out.println(" ERROR in getB2TransactionsByB2TypeCode " + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("============ ending get Trasaction By B2 ============== " + b2TypeLst.toString());
		return b2TypeLst;
	}

	public List<Map<String, Object>> getC3TrasactionsByItemNumber(String currentDate, String store_id, String itemValue,
			String divNum, String markDownCode) {
		// Returns matching C3 documents parsed into maps instead of JSON strings, filtered by
		// previous day, sales check, top-level item and division numbers and the nested
		// C3.markdownCode, all as substring matches. There is no try around the query, so database
		// and date errors propagate.
		System.out.println(store_id + " ============ get Trasaction By C3 MARKDOWN CODE =========== " + divNum
				+ " DIV && ITEM " + itemValue);
		Map<String, Object> c3Map = null;
		List<Map<String, Object>> c3Lst = new ArrayList<Map<String, Object>>();
		// One mapper serves every document; reading into the raw Map type yields nested maps and
		// lists for nested JSON.
		ObjectMapper mapper = new ObjectMapper();

		MongoCollection<Document> c3_collection = dailysales_db.getCollection(this.C3_COLLECTION);

		String query_date = getPreviousDate(currentDate);

		System.out.println("========== QUERY DATE IS =========== " + query_date);

		Bson date_filter = Filters.regex(this.SALESDATE, ".*" + literal(query_date) + ".*");

		Bson c1_item_filter = Filters.regex("itemNumber", ".*" + literal(itemValue) + ".*");
		Bson c1_id_filter = Filters.regex(this.SALESCHECK, ".*" + literal(store_id) + ".*");

		Bson c1_div_filter = Filters.regex("divisionNumber", ".*" + literal(divNum) + ".*");

		Bson c3_markdown_filter = Filters.regex("C3.markdownCode", ".*" + literal(markDownCode) + ".*");

		Bson filter = Filters.and(date_filter, c1_item_filter, c1_id_filter, c1_div_filter, c3_markdown_filter);

		List<Document> salesCheckLst = c3_collection.find(filter).into(new ArrayList<Document>());

		for (Document segmentDocument : salesCheckLst) {

			System.out.println(salesCheckLst.size() + " ******** segments for C3 & MARKDOWN CODE ******* "
					+ segmentDocument);

			String jsonobject = segmentDocument.toJson();
			System.out.println("============= JSON ARRAY OF DATE =========== " + jsonobject);
			try {
				// A document whose JSON text Jackson cannot parse is printed and skipped, so the
				// list can be shorter than the query result.
				c3Map = mapper.readValue(jsonobject, Map.class);
				c3Lst.add(c3Map);

			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}

		System.out.println("============ ending get Trasaction By C3 && MARKDOWN CODE =========== ");
		return c3Lst;

	}

	/**
	 * This method is used for getting the B0 transaction for sale with Y or N from
	 * input.
	 * 
	 * @param date
	 * @param saleFlg
	 */
	private List<String> getB0forSaleFlag(String date, String saleFlg) {

		// Returns B0 documents for the previous day whose nested B0.sale contains saleFlg. Only
		// MongoException is caught, so a bad date's IllegalArgumentException or a missing
		// connection's NullPointerException still reaches the caller.
		System.out.println("============ starting getB0forSaleFlag =========== " + date + saleFlg);
		List<String> b0SaleFlgLst = new ArrayList<String>();
		try {
			String query_date = getPreviousDate(date);
			MongoCollection<Document> b0_collection = dailysales_db.getCollection(this.B0_COLLECTION);

			Bson date_filter = Filters.regex(this.SALESDATE, ".*" + literal(query_date) + ".*");

			// Unanchored, so a flag such as Y also matches any sale value that contains Y.
			Bson b0FlgFilter = Filters.regex("B0.sale", literal(saleFlg));

			Bson b0_filter = Filters.and(date_filter, b0FlgFilter);

			List<Document> b0Lst = b0_collection.find(b0_filter).into(new ArrayList<Document>());
			for (Document b0SegmentDocument : b0Lst) {
				System.out.println(b0Lst.size() + " =========== segments for C1 & ITEM NUM ========== "
						+ b0SegmentDocument);
				b0SaleFlgLst.add(b0SegmentDocument.toJson());
				System.out.println("============= JSON ARRAY OF B0 =========== ");
			}
			System.out.println("============ ending getB0forSaleFlag =========== " + b0SaleFlgLst.toString());
			return b0SaleFlgLst;
		} catch (MongoException mcexp) {

			System.out.println(" *********** getB0forSaleFlag ************* " + mcexp.toString());
		}
		// Reached only after a MongoException, since the try block returns on success; the list
		// then holds whatever was added before the failure.
		return b0SaleFlgLst;
	}

}
