// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC {

	private final StandInAgent fAgent;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		fAgent = (StandInAgent) agent;
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();

	public ComponentTracer getComponentTracer() {
		return new ComponentTracer();
	}

	public class ComponentTracer {

		/** Records a parameter of the current transaction. */
		public void addRootParameter(String name, String value) {
			fAgent.record("root parameter: " + name + "=" + value);
		}
	}
}
