/*
 * Drives the Elasticsearch tracers through SendRequestExample and checks the lines that
 * StandInAgent records: backend metric names, error reports, root parameters, warnings and log
 * lines. Each test goes through send, which clears the shared record list and then runs request
 * and clamp lines in order, so assertions see only that test's output, and only filters that
 * output by prefix. The last tests check RequestType, the name formatter with no host in the
 * cache, and the directives resource file.
 */
package com.ca.apm.agent.extension.elasticsearch.transportclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.elasticsearch.util.ESCache;
import com.ca.apm.agent.extension.elasticsearch.util.RequestType;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import example.SendRequestExample;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The tracers joined on the stand-in agent as the example joins them. The clamps keep their state
 * for the life of the JVM, so each test has its own nodes and indices, and only the node clamp test
 * turns node counting on.
 */
public class ElasticsearchTracingTest {

	/**
	 * SendRequestExample.run reads a first word holding '=' as a property change on the
	 * configuration manager, so these prefixes plus a number change a clamp between requests.
	 */
	private static final String NODE_CLAMP = "introscope.agent.elasticsearch.node.clamp=";
	private static final String INDEX_CLAMP = "introscope.agent.elasticsearch.index.clamp=";
	/**
	 * AGENT and EXAMPLE are shared by every test, so the tracers keep their state across tests,
	 * while send clears only the record list.
	 */
	private static final StandInAgent AGENT = new StandInAgent();
	private static final SendRequestExample EXAMPLE = new SendRequestExample(AGENT);

	@Before
	public void setClamps() throws Exception {
		// Debug stays off so that DEBUG lines never enter lists that are compared whole;
		// faultsNeverBreakTheCall turns it on, and this line turns it off again.
		AGENT.debug = false;
		send(NODE_CLAMP + "-1", INDEX_CLAMP + "10");
	}

	/**
	 * Lines run in order on the calling thread, so a clamp line affects only the requests after
	 * it; a copy is returned so that later sends leave it unchanged.
	 */
	private static List<String> send(String... lines) throws Exception {
		AGENT.records.clear();
		for (String line : lines) {
			EXAMPLE.run(line);
		}
		return new ArrayList<String>(AGENT.records);
	}

	private static List<String> only(String prefix, List<String> records) {
		List<String> kept = new ArrayList<String>();
		for (String record : records) {
			if (record.startsWith(prefix)) {
				kept.add(record);
			}
		}
		return kept;
	}

	@Test
	public void singleIndexRequestIsNamedByNodeIndexAndOperation() throws Exception {
		// Each request class gives its own operation word, for example IndexRequest gives insert,
		// and the name reads "on host at port|Indices|index|operation".
		List<String> records = send("127.0.1.1:9300 IndexRequest j1", "127.0.1.1:9300 GetRequest j1",
				"127.0.1.1:9300 UpdateRequest j1", "127.0.1.1:9300 DeleteRequest j1");
		assertEquals(Arrays.asList("backend call: Elasticsearch on 127.0.1.1 at 9300|Indices|j1|insert",
				"backend call: Elasticsearch on 127.0.1.1 at 9300|Indices|j1|get",
				"backend call: Elasticsearch on 127.0.1.1 at 9300|Indices|j1|update",
				"backend call: Elasticsearch on 127.0.1.1 at 9300|Indices|j1|delete"), only("backend", records));
	}

	@Test
	public void multiIndexRequestHasNoIndicesSegment() throws Exception {
		// Both requests lose the Indices segment, even though the search names index j2, and use
		// batchOperation or searchOperation.
		List<String> records = send("127.0.2.1:9300 BulkRequest", "127.0.2.1:9300 SearchRequest j2");
		assertEquals(Arrays.asList("backend call: Elasticsearch on 127.0.2.1 at 9300|batchOperation",
				"backend call: Elasticsearch on 127.0.2.1 at 9300|searchOperation"), only("backend", records));
	}

	@Test
	public void otherRequestIsNotTracedEvenAfterACoveredOne() throws Exception {
		// The whole list is compared: the IndexRequest yields one root parameter and one backend
		// call, and the thrown ClusterHealthRequest adds neither a backend call nor an error
		// report.
		List<String> records = send("127.0.3.1:9300 IndexRequest j3", "127.0.3.1:9300 ClusterHealthRequest j3 throws");
		assertEquals(Arrays.asList("root parameter: Application Type=Elasticsearch",
				"backend call: Elasticsearch on 127.0.3.1 at 9300|Indices|j3|insert"), records);
	}

	@Test
	public void thrownCoveredCallReportsErrorAgainstItsBackend() throws Exception {
		// Only the prefix is checked, since the exception's own text follows the colon.
		List<String> errors = only("error", send("127.0.4.1:9300 DeleteRequest j4 throws"));
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith("error reported: Elasticsearch on 127.0.4.1 at 9300|Indices|j4|delete: "));
	}

	@Test
	public void coveredRequestMarksItsTransactionAsElasticsearch() throws Exception {
		assertEquals(Arrays.asList("root parameter: Application Type=Elasticsearch"),
				only("root", send("127.0.5.1:9300 SearchRequest j5")));
	}

	@Test
	public void nodeClampKeepsTheFirstNodesAndReportsTheRestAsDefault() throws Exception {
		// The finally block sets the node clamp back to -1, even when an assertion fails, so node
		// counting does not stay on for later tests.
		try {
			// Trace: with a node clamp of 2, nodes .1 and .2 keep their names and .3 becomes
			// "default", with its real path as Actual Path. An index clamp of 0 also makes .4's
			// new index j6b "default". Node .1, already seen, keeps its name, and once the clamp
			// is -1 node .5 is named again.
			List<String> records = send(NODE_CLAMP + "2", "127.0.6.1:9300 GetRequest j6", "127.0.6.2:9300 GetRequest j6",
					"127.0.6.3:9300 GetRequest j6", INDEX_CLAMP + "0", "127.0.6.4:9300 GetRequest j6b", INDEX_CLAMP + "10",
					"127.0.6.1:9300 GetRequest j6", NODE_CLAMP + "-1", "127.0.6.5:9300 GetRequest j6");
			assertEquals(Arrays.asList("backend call: Elasticsearch on 127.0.6.1 at 9300|Indices|j6|get",
					"backend call: Elasticsearch on 127.0.6.2 at 9300|Indices|j6|get",
					"backend call: Elasticsearch on default|Indices|j6|get {Actual Path=Elasticsearch on 127.0.6.3 at 9300|Indices|j6|get}",
					"backend call: Elasticsearch on default|Indices|default|get {Actual Path=Elasticsearch on 127.0.6.4 at 9300|Indices|j6b|get}",
					"backend call: Elasticsearch on 127.0.6.1 at 9300|Indices|j6|get",
					"backend call: Elasticsearch on 127.0.6.5 at 9300|Indices|j6|get"), only("backend", records));
			// The warning appears once, although two calls (.3 and .4) went past the clamp.
			assertEquals(1, only("WARN Elasticsearch node metric clamp of 2 reached", records).size());
		} finally {
			send(NODE_CLAMP + "-1");
		}
	}

	@Test
	public void indexClampIsCountedPerNode() throws Exception {
		// The index clamp counts per node: on .1, j7a comes first and j7b becomes "default" while
		// j7a stays named; on .2, j7b is the first index and keeps its name.
		List<String> records = send(INDEX_CLAMP + "1", "127.0.7.1:9300 IndexRequest j7a", "127.0.7.1:9300 IndexRequest j7b",
				"127.0.7.1:9300 IndexRequest j7a", "127.0.7.2:9300 IndexRequest j7b");
		assertEquals(Arrays.asList("backend call: Elasticsearch on 127.0.7.1 at 9300|Indices|j7a|insert",
				"backend call: Elasticsearch on 127.0.7.1 at 9300|Indices|default|insert {Actual Path=Elasticsearch on 127.0.7.1 at 9300|Indices|j7b|insert}",
				"backend call: Elasticsearch on 127.0.7.1 at 9300|Indices|j7a|insert",
				"backend call: Elasticsearch on 127.0.7.2 at 9300|Indices|j7b|insert"), only("backend", records));
		assertEquals(1, only("WARN Elasticsearch index metric clamp of 1 reached", records).size());
	}

	@Test
	public void clampChangesWhileRunning() throws Exception {
		// A refused index is not remembered: after the clamp rises to 2, j8b is named on its next
		// call.
		List<String> records = send(INDEX_CLAMP + "1", "127.0.8.1:9300 GetRequest j8a", "127.0.8.1:9300 GetRequest j8b",
				INDEX_CLAMP + "2", "127.0.8.1:9300 GetRequest j8b");
		assertEquals(Arrays.asList("backend call: Elasticsearch on 127.0.8.1 at 9300|Indices|j8a|get",
				"backend call: Elasticsearch on 127.0.8.1 at 9300|Indices|default|get {Actual Path=Elasticsearch on 127.0.8.1 at 9300|Indices|j8b|get}",
				"backend call: Elasticsearch on 127.0.8.1 at 9300|Indices|j8b|get"), only("backend", records));
	}

	@Test
	public void faultsNeverBreakTheCall() throws Exception {
		// Debug is on so that the operation's DEBUG line can be checked.
		AGENT.debug = true;
		// A "-" node gives Unknown host and port. IndexRequest with no index leaves an empty index
		// segment. A node word without a colon reaches the tracer as a String, so the getAddress
		// lookup fails and the throwing call yields no backend call and no error report.
		List<String> records = send("- GetRequest j9", "127.0.9.1:9300 IndexRequest", "not-a-node IndexRequest j9 throws");
		assertEquals(Arrays.asList("backend call: Elasticsearch on Unknown at Unknown|Indices|j9|get",
				"backend call: Elasticsearch on 127.0.9.1 at 9300|Indices||insert"), only("backend", records));
		assertEquals(Arrays.asList("ERROR [Elasticsearch] Error while fetching index name",
				"ERROR [Elasticsearch] Elasticsearch might be down: java.lang.String has no method getAddress()"), only("ERROR", records));
		assertTrue(only("error reported", records).isEmpty());
		assertTrue(records.contains("DEBUG [Elasticsearch] Current Operation: GetRequest"));
	}

	@Test
	public void cacheBelongsToTheSendingThread() throws Exception {
		// The uncovered request runs on another thread, so whatever the tracers write for it goes
		// to that thread's map, and this thread's entry survives the join.
		ESCache.put("isRequestCovered", true);
		Thread other = new Thread(() -> {
			try {
				EXAMPLE.run("127.0.10.1:9300 ClusterHealthRequest");
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so the failure is wrapped; an
				// exception on that thread does not by itself fail this test.
				throw new IllegalStateException(e);
			}
		});
		other.start();
		other.join();
		assertEquals(true, ESCache.get("isRequestCovered"));
	}

	@Test
	public void requestTypeIsFoundInAnyCaseAndUnknownNamesAreNotConsidered() {
		// The lookup ignores case; a class name missing from the enum gives null and is not
		// considered.
		assertEquals(RequestType.UPDATE_REQUEST, RequestType.getRequestType("UPDATEREQUEST"));
		assertTrue(RequestType.requestToBeConsidered("searchrequest"));
		assertNull(RequestType.getRequestType("ClusterHealthRequest"));
		assertTrue(!RequestType.requestToBeConsidered("Unknown"));
	}

	@Test
	public void nameWithoutHostFallsBackToElasticSearch() {
		// Clearing removes any host left on this thread. With only "operation" set, the format
		// yields "ElasticSearch|get": the {index} segment is dropped and the first placeholder
		// becomes the plain name.
		ESCache.clear();
		ESCache.put("operation", "get");
		assertEquals("ElasticSearch|get", new ESNameFormatter(AGENT).INameFormatter_format(SendRequestExample.METRIC_NAME, new InvocationData()));
	}

	@Test
	public void directivesFileTracesSendRequestWithTheThreeTracersInOrder() throws Exception {
		// The \A delimiter matches only the start of input, so next() returns the whole file as
		// one string.
		InputStream in = getClass().getResourceAsStream("/elasticsearch-transportclient.pbd");
		String directives = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		String method = "org.elasticsearch.transport.TransportService sendRequest(Lorg/elasticsearch/cluster/node/DiscoveryNode;Ljava/lang/String;"
				+ "Lorg/elasticsearch/transport/TransportRequest;Lorg/elasticsearch/transport/TransportRequestOptions;"
				+ "Lorg/elasticsearch/transport/TransportResponseHandler;)V ";
		// A missing directive gives -1 and breaks the chain, so the test needs all three
		// directives, in the order in which run calls the tracers.
		int details = directives.indexOf(method + "ESDetailsTracer ");
		int backend = directives.indexOf(method + "ESBackendTracer \"" + SendRequestExample.METRIC_NAME + "\"");
		int errors = directives.indexOf(method + "ESMethodThrewErrorReportingTracer ");
		assertTrue(directives, 0 < details && details < backend && backend < errors);
		for (Class<?> type : Arrays.asList(ESDetailsTracer.class, ESBackendTracer.class, ESMethodThrewErrorReportingTracer.class)) {
			assertTrue(directives.contains("SetTracerClassMapping: " + type.getSimpleName() + " " + type.getName() + " "));
		}
		// The class name must be followed directly by a newline.
		assertTrue(directives.contains("SetTracerParameter: ESBackendTracer nameformatter " + ESNameFormatter.class.getName() + "\n"));
	}
}
