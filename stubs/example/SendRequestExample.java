/*
 * Example, not part of the extension: it plays the agent's part on the stand-in agent of stubs/.
 * It joins the three tracers and the name formatter as the directives file does, then reads
 * standard input, one line a call of TransportService.sendRequest or a clamp change:
 *   <host>:<port> <RequestClass> [<index>] [throws]    ("-" for a call with no node)
 *   <clamp property>=<value>
 */
package example;

import com.ca.apm.agent.extension.elasticsearch.transportclient.ESBackendTracer;
import com.ca.apm.agent.extension.elasticsearch.transportclient.ESDetailsTracer;
import com.ca.apm.agent.extension.elasticsearch.transportclient.ESMethodThrewErrorReportingTracer;
import com.ca.apm.agent.extension.elasticsearch.transportclient.ESNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.properties.AttributeListing;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.transport.TransportAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class SendRequestExample {

	/** The metric name that the directives file gives ESBackendTracer. */
	public static final String METRIC_NAME = "{ElasticSearch}|{index}|{operation}";

	private final StandInAgent agent;
	private final ESDetailsTracer detailsTracer;
	private final ESBackendTracer backendTracer;
	private final ESMethodThrewErrorReportingTracer errorTracer;

	public SendRequestExample(StandInAgent agent) {
		this.agent = agent;
		detailsTracer = new ESDetailsTracer(agent, new AttributeListing(), null, null);
		AttributeListing backendParameters = new AttributeListing();
		backendParameters.put("nameformatter", new ESNameFormatter(agent));
		backendParameters.put("metricName", METRIC_NAME);
		backendTracer = new ESBackendTracer(agent, backendParameters, null, null);
		errorTracer = new ESMethodThrewErrorReportingTracer(agent, new AttributeListing(), null, null);
	}

	public void run(String line) throws IOException {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty() || words[0].startsWith("#")) {
			return;
		}
		int equals = words[0].indexOf('=');
		if (equals > 0) {
			agent.IAgent_getConfigurationManager().change(words[0].substring(0, equals), words[0].substring(equals + 1));
			return;
		}
		boolean threw = "throws".equals(words[words.length - 1]);
		String index = words.length > (threw ? 3 : 2) ? words[2] : null;
		InvocationData data = new InvocationData(node(words[0]), null, request(words[1], index), null, null);
		detailsTracer.ITracer_startTrace(0, data);
		backendTracer.ITracer_startTrace(1, data);
		errorTracer.ITracer_startTrace(2, data);
		if (threw) {
			data.setThrown(new ElasticsearchException("sendRequest failed"));
		}
		errorTracer.ITracer_finishTrace(2, data);
		backendTracer.ITracer_finishTrace(1, data);
		detailsTracer.ITracer_finishTrace(0, data);
	}

	/** A node at host:port, none for "-"; any other word is passed as it is, and its lookup fails. */
	private static Object node(String address) throws IOException {
		if ("-".equals(address)) {
			return null;
		}
		int colon = address.lastIndexOf(':');
		if (colon < 0) {
			return address;
		}
		InetAddress host = InetAddress.getByName(address.substring(0, colon));
		return new DiscoveryNode(address, new TransportAddress(host, Integer.parseInt(address.substring(colon + 1))), Version.CURRENT);
	}

	private static Object request(String name, String index) {
		switch (name) {
		case "IndexRequest":
			return index == null ? new IndexRequest() : new IndexRequest(index);
		case "GetRequest":
			return index == null ? new GetRequest() : new GetRequest(index);
		case "UpdateRequest":
			return index == null ? new UpdateRequest() : new UpdateRequest(index, "_doc", "1");
		case "DeleteRequest":
			return index == null ? new DeleteRequest() : new DeleteRequest(index);
		case "BulkRequest":
			return new BulkRequest();
		case "SearchRequest":
			return index == null ? new SearchRequest() : new SearchRequest(index);
		case "ClusterHealthRequest":
			return index == null ? new ClusterHealthRequest() : new ClusterHealthRequest(index);
		default:
			throw new IllegalArgumentException("unknown request class " + name);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInAgent agent = new StandInAgent();
		agent.debug = Boolean.getBoolean("agent.debug");
		SendRequestExample example = new SendRequestExample(agent);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println("> " + line);
			try {
				example.run(line);
			} catch (Exception e) {
				System.out.println("cannot run this line: " + e);
			}
		}
	}
}
