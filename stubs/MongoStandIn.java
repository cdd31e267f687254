/*
 * Stand-in for a MongoDB server, for ISpaceMongoResource and the example: it starts the in-memory
 * server of the mongo-java-server package on localhost:27017, where the driver's new Mongo()
 * connects, and runs until it is stopped. Nothing is kept when it stops.
 */

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static void main(String[] args) throws InterruptedException {
		new MongoServer(new MemoryBackend()).bind("localhost", 27017);
		System.out.println("MongoDB stand-in on localhost:27017; stop it with Ctrl-C");
		Thread.currentThread().join();
	}
}
