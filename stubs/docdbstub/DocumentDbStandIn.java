/*
 * Stand-in for the Amazon DocumentDB cluster, used only by the tests, the example and local runs:
 * no MongoDB or DocumentDB server can be had on this machine. It runs the in-memory backend of
 * de.bwaldvogel:mongo-java-server on loopback at the port of the docdb.endpoint setting and adds
 * only what the product's connection string needs: replica set rs0 in its hello/isMaster reply, and a
 * SCRAM-SHA-1 login checked against the docdb.username and docdb.password settings.
 */
package docdbstub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class DocumentDbStandIn extends MemoryBackend {

	private static final int ITERATIONS = 4096;

	private final AtomicInteger conversations = new AtomicInteger();

	private static final String PROVEN = "proven";

	/** conversationId to the client-first-bare and server-first messages of its exchange, or PROVEN */
	private final Map<Integer, String> firstMessages = new ConcurrentHashMap<>();

	private final String endpoint = setting("docdb.endpoint");

	/** Starts the stand-in on loopback at the port of docdb.endpoint (host:port). */
	public static MongoServer start() {
		DocumentDbStandIn backend = new DocumentDbStandIn();
		// The data is held only in this process's memory and is lost at shutdown, unlike a
		// DocumentDB cluster, which keeps it.
		MongoServer server = new MongoServer(backend);
		server.bind("127.0.0.1", Integer.parseInt(backend.endpoint.substring(backend.endpoint.lastIndexOf(':') + 1)));
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		MongoServer server = start();
		System.out.println("DocumentDB stand-in listening at " + server.getLocalAddress());
		Thread.currentThread().join();
	}

	private static String setting(String name) {
		return Objects.requireNonNull(System.getProperty(name), "system property " + name + " is not set");
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		switch (command.toLowerCase()) {
		case "saslstart":
			return saslStart(query);
		case "saslcontinue":
			return saslContinue(query);
		case "ismaster":
		case "hello":
			Document reply = super.handleCommand(channel, databaseName, "isMaster", query);
			reply.put("setName", "rs0");
			reply.put("hosts", List.of(endpoint));
			return reply;
		default:
			return super.handleCommand(channel, databaseName, command, query);
		}
	}

	/** Reads "n,,n=user,r=nonce" and answers "r=nonce+ours,s=salt,i=4096". */
	private Document saslStart(Document query) {
		if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
			throw new MongoServerError(2, "BadValue", "only SCRAM-SHA-1 is offered");
		}
		String clientFirstBare = payload(query).substring(3);
		String user = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
		if (!user.equals(setting("docdb.username"))) {
			throw authenticationFailed();
		}
		// A new random salt is drawn for every login and the salted password is derived from the
		// plain password each time. A real server instead keeps one stored salt and salted
		// credential per user.
		byte[] salt = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		byte[] ours = new byte[18];
		random.nextBytes(ours);
		String serverFirst = "r=" + attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(ours) + ",s="
				+ Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		int conversationId = conversations.incrementAndGet();
		firstMessages.put(conversationId, clientFirstBare + "," + serverFirst);
		return reply(conversationId, serverFirst, false);
	}

	/**
	 * Checks the client's proof against the password setting and answers with the server signature;
	 * the driver's next step, once the proof is accepted, ends the conversation.
	 */
	private Document saslContinue(Document query) {
		int conversationId = ((Number) query.get("conversationId")).intValue();
		String clientFinal = payload(query);
		String first = firstMessages.remove(conversationId);
		if (PROVEN.equals(first)) {
			return reply(conversationId, "", true);
		}
		if (first == null) {
			throw authenticationFailed();
		}
		try {
			String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
			String authMessage = first + "," + withoutProof;
			String password = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
					.digest((setting("docdb.username") + ":mongo:" + setting("docdb.password")).getBytes(StandardCharsets.UTF_8)));
			byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(attribute(first, "s")),
							ITERATIONS, 160))
					.getEncoded();
			byte[] clientKey = hmac(saltedPassword, "Client Key");
			byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
			byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
			for (int i = 0; i < proof.length; i++) {
				proof[i] ^= clientSignature[i];
			}
			if (!MessageDigest.isEqual(proof, clientKey)) {
				throw authenticationFailed();
			}
			String serverSignature = Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage));
			firstMessages.put(conversationId, PROVEN);
			return reply(conversationId, "v=" + serverSignature, false);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String text) throws java.security.GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static String attribute(String message, String name) {
		for (String part : message.split(",")) {
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		throw authenticationFailed();
	}

	private static MongoServerError authenticationFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document reply(int conversationId, String payload, boolean done) {
		Document reply = new Document("conversationId", conversationId);
		reply.put("done", done);
		reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		reply.put("ok", 1.0);
		return reply;
	}
}
